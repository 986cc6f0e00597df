package com.bellaro.parakeet.sounds;

/**
 * Fallback that opens dialog 2 with only the item's title and location once dialog 3 is removed.
 */
final class Audioplayer_1585750768_0394715d1c$18 implements Runnable {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  Audioplayer_1585750768_0394715d1c$18(final AudioplayerActivity this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.infoTitle = this.val$item.title;
    // Empty strings rather than null are used, so the dialog gets the same field types as in the
    // track-info path.
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$item.location;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
