package com.bellaro.parakeet.sounds;

/**
 * Receives the result of loading the selected item.
 */
final class Audioplayer_1585750302_042ce7691a$16 implements ItemLoader.ItemCallback {
    final Audioplayer_1585750302_042ce7691a owner;
    final AudioItem item;

    Audioplayer_1585750302_042ce7691a$16(Audioplayer_1585750302_042ce7691a owner, AudioItem item) {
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
        Audioplayer_1585750302_042ce7691a.access$3300(owner, item, loadedData);
    }

    /**
     * Remembers the error message for the status codes -3 and -1.
     * @param errorMessage contains the error message.
     * @param statusCode the status code of the failure.
     */
    @Override
    public final void onError(final String errorMessage, final int statusCode) {
        // Other status codes are ignored, so lastErrorMessage keeps its previous value.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastErrorMessage = errorMessage;
        }
    }


} /* END ItemCallback */
