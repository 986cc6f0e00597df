/*
 * Bridges ItemLoader to the player activity. A loaded item goes to the activity's
 * performItemCallback together with the AudioItem this callback was made for, and some load errors
 * record the failing url on the activity.
 */
package com.bellaro.parakeet.sounds;

/**
 * Forwards a loaded item to the outer class and keeps selected load messages for later display.
 */
final class Audioplayer_1585750768_0394715d1c_ItemLoadCallback implements ItemLoader.ItemCallback {
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1585750768_0394715d1c_ItemLoadCallback(final AudioplayerActivity owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(final LoadedItem loadedItem) {
    owner.performItemCallback(item, loadedItem);
  }

  @Override
  public final void onError(final String uri, final int error) {
    // Only codes -3 and -1 replace failedUri. All other codes are ignored.
    if (error == ItemLoader.ERROR_NO_NETWORK || error == ItemLoader.ERROR_DOWNLOAD) {
      owner.failedUri = uri;
    }
  }
}
