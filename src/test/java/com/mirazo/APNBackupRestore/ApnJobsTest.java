package com.mirazo.APNBackupRestore;

import static com.mirazo.APNBackupRestore.RunningApp.backupFile;
import static com.mirazo.APNBackupRestore.RunningApp.dialog;
import static com.mirazo.APNBackupRestore.RunningApp.message;
import static com.mirazo.APNBackupRestore.RunningApp.press;
import static com.mirazo.APNBackupRestore.RunningApp.result;
import static com.mirazo.APNBackupRestore.RunningApp.writeBackup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApnJobsTest {
	/**
	 * One APN entry with mcc 001, mnc 01 and apn "new", so a restored copy reads "Net 001 01 new"
	 * and matches the row that restoreUpdatesDuplicatesOnlyWhenAsked adds with mnc 01.
	 */
	private static final String Net = "<apn name=\"Net\" mcc=\"001\" mnc=\"01\" apn=\"new\" />";

	private final RunningApp app = new RunningApp();

	/**
	 * Replaces the suggested name and confirms. When the file already exists, result() returns the
	 * overwrite question at once, because that is a showing AlertDialog and not a progress dialog.
	 */
	private String backup(String fileName) throws Exception {
		app.tap(R.id.mBackupButton);
		((EditText) shadowOf(dialog()).getView()).setText(fileName);
		press(AlertDialog.BUTTON_POSITIVE);
		return result();
	}

	/** Restores the file at the list's position and answers the duplicates question. */
	private String restore(int file, int checkDuplicates) throws Exception {
		app.tap(R.id.mRestoreButton);
		// Picks by list position; restoreInsertsTheApnsOfTheChosenFile expects apns-2.xml ahead of
		// apns-1.xml.
		shadowOf(dialog()).clickOnItem(file);
		press(AlertDialog.BUTTON_POSITIVE);
		// BUTTON_POSITIVE asks for the duplicate check and BUTTON_NEGATIVE declines it.
		press(checkDuplicates);
		return result();
	}

	@Test
	public void backupWritesEveryApnAndAsksBeforeOverwriting() throws Exception {
		app.addApn("Net", "001", "01", "internet");
		app.addApn("Mms", "001", "01", "mms");
		app.tap(R.id.mBackupButton);
		// The suggested name is "apns-", fourteen digits and ".xml"; Cancel then closes that
		// dialog so backup() starts from a new one.
		assertTrue(((EditText) shadowOf(dialog()).getView()).getText().toString().matches("apns-\\d{14}\\.xml"));
		press(AlertDialog.BUTTON_NEGATIVE);

		// The name typed is "mine", yet the file read below is mine.xml, so the test expects the
		// extension to be added when it is missing.
		assertEquals("Backup completed.\nSuccessful\t: 2\nFailed\t\t\t: 0\nTotal\t\t\t: 2", backup("mine"));
		String xml = new String(Files.readAllBytes(backupFile("mine.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<apns count=\"2\">"));
		// Every column is written, and unset values appear as the text "null"; numeric is one of
		// them because addApn never sets it.
		assertTrue(xml, xml.contains("<apn name=\"Net\" numeric=\"null\" mcc=\"001\" mnc=\"01\" apn=\"internet\""
				+ " user=\"null\" server=\"null\" password=\"null\" proxy=\"null\" port=\"null\" mmsproxy=\"null\""
				+ " mmsport=\"null\" mmsprotocol=\"null\" mmsc=\"null\" type=\"null\" />"));
		// Three occurrences would split into four pieces, hence the minus one; "<apns " does not
		// match "<apn " because of the s.
		assertEquals(2, xml.split("<apn ").length - 1);

		// A third row is added so the overwrite can be seen to write 3 rather than the earlier 2.
		app.addApn("Wap", "001", "01", "wap");
		backup("mine.xml");
		assertEquals("The file mine.xml already exists. Overwrite it?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(result().startsWith("Backup completed.\nSuccessful\t: 3"));
	}

	@Test
	public void backupNamesApnsWithoutAMandatoryColumn() throws Exception {
		app.addApn("Net", "001", "01", "internet");
		// A null name, a null apn and a null mnc each make a row fail; the message lists the names
		// in insertion order, with the null name shown as "null".
		app.addApn(null, "001", "01", "internet");
		app.addApn("NoApn", "001", "01", null);
		app.addApn("NoMnc", "001", null, null);
		assertEquals("Backup completed.\nSuccessful\t: 1\nFailed\t\t\t: 3\nTotal\t\t\t: 4\n"
				+ "Invalid APNs: null, NoApn, NoMnc", backup("invalid.xml"));
	}

	@Test
	public void restoreInsertsTheApnsOfTheChosenFile() throws Exception {
		writeBackup("apns-1.xml", "<apns count=\"1\">" + Net + "</apns>");
		writeBackup("apns-2.xml", "<apns count=\"2\"><apn name=\"A\" mcc=\"1\" mnc=\"2\" apn=\"a\" />"
				+ "<apn name=\"B\" mcc=\"1\" mnc=\"2\" apn=\"b\" /></apns>");
		// Turns off the ICS check, without which Restore only shows the not-supported text.
		app.menu(R.string.menu_ics_check);
		app.tap(R.id.mRestoreButton);
		assertArrayEquals(new CharSequence[] { "apns-2.xml", "apns-1.xml" }, shadowOf(dialog()).getItems());
		// No item is clicked, so the first entry (apns-2.xml) is the preselected choice.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().startsWith("Check for duplicates while restoring apns-2.xml?"));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Restore completed.\nSuccessful\t: 2\nFailed\t\t\t: 0\nTotal\t\t\t: 2", result());
		assertEquals(Arrays.asList("1 A 1 2 a", "2 B 1 2 b"), app.apns());
	}

	@Test
	public void restoreUpdatesDuplicatesOnlyWhenAsked() throws Exception {
		app.addApn("Net", "001", "01", "old");
		app.addApn("Net", "001", "02", "other");
		writeBackup("apns.xml", "<apns count=\"1\">" + Net + "</apns>");
		app.menu(R.string.menu_ics_check);
		// With the check, row 1 (mnc 01) takes apn "new" and row 2 stays as it was, so a row that
		// differs in mnc is not treated as a duplicate.
		restore(0, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1 Net 001 01 new", "2 Net 001 02 other"), app.apns());

		// Without the check, the same entry is inserted again as row 3.
		restore(0, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("1 Net 001 01 new", "2 Net 001 02 other", "3 Net 001 01 new"), app.apns());
	}

	@Test
	public void restoreCountsAndNamesInvalidApnsAndRestoresTheRest() throws Exception {
		// The name attribute "null" counts as invalid just like the missing mcc of NoMcc, while
		// Net restores.
		writeBackup("apns.xml", "<apns count=\"3\"><apn name=\"null\" mcc=\"1\" mnc=\"2\" apn=\"a\" />"
				+ "<apn name=\"NoMcc\" mnc=\"2\" apn=\"b\" />" + Net + "</apns>");
		app.menu(R.string.menu_ics_check);
		assertEquals("Restore completed.\nSuccessful\t: 1\nFailed\t\t\t: 2\nTotal\t\t\t: 3\n"
				+ "Invalid APNs: null, NoMcc", restore(0, AlertDialog.BUTTON_NEGATIVE));
		assertEquals(Arrays.asList("1 Net 001 01 new"), app.apns());
	}

	@Test
	public void restoreWithoutAUsableCountSaysTheNumberIsUnknown() throws Exception {
		writeBackup("apns-1.xml", "<apns>" + Net + "</apns>");
		writeBackup("apns-2.xml", "<apns count=\"many\">" + Net + "</apns>");
		app.menu(R.string.menu_ics_check);
		// Restores position 0 (apns-2.xml, count "many") and then position 1 (apns-1.xml, no
		// count); each adds one row.
		for (int file = 0; file < 2; file++) {
			assertTrue(restore(file, AlertDialog.BUTTON_NEGATIVE).startsWith("Restore completed.\nSuccessful\t: 1"));
			String progress = "";
			// Keeps the message of the last ProgressDialog in the shown list, which is the one
			// this restore opened.
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				if (shown instanceof ProgressDialog) {
					progress = ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
				}
			}
			assertEquals("Restoring APNs (the number of APNs in the file is unknown)", progress);
		}
		assertEquals(2, app.apns().size());
	}

	@Test
	public void deleteEmptiesTheApnTableOnlyOnYes() throws Exception {
		app.addApn("Net", "001", "01", "internet");
		app.menu(R.string.menu_ics_check);
		app.tap(R.id.mDeleteButton);
		// No leaves the row in place; only Yes empties the table.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, app.apns().size());

		app.tap(R.id.mDeleteButton);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Delete succeeded.", result());
		assertEquals(0, app.apns().size());
	}

	/** Taps the button that starts the worker, then Cancel on its progress dialog before it can finish. */
	private static String startThenCancel(int button) throws Exception {
		// Runs a single main-looper task rather than idling, so the progress dialog becomes the
		// latest dialog while the worker is still running, and its Cancel (neutral) button can
		// then be pressed.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		press(AlertDialog.BUTTON_NEUTRAL);
		return result();
	}

	@Test
	public void cancelEndsABackupOrARestoreWithTheCountsSoFar() throws Exception {
		// A thousand rows and a thousand entries make each job long enough for Cancel to arrive
		// before it ends.
		StringBuilder xml = new StringBuilder("<apns count=\"1000\">");
		for (int i = 0; i < 1000; i++) {
			app.addApn("Apn" + i, "001", "01", "internet");
			xml.append(Net);
		}
		writeBackup("big.xml", xml.append("</apns>").toString());

		app.tap(R.id.mBackupButton);
		String backup = startThenCancel(AlertDialog.BUTTON_POSITIVE);
		assertTrue(backup, backup.startsWith("Backup cancelled."));
		// A total of 1000 would mean the backup finished before Cancel took effect.
		assertTrue(backup, !backup.endsWith("Total\t\t\t: 1000"));

		app.menu(R.string.menu_ics_check);
		app.tap(R.id.mRestoreButton);
		// The cancelled backup wrote a file under the suggested name, so big.xml is found by name
		// rather than by position.
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("big.xml"));
		press(AlertDialog.BUTTON_POSITIVE);
		// BUTTON_NEGATIVE declines the duplicate check before the restore starts.
		String restore = startThenCancel(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(restore, restore.startsWith("Restore cancelled."));
		// The table starts with 1000 rows, so fewer than 2000 means the restore stopped before
		// inserting every entry.
		assertTrue(restore, app.apns().size() < 2000);
	}
}
