/*
 * Robolectric tests for BatteryService. On each battery-changed broadcast it posts a memory-status
 * notification. When the stored time under "time_milisecond" has passed, it kills other apps'
 * background processes and stores the next due time. The interval comes from the
 * "automatic_Memory_Cleaning" choice.
 */
package com.galvolix.memory.cache;

import static com.galvolix.memory.cache.Device.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKillRecorder.class)
public class BatteryServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<BatteryService> service;

    @Before
    public void setUp() {
        ShadowKillRecorder.killed.clear();
        // 1024 of 4096 MiB free gives 75 % used.
        Device.setMemory(4096 * MB, 1024 * MB);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The second process's name carries a ":push" suffix, yet the kill is expected under its
        // package name.
        shadowOf(am).setProcesses(Arrays.asList(
                new RunningAppProcessInfo(app.getPackageName(), 100, null),
                new RunningAppProcessInfo("com.example.mail:push", 101, null)));
        // The service starts in setUp; a test may stop it itself, which is why tearDown checks
        // isRunning first.
        service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (BatteryService.isRunning) {
            service.destroy();
        }
    }

    private void batteryChanges() {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // A single idle of the main looper, enough for the broadcast receiver to run.
        Device.waitFor(() -> true, 0);
    }

    @Test
    public void postsTheMemoryStatusAndRemovesItWhenStopped() {
        // A due time of Long.MAX_VALUE is never reached, so this run must kill nothing.
        preferences.edit().putLong("time_milisecond", Long.MAX_VALUE).commit();
        batteryChanges();

        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(10000);
        assertEquals("Memory Status 75%", shadowOf(notification).getContentTitle().toString());
        // 1024 MiB = 1,073,741,824 bytes, shown in decimal units as 1.07 GB.
        assertEquals("Free 1.07 GB", shadowOf(notification).getContentText().toString());
        assertEquals(M_B_Main_Page.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowKillRecorder.killed.isEmpty());

        service.destroy();
        // Stopping the service removes the notification and clears isRunning.
        assertNull(notifications.getNotification(10000));
        assertFalse(BatteryService.isRunning);
    }

    @Test
    public void boostsWhenDueAndSetsTheNextTimeByTheInterval() {
        // Choices 0 to 4 stand for these intervals in hours.
        long[] intervals = {12, 24, 48, 96, 168};
        for (int choice = 0; choice < intervals.length; choice++) {
            ShadowKillRecorder.killed.clear();
            preferences.edit().putInt("automatic_Memory_Cleaning", choice).putLong("time_milisecond", 0).commit();
            long before = System.currentTimeMillis();
            batteryChanges();

            assertTrue(ShadowKillRecorder.killed.contains("com.example.mail"));
            assertFalse(ShadowKillRecorder.killed.contains(app.getPackageName()));
            // Subtracting the interval in milliseconds must land between the times before and
            // after the broadcast, i.e. the service stored now plus the interval.
            long next = preferences.getLong("time_milisecond", 0) - intervals[choice] * 3600000;
            assertTrue(next >= before && next <= System.currentTimeMillis());
        }

        ShadowKillRecorder.killed.clear();
        // Choice 5 has no interval: nothing is killed and the stored time stays 0.
        preferences.edit().putInt("automatic_Memory_Cleaning", 5).putLong("time_milisecond", 0).commit();
        batteryChanges();
        assertTrue(ShadowKillRecorder.killed.isEmpty());
        assertEquals(0, preferences.getLong("time_milisecond", -1));
    }
}
