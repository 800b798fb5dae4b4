/*
 * Backs up the device's APN table to XML files on external storage and restores it, and also lists
 * and deletes those files. saveXml queries every row of the carriers provider and writes one apn
 * element per row, with a count on the root element so a restore can size its progress bar.
 * loadXml parses such a file and inserts or updates rows. Both share the static cancel flag, the
 * column list that loadColumns caches before any row is parsed, and the "null" text that marks a
 * missing value in both directions. Failures surface as CustomException, and counts come back in
 * an OperationResult.
 */
package com.mirazo.APNBackupRestore;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ApnProcessor {
	public  static final String ApplicationName = "ApnBackupRestore";
	private static final String FileNamePrefix = "apns-";
	public  static final String FileNameSuffix = ".xml";
	public  static final String LoggingPreferenceName = "EnableLogging";
	
	/**
	 * Written for a missing column or SQL NULL on backup, and read back as "no value" on restore,
	 * so absent fields survive a round trip.
	 */
	private static final String NullString = "null";
	private static final String IdColumnName = "_id";
	private static final String RootElementName = "apns";
	private static final String ApnSettingElementName = "apn";

	// Uri used by Android DB
	public static final Uri ContentUri = Uri.parse("content://telephony/carriers/");
	/**
	 * Column names that the carriers provider reports on this device. loadColumns fills it once,
	 * and it is null until then, so setContentValue depends on loadColumns having run.
	 */
	private static List<String> mColumnList;
	private static boolean mLoggingEnabled = false;
	/**
	 * Volatile so that a cancel set by setCancelling on one thread is seen by the save or load
	 * loop polling it on another. Both loops reset it to false when they finish without throwing.
	 */
	private static volatile boolean mCancelling = false;

	// List of XML attributes
	private static final String NameAttributeName = "name";
	private static final String NumericAttributeName = "numeric";
	private static final String MccAttributeName = "mcc";
	private static final String MncAttributeName = "mnc";
	private static final String ApnAttributeName = "apn";
	private static final String ProxyAttributeName = "proxy";
	private static final String PortAttributeName = "port";
	private static final String UserAttributeName = "user";
	private static final String ServerAttributeName = "server";
	private static final String PasswordAttributeName = "password";
	private static final String MmscAttributeName = "mmsc";
	private static final String MmsProxyAttributeName = "mmsproxy";
	private static final String MmsPortAttributeName = "mmsport";
	private static final String MmsProtocolAttributeName = "mmsprotocol";
	private static final String TypeAttributeName = "type";
	
	private static final String CountAttributeName = "count";

	/**
	 * Sets the order in which attributes are written and values are read. name comes first so
	 * that, when a later mandatory field is missing on restore, the name is already in the
	 * ContentValues for the invalid list.
	 */
	private static final String[] ColumnNames = new String[] {
		NameAttributeName, NumericAttributeName, MccAttributeName, MncAttributeName,
		ApnAttributeName, UserAttributeName, ServerAttributeName, PasswordAttributeName,
		ProxyAttributeName, PortAttributeName,
		MmsProxyAttributeName, MmsPortAttributeName,
		MmsProtocolAttributeName, MmscAttributeName, TypeAttributeName
	};

	/**
	 * An APN missing any of these is recorded as invalid by name, on backup and on restore; on
	 * restore it is also not written.
	 */
	private static String[] MandatoryColumnNames = new String[] {
		NameAttributeName, MccAttributeName, MncAttributeName, ApnAttributeName
	};
	
	public static final String DisableIcsCheckPreferenceName = "disable_ics_check";

	/**
	 * fileName is appended with no separator because the backup path already ends in a slash.
	 */
	public static boolean backupExists(String fileName) {
		return new File(getBackupFilePath() + fileName).exists();
	}

	public static String[] getBackupFileList() {
		File backupDirectory = new File(getBackupFilePath());

		// Filter based on file extension
		String[] files = backupDirectory.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(FileNameSuffix);
			}
		});

		// Sort files in descending order (i.e most recent at the beginning)
		if (files != null) {
			// Names are the prefix plus a fixed-width yyyyMMddHHmmss stamp, so reverse string
			// order puts the newest backup first.
			Arrays.sort(files, Collections.reverseOrder());
			return files;
		}
		else {
			// list returns null when the folder is missing or unreadable, and callers receive that
			// null rather than an empty array.
			return null;
		}
	}

	public static String getBackupFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
		+ "/" + ApplicationName + "/";
	}

	/**
	 * Local time to the second; two backups made in the same second get the same name, and
	 * FileWriter truncates the earlier file.
	 */
	public static String getNewBackupFileName() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return FileNamePrefix + df.format(new Date()) + FileNameSuffix;
	}

	/**
	 * Deletes the files at the chosen positions of fileList from the backup folder and counts the
	 * outcomes. For example, three indices where one delete returns false give total 3, successful
	 * 2, failed 1. Every index must lie within fileList.
	 */
	public static OperationResult deleteFiles(String[] fileList, List<Integer> selectedFileIndices) throws CustomException {
		OperationResult result = new OperationResult();
		int successful = 0;
		int failed = 0;
		int total = 0;
		
		// Check if SD card is accessible
		File sdCard = Environment.getExternalStorageDirectory();

		// Checked once up front, so nothing is deleted when the storage can't be written.
		if (!sdCard.canWrite()) {
			String dir = getBackupFilePath();
			logDebug("No Write Access to folder: " + dir);

			throw new CustomException("No Write Access to folder: " + dir);
		}

		String dir = getBackupFilePath();

		for (Integer counter : selectedFileIndices) {
			total++;
			String fileName = fileList[counter];
			File file = new File(dir + fileName);
			if (file.delete()) {
				successful++;
			}
			else {
				failed++;
			}
		}

		result.setFailed(failed);
		result.setSuccessful(successful);
		result.setTotal(total);
		
		return result;
	}

	public static final void setLoggingEnabled(boolean value) {
		mLoggingEnabled = value;
	}

	public static final boolean getLoggingEnabled() {
		return mLoggingEnabled;
	}

	/**
	 * Logging is off until setLoggingEnabled(true). The flag is static, so it applies to every
	 * caller in the process.
	 */
	public static final void logDebug(String message) {
		if (mLoggingEnabled) {
			Log.d(ApplicationName, message);
		}
	}
	
	/**
	 * Stored in the private preferences file named after ApplicationName and committed
	 * synchronously, so a later getBooleanPreference sees the value at once.
	 */
	public static final void setBooleanPreference(Context context, String preferenceName, Boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(ApplicationName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(preferenceName, value);
	    editor.commit();
	}
	
	public static final Boolean getBooleanPreference(Context context, String preferenceName) {
		SharedPreferences prefs = context.getSharedPreferences(ApplicationName, Context.MODE_PRIVATE);
		// An unset preference reads as false.
		return prefs.getBoolean(preferenceName, false);
	}


	/**
	 * A null selection deletes every row of the carriers table; observers of ContentUri are then
	 * notified.
	 */
	public static void deleteAll(ContextWrapper contextWrapper) throws CustomException {
		ContentResolver resolver = contextWrapper.getContentResolver();
		resolver.delete(ContentUri, null, null);
		resolver.notifyChange(ContentUri, null);
	}

	private static void loadColumns(ContextWrapper contextWrapper) throws CustomException {
		if (mColumnList == null)
		{
			//  Load the list of columns only once

			// Run a sample query to get the column data
			String sampleQuery = "1 = 2";
			ContentResolver resolver = contextWrapper.getContentResolver();

			Cursor columnCursor = null;
			try {
				// The selection "1 = 2" matches no rows, so the cursor carries only column
				// metadata.
				columnCursor = resolver.query(ContentUri, null, sampleQuery, null, null);

				// If the query yields no cursor, the list stays null and the next call tries
				// again.
				if (columnCursor != null) {
					mColumnList = new ArrayList<String>();
					
					// Get list of all columns
					int count = columnCursor.getColumnCount();

					for (int counter = 0; counter < count; counter++) {
						mColumnList.add(columnCursor.getColumnName(counter));
					}
				}
			}
			finally {
				if (columnCursor != null) {
					columnCursor.close();
				}
			}
		}
	}

	/**
	 * Restores APNs from a backup file. Each apn element becomes one row: it is inserted, or, when
	 * overwrite is set and a row with the same name, mcc and mnc exists, that row is updated in
	 * place. progress advances once per apn element, valid or not, and takes its max from the root
	 * count. handler receives R.string.unknown_number_of_apns when that count is unusable. In the
	 * result, total counts apn elements and failed counts those missing a mandatory field.
	 */
	public static OperationResult loadXml(ContextWrapper contextWrapper, String fileName, boolean overwrite, 
			ProgressDialog progress, final Handler handler) throws CustomException {
		int total = 0;

		OperationResult result = new OperationResult();
		int successful = 0;
		int failed = 0;

		XmlPullParser parser = Xml.newPullParser();
		String fullFileName = getBackupFilePath() + fileName;
		PowerManager.WakeLock wl = null;
		FileInputStream file = null;
		// List to store the names of invalid APNS
		List<String> invalidApnList = new ArrayList<String>();
		ContentResolver resolver = contextWrapper.getContentResolver();
		
		// Check if SD card is accessible
		File sdCard = Environment.getExternalStorageDirectory();

		// Only the readability of the storage root is checked here; a missing file surfaces later
		// as FileNotFoundException.
		if (!sdCard.canRead()) {
			logDebug("Could not read file: " + fullFileName);
			throw new CustomException("Could not read file: " + fullFileName);
		}

		try {
            // Acquire wakelock
            PowerManager pm = (PowerManager)contextWrapper.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running during a long restore even if the screen
            // turns off; the finally block releases it.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ApplicationName);
            wl.acquire();
            
			file = new FileInputStream(fullFileName);
			// Auto-detect the encoding from the stream
			parser.setInput(file, null);
			int eventType = parser.getEventType();

			// load all columns valid for this device
			loadColumns(contextWrapper);
			
			// Loop through XML till end is encountered
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Polled once per parser event, so a cancel takes effect at the next event; rows
				// already written stay in the provider.
				if (mCancelling) {
					result.setCancelled(true);
					break;
				}
				
				switch(eventType) {
				case XmlPullParser.START_TAG:
					boolean valid= true;
					String eltName = parser.getName();

					if (eltName.equalsIgnoreCase(ApnSettingElementName)) {
						total++;
						ContentValues values = new ContentValues();

						Long id = null;
						// Stops at the first missing mandatory field and counts the APN once as
						// failed.
						for (String name : ColumnNames) {
							valid = setContentValue(values, name, parser, invalidApnList);

							if (!valid) {
								failed++;
								break;
							}
						}

						if (valid) {
							if (overwrite) {
								String apnName = values.getAsString(NameAttributeName);
								String mccCode = values.getAsString(MccAttributeName);
								String mncCode = values.getAsString(MncAttributeName);

								// Returns -1 when nothing matches. Without overwrite, id stays
								// null. Either case leads to an insert below.
								id = getApnId(contextWrapper, apnName, mccCode, mncCode);
							}

							if ((id == null) || (id < 0)) {
								resolver.insert(ContentUri, values);
							}
							else {
								// Replace with content of imported APN
								Uri toUpdate = ContentUris.withAppendedId(ContentUri, id);
								resolver.update(toUpdate, values, null, null);
							}

							successful++;
						}
						
						progress.incrementProgressBy(1);
					}
					else if (eltName.equalsIgnoreCase(RootElementName)) {
						logDebug("Trying to load APN count in file...");
						
						// Read the count of APNS to increment progress on the progress bar
						String countString = parser.getAttributeValue("", CountAttributeName);
						// With no count, the progress max falls back to 500 and the count is
						// reported as unknown.
						if (countString == null || countString == "") {
							logDebug("Count not found.");
							handler.sendEmptyMessage(R.string.unknown_number_of_apns);
							progress.setMax(500);
						}
						else {
							try {
								logDebug("Found count string: " + countString);
								Integer count = Integer.parseInt(countString);
								progress.setMax(count);
							}
							catch (NumberFormatException ex) {
								// If there is an error parsing the count, continue anyways
								// but report through the handler that the count is unknown
								handler.sendEmptyMessage(R.string.unknown_number_of_apns);
								progress.setMax(500);
							}
						}
					}

					break;
				default:
					break;
				}

				// Attributes of the current START_TAG must be read before next() moves past it;
				// text and end events fall to the default case.
				eventType = parser.next();
			}

			// Cancelling is complete
			mCancelling = false;
			// Observers are notified once after the whole file rather than once per row.
			resolver.notifyChange(ContentUri, null);
		}
		catch (FileNotFoundException e) {
			logDebug("Could not find file " + fullFileName);
			throw new CustomException("Could not find file " + fullFileName);
		}
		catch (XmlPullParserException e) {
			// Not a valid xml file
			logDebug("Error Parsing xml " + e.getMessage());
			throw new CustomException("Error Parsing xml " + e.getMessage());
		}
		catch (IOException e) {
			logDebug("IOException " + e.getMessage());
			throw new CustomException("IOException " + e.getMessage());
		}
		catch (Exception e) {
			logDebug("Exception " + e.getMessage());
			throw new CustomException("Exception " + e.getMessage());
		}
		finally {
			// The nested finally releases the wake lock even if closing the file throws.
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					logDebug("IOException " + e.getMessage());
					throw new CustomException("Could not close reader " + e.getMessage());
				}
				finally {
					if (wl != null )
					{	// Release Lock
						wl.release();
					}
				}
			}
			else if (wl != null )
			{	// Release Lock
				wl.release();
			}
		}

		result.setFailed(failed);
		result.setSuccessful(successful);
		result.setTotal(total);

		// Null when no APN was invalid; otherwise their names joined by commas.
		result.setInvalidApns(getInvalidApns(invalidApnList));

		return result;
	}

	/**
	 * Returns the _id of the first row with this name, mcc and mnc, or -1 when no row matches or
	 * the query returns no cursor.
	 */
	private static long getApnId(ContextWrapper contextWrapper, String apnName, String mccCode, String mncCode) {
		Cursor cursor = null;
		ContentResolver resolver = contextWrapper.getContentResolver();

		try {
			cursor = resolver.query(ContentUri, 
					new String[] { IdColumnName }, 
					NameAttributeName + " = ? AND " + MccAttributeName + " = ? AND " + MncAttributeName + " = ?", new String[] { apnName, mccCode, mncCode }, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToNext();
				return cursor.getLong(0);
			}

			return -1;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies one attribute into values when the device has that column; a column the device lacks
	 * is skipped and counts as valid. A missing or "null" value is left out unless the column is
	 * mandatory. In that case the APN's name read so far is recorded, and returning false stops
	 * that APN. If the name itself is missing, String.valueOf records "null".
	 */
	private static Boolean setContentValue(ContentValues values, String columnName, XmlPullParser parser, List<String> invalidApnList) {
		if (mColumnList.contains(columnName)) {
			String value = parser.getAttributeValue("", columnName);

			if (value == null || value.equalsIgnoreCase(NullString)) {
				// Not a valid APN
				for (String mandatoryColumnName : MandatoryColumnNames) {
					if (mandatoryColumnName.equalsIgnoreCase(columnName)) {
						// The value is empty
						String name = values.getAsString(NameAttributeName);
						invalidApnList.add(String.valueOf(name));
						return false;
					}
				}
			}
			else {
				values.put(columnName, value);
			}
		}

		return true;
	}

	/**
	 * Checks that the backup folder exists, not any particular file; the argument is not used.
	 */
	public static boolean backupExists(ContextWrapper contextWrapper) {
		return new File(getBackupFilePath()).exists();
	}

	/**
	 * Writes every row of the carriers table as an apn element with one attribute per ColumnNames
	 * entry; progress may be null. Rows missing a mandatory field are still written, but their
	 * names go into the invalid list. failed is the number of distinct such names, so 10 rows with
	 * two invalid names give successful 8.
	 */
	public static OperationResult saveXml(Context context, 
			String backupFileName, Boolean useWakeLock,
			ProgressDialog progress) throws CustomException {

		FileWriter writer = null;
		OperationResult result = new OperationResult();

		int total = 0;

		String fullFileName = getBackupFilePath() + backupFileName;
		XmlSerializer serializer;
		Cursor resultsCursor = null;
		PowerManager.WakeLock wl = null;
		List<String> invalidApnList = new ArrayList<String>();

		try {
			// The wake lock is optional here, unlike in loadXml.
			if (useWakeLock) {
				// Acquire wakelock
	            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ApplicationName);
	            wl.acquire();
			}

			// Check if SD card is accessible
			File sdCard = Environment.getExternalStorageDirectory();

			if (!sdCard.canWrite()) {
				logDebug("No Write Access to file: " + fullFileName);
				throw new CustomException("No Write Access to file: " + fullFileName);
			}

			resultsCursor = context.getContentResolver().query(
					ContentUri, null, null, null, null);

			// A null cursor means the provider could not be queried; an empty table still produces
			// a file with count 0.
			if (resultsCursor == null) {
				logDebug("Could not find any records.");
				throw new CustomException("Could not find any records.");
			}
			
			File path = new File(getBackupFilePath());
			
			// mkdir creates only the last folder level, and its result isn't checked, so a failure
			// shows up as the FileWriter's exception.
			if (!path.exists()) {
				path.mkdir();
			}

			writer = new FileWriter(fullFileName);

			serializer = Xml.newSerializer();
			// Indented output adds whitespace text between tags, which the restore loop skips in
			// its default case.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", RootElementName);
			serializer.attribute("", CountAttributeName, Integer.toString(resultsCursor.getCount()));
			
			if (progress != null) {
				progress.setMax(resultsCursor.getCount());
			}

			// Cancel is checked before each row. A cancelled backup still closes its tags, so the
			// partial file stays well-formed XML but holds fewer apn elements than its count says.
			while ((resultsCursor.moveToNext())) {
				if (mCancelling) {
					result.setCancelled(true);
					break;
				}
				
				total++;
				serializer.startTag("", ApnSettingElementName);

				for (String columnName : ColumnNames) {
					setSerializerAttribute(serializer, columnName, resultsCursor, invalidApnList);
				}

				serializer.endTag("", ApnSettingElementName);
				if (progress != null) {
					progress.incrementProgressBy(1);
				}
			}

			serializer.endTag("", RootElementName);
			serializer.endDocument();
			serializer.flush();
			writer.close();
			
			// Cancelling is complete
			mCancelling = false;
		}
		catch (FileNotFoundException e) {
			logDebug("File Not found: " + e.getMessage());
			throw new CustomException("File Not found: " + e.getMessage());
		}
		catch (IOException e) {
			logDebug("IOException: " + e.getMessage());
			throw new CustomException("IOException: " + e.getMessage());
		}
		catch (CustomException ex) {
			// Rethrown as is so the generic catch below doesn't wrap it a second time.
			throw ex;
		}
		catch (Exception e) {
			logDebug("Error retrieving Message List: " + e.getMessage());
			throw new CustomException("Error retrieving Message List: " + e.getMessage());
		}
		finally {
			// Closes the cursor and writer and releases the wake lock on every path, including the
			// rethrows above.
			if (resultsCursor != null) {
				resultsCursor.close();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logDebug("IOException " + e.getMessage());
				}
			}
			if (wl != null )
			{	// Release Lock
				wl.release();
			}
		}

		// Duplicate invalid names count once, since setSerializerAttribute adds each name only
		// once.
		int failed = invalidApnList.size();
		result.setFailed(failed);
		result.setSuccessful(total - failed);
		result.setTotal(total);
		result.setInvalidApns(getInvalidApns(invalidApnList));

		return result;
	}

	/**
	 * Joins names with ", ", so [A, B] gives "A, B". A null or empty list gives null, which lets
	 * callers tell that nothing was invalid.
	 */
	private static String getInvalidApns(List<String> invalidApnList) {
		if (invalidApnList == null || invalidApnList.size() == 0) {
			return null;
		}

		StringBuilder invalidApns = new StringBuilder();

		for (String apnName : invalidApnList) {
			if (invalidApns.length() > 0) {
				invalidApns.append(", ");
			}

			invalidApns.append(apnName);
		}

		return invalidApns.toString();
	}

	/**
	 * Always writes the attribute, using "null" for a missing value, so every apn element has the
	 * full attribute set. A mandatory column equal to "null" adds the row's name to invalidApnList
	 * once.
	 */
	private static void setSerializerAttribute(XmlSerializer serializer, String columnName, 
			Cursor resultsCursor, List<String> invalidApnList) throws IllegalArgumentException, IllegalStateException, IOException {
		String value = getColumnValue(resultsCursor, columnName);

		serializer.attribute("", columnName, value);

		if (value.equalsIgnoreCase(NullString)) {
			for (String mandatoryColumnName : MandatoryColumnNames) {
				if (mandatoryColumnName.equalsIgnoreCase(columnName)) {
					// A mandatory column is empty, record the APN as invalid once
					String name = getColumnValue(resultsCursor, NameAttributeName);
					if (!invalidApnList.contains(name)) {
						invalidApnList.add(name);
					}
					return;
				}
			}
		}
	}

	/**
	 * Gives "null" both when the cursor lacks the column and when the cell is SQL NULL; a present
	 * value is returned as its string.
	 */
	private static String getColumnValue(Cursor resultsCursor, String columnName) {
		int index = resultsCursor.getColumnIndex(columnName);
		String value = NullString;

		if (index >= 0) {
			value = resultsCursor.getString(index);

			if (value == null) {
				value = NullString;
			}
		}

		return value;
	}

	/**
	 * Sets the flag that saveXml and loadXml poll. If it is set while neither is running, it stays
	 * set, and the next run stops at its first check.
	 */
	public static void setCancelling(boolean cancel) {
		mCancelling = cancel;
	}
}
