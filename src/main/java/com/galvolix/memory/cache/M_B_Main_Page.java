/*
 * Shows the device's total, available and used RAM on the home screen, animates a progress wheel
 * to the percentage in use, and opens the app's other screens from its tiles. scanAvailableMemory
 * writes the shared fields total_ram, available_ram, used_ram and percentage, and the wheel code
 * reads percentage afterwards. One second after onCreate, a timer task rescans memory and starts a
 * background thread that sweeps the wheel. The boost action kills background processes of the
 * installed non-system apps other than this one, rescans, and then opens the memory status screen.
 */
package com.galvolix.memory.cache;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvolix.memory.cache.data.M_B_Constant_Data;
import com.galvolix.memory.cache.data.ProgressWheel;
import com.galvolix.memory.cache.data.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class M_B_Main_Page extends AppCompatActivity {
    /**
     * These static text views are filled by scanAvailableMemory through runOnUiThread, so they
     * must be found before the first scan.
     */
    public static TextView tv_total_memory;
    public static TextView tv_available_memory;
    public static TextView tv_used_memory;
    private static final long CACHE_APP = Long.MAX_VALUE;
    /**
     * This static wheel is set to null in onBackPressed, which is why the sweep thread, the timer
     * task and onResume check it before each use.
     */
    public static ProgressWheel pw_ram;
    RelativeLayout imgsetting, txtboost;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");
    private long cacheSize = 0;

    private LinearLayout llMemory_Status, ll_kill_apps,
            ll_kill_photos, llTask_Killer;
    private ActivityManager activityManager;
    private Timer timer_main_page, timer_main_page_boost;
    private Handler handler;
    /**
     * Holds the used-RAM percentage from 0 to 100, as set by scanAvailableMemory; the wheel turns
     * it into degrees as percentage * 360 / 100.
     */
    private int percentage;
    private Animation animFadein_out;
    private Animation anim_cycle_anti;
    /**
     * Set by the sweep thread while it runs and read on the UI thread, so that a second sweep
     * thread is not started over a running one.
     */
    private boolean running;
    private TimerTask timerTask_main_page_boost,timerTask_main_page;
    private long available_ram;
    private long total_ram;
    private long save_old_available_ram;
    private long old_available_ram;
    /**
     * Step counter for the sweep loop; it is reset to 0 on the UI thread before each new sweep
     * thread starts.
     */
    private int progress = 0;
    private long used_ram;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private int display_Style_Unit;
    /**
     * One-shot flag read from preferences in onResume; when it is set, the wheel style is applied
     * and the flag is written back as false.
     */
    private boolean display_Style_flag;
    private int devicesize_flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(M_B_Main_Page.this);
        editor = preferences.edit();
        devicesize_flag = preferences.getInt("devicesize_flag", 2);
        // A display unit of 1 means the wheel text shows the percentage; any other value shows the
        // available RAM in bytes (see onResume).
        display_Style_Unit = preferences.getInt("display_Style_Unit", 1);

        setContentView(R.layout.m_b_main_page);
        setCustomActionBar();

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        tv_total_memory = (TextView) findViewById(R.id.tv_total_memory);
        tv_available_memory =   (TextView)findViewById(R.id.tv_available_memory);
        tv_used_memory = (TextView)findViewById(R.id.tv_used_memory);

        // Must run after the three text views above are found, because the scan writes into them.
        scanAvailableMemory();

        txtboost = (RelativeLayout) findViewById(R.id.txtboost);
        pw_ram = (ProgressWheel) findViewById(R.id.progressBarTwo);
        pw_ram.setText("");

        llMemory_Status = (LinearLayout) findViewById(R.id.llMemory_Status);
        ll_kill_apps = (LinearLayout) findViewById(R.id.ll_kill_apps);
        ll_kill_photos = (LinearLayout) findViewById(R.id.ll_kill_photos);
        llTask_Killer = (LinearLayout) findViewById(R.id.llTask_Killer);
        imgsetting = (RelativeLayout) findViewById(R.id.imgsetting);
        txtboost = (RelativeLayout) findViewById(R.id.txtboost);
        txtboost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new task, since an AsyncTask instance can be executed only
                // once.
                new BoostMemoryTask().execute();
            }
        });

        // load animation
        animFadein_out = AnimationUtils.loadAnimation(this, R.anim.tween);
        anim_cycle_anti = AnimationUtils.loadAnimation(this, R.anim.rotate);

        handler = new Handler();

            if(timer_main_page != null)
            {
                timer_main_page.cancel();
            }

            // Runs on its own thread: it calls incrementProgress(percentage) 361 times with a 5 ms
            // sleep between calls, so a sweep takes at least about 1.8 seconds. It then snaps the
            // wheel to the exact angle and calls connectToBatteryService with this activity.
            final Runnable   progressRunnable  = new Runnable() {
                @Override
                public void run() {
                    running = true;
                    // progress runs from 0 through 360, which gives 361 increments per sweep.
                    while(progress <361) {
                        if(pw_ram != null)
                        {
                            pw_ram.incrementProgress(percentage);
                        }
                        progress ++;
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // After the sweep, the wheel is set to the exact angle for the current
                    // percentage, e.g. 75 % becomes 270.
                    if(pw_ram != null) {
                        pw_ram.setProgress((percentage * 360) / 100);
                    }

                    M_B_Constant_Data.connectToBatteryService(M_B_Main_Page.this);
                    running = false;

                }
            };

        // Runs on the Timer's thread, so the scan's text updates go through runOnUiThread and the
        // wheel work is posted to the handler. That handler was created in onCreate and is
        // therefore bound to the main thread.
        timerTask_main_page = new TimerTask() {
            @Override
            public void run() {

                scanAvailableMemory();

                // Cancelling from inside the first run means the 100 ms period set below never
                // produces a second run, so the task fires once, about one second after onCreate.
                if(timer_main_page != null) {
                    timer_main_page.cancel();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(pw_ram != null)
                        {
                            pw_ram.setVisibility(View.VISIBLE);
                        }
                        // If no sweep is running, the counter and the wheel are reset and a fresh
                        // sweep thread starts; otherwise the wheel only jumps to the current
                        // angle.
                        if(!running) {
                            progress = 0;
                            if (pw_ram != null) {
                                pw_ram.resetCount();
                            }
                            Thread thread = new Thread(progressRunnable);
                            thread.start();
                        } else {
                            if(pw_ram != null) {
                                pw_ram.setProgress((percentage * 360) / 100);
                            }

                        }
                    }
                });
            }
        };

        timer_main_page = new Timer();

        // The first run happens after 1000 ms, with a 100 ms period that is cut short by the
        // cancel inside the task.
        timer_main_page.schedule(timerTask_main_page, 1000, 100);

        // click on settings
        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(M_B_Main_Page.this, M_B_Settings.class);
                M_B_Main_Page.this.startActivity(mainIntent);

            }
        });

        // click on kill photos - media file
        ll_kill_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(M_B_Main_Page.this, MediaManagment.class);
                M_B_Main_Page.this.startActivity(mainIntent);
            }
        });

        // click on uninstall apps
        ll_kill_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(M_B_Main_Page.this, M_B_App_Delete.class);
                M_B_Main_Page.this.startActivity(mainIntent);

            }
        });

        // click on MEMORY STATUS BUTTON
        llMemory_Status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(M_B_Main_Page.this, M_B_Memory_Status.class);
                M_B_Main_Page.this.startActivity(mainIntent);
            }
        });

        // click on Task Killer and Application Manager
        llTask_Killer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(M_B_Main_Page.this, M_B_Task_Killer.class);
                M_B_Main_Page.this.startActivity(mainIntent);

            }
        });


        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The ad view is shown only once an ad loads and is removed from the layout when the
        // request fails.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mAdView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();


        preferences = PreferenceManager.getDefaultSharedPreferences(M_B_Main_Page.this);
        editor = preferences.edit();

        // Rescanning here refreshes percentage and available_ram before the display style is
        // applied below.
        scanAvailableMemory();

        display_Style_flag = preferences.getBoolean("display_Style_flag", false);
        display_Style_Unit = preferences.getInt("display_Style_Unit", 1);

        if(pw_ram != null) {
            pw_ram = null;
        }
        // The wheel is looked up again so the static field refers to this activity's view, even
        // after onBackPressed has cleared it.
        pw_ram = (ProgressWheel) findViewById(R.id.progressBarTwo);

        // For example, a percentage of 75 gives 75 * 360 / 100 = 270 degrees; integer division
        // truncates any fraction.
        int degrees = (percentage * 360) / 100;

        if(display_Style_flag) {
            if (pw_ram != null) {
                pw_ram.setProgress(degrees);
                if (display_Style_Unit == 1) {
                    pw_ram.setText(String.valueOf(percentage) + " %");
                } else {
                    // The decimal form is used here, so 1,500,000,000 bytes shows as "1.50 GB".
                    pw_ram.setText(humanReadableByteCount(available_ram, true));
                }
                // reset the flag once the display style has been applied
                editor.putBoolean("display_Style_flag", false);
                // commit writes the change synchronously, so the style is applied only once for
                // each time the flag is set.
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.privacy_policy_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.policy) {
            Utils.openUrl(M_B_Main_Page.this, "http://www.app-site.example/privacy-policy");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; then both timers are cancelled and the static wheel
        // reference is dropped, so later runs of the posted code skip the wheel.
        super.onBackPressed();

           if(timer_main_page != null) {
                timer_main_page.cancel();
                timer_main_page =null;
            }
            if(timer_main_page_boost != null) {
                timer_main_page_boost.cancel();
                timer_main_page_boost =null;
            }
            if(pw_ram != null) {
                pw_ram = null;
            }
        }

    /**
     * Reads only the first line of /proc/meminfo and takes its second whitespace-separated field
     * as kilobytes. For example, "MemTotal:   2048000 kB" gives 2048000 * 1024 = 2,097,152,000
     * bytes, and any IOException returns -1.
     */
    public long getTotalRAM() {
        String path = "/proc/meminfo";
        long initial_memory = -1L;
        try
        {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String line = bufferedReader.readLine();

            String[] fields = line.split("\\s+");

            initial_memory = Integer.parseInt(fields[1]) * 1024L;
            Log.e("initial_memory",""+initial_memory);
            bufferedReader.close();

            return initial_memory;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

        /**
         * Returns the first line of /proc/meminfo as raw text, or null if the file cannot be
         * opened. The rest of the file is only logged, in chunks of up to 1024 bytes.
         */
        public static String getTotalRAM_old() {

             RandomAccessFile reader = null;
             String load = null;
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
            } catch (IOException e) {
                e.printStackTrace();
                return load;
            }
            try
            {
                load = reader.readLine();

                    byte[] re = new byte[1024];
                    while (reader.read(re) != -1) {
                        Log.e("getTotalRAM_old", new String(re));
                    }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return load;
        }

        /**
         * Divides by 1024 while the value is at least 1024, up to three times, and keeps the last
         * unit reached: 5,000,000 becomes 4882 KB and then 4 MB, giving "4MB". Digits are then
         * grouped in threes, so 1000 stays in place and becomes "1,000".
         */
        public static String formatSize(long l) {
            String str = "";
            String[] strs = {
                    "KB", "MB", "GB"
            };
            int i = -1;
            // Because of short-circuit evaluation, i is incremented only when the value is still
            // at least 1024, and the loop stops once i reaches 3.
            while (l >= 1024 && (++i) < 3) {
                l /= 1024;
                str = strs[i];
            }
            StringBuilder sb = new StringBuilder(Long.toString(l));
            for (i = sb.length() - 3; i > 0; i -= 3)
                sb.insert(i, ',');
            sb.append(str);
            return sb.toString();
        }

        /**
         * Convert raw bytes to an appropriate K, M or G value.
         */
        public static String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            // exp is the whole number of times unit fits in the logarithm. For example, with si
            // true, 1,500,000,000 gives log base 1000 of about 3.06, so exp is 3, the prefix is
            // 'G', and the result is "1.50 GB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            // The binary form adds an "i", as in "GiB". Even Long.MAX_VALUE gives an exp of 6 at
            // most, which is the last index of the prefix string.
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
        }

        /**
         * Returns MemoryInfo.availMem, which is in bytes.
         */
        public static long available_mem(Context context) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long available_ram = mi.availMem;
            Log.e("available_ram",""+available_ram);
            return available_ram;
        }

        /**
         * The default toolbar title is hidden and the text goes into the toolbar's own title view
         * instead.
         */
        private void setCustomActionBar()
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            TextView title = (TextView) toolbar.findViewById(R.id.title);
            toolbar.setTitle(null);
            title.setText(getResources().getString(R.string.boost_your_device));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

    /**
     * Called from BoostMemoryTask.doInBackground, so it runs off the UI thread.
     * killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
     */
    public void clearRam() {

        System.gc();
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ApplicationInfo packageInfo : packages) {
            // ApplicationInfo.FLAG_SYSTEM has the value 1, so comparing the masked flags with 1
            // tests that bit and skips system apps.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) continue;
            // This app's own package is skipped, so that its own process is not killed.
            if (packageInfo.packageName.equals(this.getPackageName())) continue;
            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }
    }

    /**
     * Uses the parent activity when this one is embedded in another, so the dialog attaches to a
     * window that is shown.
     */
    private Context getDialogContext() {
        Context context;
        if (getParent() != null)
            context = getParent();
        else
            context = M_B_Main_Page.this;
        return context;
    }
    /**
     * Runs in order: onPreExecute shows a blocking dialog, doInBackground kills processes, and
     * onPostExecute refreshes the display and opens the memory status screen.
     */
    private class BoostMemoryTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread. Memory is re-read after the kill so the wheel and text show
            // the new usage before M_B_Memory_Status opens.
            progressDialog.dismiss();
            scanAvailableMemory();
            pw_ram.setProgress((percentage * 360) / 100);
            pw_ram.setText(percentage+" %");

            Intent intent = new Intent(M_B_Main_Page.this, M_B_Memory_Status.class);

            startActivity(intent);
            super.onPostExecute(aVoid);
    }

    @Override
        protected Void doInBackground(Void... params) {
        clearRam();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so the back key does not close it;
            // it is closed in onPostExecute.
            progressDialog = ProgressDialog.show(getDialogContext(), getResources().getString(R.string.Please_wait), getResources().getString(R.string.quick_boosting), true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    // read total, available and used RAM and show them
    private void scanAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) M_B_Main_Page.this.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // MemoryInfo.totalMem exists only from API 16; earlier versions read the total from
        // /proc/meminfo instead.
        if (Build.VERSION.SDK_INT > 15) {
            total_ram = mi.totalMem;
        }
        else {
            total_ram = getTotalMemory();
        }
        available_ram = mi.availMem;

        // calculate used ram
        used_ram = total_ram - available_ram;
        // The maths is done in whole mebibytes with integer division. For example, 2250 MiB used
        // out of 3000 MiB gives 2250 * 100 / 3000 = 75. A total below 1 MiB, such as -1 from a
        // failed read, makes the divisor 0 and throws ArithmeticException.
        percentage=(int)((used_ram/(1024*1024))*100/((total_ram/(1024*1024))));
        Log.i("fdgfdgdfgdf",""+percentage);

        // set on Text View
        M_B_Main_Page.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    tv_total_memory.setText(getString(R.string.Total)+" "+ M_B_Main_Page.humanReadableByteCount(total_ram, true));
                    tv_available_memory.setText(getString(R.string.available_memory)+" "+ M_B_Main_Page.humanReadableByteCount(available_ram, true));
                    tv_used_memory.setText(getString(R.string.Used) + " " + M_B_Main_Page.humanReadableByteCount(used_ram, true));
            }
        });
    }

    /**
     * Used as the total-RAM source on API 15 and below. It parses the first line of /proc/meminfo
     * the same way as getTotalRAM, converting kilobytes to bytes, and logs each field with the
     * whole line as the tag. It returns -1 on an IOException.
     */
    public long getTotalMemory() {
        String path = "/proc/meminfo";
        long initial_memory = -1L;
        try
        {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String line = bufferedReader.readLine();

            String[] fields = line.split("\\s+");
            for(String num : fields)
            {
                Log.i(line, num+"\t");
            }
            initial_memory = Integer.parseInt(fields[1]) * 1024L;
            bufferedReader.close();
            return initial_memory;
        }
        catch (IOException e)
        {
            return -1;
        }
    }
    }
