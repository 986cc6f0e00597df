/*
 * Static helpers that read the screen size class and a reference width from the context's
 * resources on every call.
 */
package com.bellaro.parakeet.sounds;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Answers questions about the screen from its configuration and the app's dimensions
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true if the screen is large or extra large
     */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size class. The size constants rise from small to extra large, so
        // large and extra large pass while undefined (0) fails.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the width in pixels that a row of the track list's columns is designed for
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
