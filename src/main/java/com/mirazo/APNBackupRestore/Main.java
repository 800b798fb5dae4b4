/*
 * Drives the app's single screen. Buttons and menu items open dialogs that collect a file name or
 * a selection, store the chosen operation in mActionMode, and call performAction. performAction
 * shows a progress dialog and starts a background thread. Its run method dispatches on mActionMode
 * to ApnProcessor, turns the OperationResult into mResult, dismisses the dialogs and posts message
 * 0 to the handler. The handler then shows mResult and resets the mode to None. The dialog
 * callbacks and the worker share the mode, file name, selection and duplicate-check fields, so
 * each must be set before performAction is called.
 */
package com.mirazo.APNBackupRestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Main extends Activity implements Runnable
{
	/**
	 * Selects what run performs; None is the idle state, set after results are shown or when no
	 * backup files are found.
	 */
	private enum ActionMode {None, Backup, Delete, Restore, DeleteBackups};

	/**
	 * Cached SDK level; it stays zero until getSdkVersion first parses it, and being static it is
	 * shared by every instance.
	 */
	private static int mSdkVersion;
	
	private ActionMode mActionMode;
	/**
	 * Backup or restore target, set by the backup name dialog or the restore/email list and read
	 * later by run and sendEmail.
	 */
	private String mCurrentFileName;
	/**
	 * Written by the worker thread and displayed by the handler once it receives message 0.
	 */
	private String mResult;
	private ProgressDialog mProgressDialog;
	/**
	 * Created only when the user presses Cancel during a cancelable operation; run dismisses it
	 * and sets it back to null.
	 */
	private ProgressDialog mCancellingDialog;
	/**
	 * Snapshot of the list shown in the delete dialog; mSelectedItems holds indexes into this
	 * exact array, so both are passed together to deleteFiles.
	 */
	private String[] mFileNames;
	/**
	 * Indexes of checked files, kept free of duplicates by the multi-choice listener.
	 */
	private List<Integer> mSelectedItems;
	/**
	 * Chosen in askForDuplicatesOnRestore and handed to loadXml by run.
	 */
	private boolean mCheckDuplicatesDuringRestore;

	/**
	 * Carries messages from the worker thread back to the thread that created this handler; what 0
	 * means the operation finished, and any other value is used as a string resource id.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Show dialog
			if (msg.what == 0)
			{
				new AlertDialog.Builder(Main.this)
				.setIcon(R.drawable.icon)
				.setTitle(getText(R.string.app_name))
				.setMessage(mResult)
				.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Do nothing
					}
				}).create().show();

				// The mode is reset only after the result is shown, so it stays valid for the
				// whole worker run.
				mActionMode = ActionMode.None;
			}

			// Change progress message
			else
			{
				// Any non-zero what value must be a valid string resource id, because getString
				// looks it up directly.
				mProgressDialog.setMessage(getString(msg.what));
			}
		}
	};

	// Ask user for file name to backup
	private void askForBackupFileNameAndProcess()
	{
		// Get file name from user
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.enter_backup_filename);
		alert.setIcon(R.drawable.icon);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// Prefills the field with a suggested name that the user can edit.
		input.setText(ApnProcessor.getNewBackupFileName());
		
		alert.setView(input);

		alert.setPositiveButton(getResources().getText(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mCurrentFileName = input.getText().toString(); 

				// A typed name such as "apns" gets FileNameSuffix appended, while a name that
				// already ends with it is kept as is, so the suffix is never doubled.
				if (!mCurrentFileName.endsWith(ApnProcessor.FileNameSuffix)) 
					mCurrentFileName += ApnProcessor.FileNameSuffix; 
				
				// An existing backup of that name needs an explicit Yes before the backup starts;
				// No leaves the mode unchanged and starts nothing.
				if (ApnProcessor.backupExists(mCurrentFileName))
				{
					new AlertDialog.Builder(Main.this)
					.setIcon(R.drawable.icon)
					.setTitle(getText(R.string.app_name))
					.setMessage(String.format(getString(R.string.backup_confirm_text), mCurrentFileName))
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mActionMode = ActionMode.Backup;
							performAction();
						}
					})
					.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Do nothing
						}
					})
					.create().show();
				}
				else
				{
					// Perform backup
					mActionMode = ActionMode.Backup;
					performAction();
				}
			}
		});

		alert.setNegativeButton(getResources().getText(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});

		alert.show();
	}

	// Ask user for donation
	private void askForDonate()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// Set icon
		dialog.setIcon(R.drawable.icon);

		// Set dialog title
		dialog.setTitle(R.string.app_name);

		// Set dialog message
		dialog.setMessage(R.string.donation_dialog_text);

		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				donate();
			}
		});

		dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Do nothing
			}
		}).create().show();
	}

	// Ask user whether duplicates should be checked during restore
	private void askForDuplicatesOnRestore()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);

		// Set icon
		dialog.setIcon(R.drawable.icon);

		// Set dialog title
		dialog.setTitle(R.string.app_name);

		// Set dialog message
		dialog.setMessage(String.format(getString(R.string.restore_duplicates_confirm_text), mCurrentFileName));

		// Set the PositiveButton message
		dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mActionMode = ActionMode.Restore;
				mCheckDuplicatesDuringRestore = true;
				performAction();
			}
		});

		// Set the NegativeButton message
		dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mActionMode = ActionMode.Restore;
				mCheckDuplicatesDuringRestore = false;
				performAction();
			}
		});

		dialog.create().show();
	}

	
	// Ask user for file name to restore or email
	private void askForFileNameToLoad(final Boolean emailing)
	{
		// A null list and an empty list both show the not-found message and reset the mode.
		final String[] fileNames = ApnProcessor.getBackupFileList();
		
		if (fileNames == null || fileNames.length == 0)
		{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getText(R.string.app_name))
			.setMessage(String.format(getString(R.string.backup_file_notfound), ApnProcessor.getBackupFilePath()))
			.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Ignore
				}
			}).create().show();
			
			mActionMode = ActionMode.None;
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setIcon(R.drawable.icon);

		if (emailing)
			dialog.setTitle(R.string.select_filename_email);
		else 
			dialog.setTitle(R.string.select_filename_restore);

		// Initialize with default value
		mCurrentFileName = fileNames[0];

		// Item 0 is preselected and mCurrentFileName was already set to it above, because this
		// listener fires only when the user taps an item.
		dialog.setSingleChoiceItems(fileNames, 0, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				mCurrentFileName = fileNames[whichButton];
			}
		});

		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Emailing sends the chosen file directly, while restoring first asks about
				// duplicates, and that dialog starts the operation.
				if (emailing)
					sendEmail();
				else
					askForDuplicatesOnRestore();
			}
		});

		dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// No operation
			}
		}).create().show();

	}

	
	// Delete old backup files
	private void deleteOldBackups()
	{
		// Kept in a field because run later passes it, together with the selected indexes, to
		// deleteFiles.
		mFileNames = ApnProcessor.getBackupFileList();
		
		if (mFileNames == null || mFileNames.length == 0)
		{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getText(R.string.app_name))
			.setMessage(String.format(getString(R.string.backup_file_notfound), ApnProcessor.getBackupFilePath()))
			.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Ignore
				}
			}).create().show();

			mActionMode = ActionMode.None;
			return;
		}

		// A new list each time so that checks from an earlier dialog do not carry over; the null
		// checked array below starts with nothing checked.
		mSelectedItems = new ArrayList<Integer>();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(R.string.select_filename_delete);

		dialog.setMultiChoiceItems(mFileNames, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				// which is boxed to Integer, so contains compares by value; indexOf then gives a
				// position so that remove(int) removes by position rather than treating which as
				// an index.
				if (isChecked) 
				{
					// Add item to selected list if not already present
					if (!mSelectedItems.contains(which))
						mSelectedItems.add(which);
				} 
				else if (mSelectedItems.contains(which))
				{
					// Else, remove if present
					mSelectedItems.remove(mSelectedItems.indexOf(which));
				}
			}
		});
		
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// An empty selection still starts the operation and passes an empty index list to
				// deleteFiles.
				mActionMode = ActionMode.DeleteBackups;
				performAction();
			}
		});

		dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Do Nothing.
			}
		}).create().show();
	}
	
	// Donate option implementation
	private void donate()
	{
		// Opens the URL from resources in whatever app handles ACTION_VIEW.
		Uri uri = Uri.parse(getString(R.string.donation_url));
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Runs only for configuration changes this activity handles itself, so the instance and
		// its fields survive; setupView re-inflates the layout and rebinds every button.
		super.onConfigurationChanged(newConfig);

		// Load layout again.
		setupView();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Store settings before setting up UI
		ApnProcessor.setLoggingEnabled(ApnProcessor.getBooleanPreference(this, ApnProcessor.LoggingPreferenceName));

		// Perform all UI setup.
		setupView();
		
		// Check for ICS
		if (checkForNoIcsSupport())
		{
			// Warns at startup; the Restore and Delete buttons repeat the same check on each tap.
			displayNotSupportedDialog();
		}
	}
	
	private boolean checkForNoIcsSupport()
	{
		// True blocks restore and delete: the SDK level is at least ICE_CREAM_SANDWICH and the
		// user has not turned the check off through the menu.
		return getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ApnProcessor.getBooleanPreference(Main.this, ApnProcessor.DisableIcsCheckPreferenceName);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create menu options
		menu.add(0, R.string.menu_help, 0, getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
		// Item ids reuse string resource ids, which is what onOptionsItemSelected and
		// onPrepareOptionsMenu switch on and search for.
		menu.add(0, R.string.menu_email, 1, getString(R.string.menu_email)).setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, R.string.menu_logging, 3, (ApnProcessor.getLoggingEnabled() ? "Disable " : "Enable ") + getString(R.string.menu_logging)).setIcon(android.R.drawable.ic_menu_manage);

		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Shown only on ICS or later; its title offers the opposite of the stored preference.
			menu.add(0, R.string.menu_ics_check, 4, (ApnProcessor.getBooleanPreference(this, ApnProcessor.DisableIcsCheckPreferenceName) ? "Enable " : "Disable ") + getString(R.string.menu_ics_check)).setIcon(android.R.drawable.ic_lock_lock);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.string.menu_email:
				askForFileNameToLoad(true);
				break;
	
			case R.string.menu_logging:
				// Saves the toggled flag and applies it to the running session; the menu title
				// updates in onPrepareOptionsMenu the next time the menu opens.
				boolean loggingEnabled = !ApnProcessor.getLoggingEnabled();
				ApnProcessor.setBooleanPreference(this, ApnProcessor.LoggingPreferenceName, loggingEnabled);
				ApnProcessor.setLoggingEnabled(loggingEnabled);
				break;
	
			case R.string.menu_help:
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.help_title)
				.setMessage(R.string.help_text)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Ignore this input
					}
				}).create().show();
				break;
				
			case R.string.menu_ics_check:
				// Flips the stored preference, which checkForNoIcsSupport reads again on every
				// button tap.
				boolean skipIcsCheck = !ApnProcessor.getBooleanPreference(this, ApnProcessor.DisableIcsCheckPreferenceName);
				ApnProcessor.setBooleanPreference(this, ApnProcessor.DisableIcsCheckPreferenceName, skipIcsCheck);
				break;
				
			default:
				// Returning false lets the platform handle items this switch does not know.
				result = false;
				break;
		}

		return result;
	}

	/**
	 * Runs each time the menu opens, so the logging and ICS check titles follow the current state
	 * after a toggle.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Looked up by the same resource id used as the item id in onCreateOptionsMenu.
		MenuItem item = menu.findItem(R.string.menu_logging);
		item.setTitle((ApnProcessor.getLoggingEnabled() ? "Disable " : "Enable ") + getString(R.string.menu_logging));

		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			menu.findItem(R.string.menu_ics_check).setTitle((ApnProcessor.getBooleanPreference(this, ApnProcessor.DisableIcsCheckPreferenceName) ? "Enable " : "Disable ") + getString(R.string.menu_ics_check));
		}

		return true;
	}

	// Perform the required operation
	private void performAction()
	{
		// Delete and DeleteBackups keep the default spinner with no Cancel button; Backup and
		// Restore use a horizontal bar and can be cancelled.
		String title = "";
		mProgressDialog = new ProgressDialog(this);
		boolean cancelable = false;

		switch (mActionMode)
		{
			case Backup:
				title = "Backing up APNs";
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				cancelable = true;
				break;

			case Delete:
				title = "Deleting APNs";
				break;

			case Restore:
				title = "Restoring APNs";
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				cancelable = true;
				break;
				
			case DeleteBackups:
				title = "Deleting Backup Files";
				break;
		}

		// Reset cancellation flag
		ApnProcessor.setCancelling(false);

		// Setup progress dialog
		if (cancelable)
		{
			// The neutral button sets the shared cancel flag, which is cleared above before each
			// operation, and shows a non-cancelable dialog that run dismisses.
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getText(R.string.button_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Set the cancel flag
					ApnProcessor.setCancelling(true);

					// Display cancelling dialog
					mCancellingDialog = new ProgressDialog(Main.this);
					mCancellingDialog.setMessage(getText(R.string.cancelling));
					mCancellingDialog.setIcon(R.drawable.icon);
					mCancellingDialog.setCancelable(false);
					mCancellingDialog.show();
				}
			});
		}

		mProgressDialog.setMessage(title);
		mProgressDialog.setIcon(R.drawable.icon);
		// Back and outside taps cannot close the dialog, so it stays up until run dismisses it in
		// its finally block.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// run executes on this new thread; saveXml and loadXml receive the progress dialog, and
		// loadXml also receives the handler.
		Thread thread = new Thread(this);
		thread.start();
	}

	// Thread desired action
	public void run()
	{
		String type = "";

		OperationResult result = null;

		try
		{
			// Delete leaves result null, so it ends with the plain succeeded message.
			switch (mActionMode)
			{
				case Backup:
					type = "Backup";
					result = ApnProcessor.saveXml(Main.this, mCurrentFileName, true, mProgressDialog);
					break;
	
				case Delete:
					type = "Delete";
					ApnProcessor.deleteAll(this);
					break;
	
				case Restore:
					type = "Restore";
					result = ApnProcessor.loadXml(this, mCurrentFileName, mCheckDuplicatesDuringRestore, mProgressDialog, handler);
					break;
				case DeleteBackups:
					type = "Delete Backup Files";
					result = ApnProcessor.deleteFiles(mFileNames, mSelectedItems);
					break;
			}

			if (result != null)
			{
				// For example, a Backup with 5 successful, 1 failed and 6 total yields "Backup
				// completed." followed by the three counts, plus the invalid APN list because
				// failed is above zero.
				mResult = type + (result.isCancelled() ? " cancelled" : " completed") + ".\n" +
						"Successful\t: " + result.getSuccessful() + "\n" +
						"Failed\t\t\t: " + result.getFailed() + "\n" +
						"Total\t\t\t: " + result.getTotal();

				if (result.getFailed() > 0 && 
						(mActionMode == ActionMode.Backup ||
						 mActionMode == ActionMode.Restore))
					mResult += "\nInvalid APNs: " + result.getInvalidApns();
			}
			else
				mResult = type + " succeeded.";
		}
		catch (Exception e)
		{
			// Any exception ends the operation with a failed message that includes the exception
			// text; the finally block still dismisses the dialogs and the result is still posted.
			ApnProcessor.logDebug(e.getMessage());
			mResult = type + " failed: " + e.getMessage();
		}
		finally
		{
			// Close the Progress Dialog
			mProgressDialog.dismiss();

			// Close the Cancelling Progress Dialog
			if (mCancellingDialog != null)
			{
				// Nulled so that the next operation does not dismiss a dialog that is already
				// gone.
				mCancellingDialog.dismiss();
				mCancellingDialog = null;
			}
		}

		// Post results message to UI thread
		handler.sendEmptyMessage(0);
	}
	
	// Send backup file using e-mail
	private void sendEmail()
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name) + " backup");
		// The file name is appended directly to getBackupFilePath, with no separator added here.
		String backupFileName = ApnProcessor.getBackupFilePath() + mCurrentFileName;

		// An unreadable file shows an error and nothing is sent.
		if (!new File(backupFileName).canRead())
		{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getText(R.string.app_name))
			.setMessage(getText(R.string.email_read_failed))
			.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Ignore
				}
			}).create().show();

			return;
		}

		// Attaches the backup as a file URI typed text/xml, and the chooser lets the user pick the
		// sending app.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + backupFileName));
		sendIntent.setType("text/xml");
		startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_email)));
	}
	
	
	// Setup UI handlers
	private void setupView()
	{
		// Re-inflating replaces every view, so each listener below has to be bound again on every
		// call.
		setContentView(R.layout.main);

		// Setup Backup button
		findViewById(R.id.mBackupButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				askForBackupFileNameAndProcess();
			}
		});

		// Setup Restore button
		findViewById(R.id.mRestoreButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Restore is blocked whenever checkForNoIcsSupport is true, and in that case the
				// not-supported dialog is shown instead.
				if (checkForNoIcsSupport())
					displayNotSupportedDialog();
				else
					askForFileNameToLoad(false);
			}
		});

		// Setup Delete button
		findViewById(R.id.mDeleteButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (checkForNoIcsSupport())
				{
					displayNotSupportedDialog();
				}
				else
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);

					// Set icon
					dialog.setIcon(R.drawable.icon);

					// Set dialog title
					dialog.setTitle(R.string.app_name);

					// Set dialog message
					dialog.setMessage(R.string.delete_confirm_text);

					dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mActionMode = ActionMode.Delete;
							performAction();
						}
					});

					dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Do nothing
						}
					});

					// Only Yes or No can close this confirmation.
					dialog.setCancelable(false);
					dialog.create().show();
				}
			}
		});
		
		// Setup delete backups button
		findViewById(R.id.mDeleteBackupsButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Delete old backups
				deleteOldBackups();
			}
		});

		// Setup Donate button
		findViewById(R.id.mDonateButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				askForDonate();
			}
		});

		// Passes the main layout to AdsHelper.CreateAd after each inflate.
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		AdsHelper.CreateAd(this, mainLayout);
	}
	
	// Create Not Supported Dialog
	private void displayNotSupportedDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);

		// Set icon
		dialog.setIcon(R.drawable.icon);

		// Set dialog title
		dialog.setTitle(R.string.app_name);

		// Set dialog message
		dialog.setMessage(R.string.ics_not_supported);

		// Set the Button message
		dialog.setPositiveButton(
				R.string.button_ok, null);

		dialog.create().show();
	}
	
	// Returns the current SDK version
	public static int getSdkVersion()
	{
		// The value is parsed once; a parse failure stores 3, so later calls return 3 without
		// retrying, and only a stored value of zero or less leads to a new parse.
		if (mSdkVersion <= 0)
		{
			try
			{
				// Build.VERSION.SDK holds the level as a string, so it is parsed to an int here.
				mSdkVersion = Integer.parseInt(Build.VERSION.SDK);
			}
			catch (Exception e)
			{
				// Fall back to a default version
				mSdkVersion = 3;
			}
		}
		
		return mSdkVersion;
	}
}
