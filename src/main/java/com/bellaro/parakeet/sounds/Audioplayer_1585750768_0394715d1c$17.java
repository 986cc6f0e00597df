package com.bellaro.parakeet.sounds;

/**
 * Replaces dialog 3 with dialog 2, showing the received track info for the item.
 */
final class Audioplayer_1585750768_0394715d1c$17 implements DialogCallback {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  Audioplayer_1585750768_0394715d1c$17(final AudioplayerActivity this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.infoTitle = this.val$item.title;
    // A null trackInfo still opens the dialog, with empty strings rather than nulls in the heading
    // fields.
    if (trackInfo != null) {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // The note is always cleared, so text from an earlier item never carries over.
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$item.location;
    this.this$0.updateTrackInfo();
    // All info fields are assigned before showDialog(2) is called.
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
