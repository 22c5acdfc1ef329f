/*
 * Robolectric tests for the About screen's preference entries and for the copy-or-share screen.
 * The click and shared helpers fire a preference's listener and unwrap the chooser that share
 * actions start.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutShareTest {

    /**
     * Calls the preference's listener directly rather than through the list view. Returns the next
     * activity the screen started, or null when the click only opened a dialog.
     */
    private static Intent click(AboutUS about, String key) {
        Preference preference = about.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(about).getNextStartedActivity();
    }

    /**
     * Checks that sharing goes through a chooser wrapping a SEND intent, and returns that inner
     * intent so callers can check its subject and text.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        return inner;
    }

    @Test
    public void aboutEntriesContactShareRateAndShowMoreApps() {
        AboutUS about = Robolectric.buildActivity(AboutUS.class).setup().get();

        Intent mail = shared(click(about, "contactus"));
        assertArrayEquals(new String[] {"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Contact from - Memory Booster & Cleaner", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The share entry starts nothing at once. It opens a dialog whose EditText holds the
        // prefilled message.
        assertNull(click(about, "shareapps"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText message = dialog.findViewById(R.id.edtName);
        assertEquals("I keep my phone fast with Memory Booster & Cleaner - get it here: "
                + "https://play.google.com/store/apps/details?id=com.galvolix.memory.cache and try it!",
                message.getText().toString());
        // Editing before the positive button proves the shared text is read from the EditText at
        // click time, not from the prefilled message.
        message.setText("Edited message");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handling runs through the main looper, so the looper is idled before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shared(shadowOf(about).getNextStartedActivity());
        assertEquals("Edited message", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(" Memory Booster & Cleaner Android application", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Second round: the negative button only dismisses the dialog and starts no activity.
        click(about, "shareapps");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(about).getNextStartedActivity());

        assertEquals("market://details?id=com.galvolix.memory.cache", click(about, "RateThisapp").getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Apps",
                click(about, "MoreApps").getDataString());
    }

    /**
     * Starts DS_Share_Copy with the label under "str_lbl" and the value under "str_data", the two
     * extras the screen reads.
     */
    private static DS_Share_Copy copyDialog(String value) {
        Intent intent = new Intent().putExtra("str_lbl", "Model").putExtra("str_data", value);
        return Robolectric.buildActivity(DS_Share_Copy.class, intent).setup().get();
    }

    private static String text(DS_Share_Copy screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void copyDialogCopiesOrSharesTheValue() {
        DS_Share_Copy screen = copyDialog("Pixel 9");
        assertEquals("Model", text(screen, R.id.lbl_androiddata));
        assertEquals("Pixel 9", text(screen, R.id.txt_androiddata));
        // A non-null typeface shows the screen applied a font to the label.
        assertNotNull(((TextView) screen.findViewById(R.id.lbl_androiddata)).getTypeface());
        screen.findViewById(R.id.btn_Copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Model: Pixel 9", clipboard.getText().toString());
        assertEquals("Copied Model: Pixel 9 to clipboard", ShadowToast.getTextOfLatestToast());
        // Copying finishes the screen, and so does sharing below.
        assertTrue(screen.isFinishing());

        screen = copyDialog("Pixel 9");
        screen.findViewById(R.id.btn_Share).performClick();
        Intent share = shared(shadowOf(screen).getNextStartedActivity());
        assertEquals("Pixel 9", share.getStringExtra(Intent.EXTRA_TEXT));
        // The share subject is the label with a space on each side.
        assertEquals(" Model ", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(screen.isFinishing());

        // With no value, the screen shows a single space, and the copied text is "Model:" followed
        // by that space and the separator space.
        screen = copyDialog(null);
        assertEquals(" ", text(screen, R.id.txt_androiddata));
        screen.findViewById(R.id.btn_Copy).performClick();
        assertEquals("Model:  ", clipboard.getText().toString());
    }
}
