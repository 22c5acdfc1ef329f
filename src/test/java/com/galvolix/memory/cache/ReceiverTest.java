/*
 * Robolectric tests for the charger broadcast and the boost service. Both tests reset shared
 * static state first: the recorder's killed list and BatteryService.isRunning. Plugging the
 * charger shows a toast and starts services in a fixed order. The boost service, called directly,
 * kills only user apps other than this one.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKillRecorder.class)
public class ReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowKillRecorder.killed.clear();
        // A static flag that persists across tests; the charger test also sets it.
        BatteryService.isRunning = false;
    }

    private void plugCharger() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Gives the broadcast a chance to be handled before the checks read the toast and started
        // services.
        Device.waitFor(() -> true, 0);
    }

    @Test
    public void chargerStartsTheServiceShowsTheToastAndBoosts() {
        plugCharger();

        assertEquals("Memory Booster & Cleaner is Boosting your memory", ShadowToast.getTextOfLatestToast());
        // BatteryService is started first, then the boost service.
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BatteryReceiver.BoostMemoryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the flag set, a second plug starts only the boost service; the null afterwards
        // shows BatteryService was not started again.
        BatteryService.isRunning = true;
        plugCharger();
        assertEquals(BatteryReceiver.BoostMemoryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        BatteryService.isRunning = false;
    }

    @Test
    public void boostServiceKillsTheUserApps() {
        // Flags 0 make a user app, which must be killed.
        Device.install("com.example.game", "Game", 0, 1, 1, 1);
        Device.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 1, 1, 1);

        BatteryReceiver.BoostMemoryService boost =
                Robolectric.buildService(BatteryReceiver.BoostMemoryService.class).create().get();
        // Called directly so the work runs on the test thread before the checks.
        boost.onHandleIntent(new Intent());

        assertTrue(ShadowKillRecorder.killed.contains("com.example.game"));
        assertFalse(ShadowKillRecorder.killed.contains("com.example.system"));
        // The app never kills its own package.
        assertFalse(ShadowKillRecorder.killed.contains(app.getPackageName()));
    }
}
