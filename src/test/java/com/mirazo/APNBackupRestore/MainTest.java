/*
 * Checks Main's screen, options menu and dialogs as a user would meet them: the launcher target
 * and its buttons, deleting backup files, e-mailing a backup, help, the logging and ICS check
 * switches, donating and rotation. Each test starts from a fresh RunningApp with the ICS check on,
 * so Restore and Delete APNs show the not-supported text until the menu turns the check off.
 * Backup files are written into ApnProcessor's backup path, and the expected texts are taken from
 * that path and from the app's string resources.
 */
package com.mirazo.APNBackupRestore;

import static com.mirazo.APNBackupRestore.RunningApp.backupFile;
import static com.mirazo.APNBackupRestore.RunningApp.dialog;
import static com.mirazo.APNBackupRestore.RunningApp.message;
import static com.mirazo.APNBackupRestore.RunningApp.press;
import static com.mirazo.APNBackupRestore.RunningApp.result;
import static com.mirazo.APNBackupRestore.RunningApp.writeBackup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final RunningApp app = new RunningApp();

	/**
	 * The text of the ICS dialog shown at launch, and again whenever Restore or Delete APNs is
	 * tapped while the check is on.
	 */
	private static final String NotSupported = "This Android version (4.0, Ice Cream Sandwich, and later) lets only"
			+ " system apps change APN settings, so Restore and Delete APNs are not supported. Backup still works."
			+ " The ICS check can be turned off in the menu.";

	/**
	 * The message expected when the backup folder holds no files; the path comes from
	 * ApnProcessor, so it follows wherever that points.
	 */
	private String notFound() {
		return "No backup files were found in " + ApnProcessor.getBackupFilePath();
	}

	@Test
	public void launcherStartsMainWithFiveLabelledButtonsAndTheIcsDialog() {
		assertEquals(Main.class.getName(), app.launch.getComponent().getClassName());
		LinearLayout layout = app.main.findViewById(R.id.main_layout);
		// Casts every child of main_layout to Button, so any other kind of child would fail the
		// test.
		String[] labels = new String[layout.getChildCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((Button) layout.getChildAt(i)).getText().toString();
		}
		assertArrayEquals(new String[] { "Backup", "Restore", "Delete backup files", "Delete APNs", "Donate" }, labels);
		// The ICS dialog is already showing after launch, before any tap.
		assertTrue(dialog().isShowing());
		assertEquals(NotSupported, message());
	}

	@Test
	public void deleteBackupFilesDeletesTheTickedFiles() throws Exception {
		// The first tap comes before any file exists, so the not-found message appears.
		app.tap(R.id.mDeleteBackupsButton);
		assertEquals(notFound(), message());

		writeBackup("apns-1.xml", "<apns />");
		writeBackup("apns-2.xml", "<apns />");
		writeBackup("apns-3.xml", "<apns />");
		app.tap(R.id.mDeleteBackupsButton);
		// Whichever way the three names are sorted, positions 0 and 2 hold apns-1.xml and
		// apns-3.xml, which leaves apns-2.xml.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Delete Backup Files completed.\nSuccessful\t: 2\nFailed\t\t\t: 0\nTotal\t\t\t: 2", result());
		assertArrayEquals(new String[] { "apns-2.xml" }, ApnProcessor.getBackupFileList());
	}

	@Test
	public void emailSendsTheChosenBackupThroughAChooser() throws Exception {
		writeBackup("apns-1.xml", "<apns />");
		writeBackup("apns-2.xml", "<apns />");
		app.menu(R.string.menu_email);
		assertEquals("Select the backup to e-mail", shadowOf(dialog()).getTitle().toString());
		// Position 1 is apns-1.xml, the second entry of the descending list, which is the file the
		// stream URI names below.
		shadowOf(dialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/xml", send.getType());
		assertEquals("APN Backup & Restore backup", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse("file://" + backupFile("apns-1.xml")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void helpShowsTheHelpDialog() {
		app.menu(R.string.menu_help);
		assertEquals("Help", shadowOf(dialog()).getTitle().toString());
		assertEquals(app.main.getString(R.string.help_text), message());
	}

	@Test
	public void loggingIsStoredReadAtTheNextStartAndGatesTheDebugLog() throws Exception {
		// A backup with count 0 lets each restore end quickly; the lambda taps Restore, accepts
		// the preselected file and declines the duplicate check.
		writeBackup("apns.xml", "<apns count=\"0\" />");
		app.menu(R.string.menu_ics_check);
		Runnable restore = () -> {
			app.tap(R.id.mRestoreButton);
			press(AlertDialog.BUTTON_POSITIVE);
			press(AlertDialog.BUTTON_NEGATIVE);
		};
		restore.run();
		result();
		// With logging off, nothing is logged under the app's tag.
		assertTrue(ShadowLog.getLogsForTag(ApnProcessor.ApplicationName).isEmpty());

		// The item's title names the action that the next selection performs, so it reads "Enable
		// Logging" while logging is off.
		assertEquals("Enable Logging", app.openMenu().findItem(R.string.menu_logging).getTitle().toString());
		app.menu(R.string.menu_logging);
		assertTrue(ApnProcessor.getBooleanPreference(app.main, ApnProcessor.LoggingPreferenceName));
		assertEquals("Disable Logging", app.openMenu().findItem(R.string.menu_logging).getTitle().toString());
		restore.run();
		result();
		assertFalse(ShadowLog.getLogsForTag(ApnProcessor.ApplicationName).isEmpty());

		// A new process starts with logging off until Main reads the preference.
		ApnProcessor.setLoggingEnabled(false);
		// Launching Main again reads the preference stored by the menu above and turns logging
		// back on.
		new RunningApp();
		assertTrue(ApnProcessor.getLoggingEnabled());
	}

	@Test
	public void icsCheckBlocksRestoreAndDeleteUntilTurnedOff() {
		app.tap(R.id.mRestoreButton);
		assertEquals(NotSupported, message());
		app.tap(R.id.mDeleteButton);
		assertEquals(NotSupported, message());

		// The check starts on, so the item offers to disable it.
		assertEquals("Disable ICS Check", app.openMenu().findItem(R.string.menu_ics_check).getTitle().toString());
		app.menu(R.string.menu_ics_check);
		assertTrue(ApnProcessor.getBooleanPreference(app.main, ApnProcessor.DisableIcsCheckPreferenceName));
		app.tap(R.id.mRestoreButton);
		// With the check off, Restore gets as far as the file list, which is empty here.
		assertEquals(notFound(), message());
		app.tap(R.id.mDeleteButton);
		assertEquals(app.main.getString(R.string.delete_confirm_text), message());

		// A second selection turns the check back on, and Delete APNs is blocked again.
		app.menu(R.string.menu_ics_check);
		assertFalse(ApnProcessor.getBooleanPreference(app.main, ApnProcessor.DisableIcsCheckPreferenceName));
		app.tap(R.id.mDeleteButton);
		assertEquals(NotSupported, message());
	}

	@Test
	public void donateOpensTheDonationPageOnlyOnOk() {
		app.tap(R.id.mDonateButton);
		press(AlertDialog.BUTTON_NEGATIVE);
		// Cancel starts no activity; only OK opens donation_url with ACTION_VIEW.
		assertNull(shadowOf(app.main).getNextStartedActivity());

		app.tap(R.id.mDonateButton);
		press(AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(app.main.getString(R.string.donation_url)), view.getData());
	}

	@Test
	public void rotationReloadsTheLayoutWithWorkingButtons() {
		View before = app.main.findViewById(R.id.mBackupButton);
		// Switches to landscape; configurationChange then hands the change to the activity.
		RuntimeEnvironment.setQualifiers("+land");
		app.controller.configurationChange();
		RunningApp.idle();
		// The controller still holds the same Main object, while the backup button is a new view,
		// so the layout was inflated again rather than the activity recreated.
		assertSame(app.main, app.controller.get());
		assertNotSame(before, app.main.findViewById(R.id.mBackupButton));

		app.tap(R.id.mBackupButton);
		assertTrue(shadowOf(dialog()).getView() instanceof EditText);
	}
}
