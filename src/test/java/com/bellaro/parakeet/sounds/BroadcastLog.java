/*
 * Registers with LocalBroadcastManager in its constructor and has no unregister, so it keeps
 * recording for as long as that manager lives; tests clear received by hand between phases.
 */
package com.bellaro.parakeet.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, in the order they arrive
 */
final class BroadcastLog extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    BroadcastLog(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * @return the first broadcast of the action, or null
     */
    Intent first(String action) {
        for (Intent intent : received) {
            // When an action was broadcast more than once, the earliest intent wins, so later
            // extras are visible only after received is cleared.
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    boolean has(String action) {
        return first(action) != null;
    }
}
