/*
 * Robolectric tests for the settings screen's automatic cleaning row. The preference
 * "automatic_Memory_Cleaning" holds the picked interval index while cleaning is on and 5 while it
 * is off. "time_index" keeps the index, so switching back on restores it. Picking from the dialog
 * writes both keys, resets "time_milisecond" to 0, updates the label and closes the dialog.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchesCleaningOffAndOnAndStoresThePickedInterval() {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the screen built next reads these values during setup;
        // the stored "time_milisecond" of 99 is what the pick later resets to 0.
        preferences.edit().putInt("automatic_Memory_Cleaning", 3).putInt("time_index", 3)
                .putLong("time_milisecond", 99).commit();
        M_B_Settings screen = Robolectric.buildActivity(M_B_Settings.class).setup().get();
        TextView interval = screen.findViewById(R.id.txtAutomatic_Memory_Cleaning);
        ImageView toggle = screen.findViewById(R.id.imgAutomatic_Memory_Cleaning);
        // Index 3 is shown as "In 4 days".
        assertEquals("In 4 days", interval.getText().toString());
        assertEquals(R.drawable.on_, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        // Off is stored as 5 and disables the interval row, while the label keeps the last
        // interval.
        assertEquals(5, preferences.getInt("automatic_Memory_Cleaning", -1));
        assertFalse(screen.findViewById(R.id.llAutomatic_Memory_Cleaning).isEnabled());
        assertEquals(R.drawable.off_, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals("In 4 days", interval.getText().toString());

        toggle.performClick();
        // Back on, the index is restored from "time_index", which still holds 3.
        assertEquals(3, preferences.getInt("automatic_Memory_Cleaning", -1));
        assertTrue(screen.findViewById(R.id.llAutomatic_Memory_Cleaning).isEnabled());
        assertEquals(R.drawable.on_, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.llAutomatic_Memory_Cleaning).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens with the stored index already checked.
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(4);
        assertEquals(4, preferences.getInt("automatic_Memory_Cleaning", -1));
        assertEquals(4, preferences.getInt("time_index", -1));
        // Picking an interval resets the stored milliseconds to 0.
        assertEquals(0, preferences.getLong("time_milisecond", -1));
        assertEquals("Weekly", interval.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsAndKeepsTheDefaultIntervalWhenNothingIsStored() {
        M_B_Settings screen = Robolectric.buildActivity(M_B_Settings.class).setup().get();
        TextView interval = screen.findViewById(R.id.txtAutomatic_Memory_Cleaning);
        // With nothing stored the label defaults to "Once a day".
        assertEquals("Once a day", interval.getText().toString());
        ImageView toggle = screen.findViewById(R.id.imgAutomatic_Memory_Cleaning);
        toggle.performClick();
        toggle.performClick();
        // After off and on the stored value is 1, the index behind "Once a day".
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen)
                .getInt("automatic_Memory_Cleaning", -1));
        assertEquals("Once a day", interval.getText().toString());
    }

    @Test
    public void picksTwiceADayAndKeepsItAcrossOffAndOn() {
        M_B_Settings screen = Robolectric.buildActivity(M_B_Settings.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(screen);
        TextView interval = screen.findViewById(R.id.txtAutomatic_Memory_Cleaning);
        ImageView toggle = screen.findViewById(R.id.imgAutomatic_Memory_Cleaning);
        screen.findViewById(R.id.llAutomatic_Memory_Cleaning).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Twice a day", interval.getText().toString());
        // Index 0 is stored as a real choice, not taken as missing.
        assertEquals(0, preferences.getInt("automatic_Memory_Cleaning", -1));
        assertEquals(0, preferences.getInt("time_index", -1));

        toggle.performClick();
        toggle.performClick();
        // Off and on keep index 0 rather than falling back to the default 1.
        assertEquals(0, preferences.getInt("automatic_Memory_Cleaning", -1));
        assertEquals("Twice a day", interval.getText().toString());
    }
}
