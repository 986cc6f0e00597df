/*
 * Removes dialog 3 and shows a long error toast on the owner, leaving the info fields and dialog 2
 * untouched.
 */
package com.bellaro.parakeet.sounds;

import android.widget.Toast;

final class Audioplayer_1585750302_042ce7691a_TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1585750302_042ce7691a_TrackInfoErrorRunnable(AudioplayerActivity owner) {
        this.owner = owner;
    }

    /**
     * Removes the dialog and displays an error message.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as the other result paths also remove it.
        owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

} /* END Runnable */
