package com.galvolix.memory.cache.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StatFs;

import com.galvolix.memory.cache.BatteryService;

/**
 * Values and helpers shared by the screens, the service and the receiver.
 */
public class M_B_Constant_Data {

    /**
     * The display's width in pixels.
     */
    public static int screenwidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    // Font files in assets
    public static final String font_COPRGTB = "COPRGTB.TTF";
    public static final String font_COPRGTL = "COPRGTL.TTF";

    /**
     * Starts BatteryService unless it already runs.
     */
    public static void connectToBatteryService(Context context) {
        if (!BatteryService.isRunning) {
            context.startService(new Intent(context, BatteryService.class));
        }
    }

    public static Typeface font_style(Context context, String font) {
        return Typeface.createFromAsset(context.getAssets(), font);
    }

    /**
     * Size of the internal storage (the data directory) in bytes.
     */
    public static long getTotalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    /**
     * Bytes of the internal storage that apps can still use.
     */
    public static long getFreeMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
