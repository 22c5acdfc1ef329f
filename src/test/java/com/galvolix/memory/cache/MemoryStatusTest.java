/*
 * Robolectric tests for the memory-status screen and the static storage helpers. The first test
 * fixes RAM and block figures, waits for the RAM, storage and CPU rings to be drawn, and checks
 * the text and ring angles. Each ring stores its percent as degrees, percent × 360 / 100. The
 * second test checks that storage figures count blocks available to apps, not all free blocks.
 */
package com.galvolix.memory.cache;

import static com.galvolix.memory.cache.Device.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.galvolix.memory.cache.data.M_B_Constant_Data;
import com.galvolix.memory.cache.data.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MemoryStatusTest {

    private static String text(M_B_Memory_Status screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRamStorageAndCpuOnTheirRings() throws IOException {
        // 2048 MiB total and 1536 MiB available: 2,147,483,648 bytes show as 2.15 GB, and the
        // 536,870,912 bytes in use as 536.87 MB, which is 25 %.
        Device.setMemory(2048 * MB, 1536 * MB);
        // 1,000,000 blocks of 4096 bytes, of which 400,000 are available: 60 % used
        Device.setStorage(1000000, 400000);

        M_B_Memory_Status screen = Robolectric.buildActivity(M_B_Memory_Status.class).setup().get();
        ProgressWheel ram = screen.findViewById(R.id.progressBar_ram);
        ProgressWheel internal = screen.findViewById(R.id.progressBar_intarnal);
        ProgressWheel cpu = screen.findViewById(R.id.cpuProgressBar);
        // The CPU ring is done once its angle matches the percent in its text, since that percent
        // is read live and can differ between runs.
        Device.waitFor(() -> !MainPageTest.text(ram).isEmpty() && !MainPageTest.text(internal).isEmpty()
                && MainPageTest.progress(cpu) == Integer.parseInt(MainPageTest.text(cpu).split(" ")[0]) * 360 / 100,
                10000);

        assertEquals("Total: 2.15 GB", text(screen, R.id.txtram_total));
        assertEquals("Available: 1.61 GB", text(screen, R.id.txtram_free));
        assertEquals("Used: 536.87 MB", text(screen, R.id.txtram_used));
        assertEquals("25 %", MainPageTest.text(ram));
        // 25 % of 360 degrees is 90.
        assertEquals(90, MainPageTest.progress(ram));

        // 4096 × 1,000,000 = 4,096,000,000 bytes; available 1,638,400,000 and used 2,457,600,000
        // give 1.64 GB and 2.46 GB.
        assertEquals("Total: 4.10 GB", text(screen, R.id.txtinternal_total));
        assertEquals("Available: 1.64 GB", text(screen, R.id.txtinternal_free));
        assertEquals("Used: 2.46 GB", text(screen, R.id.txtinternal_used));
        assertEquals("60 %", MainPageTest.text(internal));
        // 60 % of 360 degrees is 216.
        assertEquals(216, MainPageTest.progress(internal));

        String used = text(screen, R.id.tv_used_cpu);
        // The CPU figure is live, so only its form and range are checked, and the ring must show
        // the same number.
        assertTrue(used, used.matches("\\d{1,3} % used right now"));
        int percent = Integer.parseInt(used.split(" ")[0]);
        assertTrue(used, percent <= 100);
        assertEquals(percent + " %", MainPageTest.text(cpu));

        // The fallback total for devices without MemoryInfo.totalMem, past 2 GiB on most machines
        long kb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1]);
        assertEquals(kb * 1024, screen.getTotalMemory());
    }

    @Test
    public void storageFiguresCountTheBlocksThatAppsCanUse() {
        // 100 free blocks, of which 60 are available to apps
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 60);

        // Total is 1000 blocks of 4096 bytes.
        assertEquals(1000 * 4096L, M_B_Constant_Data.getTotalMemory());
        // Free counts the 60 blocks available to apps, not the 100 free ones.
        assertEquals(60 * 4096L, M_B_Constant_Data.getFreeMemory());
    }
}
