/*
 * Settings screen for automatic memory cleaning, stored in default SharedPreferences under two
 * keys. "automatic_Memory_Cleaning" holds 0 to 4 for the chosen interval or 5 for off, and
 * "time_index" keeps the last interval chosen. The switch image flips the first key between 5 and
 * the saved interval, and disables or enables the row. Tapping the row opens a single-choice
 * dialog. Picking an interval writes the index to both keys, refreshes the label and icon, and
 * resets "time_milisecond" to 0.
 */
package com.galvolix.memory.cache;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class M_B_Settings extends AppCompatActivity {

    // sharedpreferences
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private LinearLayout llAutomatic_Memory_Cleaning;
    private TextView txtAutomatic_Memory_Cleaning;
    private ImageView imgAutomatic_Memory_Cleaning;
    /**
     * Mirrors the stored "automatic_Memory_Cleaning" value: an index into options, or 5 meaning
     * off.
     */
    private int automatic_Memory_Cleaning;

    /**
     * The order of these strings fixes what the stored indices 0 to 4 mean.
     */
    CharSequence options[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sharedpreferences
        preferences = PreferenceManager.getDefaultSharedPreferences(M_B_Settings.this);
        editor = preferences.edit();

        options = new CharSequence[]{
                getString(R.string.Twice_Day),
                getString(R.string.Once_Day),
                getString(R.string.In_2_Days),
                getString(R.string.In_4_Days),
                getString(R.string.Weekly)};

        // Defaults to 1 when no value has been saved yet.
        automatic_Memory_Cleaning = preferences.getInt("automatic_Memory_Cleaning", 1);

        setContentView(R.layout.m_b_settings);

        setCustomActionBar();

        llAutomatic_Memory_Cleaning = (LinearLayout) findViewById(R.id.llAutomatic_Memory_Cleaning);
        txtAutomatic_Memory_Cleaning = (TextView) findViewById(R.id.txtAutomatic_Memory_Cleaning);
        imgAutomatic_Memory_Cleaning = (ImageView) findViewById(R.id.imgAutomatic_Memory_Cleaning);

        imgAutomatic_Memory_Cleaning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching off stores 5, but "time_index" is left untouched, so the interval can
                // be restored later.
                if (automatic_Memory_Cleaning != 5) {
                    llAutomatic_Memory_Cleaning.setEnabled(false);
                    editor.putInt("automatic_Memory_Cleaning", 5);
                    editor.commit();
                    automatic_Memory_Cleaning = 5;
                    // Even when off, the label keeps showing the last chosen interval.
                    txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                    imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.off_);
                } else {
                    llAutomatic_Memory_Cleaning.setEnabled(true);
                    // Switching on copies the saved interval back, so the two keys match again.
                    editor.putInt("automatic_Memory_Cleaning", preferences.getInt("time_index", 1));
                    editor.commit();
                    automatic_Memory_Cleaning = preferences.getInt("time_index", 1);
                    txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                    imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
                }
            }
        });

        // Values 0 to 4 show the on image, and 5 shows the off image and disables the row. Any
        // other stored value changes nothing, leaving the layout's defaults.
        if (automatic_Memory_Cleaning == 0) {
            txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
            imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
        } else if (automatic_Memory_Cleaning == 1) {
            txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
            imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
            llAutomatic_Memory_Cleaning.setEnabled(true);
        } else if (automatic_Memory_Cleaning == 2) {
            txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
            imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
            llAutomatic_Memory_Cleaning.setEnabled(true);
        } else if (automatic_Memory_Cleaning == 3) {
            txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
            imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
            llAutomatic_Memory_Cleaning.setEnabled(true);
        } else if (automatic_Memory_Cleaning == 4) {
            txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
            imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
            llAutomatic_Memory_Cleaning.setEnabled(true);
        } else if (automatic_Memory_Cleaning == 5) {
            txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
            imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.off_);
            llAutomatic_Memory_Cleaning.setEnabled(false);
        }

        // The row opens the interval dialog; the switch image above has its own listener.
        llAutomatic_Memory_Cleaning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog_for_Automatic_Memory_Cleaning();
            }
        });
    }


    /**
     * Opens an AmbilWarna colour dialog starting at color_code and logs the chosen colour as a
     * signed ARGB int.
     */
    public void colorpicker(int color_code, int space_code) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(M_B_Settings.this, color_code, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            public void onOk(AmbilWarnaDialog dialog, int color) {
                Log.e("color", "" + color);
            }
        });
        dialog.show();
    }

    /**
     * Shifting then masking extracts each byte, including from negative ints; for example
     * 0x80FF4020 logs 128, 255, 64, 32.
     */
    public void printPixelARGB(int pixel) {
        int alpha = (pixel >> 24) & 0xff;
        int red = (pixel >> 16) & 0xff;
        int green = (pixel >> 8) & 0xff;
        int blue = pixel & 0xff;
        Log.e("printPixelARGB: ", "argb: " + alpha + ", " + red + ", " + green + ", " + blue);
    }

    /*
    Opendialog for Automatic_Memory_Cleaning
     */
    protected void openDialog_for_Automatic_Memory_Cleaning() {
        // Any exception while building or showing the dialog is caught and logged, so the settings
        // screen stays open.
        try {

            AlertDialog.Builder alt_bld = new AlertDialog.Builder(getDialogContext());
            alt_bld.setIcon(R.drawable.icon);
            alt_bld.setTitle(getString(R.string.Automatic_Memory_Cleaning));
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel makes no change; AlertDialog closes itself when a button is pressed.
                    switch (which) {
                        default:
                            return;
                    }
                }
            };
            alt_bld.setNegativeButton(getResources().getString(R.string.Cancel), dialogClickListener);
            // Re-read from preferences so the pre-checked item matches the stored value, not just
            // the field.
            automatic_Memory_Cleaning = preferences.getInt("automatic_Memory_Cleaning", 1);

            alt_bld.setSingleChoiceItems(options, automatic_Memory_Cleaning, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    // Each branch stores the same index in both keys, then refreshes the label
                    // from "time_index" and shows the on image.
                    if (item == 0) {
                        editor.putInt("automatic_Memory_Cleaning", 0);
                        editor.putInt("time_index", 0);
                        editor.commit();
                        txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                        imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
                    } else if (item == 1) {
                        editor.putInt("automatic_Memory_Cleaning", 1);
                        editor.putInt("time_index", 1);
                        editor.commit();
                        txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                        imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
                    } else if (item == 2) {
                        editor.putInt("automatic_Memory_Cleaning", 2);
                        editor.putInt("time_index", 2);
                        editor.commit();
                        txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                        imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
                    } else if (item == 3) {
                        editor.putInt("automatic_Memory_Cleaning", 3);
                        editor.putInt("time_index", 3);
                        editor.commit();
                        txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                        imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
                    } else if (item == 4) {
                        editor.putInt("automatic_Memory_Cleaning", 4);
                        editor.putInt("time_index", 4);
                        editor.commit();
                        txtAutomatic_Memory_Cleaning.setText(options[preferences.getInt("time_index", 1)]);
                        imgAutomatic_Memory_Cleaning.setImageResource(R.drawable.on_);
                    }

                    // Runs for every pick, including an index with no matching branch, and commits
                    // separately from the branch's own commit.
                    editor.putLong("time_milisecond", 0);
                    editor.commit();
                }
            });

            AlertDialog alert = alt_bld.create();
            alert.show();
        } catch (Exception e) {
            Log.e("Error playing file:- ", "" + e.toString());
        }
    }


    /**
     * Uses the parent activity when this one is embedded in another, otherwise this activity, so
     * the dialog is attached to the visible window.
     */
    private Context getDialogContext() {
        Context context;
        if (getParent() != null) context = getParent();
        else context = this;
        return context;
    }

    /*
    Setting up customized action bar settings here
     */
    private void setCustomActionBar() {

        // Puts the options string in the toolbar's own title view and hides the default action bar
        // title and home icon.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.options));
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
