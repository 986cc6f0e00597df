package com.bellaro.parakeet.sounds;

/**
 * Replaces dialog 3 with dialog 2, showing the received track info for the item.
 */
final class Audioplayer_1585750768_0394715d1c_TrackInfoDialogCallback implements DialogCallback {
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1585750768_0394715d1c_TrackInfoDialogCallback(final AudioplayerActivity owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
    this.owner.cancelTrackInfoRequest();
    this.owner.infoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with empty strings rather than nulls in the heading
    // fields.
    if (trackInfo != null) {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    // The note is always cleared, so text from an earlier item never carries over.
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    this.owner.updateTrackInfo();
    // All info fields are assigned before showDialog(2) is called.
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
