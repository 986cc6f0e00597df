package com.bellaro.parakeet.sounds;

/**
 * Fallback that opens dialog 2 with only the item's title and subtitle once dialog 3 is removed.
 */
final class Audioplayer_1585750768_0394715d1c$18 implements Runnable {
  final Audioplayer_1585750768_0394715d1c this$0;
  final AudioItem val$item;

  Audioplayer_1585750768_0394715d1c$18(final Audioplayer_1585750768_0394715d1c this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1585750768_0394715d1c.access$5300(this.this$0);
    Audioplayer_1585750768_0394715d1c.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // Empty strings rather than null are used, so the dialog gets the same field types as in the
    // track-info path.
    this.this$0.infoHeading = "";
    this.this$0.infoSubheading = "";
    this.this$0.infoDetails = "";
    this.this$0.infoNote = "";
    this.this$0.infoSubtitle = this.val$item.subtitle;
    Audioplayer_1585750768_0394715d1c.access$5100(this.this$0);
    this.this$0.showingInfo = true;
    this.this$0.showDialog(2);
  }
}
