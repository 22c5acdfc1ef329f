/*
 * Builds an about screen from a preference XML and wires four preference entries to outside
 * actions: opening a developer listing, composing a contact email, editing and sharing a
 * recommendation message in a dialog, and opening this app's store page for rating. The store link
 * is built once in onCreate from the running package name, and the share dialog reuses it. Each
 * listener returns false, which leaves the preference's default click handling in place.
 */
package com.galvolix.memory.cache;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class AboutUS extends PreferenceActivity {

	/**
	 * Store details link for this package, set in onCreate and read later when the share message
	 * body is built.
	 */
	private String APP_LINK;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls below, which return null for keys not in the
		// loaded XML; the listener setup would then throw.
		addPreferencesFromResource(R.xml.preference);

		getResources();
		// Appending getPackageName keeps the link pointing at whatever package id the app runs
		// under.
		APP_LINK = "https://play.google.com/store/apps/details?id="
				+ getPackageName();

		Preference mailTo = findPreference("contactus");
		Preference shareapps = findPreference("shareapps");
		Preference RateThisapp = findPreference("RateThisapp");
		Preference MoreApps = findPreference("MoreApps");
		
		MoreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					// If no app can handle the link, startActivity throws and the empty catch
					// discards it, so the click does nothing instead of crashing.
					Uri marketUri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
					startActivity(marketIntent);
				} catch (Exception e) {

				}

				return false;
			}
		});

		mailTo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// ACTION_SEND carries the recipient array and a subject that embeds the app name,
				// and the chooser offers every app that accepts this type.
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/html");
				String[] aEmailList = { "contact@mail.example" };
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL,aEmailList);
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Contact from - " + getString(R.string.app_name));
				String body = "";
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(sendIntent, "Send email..."));
				return false;
			}
		});

		shareapps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				LayoutInflater li = LayoutInflater.from(AboutUS.this);
				// Inflated with no parent because the dialog attaches the view; the EditText
				// inside is prefilled so the user can change the message before sending.
				View promptsView = li.inflate(R.layout.edit, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						AboutUS.this);

				alertDialogBuilder.setTitle(getString(R.string.app_name));

				alertDialogBuilder.setView(promptsView);
				final EditText edtText = (EditText) promptsView
						.findViewById(R.id.edtName);

				// The message joins the top string, the app name, the middle string, the store
				// link and the bottom string with single spaces.
				String body = getString(R.string.Share_App_Body_top)
						+ " "
						+ getString(R.string.app_name)
						+ " "
						+ getString(R.string.Share_App_Body_middle)
						+ " "
						+ APP_LINK
						+ " "
						+ getString(R.string.Share_App_Body_bottom

						);

				edtText.setText(body);

				// Not cancelable, so the dialog closes only through Send or Cancel.
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton(getString(R.string.Send),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// Reads the field when Send is clicked, so any edits the
										// user made are what gets shared.
										String finalString = (edtText
												.getText().toString());
										Intent email = new Intent(
												android.content.Intent.ACTION_SEND);
										email.setType("text/plain");
										email.putExtra(
												android.content.Intent.EXTRA_EMAIL,
												"");
										email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										email.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												" " + getString(R.string.app_name)
														+ " "
														+ getString(R.string.Share_Andoird)
														+ getString(R.string.Share_Application));

										email.putExtra(
												android.content.Intent.EXTRA_TEXT,
												finalString);
										try {
											startActivity(Intent.createChooser(
													email, "Send Message..."));
										} catch (ActivityNotFoundException ex) {

										}
									}
								})

						.setNegativeButton(getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();

				return false;
			}
		});

		RateThisapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					// The market scheme opens the store app directly; if no app handles it, the
					// exception is caught and ignored.
					Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
					Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
					startActivity(marketIntent);
				} catch (Exception e) {

				}
				return false;
			}
		});

		
	}
}
