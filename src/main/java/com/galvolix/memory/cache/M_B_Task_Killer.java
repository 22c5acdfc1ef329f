/*
 * Shows the apps whose processes are running, lets the user tick rows, and stops the ticked ones
 * before reloading the list. getData starts ProcessesFetch, which builds one Installed_App_Data
 * per process from the ProcessManager library. If that list is empty, it hands over to
 * RunningAppsTask_Main, which reads ActivityManager instead. Every loader fills the shared
 * running_app_list, which App_List_Adapter draws and the select-all and kill buttons read and
 * change. Sizes come from a reflective getPackageSizeInfo call whose callbacks arrive later and
 * add to cacheSize. The locale is switched to English for a load and switched back when it ends.
 */
package com.galvolix.memory.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.memory.cache.data.Installed_App_Data;
import com.galvolix.memory.cache.data.M_B_Constant_Data;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class M_B_Task_Killer extends AppCompatActivity {
    /**
     * Locale in force before setTempLocale switched to English; returnToDefaultLocale puts it
     * back. It stays null until the first setTempLocale call.
     */
    private Locale defaultLocale;
    private ListView lstdata;
    /**
     * The list that is shown and acted on. getData and the ActivityManager loaders replace it with
     * a new list, ProcessesFetch clears it, and the adapter holds the same reference, so flag
     * changes made from rows are what the kill button reads.
     */
    private ArrayList<Installed_App_Data> running_app_list;
    private App_List_Adapter app_adapter;
    private RunningAppsTask task_get_all_running_apps;
    private RunningAppsTask_Main task_get_all_running_apps_main;
    private PackageManager pm;
    private ActivityManager activityManager;
    /**
     * Running total in bytes of pStats.cacheSize from every size callback that adds to it. It is
     * reset to 0 before the reload that follows a kill, and RunningAppsTask shows it in its toast.
     */
    private long cacheSize = 0;
    /**
     * Divisors for turning byte counts into whole KB or MB. Integer division drops the remainder,
     * so 1,500 bytes become 1 KB.
     */
    private long kbData = 1024;
    private long mbData = 1024 * 1024;
    /**
     * Uses hh, the 1 to 12 hour field, with no AM/PM marker. Built once with the locale in force
     * when the activity object is created, so later locale switches do not change it.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "dd/MM/yyyy hh:mm");
    /**
     * Progress dialog shared by all loaders. Whether it is showing is the busy flag that getData
     * checks, and RunningAppsTask_Main reuses it when ProcessesFetch leaves it open.
     */
    private ProgressDialog pDialog_get_all_running;
    public static Timer timer;
    public TimerTask timerTask;
    boolean rot_boolean = true;
    /**
     * Whether the select-all control is on. Each successful load sets it back to false along with
     * the chk_off_ icon.
     */
    boolean isCheckedAll = false;
    ImageView iv_check_all;
    private RelativeLayout rl_check_all;
    private RelativeLayout txtKill_Selected;
    private RelativeLayout rl_refresh;
    private Handler handler;

    /**
     * Wires up the toolbar, the list view, the three buttons and the ad banner. No data is loaded
     * here; onResume, which follows, starts the first load.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_b_task_killer);
        setCustomActionBar();

        // Fetched once and used by the click handlers and every loader below.
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        pm = getPackageManager();
        running_app_list = new ArrayList<>();
        lstdata = (ListView) findViewById(R.id.lstdata);

        iv_check_all = (ImageView) findViewById(R.id.iv_check_all);
        rl_check_all = (RelativeLayout) findViewById(R.id.rl_check_all);
        rl_check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips every row in the current list to the same state. The icon and isCheckedAll
                // always move together, so the next tap reverses them.
                if (!isCheckedAll) {
                    for (int i = 0; i < running_app_list.size(); i++) {
                        running_app_list.get(i).setFlag_kill(true);
                    }
                    iv_check_all.setImageResource(R.drawable.chk_on_);
                    isCheckedAll = true;
                } else {
                    for (int i = 0; i < running_app_list.size(); i++) {
                        running_app_list.get(i).setFlag_kill(false);
                    }
                    iv_check_all.setImageResource(R.drawable.chk_off_);
                    isCheckedAll = false;
                }
                // app_adapter is still null if no load has finished yet; the flags are set either
                // way.
                if (app_adapter != null) app_adapter.notifyDataSetChanged();
            }
        });

        txtKill_Selected = (RelativeLayout) findViewById(R.id.txtKill_Selected);
        rl_refresh = (RelativeLayout) findViewById(R.id.rl_refresh);
        rl_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getData returns at once while the progress dialog is showing, so repeated taps
                // during a load start nothing.
                getData();
            }
        });

        txtKill_Selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rows are matched by process name, so this app's own process is never stopped.
                // Exceptions from either ActivityManager call are swallowed, so one failing
                // package does not stop the loop for the rest.
                for (int i = 0; i < running_app_list.size(); i++) {
                    String str_processName = running_app_list.get(i).getProcessName();
                    if (running_app_list.get(i).isFlag_kill()) {
                        if (!(str_processName.equals("com.galvolix.memory.cache"))) {
                            String str_packageName = running_app_list.get(i).getPackageName();
                            try {
                                activityManager.killBackgroundProcesses(str_packageName);
                                activityManager.restartPackage(str_packageName);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Zeroing cacheSize here makes the totals from the next load's size callbacks
                // start from nothing.
                pm = getPackageManager();
                cacheSize = 0;

                // The reload replaces running_app_list, so every tick is cleared once the new list
                // is shown.
                getData();
            }
        });

        // The banner is shown only after an ad loads and is hidden if loading fails.
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mAdView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, including the first start after onCreate, unless
        // a load is still under way.
        getData();
    }

    /**
     * Main loader. It shows the progress dialog and switches to English before the background
     * work, then fills running_app_list from ProcessManager. onPostExecute either shows the result
     * or starts the ActivityManager fallback.
     */
    class ProcessesFetch extends AsyncTask<Void, Void, Void> {
        private List<AndroidAppProcess> processes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // cancelable is false, so the back key does not close this dialog; it stays up until
            // onPostExecute or the fallback task dismisses it.
            pDialog_get_all_running = ProgressDialog.show(
                    getDialogContext(),
                    getResources().getString(R.string.Please_wait),
                    getResources().getString(R.string.Retrieving_data), true,
                    false, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pDialog_get_all_running.dismiss();
                        }
                    });

            // The matching returnToDefaultLocale runs in this task's non-empty branch, or in
            // RunningAppsTask_Main.onPostExecute when the fallback path is taken.
            setTempLocale();
        }

        @Override
        protected Void doInBackground(Void... params) {
            processes = ProcessManager.getRunningAppProcesses();
            // getData has just put a fresh empty list here, so this clear is what empties the list
            // again on any other path into this task.
            running_app_list.clear();
            for (AndroidAppProcess process : processes) {
                final Installed_App_Data inst_app_data = new Installed_App_Data();
                inst_app_data.setPackageName(process.getPackageName());
                inst_app_data.setProcessName(process.name);

                // Part of the process name before the first colon: "com.example.app:remote" gives
                // "com.example.app". A name with no colon is kept whole. Only the size query below
                // uses it.
                String packageName = process.name.split(":")[0];

                try {
                    // If the package lookup fails, the row gets an empty name rather than falling
                    // back to the process name.
                    PackageInfo info = process.getPackageInfo(M_B_Task_Killer.this, 0);
                    String appName = info.applicationInfo.loadLabel(pm).toString();
                    inst_app_data.setAppName(appName);
                } catch (PackageManager.NameNotFoundException e) {
                    inst_app_data.setAppName("");
                }
                inst_app_data.setFlag_kill(false);

                try {
                    // The icon is looked up by the full process name. A name with a colon suffix
                    // is not a package name, so it ends in the catch, and the adapter then draws
                    // its default icon.
                    Drawable icon = pm.getApplicationIcon(process.name);
                    inst_app_data.setApp_icon(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    inst_app_data.setApp_icon(null);
                    e.printStackTrace();
                }

                try {
                    // An IOException reading the process stat leaves the time text empty; the row
                    // is still added.
                    long startTime = process.stat().stime();
                    inst_app_data.setUpdateTime(simpleDateFormat.format(startTime));
                } catch (IOException e) {
                    inst_app_data.setUpdateTime("");
                    e.printStackTrace();
                }

                try {
                    // getPackageSizeInfo is reached by reflection and answers through the observer
                    // later, on another thread. setSize can therefore land after this item has
                    // been added to the list and even after the list is shown. Example: codeSize
                    // 3,000,000 plus dataSize 2,000,000 is 5,000,000, which exceeds 1,048,576, so
                    // 5,000,000 / 1,048,576 gives "4 MB". 500,000 bytes gives 500,000 / 1,024 =
                    // "488 KB".
                    Method getPackageSizeInfo = pm.getClass().getMethod(
                            "getPackageSizeInfo", String.class, IPackageStatsObserver.class);

                    getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                            long codeSize = pStats.codeSize;
                            cacheSize = cacheSize + pStats.cacheSize;
                            Log.e("cacheSize", "" + cacheSize);
                            Log.e("codeSize", codeSize + "");
                            codeSize = codeSize + pStats.dataSize;
                            Log.e("dataSize", pStats.dataSize + "");
                            if (codeSize > mbData) {
                                codeSize = codeSize / mbData;
                                Log.e("dataSize+codeSize", codeSize + " MB");
                                inst_app_data.setSize(codeSize + " MB");
                            } else {
                                codeSize = codeSize / kbData;
                                Log.e("dataSize+codeSize", codeSize + " KB");
                                inst_app_data.setSize(codeSize + " KB");
                            }
                        }
                    });
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException ie) {
                    // Only an InvocationTargetException sets "0 KB". The other two exceptions
                    // leave the size unset until no callback comes.
                    inst_app_data.setSize("0 KB");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                running_app_list.add(inst_app_data);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // In the non-empty branch, the list is shown, the locale is restored, the dialog is
            // closed and select-all is reset. In the empty branch all four are left to
            // RunningAppsTask_Main, which inherits the open dialog and the English locale.
            if (running_app_list.size() > 0) {
                app_adapter = new App_List_Adapter(M_B_Task_Killer.this,
                        running_app_list);
                lstdata.setAdapter(app_adapter);
                returnToDefaultLocale();

                pDialog_get_all_running.dismiss();
                isCheckedAll = false;
                iv_check_all.setImageResource(R.drawable.chk_off_);
            } else {
                // Fall back to the ActivityManager process list
                task_get_all_running_apps_main = new RunningAppsTask_Main();
                task_get_all_running_apps_main.execute("RunningAppsTask_Main");
            }
        }
    }

    /**
     * Called from onResume, the refresh button and the kill button. The first call finds the
     * dialog null and always starts a load.
     */
    private void getData() {
        // A load still under way is left to finish. A new task is built each time because an
        // AsyncTask instance can be executed only once.
        if (pDialog_get_all_running != null && pDialog_get_all_running.isShowing()) return;
        // The click handlers see this empty list until ProcessesFetch fills it.
        running_app_list = new ArrayList<>();
        ProcessesFetch processesFetch = new ProcessesFetch();
        processesFetch.execute();
    }

    /**
     * Uses the parent activity when this one is hosted inside another activity, otherwise this
     * activity; the progress dialogs are attached to it.
     */
    private Context getDialogContext() {
        Context context;
        if (getParent() != null)
            context = getParent();
        else
            context = M_B_Task_Killer.this;
        return context;
    }

    /**
     * Draws one row per Installed_App_Data, looked up by position in the list it was given. That
     * list is the same object as running_app_list when created, so row taps change what the kill
     * button reads.
     */
    public class App_List_Adapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater layoutInflater;

        private ArrayList<Installed_App_Data> running_app_list_adpt;

        public App_List_Adapter(M_B_Task_Killer m_B_Task_Killer,
                                ArrayList<Installed_App_Data> running_app_list) {
            this.running_app_list_adpt = running_app_list;
            this.activity = m_B_Task_Killer;
            // Uses the outer activity's getSystemService, not the activity field.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return running_app_list_adpt.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * View references found once per inflated row and kept in the row's tag, so recycled rows
         * skip findViewById.
         */
        public class ViewHolder {
            LinearLayout llitem_task;
            TextView row_txtAppName, row_txtCodeSize;
            ImageView row_imgIcon, imgIcon_checkbox;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise a recycled row is
            // reused with its cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.item_task_killer,
                        null);

                holder.llitem_task = (LinearLayout) convertView
                        .findViewById(R.id.llitem_task);
                holder.row_txtAppName = (TextView) convertView
                        .findViewById(R.id.row_txtAppName);
                holder.row_txtCodeSize = (TextView) convertView
                        .findViewById(R.id.row_txtCodeSize);
                holder.row_imgIcon = (ImageView) convertView
                        .findViewById(R.id.row_imgIcon);
                holder.imgIcon_checkbox = (ImageView) convertView
                        .findViewById(R.id.imgIcon_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.row_txtAppName.setText(running_app_list_adpt.get(position)
                    .getAppName());
            // Sizes arrive through asynchronous callbacks, so a row shows whatever size was stored
            // when it was last bound.
            holder.row_txtCodeSize.setText(activity.getResources().getString(R.string.memory_used) + " " +
                    running_app_list_adpt.get(position).getSize());
            if (running_app_list_adpt.get(position).isFlag_kill()) {
                holder.imgIcon_checkbox.setImageResource(R.drawable.chk_on_);
            } else {
                holder.imgIcon_checkbox.setImageResource(R.drawable.chk_off_);
            }

            // A null icon comes from a failed lookup in a loader, and the row then shows
            // android_icon.
            if (running_app_list_adpt.get(position).getApp_icon() != null) {

                holder.row_imgIcon.setImageDrawable(running_app_list_adpt.get(
                        position).getApp_icon());
            } else {

                holder.row_imgIcon.setImageResource(R.drawable.android_icon);
            }

            // The listener is set again on every bind, so a recycled row always toggles the item
            // at its current position. The tap flips the item's flag and redraws only this row's
            // checkbox, without notifyDataSetChanged.
            final ViewHolder holder1 = holder;
            holder.llitem_task.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean flagvalue_check = running_app_list_adpt.get(position)
                            .isFlag_kill();
                    if (flagvalue_check) {
                        holder1.imgIcon_checkbox
                                .setImageResource(R.drawable.chk_off_);
                        running_app_list_adpt.get(position).setFlag_kill(false);
                    } else {
                        running_app_list_adpt.get(position).setFlag_kill(true);
                        holder1.imgIcon_checkbox
                                .setImageResource(R.drawable.chk_on_);
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * ActivityManager-based loader that also reports cacheSize in a toast. Its dialog can be
     * cancelled by the user, and cancelling it cancels the task held in task_get_all_running_apps.
     */
    private class RunningAppsTask extends
            AsyncTask<String, Void, ArrayList<Installed_App_Data>> {
        private int all_run_app_size;

        @Override
        protected void onPreExecute() {
            pDialog_get_all_running = ProgressDialog.show(
                    getDialogContext(),
                    getResources().getString(R.string.Please_wait),
                    getResources().getString(R.string.Retrieving_data), true,
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pDialog_get_all_running.dismiss();
                            task_get_all_running_apps.cancel(true);
                        }
                    });
        }

        @SuppressLint("NewApi")
        @Override
        protected ArrayList<Installed_App_Data> doInBackground(String... params) {

            // Replaces the shared list from the background thread; the adapter keeps the old list
            // until onPostExecute sets a new one.
            running_app_list = new ArrayList<>();
            List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager
                    .getRunningAppProcesses();
            Log.e("procInfo.size()", procInfo.size() + "");
            all_run_app_size = procInfo.size();

            // Lets only one size callback be pending at a time
            final Semaphore codeSizeSemaphore = new Semaphore(1, true);
            for (int i = 0; i < procInfo.size(); i++) {
                final Installed_App_Data inst_app_data = new Installed_App_Data();
                final ActivityManager.RunningAppProcessInfo process = procInfo.get(i);

                // The unconditional setProcessName after this block overrides both branches, so
                // the stored process name is processName as it is.
                String name = process.processName;
                try {
                    if (name != null) {
                        Log.e("name", name + "");
                        inst_app_data.setProcessName(process.processName);
                    } else {
                        inst_app_data.setProcessName("");
                    }
                } catch (Exception e) {
                    inst_app_data.setProcessName("");
                }
                inst_app_data.setProcessName(name);

                try {
                    // A null processName makes split throw NullPointerException, and the catch
                    // then stores processName.
                    String packageName = process.processName.split(":")[0];
                    if (packageName != null) {
                        Log.e("packageName", packageName + "");
                        inst_app_data.setPackageName(packageName);
                    } else {
                        inst_app_data.setPackageName(process.processName);
                    }
                } catch (Exception e) {
                    inst_app_data.setPackageName(process.processName);
                }

                try {
                    // With one permit, iteration i+1 waits here until iteration i's callback or
                    // its catch has released. If the wait is interrupted, the loop logs it and
                    // goes on without a permit.
                    codeSizeSemaphore.acquire();
                } catch (InterruptedException e) {
                    Log.e("InterruptedException", e.toString() + "");
                }

                try {
                    Method getPackageSizeInfo = pm.getClass().getMethod(
                            "getPackageSizeInfo", String.class, IPackageStatsObserver.class);


                    getPackageSizeInfo.invoke(pm, inst_app_data.getPackageName(), new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                            long codeSize = pStats.codeSize;
                            cacheSize = cacheSize + pStats.cacheSize;
                            Log.e("cacheSize", "" + cacheSize);
                            // Released before the size arithmetic so the loop can send the next
                            // request as soon as the stats are in.
                            codeSizeSemaphore.release();
                            Log.e("codeSize", "" + codeSize);
                            codeSize = codeSize + pStats.dataSize;
                            Log.e("dataSize", "" + pStats.dataSize);
                            if (codeSize > mbData) {
                                codeSize = codeSize / mbData;
                                Log.e("dataSize+codeSize", codeSize + " MB");
                                inst_app_data.setSize(codeSize + " MB");
                            } else {
                                codeSize = codeSize / kbData;
                                Log.e("dataSize+codeSize", codeSize + " KB");
                                inst_app_data.setSize(codeSize + " KB");
                            }
                        }
                    });
                } catch (Exception ie) {
                    Log.e("codeSize", ie.toString() + "");
                    inst_app_data.setSize("0 KB");
                    // No callback will come after an exception, so the permit is released here or
                    // the next acquire would wait for good.
                    codeSizeSemaphore.release();
                }

                try {
                    // On NameNotFoundException the nested block reads firstInstallTime through the
                    // same getPackageInfo lookup; if that also throws, the time text is empty.
                    long updateTime = pm.getPackageInfo(process.processName, 0).lastUpdateTime;
                    inst_app_data.setUpdateTime(simpleDateFormat.format(updateTime));
                } catch (PackageManager.NameNotFoundException pe) {
                    try {

                        long installTime = pm.getPackageInfo(process.processName, 0).firstInstallTime;
                        inst_app_data.setUpdateTime(simpleDateFormat.format(installTime));
                        Log.e("installTime", simpleDateFormat.format(installTime));
                    } catch (PackageManager.NameNotFoundException e) {
                        inst_app_data.setUpdateTime("");
                    }
                }

                try {
                    // Label from the package's ApplicationInfo. Any failure falls back to the raw
                    // process name.
                    CharSequence c = pm
                            .getApplicationLabel(pm
                                    .getApplicationInfo(
                                            process.processName,
                                            PackageManager.GET_META_DATA));
                    Log.e("LABEL", c.toString());
                    inst_app_data.setAppName(c.toString());
                } catch (Exception e) {
                    inst_app_data.setAppName(name);
                    Log.e("LABEL", e.toString());
                }

                try {

                    Drawable icon = pm.getApplicationIcon(process.processName);
                    inst_app_data.setApp_icon(icon);
                } catch (PackageManager.NameNotFoundException e) {

                }

                // This app's own process is dropped from the list, so it never appears as a row to
                // stop.
                if (!name.equals("com.galvolix.memory.cache")) {
                    inst_app_data.setFlag_kill(false);
                    running_app_list.add(inst_app_data);
                }
            }
            return running_app_list;
        }

        @Override
        protected void onPostExecute(ArrayList<Installed_App_Data> result) {

            // The toast and the new adapter appear only when something was found. The dialog is
            // closed either way.
            if (running_app_list.size() != 0) {
                Toast toast_message = Toast.makeText(getApplicationContext(), M_B_Main_Page.humanReadableByteCount(cacheSize, true) + " " + getString(R.string.Cache) + " " + getString(R.string.released), Toast.LENGTH_SHORT);
                toast_message.setGravity(Gravity.CENTER, 0, 0);
                toast_message.show();
                app_adapter = new App_List_Adapter(M_B_Task_Killer.this,
                        running_app_list);
                lstdata.setAdapter(app_adapter);
            }
            pDialog_get_all_running.dismiss();
            task_get_all_running_apps.cancel(true);
        }

    }

    /**
     * Fallback loader started by ProcessesFetch when its list is empty. It gathers the same fields
     * from ActivityManager and finishes the UI work ProcessesFetch skipped.
     */
    private class RunningAppsTask_Main extends
            AsyncTask<String, Void, ArrayList<Installed_App_Data>> {
        private int all_run_app_size;

        @Override
        protected void onPreExecute() {
            // In the fallback path ProcessesFetch's dialog is still showing, so it is reused and
            // no second dialog is opened.
            if (!(pDialog_get_all_running.isShowing())) {
                pDialog_get_all_running = ProgressDialog.show(
                        getDialogContext(),
                        getResources().getString(R.string.Please_wait),
                        getResources().getString(R.string.Retrieving_data),
                        true, true, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pDialog_get_all_running.dismiss();
                                task_get_all_running_apps_main.cancel(true);
                            }
                        });
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected ArrayList<Installed_App_Data> doInBackground(String... params) {
            // Replaced in the background; the list view keeps its previous adapter until
            // onPostExecute.
            running_app_list = new ArrayList<>();
            List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager
                    .getRunningAppProcesses();
            Log.e("procInfo.size()", procInfo.size() + "");
            all_run_app_size = procInfo.size();

            // Lets only one size callback be pending at a time
            final Semaphore codeSizeSemaphore = new Semaphore(1, true);
            for (int i = 0; i < procInfo.size(); i++) {
                final Installed_App_Data inst_app_data = new Installed_App_Data();
                // The same per-process steps as RunningAppsTask, except that
                // cacheSize is not added to.
                final ActivityManager.RunningAppProcessInfo process = procInfo.get(i);

                String name = process.processName;
                try {
                    if (name != null) {
                        Log.e("name", name + "");
                        inst_app_data.setProcessName(process.processName);
                    } else {
                        inst_app_data.setProcessName("");
                    }
                } catch (Exception e) {
                    inst_app_data.setProcessName("");
                }
                inst_app_data.setProcessName(name);

                try {
                    String packageName = process.processName.split(":")[0];
                    if (packageName != null) {
                        Log.e("packageName", packageName + "");
                        inst_app_data.setPackageName(packageName);
                    } else {
                        inst_app_data.setPackageName(process.processName);
                    }
                } catch (Exception e) {
                    inst_app_data.setPackageName(process.processName);
                }

                try {
                    // One permit, as in RunningAppsTask: each size request waits for the previous
                    // one's callback or catch to release.
                    codeSizeSemaphore.acquire();
                } catch (InterruptedException e) {
                    Log.e("InterruptedException", e.toString() + "");
                }

                try {
                    Method getPackageSizeInfo = pm.getClass().getMethod(
                            "getPackageSizeInfo", String.class, IPackageStatsObserver.class);


                    getPackageSizeInfo.invoke(pm, inst_app_data.getPackageName(), new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                            long codeSize = pStats.codeSize;
                            // Released first so the loop can go on while this callback finishes.
                            codeSizeSemaphore.release();
                            Log.e("codeSize", "" + codeSize);
                            codeSize = codeSize + pStats.dataSize;
                            Log.e("dataSize", "" + pStats.dataSize);
                            if (codeSize > mbData) {
                                codeSize = codeSize / mbData;
                                Log.e("dataSize+codeSize", codeSize + " MB");
                                inst_app_data.setSize(codeSize + " MB");
                            } else {
                                codeSize = codeSize / kbData;
                                Log.e("dataSize+codeSize", codeSize + " KB");
                                inst_app_data.setSize(codeSize + " KB");
                            }
                        }
                    });
                } catch (Exception ie) {
                    Log.e("codeSize", ie.toString() + "");
                    inst_app_data.setSize("0 KB");
                    // Released on failure because no callback will follow.
                    codeSizeSemaphore.release();
                }

                try {
                    // Falls back to firstInstallTime, then to an empty string, when the lookup
                    // throws NameNotFoundException.
                    long updateTime = pm.getPackageInfo(process.processName, 0).lastUpdateTime;
                    inst_app_data.setUpdateTime(simpleDateFormat.format(updateTime));
                } catch (PackageManager.NameNotFoundException pe) {
                    try {

                        long installTime = pm.getPackageInfo(process.processName, 0).firstInstallTime;
                        inst_app_data.setUpdateTime(simpleDateFormat.format(installTime));
                        Log.e("installTime", simpleDateFormat.format(installTime));
                    } catch (PackageManager.NameNotFoundException e) {
                        inst_app_data.setUpdateTime("");
                    }
                }

                try {
                    CharSequence c = pm
                            .getApplicationLabel(pm
                                    .getApplicationInfo(
                                            process.processName,
                                            PackageManager.GET_META_DATA));
                    Log.e("LABEL", c.toString());
                    inst_app_data.setAppName(c.toString());
                } catch (Exception e) {
                    inst_app_data.setAppName(name);
                    Log.e("LABEL", e.toString());
                }
                try {

                    Drawable icon = pm.getApplicationIcon(process.processName);
                    inst_app_data.setApp_icon(icon);
                } catch (PackageManager.NameNotFoundException e) {

                }

                // This app's own process is left out of the list.
                if (!name.equals("com.galvolix.memory.cache")) {
                    inst_app_data.setFlag_kill(false);
                    running_app_list.add(inst_app_data);
                }
            }
            return running_app_list;
        }

        @Override
        protected void onPostExecute(ArrayList<Installed_App_Data> result) {

            // When nothing was found the list view keeps its old adapter and rows, while
            // running_app_list is now the new empty list.
            if (running_app_list.size() != 0) {
                app_adapter = new App_List_Adapter(M_B_Task_Killer.this,
                        running_app_list);
                lstdata.setAdapter(app_adapter);
            }
            // Runs in both branches, ending the English locale that ProcessesFetch set, closing
            // the inherited dialog and clearing select-all.
            returnToDefaultLocale();
            isCheckedAll = false;
            iv_check_all.setImageResource(R.drawable.chk_off_);
            pDialog_get_all_running.dismiss();
            task_get_all_running_apps_main.cancel(true);
        }

    }

    /**
     * super.onBackPressed already starts finishing the activity; the code after it cancels
     * whichever loaders are held in fields. The dialog is dismissed only when the fallback task
     * has been created.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (task_get_all_running_apps != null
                && !task_get_all_running_apps.isCancelled()) {
            task_get_all_running_apps.cancel(true);
            task_get_all_running_apps = null;
        }
        if (task_get_all_running_apps_main != null) {
            pDialog_get_all_running.dismiss();
            task_get_all_running_apps_main.cancel(true);
        }

        finish();
    }


    /**
     * Puts the toolbar in place as the action bar with its own title TextView, and turns off the
     * built-in title and home icons so only that view shows the title.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.process_manager));
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void returnToDefaultLocale() {
        // This needs setTempLocale to have run first. Locale.setDefault throws NullPointerException
        // while defaultLocale is still null.
        Locale.setDefault(defaultLocale);
        // A new Configuration with only the locale set is applied to the base context's resources,
        // so later getString calls use the restored locale.
        Configuration config = new Configuration();
        config.locale = defaultLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    private void setTempLocale() {
        // Saves the current locale so returnToDefaultLocale can put it back. Calling this twice
        // before a restore would overwrite the saved value with "en".
        defaultLocale = Locale.getDefault();
        // Both the JVM default and the base context's resources are switched to "en" until
        // returnToDefaultLocale runs.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Sends one reflective size request for the given name and lets its callback add to cacheSize
     * and store the size text. Like the loaders, it returns before the callback runs. Example:
     * exactly 1,048,576 bytes is not greater than mbData, so it gives 1,048,576 / 1,024 = "1024
     * KB". An InvocationTargetException sets "0 KB"; the other exceptions leave the size unset.
     */
    private void getSize(String processName, final Installed_App_Data inst_app_data) {
        try {
            Method getPackageSizeInfo = pm.getClass().getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);

            getPackageSizeInfo.invoke(pm, processName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(
                        PackageStats pStats, boolean succeeded)
                        throws RemoteException {
                    long codeSize = pStats.codeSize;
                    cacheSize = cacheSize + pStats.cacheSize;
                    Log.e("cacheSize", "" + cacheSize);
                    Log.e("codeSize", codeSize + "");
                    codeSize = codeSize + pStats.dataSize;
                    Log.e("dataSize", pStats.dataSize + "");
                    if (codeSize > mbData) {
                        codeSize = codeSize / mbData;
                        Log.e("dataSize+codeSize", codeSize + " MB");
                        inst_app_data.setSize(codeSize + " MB");
                    } else {
                        codeSize = codeSize / kbData;
                        Log.e("dataSize+codeSize", codeSize + " KB");
                        inst_app_data.setSize(codeSize + " KB");
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException ie) {
            inst_app_data.setSize("0 KB");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
