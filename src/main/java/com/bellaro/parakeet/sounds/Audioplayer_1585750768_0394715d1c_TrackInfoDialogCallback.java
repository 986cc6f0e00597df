/*
 * Receives the fetched tags for one AudioItem, closes the waiting dialog and cancels the
 * outstanding request. It then fills the activity's info fields from the item and the tags, and
 * prepares and shows the track info dialog.
 */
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
    owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
    owner.cancelTrackInfoRequest();
    owner.infoTitle = item.title;
    // A null trackInfo still opens the dialog, with empty strings rather than nulls in the heading
    // fields.
    if (trackInfo != null) {
      // Tags the file lacks arrive as null in TrackInfo and are copied as they are; only a wholly
      // missing TrackInfo is turned into empty strings.
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    // The note is always cleared, so text from an earlier item never carries over.
    owner.infoComment = "";
    owner.infoLocation = item.location;
    owner.updateTrackInfo();
    // All info fields are assigned before showDialog(2) is called.
    owner.showingTrackInfo = true;
    // In this path prepareTrackInfoDialog runs after the fields are filled, not before as in the
    // fallback runnables.
    owner.prepareTrackInfoDialog();
    owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
