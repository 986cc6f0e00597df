/*
 * Runs NetworkState.init once at app start, after super.onCreate, so later network checks have a
 * manager.
 */
package com.bellaro.parakeet.sounds;

import android.app.Application;

/**
 * Starts what the app's parts share before any of them runs.
 */
public class SoundsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }
}
