package com.elratec.djlilyalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, under Robolectric: records the app's local broadcasts, and runs each service
 * intent the app starts through its service, as Android would.
 */
final class Host {
    static final String CACHE = "com.elratec.djlilyalanwalker.AudioCache.broadcast.";
    static final String[] CACHE_BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    private Host() { }

    /**
     * @return the list the broadcasts of these actions are added to as they are delivered
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<Intent> recordCache() {
        return record(Arrays.stream(CACHE_BROADCASTS).map(CACHE::concat).toArray(String[]::new));
    }

    /**
     * Delivers what is posted to the main thread, and runs each service the app started, until
     * nothing is left.
     */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().startCommand(0, 1).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
