package com.galvolix.memory.cache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, doing the device's part and no more: this machine's
 * RAM and storage figures, its media provider (the stand-in in stubs/), the service the page asks
 * for, and a battery broadcast. It prints the main page's memory lines and saves a picture of its
 * window as target/main_page.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        long total = 0, available = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemTotal:")) total = Long.parseLong(fields[1]) * 1024;
            if (fields[0].equals("MemAvailable:")) available = Long.parseLong(fields[1]) * 1024;
        }
        Device.setMemory(total, available);
        File data = app.getDataDir();
        Device.setStorage((int) (data.getTotalSpace() / 4096), (int) (data.getUsableSpace() / 4096));
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        Activity page = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();

        // The page's timer and ring run on their own threads; then the page asks for its service.
        Intent asked = Device.waitFor(() -> shadowOf(app).getNextStartedService(), 15000);
        Robolectric.buildService(Class.forName(asked.getComponent().getClassName())
                .asSubclass(Service.class), asked).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Device.waitFor(() -> true, 100);

        for (int id : new int[] {R.id.tv_total_memory, R.id.tv_available_memory, R.id.tv_used_memory}) {
            System.out.println(((TextView) page.findViewById(id)).getText());
        }

        View window = page.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/main_page.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture of the window: " + out.getPath());
    }
}
