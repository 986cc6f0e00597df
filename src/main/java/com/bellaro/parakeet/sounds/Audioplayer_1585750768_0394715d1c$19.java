package com.bellaro.parakeet.sounds;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1585750768_0394715d1c$19 implements Runnable {
  final AudioplayerActivity this$0;
  
  Audioplayer_1585750768_0394715d1c$19(final AudioplayerActivity this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
