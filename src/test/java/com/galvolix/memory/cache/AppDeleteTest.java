/*
 * Robolectric tests for the app-removal grid. It lists installed user apps, largest first, with
 * code, data and cache sizes summed. It reloads on refresh and on a package-removed broadcast,
 * toggles cells on click, and asks to uninstall the ticked apps. Listing happens off the main
 * thread and lands only while Device.waitFor idles the main looper. A reload replaces the adapter,
 * so tests wait for a new adapter object.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppDeleteTest {

    private M_B_App_Delete screen;
    private GridView grid;

    @Before
    public void setUp() {
        // Sizes sum to 3 MiB + 1 MiB + 512 KiB = 4.5 MB for Mid, 2048 MB for Big and 512 KB for
        // Small. The system-flagged app and com.android.phone must not appear.
        Device.install("com.example.mid", "Mid", 0, 3 << 20, 1 << 20, 512 << 10);
        Device.install("com.example.big", "Big", 0, 1 << 30, 512 << 20, 512 << 20);
        Device.install("com.example.small", "Small", 0, 400 << 10, 100 << 10, 12 << 10);
        Device.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 1 << 20, 0, 0);
        Device.install("com.android.phone", "Phone", 0, 1 << 20, 0, 0);
        screen = Robolectric.buildActivity(M_B_App_Delete.class).setup().get();
        grid = screen.findViewById(R.id.grid_apps);
        // Returns once the background listing has set an adapter.
        Device.waitFor(() -> grid.getAdapter(), 10000);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(((AppInfo) grid.getAdapter().getItem(i)).getApp_name()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Builds a fresh cell through getView with no view to reuse, so the text comes from the
     * adapter's current item.
     */
    private String cellText(int position, int id) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private String total() {
        return ((TextView) screen.findViewById(R.id.total_size_value)).getText().toString()
                + ((TextView) screen.findViewById(R.id.total_size_unit)).getText();
    }

    @Test
    public void listsTheUserAppsLargestFirstAndReloadsOnRefreshAndRemoval() {
        assertEquals("Big Mid Small", names());
        assertEquals("2048.0MB", cellText(0, R.id.tv_app_size));
        assertEquals("4.5MB", cellText(1, R.id.tv_app_size));
        assertEquals("Small", cellText(2, R.id.tv_app_name));
        assertEquals("512KB", cellText(2, R.id.tv_app_size));
        // 2048 + 4.5 + 0.5 = 2053 MB, shown as 2.0 GB.
        assertEquals("2.0 GB", total());
        // Only the exact reserved name counts: a longer name or a different case is not reserved.
        assertFalse(screen.isReservedPackage("com.android.phone.extra"));
        assertFalse(screen.isReservedPackage("com.android.Phone"));

        // Tiny, at 1 KiB, should be listed last after the refresh.
        Device.install("com.example.tiny", "Tiny", 0, 1 << 10, 0, 0);
        Object before = grid.getAdapter();
        screen.findViewById(R.id.rl_refresh).performClick();
        Device.waitFor(() -> grid.getAdapter() != before, 10000);
        assertEquals("Big Mid Small Tiny", names());

        // The package is removed before the broadcast, so the reload no longer finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.tiny");
        Object refreshed = grid.getAdapter();
        screen.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tiny")));
        Device.waitFor(() -> grid.getAdapter() != refreshed, 10000);
        assertEquals("Big Mid Small", names());
    }

    @Test
    public void uninstallsTheCheckedAppsAndDropsTheRemovedOne() {
        ShadowActivity shadow = shadowOf(screen);
        // With nothing ticked, the button starts no uninstall request.
        screen.findViewById(R.id.rlKill_Selected).performClick();
        assertNull(shadow.getNextStartedActivity());

        // Clicking 0, 2, 1, 1 ticks Big and Small, and ticks then unticks Mid. After each click,
        // the check mark and background must match the item's checked state.
        for (int position : new int[] {0, 2, 1, 1}) {
            View cell = grid.getAdapter().getView(position, null, grid);
            grid.performItemClick(cell, position, position);
            boolean checked = ((AppInfo) grid.getAdapter().getItem(position)).isChecked();
            assertEquals(checked, cell.findViewById(R.id.rl_check).getVisibility() == View.VISIBLE);
            assertEquals(checked ? R.drawable.grid_item_selected_background : R.drawable.grid_item_unselected_background,
                    shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        screen.findViewById(R.id.rlKill_Selected).performClick();

        Set<String> requested = new HashSet<>();
        ShadowActivity.IntentForResult request;
        // Drains every request; one DELETE intent per ticked app, compared as a set because the
        // order is not fixed.
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            assertEquals(Intent.ACTION_DELETE, request.intent.getAction());
            requested.add(request.intent.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("package:com.example.big", "package:com.example.small")),
                requested);

        // The package is removed before the result arrives, so the reload drops Big. The total
        // becomes 4.5 + 0.5 = 5.0 MB, and Small, now at position 1, keeps its tick.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.big");
        shadow.receiveResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.example.big")),
                Activity.RESULT_OK, null);
        assertEquals("Mid Small", names());
        assertEquals("5.0 MB", total());
        assertTrue(((AppInfo) grid.getAdapter().getItem(1)).isChecked());
    }

    /** Answers each size request later than the one before it, and never for com.example.silent. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowLateSizes extends ShadowApplicationPackageManager {
        /**
         * Counts size requests; each request's delay is 50 ms shorter than the one before, so
         * later requests are answered first.
         */
        private int calls;

        @Implementation
        @Override
        protected void getPackageSizeInfoAsUser(String name, int userId, Object observer) {
            // Reads the sizes the stock package-manager shadow stored from Device.install and
            // Device.answerSize.
            Map<String, PackageStats> answers =
                    ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
            PackageStats stats = answers.get(name);
            // The silent package gets no answer at all, so the screen must list apps without
            // waiting for every size.
            if (name.equals("com.example.silent")) {
                return;
            }
            // The answer is posted to the main looper, so it arrives only while the test idles
            // that looper.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    ((IPackageStatsObserver) observer).onGetStatsCompleted(stats, true);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }, 300 - 50 * calls++);
        }
    }

    @Test
    @Config(shadows = ShadowLateSizes.class)
    public void matchesSizesArrivingInAnyOrderAndListsTheAppsWhenAnAnswerNeverComes() {
        // Sizes are matched to packages, not to arrival order: Mid still shows 4.5MB.
        assertEquals("Big Mid Small", names());
        assertEquals("4.5MB", cellText(1, R.id.tv_app_size));

        Device.install("com.example.silent", "Silent", 0, 1 << 30, 0, 0);
        Object before = grid.getAdapter();
        screen.findViewById(R.id.rl_refresh).performClick();
        Device.waitFor(() -> grid.getAdapter() != before, 10000);
        // Silent still appears, after the others, although it was installed with a 1 GiB code
        // size.
        assertEquals("Big Mid Small Silent", names());
    }
}
