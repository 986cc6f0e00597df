package com.bellaro.parakeet.sounds;

/**
 * Replaces dialog 3 with dialog 2, showing the received track info for the item.
 */
final class Audioplayer_1585750768_0394715d1c$17 implements DialogCallback {
  final Audioplayer_1585750768_0394715d1c this$0;
  final AudioItem val$item;

  Audioplayer_1585750768_0394715d1c$17(final Audioplayer_1585750768_0394715d1c this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfoReceived(final TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audioplayer_1585750768_0394715d1c.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // A null trackInfo still opens the dialog, with empty strings rather than nulls in the heading
    // fields.
    if (trackInfo != null) {
      this.this$0.infoHeading = trackInfo.heading;
      this.this$0.infoSubheading = trackInfo.subheading;
      this.this$0.infoDetails = trackInfo.details;
    }
    else {
      this.this$0.infoHeading = "";
      this.this$0.infoSubheading = "";
      this.this$0.infoDetails = "";
    }
    // The note is always cleared, so text from an earlier item never carries over.
    this.this$0.infoNote = "";
    this.this$0.infoSubtitle = this.val$item.subtitle;
    Audioplayer_1585750768_0394715d1c.access$5100(this.this$0);
    // All info fields are assigned before showDialog(2) is called.
    this.this$0.showingInfo = true;
    Audioplayer_1585750768_0394715d1c.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
