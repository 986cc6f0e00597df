/*
 * Failure path of a track-info request: it removes the waiting dialog and shows a long toast. The
 * activity's info fields and showingTrackInfo are left untouched.
 */
package com.bellaro.parakeet.sounds;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1585750768_0394715d1c_TrackInfoErrorRunnable implements Runnable {
  final AudioplayerActivity owner;
  
  Audioplayer_1585750768_0394715d1c_TrackInfoErrorRunnable(final AudioplayerActivity owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
