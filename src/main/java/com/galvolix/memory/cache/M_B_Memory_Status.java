/*
 * Shows RAM, phone memory from M_B_Constant_Data, and CPU load as text labels and as three
 * ProgressWheel dials. onCreate first computes each value: scanAvailableMemory fills the RAM
 * fields, the two M_B_Constant_Data calls fill the memory fields, and readCpuUsage samples
 * /proc/stat. For each dial it then starts a worker thread that calls incrementProgress 361 times,
 * sleeping 5 ms between calls. Each thread ends by setting the dial to percent * 360 / 100 degrees
 * and showing the percent as text. The percentages, step counters and running flags are instance
 * fields shared between onCreate and these threads.
 */
package com.galvolix.memory.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.memory.cache.data.M_B_Constant_Data;
import com.galvolix.memory.cache.data.ProgressWheel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Each dial maps a whole percentage (0 to 100) to an angle (0 to 360), so every displayed value
 * passes through the same percent * 360 / 100 step.
 */
public class M_B_Memory_Status extends AppCompatActivity {

    private ImageView imgbtnback;
    private TextView txtinfoname;

    // sharedpreferences
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private TextView tv_used_cpu, txtram_total, txtram_used, txtram_free, txtinternal_total, txtinternal_used, txtinternal_free;
    private ProgressWheel progressBar_ram, progressBar_internal, cpuProgressBar;

    /**
     * Step counters for the three animation loops; each loop stops once its counter reaches 361.
     */
    private int progress = 0;
    private int progress_internal = 0;
    private int progress_cpu = 0;

    /**
     * Set true by a worker thread while its loop runs and false when it ends; onCreate reads them
     * to choose between starting a new animation thread and setting the final angle directly.
     */
    protected boolean running;
    protected boolean running_internal;
    protected boolean running_cpu;

    /**
     * Whole-number percentages computed in onCreate before the threads start, which read them for
     * every step and for the final angle.
     */
    private int percentage_ram = 0;
    private long phone_getFreeMemory, phone_getTotalMemory, used_phone_Memory;
    private int percentage_phone_Memory = 0;
    private int percentage_cpu;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sharedpreferences
        preferences = PreferenceManager.getDefaultSharedPreferences(M_B_Memory_Status.this);
        editor = preferences.edit();

        setContentView(R.layout.m_b_status);

        setCustomActionBar();

        imgbtnback = (ImageView) findViewById(R.id.imgbtnback);
        txtinfoname = (TextView) findViewById(R.id.txtinfoname);

        txtram_total = (TextView) findViewById(R.id.txtram_total);
        txtram_used = (TextView) findViewById(R.id.txtram_used);
        txtram_free = (TextView) findViewById(R.id.txtram_free);

        txtinternal_total = (TextView) findViewById(R.id.txtinternal_total);
        txtinternal_free = (TextView) findViewById(R.id.txtinternal_free);
        txtinternal_used = (TextView) findViewById(R.id.txtinternal_used);
        tv_used_cpu = (TextView) findViewById(R.id.tv_used_cpu);

        progressBar_ram = (ProgressWheel) findViewById(R.id.progressBar_ram);
        progressBar_internal = (ProgressWheel) findViewById(R.id.progressBar_intarnal);
        cpuProgressBar = (ProgressWheel) findViewById(R.id.cpuProgressBar);

        // checking available memory and total memory
        scanAvailableMemory();

        // Creating a Runnable
        Runnable r_ram = new Runnable() {
            public void run() {
                running = true;
                // At 361 steps with a sleep of at least 5 ms each, the animation lasts at least
                // about 1.8 seconds.
                while (progress < 361) {
                    progressBar_ram.incrementProgress(percentage_ram);
                    progress++;
                    try {
                        // Sleep for 5 milliseconds.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Integer maths truncates the angle; for example 37 % gives 37 * 360 / 100 = 13320
                // / 100 = 133 degrees.
                int degrees = (percentage_ram * 360) / 100;
                progressBar_ram.setProgress(degrees);
                progressBar_ram.setText(percentage_ram + " %");
                running = false;
            }
        };

        // A newly created activity starts with the flag false, so this branch resets the dial's
        // count and starts the animation thread.
        if (!running) {
            progress = 0;
            progressBar_ram.resetCount();
            Thread s = new Thread(r_ram);
            s.start();
        } else {
            int degrees = (percentage_ram * 360) / 100;
            progressBar_ram.setProgress(degrees);
        }

        // Used memory is derived as total minus free, and all three values are formatted with
        // M_B_Main_Page.humanReadableByteCount for the labels.
        phone_getFreeMemory = M_B_Constant_Data.getFreeMemory();
        phone_getTotalMemory = M_B_Constant_Data.getTotalMemory();

        Log.e("phone_getFreeMemory", "" + M_B_Main_Page.humanReadableByteCount(phone_getFreeMemory, true));
        Log.e("phone_getTotalMemory", "" + M_B_Main_Page.humanReadableByteCount(phone_getTotalMemory, true));

        used_phone_Memory = phone_getTotalMemory - phone_getFreeMemory;

        txtinternal_total.setText(getString(R.string.Total) + " " + M_B_Main_Page.humanReadableByteCount(phone_getTotalMemory, true));
        txtinternal_free.setText(getString(R.string.available_memory) + " " + M_B_Main_Page.humanReadableByteCount(phone_getFreeMemory, true));
        txtinternal_used.setText(getString(R.string.Used) + " " + M_B_Main_Page.humanReadableByteCount(used_phone_Memory, true));

        // Multiplying by 100 before dividing keeps integer precision; for example 24 GB used of 32
        // GB gives 75 %, which the next line turns into 270 degrees.
        percentage_phone_Memory = (int) ((used_phone_Memory * 100) / phone_getTotalMemory);
        int degrees_phone_Memory = (percentage_phone_Memory * 360) / 100;
        // The dial shows its final angle at once; the worker thread started below then animates
        // it.
        progressBar_internal.setProgress(degrees_phone_Memory);

        Runnable r_internal = new Runnable() {
            public void run() {
                running_internal = true;
                while (progress_internal < 361) {
                    progressBar_internal.incrementProgress(percentage_phone_Memory);
                    progress_internal++;
                    try {
                        // Sleep for 5 milliseconds.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                int degrees = (percentage_phone_Memory * 360) / 100;
                progressBar_internal.setProgress(degrees);
                progressBar_internal.setText(percentage_phone_Memory + " %");
                running_internal = false;
            }
        };

        if (!running_internal) {
            progress = 0;
            progressBar_internal.resetCount();
            Thread s = new Thread(r_internal);
            s.start();
        } else {
            int degrees = (percentage_phone_Memory * 360) / 100;
            progressBar_internal.setProgress(degrees);
        }

        // readCpuUsage returns a fraction, and the int cast truncates; for example 0.256 becomes
        // 25 %. onCreate does not continue until that call's 360 ms sample wait is over.
        percentage_cpu = (int) (readCpuUsage() * 100);

        int degrees_cpu = (percentage_cpu * 360) / 100;
        cpuProgressBar.setProgress(degrees_cpu);

        tv_used_cpu.setText(percentage_cpu + " % " + getResources().getString(R.string.used_right_now));
        cpuProgressBar.setText(percentage_cpu + " %");

        Runnable r_cpu = new Runnable() {
            public void run() {
                running_cpu = true;
                while (progress_cpu < 361) {
                    cpuProgressBar.incrementProgress(percentage_cpu);
                    progress_cpu++;
                    try {
                        // Sleep for 5 milliseconds.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                int degrees = (percentage_cpu * 360) / 100;
                cpuProgressBar.setProgress(degrees);

                // This runnable runs on the worker thread, so the text updates are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_used_cpu.setText(percentage_cpu + " % " + getResources().getString(R.string.used_right_now));
                        cpuProgressBar.setText(percentage_cpu + " %");
                    }
                });
                running_cpu = false;
            }
        };

        if (!running_cpu) {
            progress = 0;
            cpuProgressBar.resetCount();
            Thread s = new Thread(r_cpu);
            s.start();
        } else {
            int degrees = (percentage_cpu * 360) / 100;
            cpuProgressBar.setProgress(degrees);
        }
    }

    /**
     * Static helper that returns ActivityManager's available-memory figure in bytes for any given
     * context.
     */
    public static long available_mem(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // mi.availMem; whether memory is low and, if so, how much is left
        long available_ram = mi.availMem;
        Log.e("available_ram", "" + available_ram);
        return available_ram;
    }

    /**
     * Samples the aggregate first line of /proc/stat twice, 360 ms apart, and returns busy ticks
     * over all ticks elapsed. toks[4] counts as idle; toks[1] to toks[3] and toks[5] to toks[7]
     * count as busy. E.g. busy 1000 to 1050 and idle 4000 to 4150 gives 50 / 200 = 0.25. Returns 0
     * if the file cannot be read.
     */
    private float readCpuUsage() {
        // Stays 0 if reading /proc/stat throws an IOException, so the CPU dial then shows 0 %.
        float usage = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String[] toks = reader.readLine().split(" +");  // Split on one or more spaces

            // Token 0 is the "cpu" label, so the counters start at index 1.
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            try {
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Rewinding and reading again gets fresh counters; the difference between the two
            // samples covers only the 360 ms interval.
            reader.seek(0);
            String load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
            // The cast to float comes before the division, so the result is a fraction rather than
            // a truncated long.
            usage = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return usage;
    }

    private void setCustomActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() is called after the default back handling closes the screen.
        finish();
    }

    /**
     * Fills the RAM labels and sets percentage_ram, which the RAM animation thread reads. onCreate
     * therefore calls it before starting that thread.
     */
    private void scanAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        long totalMemory;

        // MemoryInfo.totalMem exists from API 16 on; older systems read the total from
        // /proc/meminfo instead.
        if (Build.VERSION.SDK_INT > 15) {
            totalMemory = mi.totalMem;
        } else {
            totalMemory = getTotalMemory();
        }

        // mi.availMem; whether memory is low and, if so, how much is left
        long available_ram = mi.availMem;

        long used_ram = totalMemory - available_ram;

        // Both values are converted to whole MiB before the percentage is taken; for example 1536
        // MiB used of 4096 MiB gives 153600 / 4096 = 37 %.
        percentage_ram = (int) ((((used_ram / 1048576L) * 100) / (totalMemory / 1048576L)));

        int degrees_ram = (percentage_ram * 360) / 100;

        txtram_total.setText(getString(R.string.Total) + " " + M_B_Main_Page.humanReadableByteCount(totalMemory, true));
        txtram_free.setText(getString(R.string.available_memory) + " " + M_B_Main_Page.humanReadableByteCount(available_ram, true));
        txtram_used.setText(getString(R.string.Used) + " " + M_B_Main_Page.humanReadableByteCount(used_ram, true));

        progressBar_ram.setProgress(degrees_ram);
    }

    /**
     * Reads the first line of /proc/meminfo, for example "MemTotal: 3825000 kB", which splits into
     * the label, the number and the unit. Returns -1 if an IOException occurs.
     */
    public long getTotalMemory() {
        long initial_memory = -1;
        String memInfoPath = "/proc/meminfo";
        String firstLine;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            firstLine = bufferedReader.readLine();
            String[] tokens = firstLine.split("\\s+");  // split on one or more spaces
            for (String token : tokens) {
                Log.i(firstLine, token + "\t");
            }
            // The value is in kB; multiplying by 1024L converts it to bytes using long arithmetic.
            initial_memory = Integer.parseInt(tokens[1]) * 1024L/*kB*/;
            bufferedReader.close();
        } catch (IOException e) {

        }
        return initial_memory;
    }

}
