/*
 * Lists the installed non-system apps other than this one in a grid with their storage sizes, lets
 * the user check apps and open the system uninstall screen for each checked one, and shows the
 * summed size. AppListTask drives loading: its background step fills the shared apps list through
 * getApplicationList, which requests each app's size by reflection and waits for the asynchronous
 * callbacks. Its UI step then sorts by size, builds the adapter and updates the total. A broadcast
 * receiver reruns the task when a package is removed, and onActivityResult drops an app from the
 * grid once it is no longer installed.
 */
package com.galvolix.memory.cache;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class M_B_App_Delete extends AppCompatActivity {

    GridView grid_apps;
    GridAppsAdapter adapter;
    TextView total_size_value, total_size_unit;
    RelativeLayout rlKill_Selected;
    /**
     * Set to true by a size callback once as many sizes have arrived as there are apps, or up
     * front when the list is empty; volatile because the callback thread writes it while the
     * background wait loop reads it.
     */
    private volatile boolean isSizeOperationCompleted;
    /**
     * Time of the latest size callback, written from the callback thread; the wait loop ends
     * loading once five seconds pass after it.
     */
    private volatile long lastSizeArrival;
    private PackageManager packageManager;
    RelativeLayout rl_refresh;
    private ProgressDialog pDialog_get_all_apps;
    SharedPreferences pref;
    private DecimalFormat df;
    /**
     * Request code given to every uninstall screen and checked in onActivityResult.
     */
    private static final int APP_DELETE = 100;
    /**
     * Preference key for the package of the latest uninstall request; with several checked apps
     * each request overwrites the previous value.
     */
    private static final String PACKAGE = "PKG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_b_app_delete);
        setCustomActionBar();
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        df = new DecimalFormat("0.0");
        total_size_value = (TextView) findViewById(R.id.total_size_value);
        total_size_unit = (TextView) findViewById(R.id.total_size_unit);
        grid_apps = (GridView) findViewById(R.id.grid_apps);
        rlKill_Selected = (RelativeLayout) findViewById(R.id.rlKill_Selected);
        rl_refresh = (RelativeLayout) findViewById(R.id.rl_refresh);
        rl_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reloads the whole list and every size from scratch behind the progress dialog.
                new AppListTask().execute();

            }
        });
        rlKill_Selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Nothing happens when no app is checked.
                if (isAnySelected()) {

                    unInstallingSelected();
                }

            }
        });
        // Both lists must exist before the receiver can trigger a reload and before the first task
        // runs, since the task and the callbacks use them.
        apps = new ArrayList<AppInfo>();
        listAppSize = new ArrayList<ApplicationSize>();
        // Registered before the first load, so a removal during loading also schedules a reload.
        registerUninstallReceiver();
        grid_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position indexes apps, the list the adapter was built from; the cell's overlay
                // and background are updated directly instead of rebuilding the adapter.
                apps.get(position).setIsChecked(!apps.get(position).isChecked());
                RelativeLayout rl_check = (RelativeLayout) view.findViewById(R.id.rl_check);
                if (apps.get(position).isChecked()) {
                    rl_check.setVisibility(View.VISIBLE);
                    view.setBackgroundResource(R.drawable.grid_item_selected_background);
                } else {
                    rl_check.setVisibility(View.GONE);
                    view.setBackgroundResource(R.drawable.grid_item_unselected_background);
                }


            }
        });
        // First load when the screen opens.
        new AppListTask().execute();

        final AdView mAdView = (AdView) findViewById(R.id.adView);

        // The banner becomes visible only after an ad loads and is hidden if loading fails.
        mAdView.setAdListener(new AdListener() {

            public void onAdLoaded() {

                mAdView.setVisibility(View.VISIBLE);

            }

            public void onAdFailedToLoad(int error) {

                mAdView.setVisibility(View.GONE);

            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest); //google banner add
    }

    private void unInstallingSelected() {

        // Opens one uninstall screen per checked app, in list order, all under the same request
        // code; each call returns at once, so the screens stack and onActivityResult runs once per
        // screen as the user finishes it.
        for (int i = 0; i < apps.size(); i++) {

            if (apps.get(i).isChecked()) {
                Uri packageURI = Uri.parse("package:" + apps.get(i).getPkgName());
                Intent uninstallIntent =
                        new Intent(Intent.ACTION_DELETE, packageURI);
                // commit writes the value synchronously before the screen starts.
                pref.edit().putString(PACKAGE, apps.get(i).getPkgName()).commit();
                Log.i("dfdf", "changerd");
                startActivityForResult(uninstallIntent, APP_DELETE);


            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setCustomActionBar() {

        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);

        TextView title = (TextView) mToolBar.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.app_manager));

        // The toolbar's own title view shows the text, so the default title is cleared and
        // disabled to keep it from appearing twice.
        mToolBar.setTitle(null);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    /**
     * The list must be non-null and is only appended to, so the caller clears it first; if the
     * thread is interrupted the method returns early and leaves sizes uncopied.
     */
    protected void getApplicationList(ArrayList<AppInfo> list) throws Exception {
        if (list == null) {
            throw new Exception("list can not be null", new Throwable("please initilze arraylist"));
        }
        int flags = PackageManager.GET_META_DATA |
                PackageManager.GET_SHARED_LIBRARY_FILES |
                PackageManager.GET_UNINSTALLED_PACKAGES;
        packageManager = getPackageManager();

        List<ApplicationInfo> applications = packageManager.getInstalledApplications(flags);
        for (int i = 0; i < applications.size(); i++) {

            ApplicationInfo packageInfo = applications.get(i);
            // FLAG_SYSTEM is the lowest bit, so the masked value is 1 only for system apps and
            // this keeps the others.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {

                if (!isReservedPackage(packageInfo.packageName)) {
                    // Leaves this app itself out of the list.
                    if (!(packageInfo.packageName.equals(this.getPackageName()))) {
                        AppInfo info = new AppInfo();
                        info.setApp_name(packageInfo.loadLabel(getPackageManager()).toString());
                        info.setPkgName(packageInfo.packageName);
                        info.setIcon(packageInfo.loadIcon(getPackageManager()));
                        info.setIsChecked(false);
                        list.add(info);
                    }


                }
            }
        }

        // Drops sizes from the previous run under the same lock the callbacks use when adding.
        synchronized (listAppSize) {
            listAppSize.clear();
        }
        // An empty list gets no callbacks, so it is marked done up front and the wait loop exits
        // at once.
        isSizeOperationCompleted = list.isEmpty();
        for (int x = 0; x < list.size(); x++) {
            // Returns before the size is known; the result arrives later through the callback in
            // getAppSize.
            getAppSize(list.get(x).getPkgName());
            if (Thread.interrupted()) return;
        }

        // Wait until every size callback has arrived, or none has for five seconds, then copy each
        // size to the app of the same package
        lastSizeArrival = System.currentTimeMillis();
        // Polls without sleeping until completion or the timeout.
        while (true) {

            if (isSizeOperationCompleted || System.currentTimeMillis() - lastSizeArrival > 5000) {

                synchronized (listAppSize) {
                    for (int i = 0; i < list.size(); i++) {
                        // For each app, scans every collected size for the same package; an app
                        // whose callback never came is left unchanged.
                        for (ApplicationSize size : listAppSize) {
                            if (list.get(i).getPkgName().equals(size.getPkgName())) {
                                list.get(i).setSizeInKB(size.getSizeInKB());
                            }
                        }
                        Log.i("acxczxc", "" + i);

                        if (Thread.interrupted()) return;
                    }
                }

                break;
            }
            if (Thread.interrupted()) return;
        }

    }

    /**
     * Sends one asynchronous size request per package; a reflection failure is printed and
     * skipped, so that package never reports and loading then ends by the five-second timeout.
     */
    private void getAppSize(final String packageName) {
        final PackageManager pm = getPackageManager();
        // getPackageSizeInfo is a hidden API, so it is called through reflection
        try {
            Method mGetPackageSizeInfoMethod = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            mGetPackageSizeInfoMethod.invoke(
                    pm, packageName, new IPackageStatsObserver.Stub()
                    {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                            long cacheSize = pStats.cacheSize;
                            long dataSize = pStats.dataSize;
                            long codeSize = pStats.codeSize;
                            // Integer division truncates: 2048 cache plus 1000 data plus 10000
                            // code bytes is 13048 bytes, which gives 12 KB.
                            long totalSizeKb = (cacheSize + dataSize + codeSize) / 1024;

                            ApplicationSize listSizes = new ApplicationSize();
                            listSizes.setSizeInKB(totalSizeKb);
                            listSizes.setPkgName(pStats.packageName);
                            // Refreshing the arrival time keeps the wait loop from timing out
                            // while sizes are still coming in.
                            lastSizeArrival = System.currentTimeMillis();
                            synchronized (listAppSize) {
                                listAppSize.add(listSizes);
                                Log.i("loooddvcvcvcv", "dfvcxvcxvcx");
                                // Compared against apps, the list the task is filling, so
                                // completion is reached once the count of stored sizes equals the
                                // count of apps, whichever packages they belong to.
                                if (apps.size() == listAppSize.size()) {
                                    Log.i("sizedx", "" + apps.size());

                                    isSizeOperationCompleted = true;
                                }
                            }
                        }
                    }
            );
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    /**
     * Exact, case-sensitive match against a fixed set of names, rebuilt on each call.
     */
    public boolean isReservedPackage(String pkg) {

        ArrayList<String> resPackages = new ArrayList<String>();
        resPackages.add("com.android.launcher2");
        resPackages.add("com.android.launcher");
        resPackages.add("com.android.systemui");
        resPackages.add("com.android.inputmethod.latin");
        resPackages.add("com.android.phone");
        resPackages.add("com.android.wallpaper");
        resPackages.add("com.google.process.gapps");
        resPackages.add("android.process.acore");
        resPackages.add("android.process.media");
        resPackages.add("system");

        for (int i = 0; i < resPackages.size(); i++) {
            if (pkg.equals(resPackages.get(i))) {
                return true;
            }

        }
        return false;

    }

    private void sort() {

    }

    ArrayList<AppInfo> apps;
    ArrayList<ApplicationSize> listAppSize;

    /**
     * The running total is in KB. At 1024 or more it switches to MB
     * and then GB, with one decimal. For example, 800 gives "800.0 KB", and 1,572,864 gives 1536
     * MB, which shows as "1.5 GB".
     */
    private void setTotalSize() {
        // Sums every app in apps, including any whose size callback never arrived.
        long total_size_in_KB = 0;
        for (AppInfo app : apps) {
            total_size_in_KB = total_size_in_KB + app.getSizeInKB();
        }
        if (total_size_in_KB >= 1024) {
            float f_total_size_in_MB = total_size_in_KB / 1024.0F;
            if (f_total_size_in_MB >= 1024) {
                float f_total_size_in_GB = f_total_size_in_MB / 1024;
                total_size_value.setText(df.format(f_total_size_in_GB));
                total_size_unit.setText(" GB");

            } else {
                total_size_value.setText(df.format(f_total_size_in_MB));
                total_size_unit.setText(" MB");
            }

        } else {

            total_size_value.setText(df.format(total_size_in_KB));
            total_size_unit.setText(" KB");
        }

    }

    /**
     * onPreExecute runs on the UI thread and shows the dialog, doInBackground fills apps off it,
     * and onPostExecute returns to the UI thread to sort, display and total.
     */
    class AppListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The old total is blanked while a reload is in progress.
            total_size_value.setText("");
            total_size_unit.setText("");

            // Indeterminate and not cancelable by the user; only onPostExecute dismisses it.
            pDialog_get_all_apps = ProgressDialog.show(getDialogContext(),
                    getResources().getString(R.string.Please_wait),
                    getResources().getString(R.string.loading), true, false,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface pd) {
                            pDialog_get_all_apps.dismiss();
                        }
                    });

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                // The same list object is kept and cleared, since the grid click handler, the
                // callbacks and the adapter all read apps.
                if (apps == null) {

                    apps = new ArrayList<AppInfo>();
                } else {
                    apps.clear();
                }

                getApplicationList(apps);
                Log.i("acxczxc2", "dfvcxvcxvcx");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("acxczxc4", "" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            pDialog_get_all_apps.dismiss();
            // Largest first: apps of 500, 2000 and 30 KB end up as 2000, 500, 30; comparing
            // instead of subtracting avoids long overflow.
            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {

                    return lhs.getSizeInKB() < rhs.getSizeInKB() ? 1 : (lhs.getSizeInKB() > rhs.getSizeInKB()) ? -1 : 0;
                }
            });
            // A new adapter is built over the shared list on each run.
            adapter = new GridAppsAdapter(apps, getApplicationContext());
            grid_apps.setAdapter(adapter);

            setTotalSize();
        }
    }

    private Context getDialogContext() {
        Context context;
        // When this activity is hosted inside a parent activity, the dialog uses the parent's
        // context.
        if (getParent() != null) context = getParent();
        else context = M_B_App_Delete.this;
        return context;
    }

    private void registerUninstallReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Deletion and restart broadcasts also match, but onReceive acts only on removal.
        intentFilter.addAction(Intent.ACTION_DELETE);
        intentFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        intentFilter.addDataScheme("package");
        registerReceiver(receiver, intentFilter);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {


                // Each removal starts a full reload, in addition to the removal done in
                // onActivityResult.
                new AppListTask().execute();

            }

        }
    };

    private boolean isAnySelected() {
        for (AppInfo information : apps) {
            if (information.isChecked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == APP_DELETE) {


            // Removes only the first app found to be no longer installed and stops; when the user
            // cancels the uninstall, none is found and nothing changes.
            Iterator<AppInfo> iterator = apps.iterator();
            while (iterator.hasNext()) {
            AppInfo inf = iterator.next();
                if (!isAppExist(inf.getPkgName())) {
                    iterator.remove();
                    adapter.notifyDataSetChanged();
                    setTotalSize();
                    break;
                }
            }

        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * leaves the result false.
     */
    private boolean isAppExist(String pkg) {
        boolean exist = false;
        try {
            getPackageManager().getApplicationInfo(pkg, 0);
            exist = true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return exist;
    }
}
