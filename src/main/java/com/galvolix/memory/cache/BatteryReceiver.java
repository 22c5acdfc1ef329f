/*
 * When its broadcast arrives, the receiver connects to the battery service through the shared
 * constant data, shows a toast and starts a nested intent service. That service asks the system to
 * kill the background processes of every installed non-system app except this one. The receiver
 * only starts the work; the killing runs in onHandleIntent on the intent service's worker thread.
 */
package com.galvolix.memory.cache;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.galvolix.memory.cache.data.M_B_Constant_Data;

import java.util.List;

public class BatteryReceiver extends BroadcastReceiver{
      
      @Override
      public void onReceive(Context context, Intent intent) {

    	  
           M_B_Constant_Data.connectToBatteryService(context);
           Toast.makeText(context, "Memory Booster & Cleaner is Boosting your memory", Toast.LENGTH_LONG).show();
           context.startService(new Intent(context, BoostMemoryService.class));
		
    	 
           
    	 
    	 
   	   	
      }
      /**
       * Start target used in onReceive; IntentService runs onHandleIntent off the main thread and
       * stops itself when the work is done.
       */
      static class BoostMemoryService extends IntentService{
          public BoostMemoryService() {
                super(BoostMemoryService.class.getName());
          }
          @Override
          protected void onHandleIntent(Intent intent) {
              clearRam();
          }
          public void clearRam(){
              System.gc();
              List<ApplicationInfo> packages;
              PackageManager pm;
              pm = getPackageManager();
              //get a list of installed apps.
              packages = pm.getInstalledApplications(0);
              ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
              for (ApplicationInfo packageInfo : packages) {
                  // FLAG_SYSTEM has the value 1, so masking and comparing with 1 skips system
                  // apps.
                  if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)continue;
                  // Skips this app's own package so its process is not killed.
                  if(packageInfo.packageName.equals(getPackageName()))continue;
                   mActivityManager.killBackgroundProcesses(packageInfo.packageName);
              }
          }
      }
}
