/*
 * Robolectric tests for the task-killer screen. setUp installs three apps, sets per-process sizes
 * for two names that have no installed app, and lists six running processes. It then builds
 * M_B_Task_Killer and waits for its list adapter. Rows leave out this app's own process and show
 * an app's label and icon when it is installed, or the process name and a default icon when not.
 * Killing ticked rows goes through ShadowKillRecorder, and "check all" ticks or clears every row
 * along with its own icon.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKillRecorder.class)
public class TaskKillerTest {

    private M_B_Task_Killer screen;
    private ListView list;
    /**
     * A distinct drawable, so the icon check can compare identity with assertSame.
     */
    private final Drawable mailIcon = new ColorDrawable(Color.RED);

    @Before
    public void setUp() {
        ShadowKillRecorder.killed.clear();
        // The expected sizes match the first two size figures added up: 3 MiB + 2 MiB shows as 5
        // MB, and 300 + 200 KiB as 500 KB.
        Device.install("com.example.mail", "Mail", 0, 3 << 20, 2 << 20, 7 << 20);
        Device.install("com.example.tool", "Tool", 0, 300 << 10, 200 << 10, 0);
        // Exactly 1 MiB is expected as "1024 KB", not "1 MB".
        Device.install("com.example.exact", "Exact", 0, 1 << 20, 0, 0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon("com.example.mail", mailIcon);
        String own = RuntimeEnvironment.getApplication().getPackageName();
        // This app's own process gets a size too, but the list must still leave it out.
        Device.answerSize(own, 1 << 20, 0);
        // some.daemon has no installed app, so its 2 KiB comes only from this answer.
        Device.answerSize("some.daemon", 0, 2 << 10);
        List<RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : new String[] {own, "com.example.mail", "com.example.tool", "com.example.exact", "some.daemon", "com.example.mail:push"}) {
            // Gives the processes distinct pids, 100 to 105, in list order.
            processes.add(new RunningAppProcessInfo(name, processes.size() + 100, null));
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);

        screen = Robolectric.buildActivity(M_B_Task_Killer.class).setup().get();
        list = screen.findViewById(R.id.lstdata);
        // Waits until the load has set an adapter on the list.
        Device.waitFor(() -> list.getAdapter(), 10000);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheOtherProcessesWithNameIconAndSize() {
        // Six processes minus this app's own leaves five rows, in process order.
        assertEquals(5, list.getAdapter().getCount());
        String[] names = {"Mail", "Tool", "Exact", "some.daemon", "com.example.mail:push"};
        String[] sizes = {"5 MB", "500 KB", "1024 KB", "2 KB", "5 MB"};
        for (int i = 0; i < names.length; i++) {
            View row = row(i);
            assertEquals(names[i], text(row, R.id.row_txtAppName));
            assertEquals("Memory used " + sizes[i], text(row, R.id.row_txtCodeSize));
            assertEquals(R.drawable.chk_off_, image(row, R.id.imgIcon_checkbox));
        }
        // The row for some.daemon, which has no installed app, shows the default icon.
        assertEquals(R.drawable.android_icon, image(row(3), R.id.row_imgIcon));
        assertSame(mailIcon, ((ImageView) row(0).findViewById(R.id.row_imgIcon)).getDrawable());
    }

    @Test
    public void killsTheTickedProcessesAndChecksAll() {
        View tool = row(1);
        tool.performClick();
        assertEquals(R.drawable.chk_on_, image(tool, R.id.imgIcon_checkbox));
        // Row 4 is com.example.mail:push, the mail app's second process.
        row(4).performClick();
        ListAdapter before = list.getAdapter();
        screen.findViewById(R.id.txtKill_Selected).performClick();
        // The kill ends by setting a new adapter, so the wait compares identity with the adapter
        // captured before.
        Device.waitFor(() -> list.getAdapter() != before, 10000);
        // The TreeSet sorts the names and drops duplicates; the push process is killed under its
        // package, com.example.mail.
        assertEquals("[com.example.mail, com.example.tool]", new TreeSet<>(ShadowKillRecorder.killed).toString());
        // The reloaded list starts with no ticks.
        assertEquals(R.drawable.chk_off_, image(row(1), R.id.imgIcon_checkbox));

        screen.findViewById(R.id.rl_check_all).performClick();
        assertEquals(R.drawable.chk_on_, image(screen.getWindow().getDecorView(), R.id.iv_check_all));
        // Check all ticks all five rows.
        for (int i = 0; i < 5; i++) {
            assertEquals(R.drawable.chk_on_, image(row(i), R.id.imgIcon_checkbox));
        }
        screen.findViewById(R.id.rl_check_all).performClick();
        assertEquals(R.drawable.chk_off_, image(screen.getWindow().getDecorView(), R.id.iv_check_all));
        assertEquals(R.drawable.chk_off_, image(row(0), R.id.imgIcon_checkbox));
    }

    @Test
    public void aReturnDuringALoadKeepsTheLocaleAndCheckAllWorksWithNoProcessListed() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String own = RuntimeEnvironment.getApplication().getPackageName();
        // Only this app's own process runs, so the loaded list is empty.
        shadowOf(am).setProcesses(Collections.singletonList(new RunningAppProcessInfo(own, 100, null)));
        Locale.setDefault(Locale.FRANCE);
        ActivityController<M_B_Task_Killer> controller = Robolectric.buildActivity(M_B_Task_Killer.class).setup();
        // Pausing and resuming while the list loads must leave no dialog showing and keep the
        // FRANCE locale set just above.
        controller.pause().resume();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals(Locale.FRANCE, Locale.getDefault());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        M_B_Task_Killer empty = controller.get();
        // Check all still switches its icon on when the list has no rows.
        empty.findViewById(R.id.rl_check_all).performClick();
        assertEquals(R.drawable.chk_on_, image(empty.getWindow().getDecorView(), R.id.iv_check_all));
    }
}
