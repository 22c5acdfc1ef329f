/*
 * A Robolectric shadow of ActivityManager that records each package passed to
 * killBackgroundProcesses in a static list and then runs the stock shadow's behaviour. Tests that
 * use it clear the list in their setup, since it persists across tests.
 */
package com.galvolix.memory.cache;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every package whose background processes are killed; Robolectric keeps only the last.
 */
@Implements(ActivityManager.class)
public class ShadowKillRecorder extends ShadowActivityManager {

    /**
     * Copy-on-write, so adds from a background thread and reads on the test thread do not clash.
     */
    public static final List<String> killed = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        // Recorded before delegating, so the stock shadow's behaviour still runs for every call.
        killed.add(packageName);
        super.killBackgroundProcesses(packageName);
    }
}
