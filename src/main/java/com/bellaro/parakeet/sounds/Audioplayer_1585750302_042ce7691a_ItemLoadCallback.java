/*
 * Holds the activity and one track for a single load request. A successful load passes that track
 * and the loaded data to owner.performItemCallback. Two failure codes store the failing uri in
 * owner.failedUri.
 */
package com.bellaro.parakeet.sounds;

/**
 * Receives the result of loading the selected item.
 */
final class Audioplayer_1585750302_042ce7691a_ItemLoadCallback implements ItemLoader.ItemCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1585750302_042ce7691a_ItemLoadCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Passes the loaded data for the item on to the owner.
     * @param loadedData contains the data for the item.
     */
    @Override
    public final void onLoaded(final LoadedItem loadedData) {
        // The item captured at construction is passed along, not whichever item is current when
        // the callback fires.
        owner.performItemCallback(item, loadedData);
    }

    /**
     * Remembers the uri of the failed item for the status codes -3 and -1.
     * @param uri the uri of the item that failed to load.
     * @param statusCode the status code of the failure.
     */
    @Override
    public final void onError(final String uri, final int statusCode) {
        // Other status codes are ignored, so failedUri keeps its previous value.
        if (statusCode == ItemLoader.ERROR_NO_NETWORK || statusCode == ItemLoader.ERROR_DOWNLOAD) {
            // Only the most recent such failure is kept, and a later successful load does not
            // clear it.
            owner.failedUri = uri;
        }
    }


} /* END ItemCallback */
