/*
 * Robolectric tests for the main page. It shows total, available and used memory as text lines and
 * as a ring sweep. Quick boost kills user apps, re-reads memory and opens the status screen. Its
 * buttons and menu open other screens, and its static helpers format byte counts. Starting the
 * page ends with a request for BatteryService, whose battery handling sets the ring's percentage
 * text.
 */
package com.galvolix.memory.cache;

import static com.galvolix.memory.cache.Device.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.TextView;

import com.galvolix.memory.cache.data.ProgressWheel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKillRecorder.class)
public class MainPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowKillRecorder.killed.clear();
        // 3072.5 MiB used of 4096 MiB: whole MiB give 75 %
        Device.setMemory(4096 * MB, 1023 * MB + MB / 2);
    }

    /** Starts the page and lets its ring sweep; the sweep ends by asking for BatteryService. */
    private M_B_Main_Page startPage() {
        // peek leaves the service intent in place, so a test can still take it with
        // getNextStartedService.
        M_B_Main_Page page = Robolectric.buildActivity(M_B_Main_Page.class).setup().get();
        Device.waitFor(() -> shadowOf(app).peekNextStartedService(), 10000);
        return page;
    }

    /**
     * ProgressWheel has no getters, so its progress and text fields are read by reflection.
     */
    static int progress(ProgressWheel wheel) {
        return ReflectionHelpers.getField(wheel, "progress");
    }

    static String text(ProgressWheel wheel) {
        return ReflectionHelpers.getField(wheel, "text");
    }

    private static String text(M_B_Main_Page page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceMemoryOnTheLinesAndTheRing() {
        M_B_Main_Page page = startPage();

        // 4096 MiB = 4,294,967,296 bytes, 1023.5 MiB = 1,073,217,536 and 3072.5 MiB =
        // 3,221,749,760, shown in decimal units.
        assertEquals("Total: 4.29 GB", text(page, R.id.tv_total_memory));
        assertEquals("Available: 1.07 GB", text(page, R.id.tv_available_memory));
        assertEquals("Used: 3.22 GB", text(page, R.id.tv_used_memory));
        ProgressWheel ring = page.findViewById(R.id.progressBarTwo);
        // 75 % of 360 degrees is 270; the percentage text stays empty until the service reports.
        assertEquals(270, progress(ring));
        assertEquals("", text(ring));
        assertEquals(View.GONE, page.findViewById(R.id.adView).getVisibility());

        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), asked.getComponent().getClassName());
        // The page's own service intent is used, so the service it starts is the one the page
        // asked for.
        ServiceController<BatteryService> service =
                Robolectric.buildService(BatteryService.class, asked).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Device.waitFor(() -> true, 0);
        assertEquals("75 %", text(ring));
        service.destroy();
    }

    @Test
    public void quickBoostKillsTheUserAppsRereadsTheMemoryAndOpensTheStatus() {
        Device.install("com.example.game", "Game", 0, 1, 1, 1);
        Device.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 1, 1, 1);
        M_B_Main_Page page = startPage();
        shadowOf(app).getNextStartedService();
        // Memory changes after the page is up, so the boost's re-read finds 2048 of 4096 MiB free:
        // 50 %, a 180-degree sweep.
        Device.setMemory(4096 * MB, 2048 * MB);

        page.findViewById(R.id.txtboost).performClick();
        // A dialog shows while the boost runs, and must be gone once the status screen opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent opened = Device.waitFor(() -> shadowOf(page).getNextStartedActivity(), 10000);

        assertEquals(M_B_Memory_Status.class.getName(), opened.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowKillRecorder.killed.contains("com.example.game"));
        assertFalse(ShadowKillRecorder.killed.contains("com.example.system"));
        assertFalse(ShadowKillRecorder.killed.contains(app.getPackageName()));
        ProgressWheel ring = page.findViewById(R.id.progressBarTwo);
        assertEquals(180, progress(ring));
        assertEquals("50 %", text(ring));
    }

    @Test
    public void buttonsOpenTheirScreensAndTheMenuOpensThePolicy() {
        // Gives the data directory's storage and the app's own size call answers for the screens
        // started below.
        Device.setStorage(1000, 500);
        Device.answerSize(app.getPackageName(), 1, 1);
        M_B_Main_Page page = startPage();
        int[] buttons = {R.id.imgsetting, R.id.llMemory_Status, R.id.ll_kill_apps, R.id.llTask_Killer,
                R.id.ll_kill_photos};
        Class<?>[] screens = {M_B_Settings.class, M_B_Memory_Status.class, M_B_App_Delete.class,
                M_B_Task_Killer.class, MediaManagment.class};
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(page).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Each opened screen is really started. The loop waits until none of its dialogs still
            // shows before the next button is clicked.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup();
            Device.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000);
        }

        shadowOf(page).clickMenuItem(R.id.policy);
        Intent policy = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.app-site.example/privacy-policy", policy.getDataString());
    }

    @Test
    public void formatsSizes() {
        // Under 1000 stays in bytes. 1,500,000 gives 1.50 MB in decimal units, and 1,048,576 gives
        // 1.00 MiB in binary units.
        assertEquals("999 B", M_B_Main_Page.humanReadableByteCount(999, true));
        assertEquals("1.50 MB", M_B_Main_Page.humanReadableByteCount(1500000, true));
        assertEquals("1.00 MiB", M_B_Main_Page.humanReadableByteCount(1048576, false));
        // formatSize groups digits. 1,572,864 is 1.5 MiB yet shows as 1MB, and 5 TiB shows as
        // 5,120GB.
        assertEquals("1,023", M_B_Main_Page.formatSize(1023));
        assertEquals("1MB", M_B_Main_Page.formatSize(1572864));
        assertEquals("5,120GB", M_B_Main_Page.formatSize(5L << 40));
    }
}
