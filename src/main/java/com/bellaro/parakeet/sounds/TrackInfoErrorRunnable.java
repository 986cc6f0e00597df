/*
 * Closes the owner's waiting dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.bellaro.parakeet.sounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final AudioplayerActivity owner;

	TrackInfoErrorRunnable (final AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog (AudioplayerActivity.DIALOG_WAITING);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
