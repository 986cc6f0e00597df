package com.bellaro.parakeet.sounds;

final class ItemLoadCallback implements ItemLoader.ItemCallback {
	
	private final AudioplayerActivity owner;
	private final AudioItem item;
	
	ItemLoadCallback (final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded (final LoadedItem loadedItem) {
		owner.performItemCallback(item, loadedItem);
	}

	/**
	 * Only error codes -3 and -1 record the uri in owner.failedUri. Other codes are ignored.
	 */
	@Override
	public final void onError(String uri, int error) {
		// Remember the uri of an item that failed with one of these codes
		if (error == ItemLoader.ERROR_NO_NETWORK || error == ItemLoader.ERROR_DOWNLOAD) {
			owner.failedUri = uri;
		}
	}
	
}
