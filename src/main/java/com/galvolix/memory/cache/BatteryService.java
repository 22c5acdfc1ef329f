/*
 * Long-running service that treats each battery-change broadcast as a tick. On each tick it
 * re-reads the memory figures, updates the main page's static views when they exist, runs a memory
 * boost once the stored next-run time has passed, and posts a status notification. onStart must
 * run first because it sets up the preferences, the editor and the notification manager that the
 * receiver uses. A boost asks the package manager through reflection to free cache, kills the
 * background processes of running apps, then rescans memory and refreshes the same views. The
 * binder stub exposes the latest percentage.
 */
package com.galvolix.memory.cache;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import galvolix.memory.cache.Memory_Info;

import com.galvolix.memory.cache.data.M_B_Constant_Data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class BatteryService extends Service {

	/**
	 * Byte counts from the latest scan, plus the next scheduled boost time in epoch milliseconds.
	 */
	private long total_ram, available_ram, used_ram, time_milisecond, newtime;
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	
	private NotificationManager mManager;
	/**
	 * Static flag, true from onStart until onDestroy, readable by other classes.
	 */
	public static boolean isRunning;

	/**
	 * APP_ID is the notification id for both notify and cancel, so the posted notification can be
	 * removed later.
	 */
	private int APP_ID = 10000, display_Style_Unit, automatic_Memory_Cleaning;

	private int currentPercent = 0;

	public static boolean plug_flag = false;
	/**
	 * Passed as the requested amount to freeStorage, asking for as much cache to be freed as
	 * possible.
	 */
	private long CACHE_APP = Long.MAX_VALUE;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Battery-change broadcasts arrive whenever charge level or plug state changes, so this body
	 * runs repeatedly while registered.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			scanAvailableMemory();

			Log.e("available_ram", "" + available_ram);

			// Settings are re-read on every tick so a change made in settings takes effect without
			// restarting the service.
			display_Style_Unit = preferences.getInt("display_Style_Unit", 1);

			automatic_Memory_Cleaning = preferences.getInt(
					"automatic_Memory_Cleaning", 1);
			// The default of 0 means the first tick always finds the scheduled time has passed.
			time_milisecond = preferences.getLong("time_milisecond", 0);

			// Converts the percentage to an arc angle; for example, 75 % gives 75*360/100 = 270
			// degrees.
			int degrees = (currentPercent * 360) / 100;

			if (M_B_Main_Page.pw_ram != null) {
				M_B_Main_Page.pw_ram.setProgress(degrees);

				if (display_Style_Unit == 1) {
					M_B_Main_Page.pw_ram.setText("" + currentPercent + " %");

				} else {
					M_B_Main_Page.pw_ram
							.setText(M_B_Main_Page
									.humanReadableByteCount(used_ram, true));

				}
			}

			Log.e("System.currentTimeMillis()", "" + System.currentTimeMillis());
			Log.e("time_milisecond", "" + time_milisecond);
			

			// Each interval choice boosts and then pushes the next run time forward. For any other
			// value, time_milisecond stays unchanged, so the check repeats on every tick without
			// boosting.
			if (System.currentTimeMillis() >= time_milisecond) {

				if (automatic_Memory_Cleaning == 0) {

					memory_boosting(context);

					newtime = 43200000;// 2 times a day
					newtime = System.currentTimeMillis() + newtime;

					editor.putLong("time_milisecond", newtime);

					// commit writes synchronously, so the new time is stored before the next
					// broadcast reads it.
					editor.commit();
				} else if (automatic_Memory_Cleaning == 1) {

					memory_boosting(context);

					newtime = 86400000;// day
					newtime = System.currentTimeMillis() + newtime;

					editor.putLong("time_milisecond", newtime);

					editor.commit();
				} else if (automatic_Memory_Cleaning == 2) {

					memory_boosting(context);

					newtime = 172800000;// 2 day
					newtime = System.currentTimeMillis() + newtime;

					editor.putLong("time_milisecond", newtime);

					editor.commit();
				} else if (automatic_Memory_Cleaning == 3) {

					memory_boosting(context);

					newtime = 345600000;// 4 day
					newtime = System.currentTimeMillis() + newtime;

					editor.putLong("time_milisecond", newtime);

					editor.commit();
				}

				else if (automatic_Memory_Cleaning == 4) {

					memory_boosting(context);

					newtime = 604800000;// 7 day
					newtime = System.currentTimeMillis() + newtime;

					editor.putLong("time_milisecond", newtime);

					editor.commit();
				}

			}

			Intent contentIntent = new Intent(context, M_B_Main_Page.class);

			Notification.Builder notificationBuilder = new Notification.Builder(
					context)
					.setWhen(System.currentTimeMillis())
					.setTicker(
							context.getResources().getString(
									R.string.your_Memory_status))
					.setSmallIcon(R.drawable.icon_32x32)
					.setLargeIcon(
							BitmapFactory.decodeResource(context.getResources(),
									R.drawable.icon_48x48)).setAutoCancel(true)
					.setContentTitle(
							context.getResources().getString(R.string.Memory_Status) +" "+
									String.valueOf(currentPercent)+"%")
					.setContentText(
							context.getResources().getString(R.string.Free)+" "+
									M_B_Main_Page.humanReadableByteCount(
											available_ram, true))
					.setContentIntent(
							PendingIntent.getActivity(context, 0, contentIntent,
									PendingIntent.FLAG_ONE_SHOT));

			Notification notification = notificationBuilder.build();
			// Assigning the flags replaces those set by the builder, including auto-cancel, so the
			// user cannot swipe the notification away; removeServiceNotification cancels it.
			notification.flags = Notification.FLAG_NO_CLEAR;
			// Reusing APP_ID updates the single notification in place instead of stacking new
			// ones.
			mManager.notify(APP_ID, notification);

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onStart.
		unregisterReceiver(mBatInfoReceiver);
		isRunning = false;
		removeServiceNotification();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		display_Style_Unit = preferences.getInt("display_Style_Unit", 1);

		Log.d("BATTERY_STAT", "battery service onCreate");
		isRunning = true;
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current broadcast right
		// away and the first update happens at once.
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Binder stub that reports the current percentage and removes the notification on request.
	 */
	private final Memory_Info.Stub binder = new Memory_Info.Stub() {

		@Override
		public int getPercent() {
			return getMemoryPercent();
		}

		@Override
		public void stopNotification() {
			removeServiceNotification();

		}

	};

	private int getMemoryPercent() {
		return currentPercent;
	}

	public void removeServiceNotification() {
		mManager.cancel(APP_ID);
	}

	/**
	 * Reads the first line of /proc/meminfo, the MemTotal line in kB. For example, "MemTotal:
	 * 2048000 kB" splits so that index 1 is 2048000, and 2048000 * 1024 gives 2097152000 bytes.
	 * Returns -1 if the file cannot be read.
	 */
	public long getTotalRAM() {

		String FILE_NAME = "/proc/meminfo";
		long initial_memory;
		try {
			FileReader fileReader = new FileReader(FILE_NAME);
			BufferedReader reader = new BufferedReader(fileReader, 8192);

			// Split the first line (MemTotal) on one or more spaces
			String[] memInfo = reader.readLine().split("\\s+");

			// Value is in kB
			initial_memory = Integer.parseInt(memInfo[1]) * 1024L;

			Log.e("initial_memory", "" + initial_memory);

			reader.close();
		} catch (IOException ex) {
			initial_memory = -1;
		}

		return initial_memory;

	}

	public void memory_boosting(Context context) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);

		PackageManager pm = getPackageManager();

		// freeStorage is not public API, so the code finds it by name among the package manager's
		// declared methods, invokes the first match and ignores any error from the call.
		for (Method m : pm.getClass().getDeclaredMethods()) {

			Log.e("methods", m.getName());
			if (m.getName().equals("freeStorage")) {

				try {
					m.invoke(pm, CACHE_APP, null);
				} catch (Exception e) {

				}
				break;
			}
		}

		List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager
				.getRunningAppProcesses();
		Log.e("procInfo.size()", "" + procInfo.size());

		for (int i = 0; i < procInfo.size(); i++) {
			ActivityManager.RunningAppProcessInfo process = procInfo.get(i);

			String pkgName = process.processName;

			// Process names such as "pkg:remote" carry a suffix after a colon, and index 0 gives
			// the package name that killBackgroundProcesses takes; a name without a colon yields
			// itself.
			String[] pkgName2 = process.processName.split(":");

			if (!pkgName.equals("com.galvolix.memory.cache")) {

				activityManager.killBackgroundProcesses(pkgName2[0]);
				activityManager.restartPackage(pkgName2[0]);

			}
		}
		try {
			// A short pause before the rescan, so the readings can reflect the killed processes.
			Thread.sleep(10);
			if (M_B_Main_Page.pw_ram != null) {
				M_B_Main_Page.pw_ram.setVisibility(View.VISIBLE);
			}
			scanAvailableMemory();

			int degrees = (currentPercent * 360) / 100;

			if (M_B_Main_Page.pw_ram != null) {
				M_B_Main_Page.pw_ram.setProgress(degrees);

				if (display_Style_Unit == 1) {
					M_B_Main_Page.pw_ram.setText("" + currentPercent + " %");

				} else {
					// When the unit setting is not 1, this shows available bytes.
					M_B_Main_Page.pw_ram.setText(M_B_Main_Page
							.humanReadableByteCount(available_ram, true));

				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void scanAvailableMemory() {

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// totalMem exists only from API 16; older versions fall back to parsing /proc/meminfo.
		if (Build.VERSION.SDK_INT > 15) {
			total_ram = mi.totalMem;
		} else {
			total_ram = getTotalMemory();
		}

		available_ram = mi.availMem;

		used_ram = total_ram - available_ram;

		// Both values are cut to whole MiB before the division. For example, 1536 MiB used of 2048
		// MiB gives 1536*100/2048 = 75, and integer division truncates any fraction.
		currentPercent = (int) ((used_ram / 1048576L) * 100L
				/ (total_ram / 1048576L));

		Log.i("fdgfdgdfgdf", "" + currentPercent);

		// Each view is a static field on the main page that may be null, so every update checks
		// for null first.
		if (M_B_Main_Page.tv_total_memory != null) {

			M_B_Main_Page.tv_total_memory.setText(getString(R.string.Total)
					+ " "+
					M_B_Main_Page.humanReadableByteCount(total_ram, true));
		}
		if (M_B_Main_Page.tv_available_memory != null) {
			M_B_Main_Page.tv_available_memory.setText(getString(R.string.available_memory)
					+ " "+
					M_B_Main_Page.humanReadableByteCount(
							available_ram, true));
		}
		if (M_B_Main_Page.tv_used_memory != null) {
			M_B_Main_Page.tv_used_memory.setText(getString(R.string.Used)
					+ " "+
					M_B_Main_Page.humanReadableByteCount(used_ram, true));
		}

	}

	/**
	 * Parses the same way as getTotalRAM and also logs each token of the first line.
	 */
	public long getTotalMemory() {

		String load = null, FILE_NAME = "/proc/meminfo";

		long initial_memory;
		try {
			FileReader fileReader = new FileReader(FILE_NAME);
			BufferedReader reader = new BufferedReader(fileReader, 8192);

			load = reader.readLine();

			String[] memInfo = load.split("\\s+");

			for (String num : memInfo) {
				Log.i(load, num + "\t");
			}

			initial_memory = Integer.parseInt(memInfo[1]) * 1024L;

			reader.close();

		} catch (IOException ex) {
			initial_memory = -1;
		}

		return initial_memory;

	}

}
