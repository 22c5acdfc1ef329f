package com.galvolix.memory.cache;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The emulated device's part: its memory and storage figures, and time for the app's worker
 * threads, whose results reach the main thread only while it is idled.
 */
public class Device {

    public static final long MB = 1024 * 1024;

    public static void setMemory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(info);
    }

    /** Storage of the data directory, in blocks of ShadowStatFs.BLOCK_SIZE bytes. */
    public static void setStorage(int blocks, int availableBlocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, availableBlocks, availableBlocks);
    }

    /** Installs a package with its label and the sizes that the package-size call answers. */
    public static void install(String packageName, String label, int flags, long code, long data, long cache) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.codeSize = code;
        stats.dataSize = data;
        stats.cacheSize = cache;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    /** The sizes the package-size call answers for a name, as a device does for every process. */
    public static void answerSize(String name, long code, long data) {
        PackageStats stats = new PackageStats(name);
        stats.codeSize = code;
        stats.dataSize = data;
        Map<String, PackageStats> answers =
                ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
        answers.put(name, stats);
    }

    /** Runs the main thread, its clock going with the real one, until the condition holds. */
    public static <T> T waitFor(Supplier<T> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
