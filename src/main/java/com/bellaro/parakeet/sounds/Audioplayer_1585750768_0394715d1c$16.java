package com.bellaro.parakeet.sounds;

/**
 * Forwards a loaded item to the outer class and keeps selected load messages for later display.
 */
final class Audioplayer_1585750768_0394715d1c$16 implements ItemLoader.ItemCallback {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  Audioplayer_1585750768_0394715d1c$16(final AudioplayerActivity this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onLoaded(final LoadedItem loadedItem) {
    this.this$0.performItemCallback(this.val$item, loadedItem);
  }

  @Override
  public final void onError(final String s, final int n) {
    // Only codes -3 and -1 replace failedUri. All other codes are ignored.
    if (n == -3 || n == -1) {
      this.this$0.failedUri = s;
    }
  }
}
