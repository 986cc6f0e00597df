/*
 * Closes the waiting dialog, cancels the pending track-info request and prepares the track info
 * dialog, then fills its fields from the item alone and shows it.
 */
package com.bellaro.parakeet.sounds;

/**
 * Fallback that opens dialog 2 with only the item's title and location once dialog 3 is removed.
 */
final class Audioplayer_1585750768_0394715d1c_TrackInfoRunnable implements Runnable {
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1585750768_0394715d1c_TrackInfoRunnable(final AudioplayerActivity owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(AudioplayerActivity.DIALOG_WAITING);
    owner.cancelTrackInfoRequest();
    owner.prepareTrackInfoDialog();
    owner.infoTitle = item.title;
    // Empty strings rather than null are used, so the dialog gets the same field types as in the
    // track-info path.
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoLocation = item.location;
    // updateTrackInfo is called only after every info field is set, and showingTrackInfo is raised
    // before the dialog is shown.
    owner.updateTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
