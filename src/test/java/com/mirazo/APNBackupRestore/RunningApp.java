package com.mirazo.APNBackupRestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import telephony.TelephonyProvider;

/** The app as a user runs it: the provider stand-in registered, Main started by the launcher intent. */
class RunningApp {
	final Intent launch;
	final ActivityController<Main> controller;
	final Main main;
	final ContentResolver resolver;
	private Menu menu;

	RunningApp() {
		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		Context context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(Main.class, launch).setup();
		main = controller.get();
		// Runs whatever the launch posted to the main looper before a test inspects the screen.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int buttonId) {
		main.findViewById(buttonId).performClick();
		idle();
	}

	/** Opens the options menu as the window's panel does: created once, prepared at each opening. */
	Menu openMenu() {
		// The menu is created only once, so its items persist between openings; onPreparePanel
		// runs every time so titles such as "Disable Logging" follow the current state.
		if (menu == null) {
			menu = new RoboMenu(main);
			main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		}
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	void menu(int itemId) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, openMenu().findItem(itemId));
		idle();
	}

	static AlertDialog dialog() {
		// ProgressDialog extends AlertDialog, so this also returns a progress dialog when one is
		// the latest.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		// String.valueOf turns a missing message into the text "null" rather than throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Waits for the worker thread's result dialog and returns its message. */
	static String result() throws InterruptedException {
		// Polls up to 3000 times at 10 ms each, about 30 seconds, while the latest dialog is a
		// progress dialog or is not showing; each round idles the looper so the worker's posts to
		// the main thread run. After the limit it returns whatever message is there, so a stuck
		// job fails an assertion instead of hanging.
		for (int i = 0; i < 3000 && (dialog() instanceof ProgressDialog || !dialog().isShowing()); i++) {
			Thread.sleep(10);
			idle();
		}
		return message();
	}

	void addApn(String name, String mcc, String mnc, String apn) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("mcc", mcc);
		values.put("mnc", mnc);
		values.put("apn", apn);
		resolver.insert(ApnProcessor.ContentUri, values);
	}

	/** The provider's rows as "_id name mcc mnc apn". */
	List<String> apns() {
		List<String> rows = new ArrayList<String>();
		// Sorted by _id so rows come back in insertion order; null columns print as "null".
		try (Cursor cursor = resolver.query(ApnProcessor.ContentUri,
				new String[] { "_id", "name", "mcc", "mnc", "apn" }, null, null, "_id")) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " "
						+ cursor.getString(3) + " " + cursor.getString(4));
			}
		}
		return rows;
	}

	static File backupFile(String name) {
		// The name is appended to the path string with no separator added.
		return new File(ApnProcessor.getBackupFilePath() + name);
	}

	static void writeBackup(String name, String xml) throws IOException {
		// Creates the backup folder when it does not yet exist.
		backupFile(name).getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(backupFile(name))) {
			writer.write(xml);
		}
	}
}
