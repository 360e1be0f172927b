/*
 * Backs up five SharedPreferences stores as plain-text files in the Google Drive app folder and
 * restores them, driven by a chain of Drive result callbacks. Each resume connects a
 * GoogleApiClient, and onConnected requests a sync and then lists the app folder; exactly five
 * children count as a usable backup, which sets isPastBackup and shows the buttons. Saving lists
 * and deletes the folder's children, then writes one file per store, and fileCallback counts
 * finished files until the fifth one ends the save. Loading lists the folder again and hands the
 * five files to BackupUtils on a background thread, then reschedules recalls and returns to
 * MainActivity. The callbacks share the button states, the progress dialog and the
 * numberOfFilesSaved counter, so one save or load runs at a time while both buttons stay disabled.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own connection listener: onConnected starts the backup check, and
 * onConnectionFailed either shows an error dialog or launches a resolution whose outcome returns
 * through onActivityResult.
 */
public class BackupActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private Context context;
	/**
	 * Built once in the first onResume and reused; it is connected on every resume and
	 * disconnected on every pause, so each Drive call here assumes the activity is between those
	 * two points.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Request code for the resolution flow; onActivityResult reconnects only when it sees this
	 * code together with RESULT_OK.
	 */
	private static final int REQUEST_CODE_RESOLUTION = 3;
	/**
	 * Receives the appended log lines, Drive error messages and stack frames written by log and
	 * printStackTrace.
	 */
	private TextView backupDebugText;
	private TextView lastBackupText;
	private Button saveBackupButton;
	private AlertDialog saveProgressDialog;
	private ProgressBar saveProgressBar;
	private Button loadBackupButton;
	private SharedPreferences MISP;
	private SharedPreferences.Editor MISPEditor;
	private SharedPreferences MICategorySP;
	private SharedPreferences.Editor MICategorySPEditor;
	private SharedPreferences recallSP;
	private SharedPreferences.Editor recallSPEditor;
	private SharedPreferences mempackSP;
	private SharedPreferences.Editor mempackSPEditor;
	private SharedPreferences settingsSP;
	private SharedPreferences.Editor settingsSPEditor;
	/**
	 * Set only by checkForBackupsContentsCallback: true when the app folder held exactly five
	 * files. The save button asks for confirmation before overwriting when it is true, and a load
	 * goes ahead only when it is true.
	 */
	private boolean isPastBackup = false;
	private int LOAD_BACKUP = 0;
	/**
	 * Lets fadeInButtons attach its animation once per resume; onPause clears it so the buttons
	 * fade in again after the next connection.
	 */
	private boolean buttonsInitialised = false;
	private App app;
	private Typeface font;
	private static final String itemSeparator = "\n";
	private static final String idSeparator = "*";
	/**
	 * Counts files created during the current save; fileCallback treats the value 5 as completion,
	 * and every path that starts a save resets it to 0 first.
	 */
	private int numberOfFilesSaved;

	/**
	 * Tracks whether an ad is already showing; onStop clears it so onStart loads a fresh ad only
	 * when the activity comes back after being stopped.
	 */
	private boolean adLoaded;
	private int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.activity_backup);

		Utils.formatSubactivityActionbar(this, R.string.backup_and_restore);

		app = (App) this.getApplication();
		Utils.loadAd(this, app);

		// Defaults to -1 when the launching intent carries no "flag" extra.
		flag = getIntent().getIntExtra("flag", -1);

		adLoaded = true;

		font = app.getFont();

		MISP = Utils.getMISP(context);
		MISPEditor = MISP.edit();
		MICategorySP = Utils.getMICategorySP(context);
		MICategorySPEditor = MICategorySP.edit();
		recallSP = Utils.getRecallSP(context);
		recallSPEditor = recallSP.edit();
		mempackSP = Utils.getMemoryPackSP(context);
		mempackSPEditor = mempackSP.edit();
		settingsSP = Utils.getSettingsSP(context);
		settingsSPEditor = settingsSP.edit();

		// Only the label's text depends on this setting; the save and load buttons work whether
		// daily backups are on or off.
		boolean backupSetting = settingsSP.getBoolean("drive_backups", false);

		TextView backupSettingText = (TextView) findViewById(R.id.backup_status_text);
		backupDebugText = (TextView) findViewById(R.id.backup_debug_text);
		lastBackupText = (TextView) findViewById(R.id.backup_last_backup_time);
		saveBackupButton = (Button) findViewById(R.id.save_backup_button);
		loadBackupButton = (Button) findViewById(R.id.load_backup_button);

		backupSettingText.setTypeface(font);
		lastBackupText.setTypeface(font);

		if (backupSetting) {
			backupSettingText.setText(R.string.backup_daily);
		} else {
			backupSettingText.setText(R.string.backup_disabled);
		}

		// Both save branches do the same thing, disabling the two buttons and asking for new
		// contents so that saveBackupCallback can clear and rewrite the folder; the only
		// difference is a confirmation dialog when a backup already exists.
		saveBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An existing backup is deleted before the new one is written, so the user
				// confirms before the old files are lost.
				if (isPastBackup) {
					AlertDialog ad = new AlertDialog.Builder(context, R.style.Dialog).setMessage(R.string.save_backup_warning)
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Resetting the counter here keeps fileCallback's check for
									// exactly five files accurate for this save.
									numberOfFilesSaved = 0;
									loadBackupButton.setEnabled(false);
									saveBackupButton.setEnabled(false);
									Drive.DriveApi.newDriveContents(googleApiClient)
											.setResultCallback(saveBackupCallback);
								}
							}).setNegativeButton("NO", null).create();

					Utils.formatAlertDialog(context, ad);

					ad.show();

				} else {
					numberOfFilesSaved = 0;
					loadBackupButton.setEnabled(false);
					saveBackupButton.setEnabled(false);
					Drive.DriveApi.newDriveContents(googleApiClient)
							.setResultCallback(saveBackupCallback);
				}
			}
		});

		loadBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//If there are any MI titles loaded, alert the user that the load backup operation will
				//completely replace the current repository with whatever data was in the selected
				//backup.  If the user does not confirm, do not do anything.
				ArrayList<MemorizeItem> MIs = Utils.getAllMIs(MISP);
				// The restore replaces the current stores, so confirmation is asked only when at
				// least one item would be overwritten; with none, the load starts straight away.
				if (MIs.size() > 0) {
					AlertDialog ad = new AlertDialog.Builder(context, R.style.Dialog).setMessage(R.string.load_backup_warning).
							setPositiveButton("YES", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										loadBackupButton.setEnabled(false);
										saveBackupButton.setEnabled(false);
										Drive.DriveApi.newDriveContents(googleApiClient)
												.setResultCallback(readDriveContentsCallback);
									} catch (Throwable t) {
										log(t.toString());
										log(t.getMessage());
										printStackTrace(t.getStackTrace());
									}
								}
							}).setNegativeButton("NO", null).create();

					Utils.formatAlertDialog(context, ad);

					ad.show();
				} else {
					// Disabling both buttons keeps a second save or load from starting while this
					// chain of callbacks runs; readDriveContentsCallback or backupLoaded enables
					// them again.
					loadBackupButton.setEnabled(false);
					saveBackupButton.setEnabled(false);
					Drive.DriveApi.newDriveContents(googleApiClient)
							.setResultCallback(readDriveContentsCallback);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag makes onStart load a new ad once the activity becomes visible again.
		adLoaded = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!adLoaded) {
			Utils.loadAd(this);
			adLoaded = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only the resolution started in onConnectionFailed uses this code; if the user
			// cancels, the client stays disconnected until the next resume.
			case REQUEST_CODE_RESOLUTION:
				if (resultCode == RESULT_OK) {
					googleApiClient.connect();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		lastBackupText.setText(R.string.connecting_to_google_drive);
		// The client is created once and its callbacks are registered once; later resumes only
		// reconnect it.
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		// Each successful connection ends in onConnected, which starts the backup check, so the
		// backup status and buttons are rebuilt on every resume.
		googleApiClient.connect();
	}

	@Override
	protected void onPause() {
		if (googleApiClient != null) {
			// The buttons are hidden and buttonsInitialised is reset so that, after the next
			// connection, fadeInButtons shows them again once the folder has been checked.
			googleApiClient.disconnect();
		}
		lastBackupText.setText("");
		saveBackupButton.setVisibility(View.GONE);
		loadBackupButton.setVisibility(View.GONE);
		buttonsInitialised = false;
		super.onPause();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		backupDebugText.setText(backupDebugText.getText() + "\nGoogleApiClient connection failed" + result.toString());
		// Without a resolution the user gets the platform's error dialog, and nothing here retries
		// the connection.
		if (!result.hasResolution()) {
			// show the localized error dialog.
			GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
			return;
		}

		try {
			// The resolution activity reports back through onActivityResult under
			// REQUEST_CODE_RESOLUTION, which reconnects on success.
			result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
			backupDebugText.setText(backupDebugText.getText() + "\nException while starting resolution activity" + e);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		backupDebugText.setText(backupDebugText.getText() + "\nAPI client connected");
		lastBackupText.setText(R.string.checking_for_previous_backups);
		// The folder is listed only after the sync request completes, so the listing can include
		// files that changed on other devices.
		Drive.DriveApi.requestSync(googleApiClient)
				.setResultCallback(syncCallback);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		backupDebugText.setText(backupDebugText.getText() + "\nGoogleApiClient connection suspended");
	}

	private final ResultCallback<Status> syncCallback = new ResultCallback<Status>() {
		@Override
		public void onResult(@NonNull Status status) {
			// A failed sync is only logged; both branches go on to list the app folder, so the
			// check runs whatever the sync outcome.
			if (!status.isSuccess()) {
				log("syncCallback unsuccessful");
				Drive.DriveApi.newDriveContents(googleApiClient)
						.setResultCallback(checkForBackupsCallback);
			} else {
				Drive.DriveApi.newDriveContents(googleApiClient)
						.setResultCallback(checkForBackupsCallback);
			}
		}
	};

	/**
	 * One of five parallel writers started by saveBackupResultCallback; each dumps one store into
	 * new Drive contents, creates a titled file in the app folder, and reports to fileCallback.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> saveMICallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create new file contents");
						saveFailed();
						return;
					}

					try {
						final DriveContents driveContents = result.getDriveContents();
						OutputStream outputStream = driveContents.getOutputStream();
						Writer out = new OutputStreamWriter(outputStream);
						// getAll returns every key in the store whatever its type, and each value
						// is written through its string form; an empty store produces an empty
						// file, which still counts as one of the five.
						Map<String, ?> MIs = MISP.getAll();
						for (String id : MIs.keySet()) {
							out.write(id + idSeparator + MIs.get(id) + itemSeparator);
						}
						out.close();
					} catch (IOException e) {
						printStackTrace(e.getStackTrace());
					}

					// The titles of the five files are mis, micategories, recalls, mempack and
					// settings.
					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle("mis")
							.setMimeType("text/plain")
							.build();

					// The file is created even if writing failed with an IOException; only a
					// failed create, seen in fileCallback, stops the save.
					Drive.DriveApi.getAppFolder(googleApiClient)
							.createFile(googleApiClient, changeSet, result.getDriveContents())
							.setResultCallback(fileCallback);
				}
			};

	private final ResultCallback<DriveApi.DriveContentsResult> saveMICategoryCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create new file contents");
						saveFailed();
						return;
					}

					try {
						final DriveContents driveContents = result.getDriveContents();
						OutputStream outputStream = driveContents.getOutputStream();
						Writer out = new OutputStreamWriter(outputStream);
						Map<String, ?> MICategories = MICategorySP.getAll();
						for (String id : MICategories.keySet()) {
							out.write(id + idSeparator + MICategories.get(id) + itemSeparator);
						}
						out.close();
					} catch (IOException e) {
						printStackTrace(e.getStackTrace());
					}

					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle("micategories")
							.setMimeType("text/plain")
							.build();

					Drive.DriveApi.getAppFolder(googleApiClient)
							.createFile(googleApiClient, changeSet, result.getDriveContents())
							.setResultCallback(fileCallback);
				}
			};

	private final ResultCallback<DriveApi.DriveContentsResult> saveRecallsCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create new file contents");
						saveFailed();
						return;
					}

					try {
						final DriveContents driveContents = result.getDriveContents();
						OutputStream outputStream = driveContents.getOutputStream();
						Writer out = new OutputStreamWriter(outputStream);
						Map<String, ?> recalls = recallSP.getAll();
						for (String id : recalls.keySet()) {
							out.write(id + idSeparator + recalls.get(id) + itemSeparator);
						}
						out.close();
					} catch (IOException e) {
						printStackTrace(e.getStackTrace());
					}

					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle("recalls")
							.setMimeType("text/plain")
							.build();

					Drive.DriveApi.getAppFolder(googleApiClient)
							.createFile(googleApiClient, changeSet, result.getDriveContents())
							.setResultCallback(fileCallback);
				}
			};

	private final ResultCallback<DriveApi.DriveContentsResult> saveMempackCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create new file contents");
						saveFailed();
						return;
					}

					try {
						final DriveContents driveContents = result.getDriveContents();
						OutputStream outputStream = driveContents.getOutputStream();
						Writer out = new OutputStreamWriter(outputStream);
						Map<String, ?> mempack = mempackSP.getAll();
						for (String id : mempack.keySet()) {
							out.write(id + idSeparator + mempack.get(id) + itemSeparator);
						}
						out.close();
					} catch (IOException e) {
						printStackTrace(e.getStackTrace());
					}

					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle("mempack")
							.setMimeType("text/plain")
							.build();

					Drive.DriveApi.getAppFolder(googleApiClient)
							.createFile(googleApiClient, changeSet, result.getDriveContents())
							.setResultCallback(fileCallback);
				}
			};

	/**
	 * Unlike the other four writers, this one saves five named settings rather than the whole
	 * store, filling in defaults for any that are missing.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> saveSettingsCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create new file contents");
						saveFailed();
						return;
					}

					try {
						final DriveContents driveContents = result.getDriveContents();
						OutputStream outputStream = driveContents.getOutputStream();
						Writer out = new OutputStreamWriter(outputStream);
						out.write("sound" + idSeparator + settingsSP.getBoolean("sound", false) + itemSeparator);
						out.write("notificationvibrate" + idSeparator + settingsSP.getBoolean("notificationvibrate", false) + itemSeparator);
						// The LED colour is stored as an int, so its line holds the decimal value,
						// which is Color.CYAN's when no colour has been set.
						out.write("notificationledcolor" + idSeparator + settingsSP.getInt("notificationledcolor", Color.CYAN) + itemSeparator);
						out.write("font" + idSeparator + settingsSP.getString("font", "default") + itemSeparator);
						out.write("drive_backups" + idSeparator + settingsSP.getBoolean("drive_backups", false) + itemSeparator);
						out.close();
					} catch (IOException e) {
						printStackTrace(e.getStackTrace());
					}

					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle("settings")
							.setMimeType("text/plain")
							.build();

					Drive.DriveApi.getAppFolder(googleApiClient)
							.createFile(googleApiClient, changeSet, result.getDriveContents())
							.setResultCallback(fileCallback);
				}
			};

	/**
	 * Shared completion handler for all five file creations, which can finish in any order; it
	 * advances the progress bar by 20 for each file and ends the save after the fifth one.
	 */
	private final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
		@Override
		public void onResult(DriveFolder.DriveFileResult result) {
			if (!result.getStatus().isSuccess()) {
				backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create the file");
				saveFailed();
				return;
			}

			backupDebugText.setText(backupDebugText.getText() + "\nCreated a file in App Folder: "
					+ result.getDriveFile().getDriveId());

			// Five successes add 100 to the bar, whose maximum is 105.
			numberOfFilesSaved++;
			saveProgressBar.incrementProgressBy(20);

			// Any failed create calls saveFailed instead, so the counter never reaches 5 for that
			// save and this completion block does not run.
			if (numberOfFilesSaved == 5) {
				// The save finishes 3 s later. The wait is posted, not slept, so the UI thread
				// that delivers this callback is not blocked.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The timestamp is stored under "last_backup" in the settings store after
						// all five files exist.
						settingsSP.edit().putLong("last_backup", System.currentTimeMillis()).apply();

						// Adding 6 after the five steps of 20 brings the bar past its maximum of
						// 105, so it shows as full before the dialog closes.
						saveProgressBar.incrementProgressBy(6);

						saveProgressDialog.dismiss();
						saveBackupButton.setEnabled(true);
						loadBackupButton.setEnabled(true);
						Toast toast = Toast.makeText(context, R.string.backup_saved, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						// The folder is checked again so that isPastBackup and the last-backup
						// label reflect the backup just written.
						Drive.DriveApi.newDriveContents(googleApiClient)
								.setResultCallback(checkForBackupsCallback);


						// Resetting the counter here as well keeps late callbacks from a finished
						// save from adding to the next one.
						numberOfFilesSaved = 0;
					}
				}, 3000);
			}
		}
	};

	/**
	 * The new contents are not used; this step only makes sure a Drive request succeeds before the
	 * app folder is listed.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> checkForBackupsCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to read file contents");
						return;
					}

					Drive.DriveApi.getAppFolder(googleApiClient)
							.listChildren(googleApiClient)
							.setResultCallback(checkForBackupsContentsCallback);
				}
			};

	/**
	 * Decides whether a complete backup exists, sets isPastBackup, shows the last-backup date or
	 * the no-backup message, and reveals the buttons either way.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> checkForBackupsContentsCallback =
			new ResultCallback<DriveApi.MetadataBufferResult>() {

				@Override
				public void onResult(DriveApi.MetadataBufferResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to read file contents");
						return;
					}

					MetadataBuffer metadataBuffer = result.getMetadataBuffer();

					// Any count other than five, including zero or a folder left incomplete by a
					// failed save, is treated as no backup.
					if (metadataBuffer.getCount() != 5) {
						isPastBackup = false;
						lastBackupText.setText(R.string.no_backup_to_load);
						fadeInButtons();
					} else {
						// Here the count is five, so this test always passes.
						if (metadataBuffer.getCount() > 0) {
							isPastBackup = true;

							// The first listed file's creation date stands for the whole backup,
							// since all five are written in the same save.
							Date lastBackupDate = metadataBuffer.get(0).getCreatedDate(); //Only get from first in list

							// The no-argument SimpleDateFormat uses the default locale's date and
							// time pattern.
							SimpleDateFormat dateFormat = new SimpleDateFormat();

							lastBackupText.setText(getString(R.string.last_backup,
									dateFormat.format(lastBackupDate)));
							fadeInButtons();
						}


						for (int i = 0; i < metadataBuffer.getCount(); i++) {
							log(metadataBuffer.get(i).getTitle());
						}
					}
				}
			};

	/**
	 * Gatekeeper for a load: the app folder is listed only when the last check found a complete
	 * backup, and otherwise the user is told there is none and the buttons are enabled again.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> readDriveContentsCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to read file contents");
						return;
					}

					// isPastBackup comes from the most recent folder check, so a load pressed
					// before that check has finished sees false and shows the no-backup toast.
					if (isPastBackup) {
						Drive.DriveApi.getAppFolder(googleApiClient)
								.listChildren(googleApiClient)
								.setResultCallback(readFileCallback);
					} else {
						Toast toast = Toast.makeText(context, R.string.no_backup_to_load, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						saveBackupButton.setEnabled(true);
						loadBackupButton.setEnabled(true);
					}
				}
			};

	/**
	 * Checks the folder again for exactly five files and, if they are there, runs the restore on a
	 * background thread behind a non-cancellable progress dialog.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> readFileCallback =
			new ResultCallback<DriveApi.MetadataBufferResult>() {

				@Override
				public void onResult(final DriveApi.MetadataBufferResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create the file");
						return;
					}

					try {
						final MetadataBuffer metadataBuffer = result.getMetadataBuffer();

						// The file count is checked again because the folder may have changed
						// since isPastBackup was set.
						if (metadataBuffer.getCount() != 5) {
							Toast toast = Toast.makeText(context, R.string.no_backup_to_load, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							saveBackupButton.setEnabled(true);
							loadBackupButton.setEnabled(true);
						} else {
							final AlertDialog progressDialog = new AlertDialog.Builder(context, R.style.Dialog)
									.setTitle(R.string.restoring_backup)
									.setMessage(R.string.please_wait)
									.setCancelable(false)
									.create();

							Utils.formatAlertDialog(context, progressDialog);

							View layout = getLayoutInflater().inflate(R.layout.dialog_progress, null);
							final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.dialog_progress_bar);
							// The bar's maximum is 120; the three timed steps below add 20, and
							// progressBar is also passed to BackupUtils.loadBackupFiles.
							progressBar.setMax(120);

							progressDialog.setView(layout);

							// Dismissing this dialog also opens MainActivity with
							// FLAG_ACTIVITY_CLEAR_TOP, so any activities above MainActivity in the
							// stack are closed.
							progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Intent intent = new Intent(context, MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							});

							progressDialog.show();

							// A single-thread executor takes the restore and its sleeps off the UI
							// thread, which also delivers these Drive callbacks.
							ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
							ses.schedule(new Runnable() {
								@Override
								public void run() {
									// Gets the folder listing and the client, plus every store
									// with its editor, and writes the backed-up entries into those
									// stores.
									BackupUtils.loadBackupFiles(metadataBuffer, googleApiClient,
											MISP, MISPEditor, MICategorySP, MICategorySPEditor,
											recallSP, recallSPEditor, mempackSP, mempackSPEditor,
											settingsSP, settingsSPEditor, progressBar);
									// Three pauses of 1.5 s add 7, 7 and 6 to the bar, so at least
									// 4.5 s pass after the restore before the dialog closes.
									try {
										Thread.sleep(1500);
										progressBar.incrementProgressBy(7);
										Thread.sleep(1500);
										progressBar.incrementProgressBy(7);
										Thread.sleep(1500);
										progressBar.incrementProgressBy(6);
										progressDialog.dismiss();
										// Toasts and views need the UI thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												backupLoaded();
											}
										});
									} catch (InterruptedException ie) {

									}
								}
							}, 0, TimeUnit.MILLISECONDS);
							// The scheduled restore still runs; the thread ends after it.
							ses.shutdown();
						}
					} catch (Throwable t) {
						backupDebugText.setText(backupDebugText.getText() + "\n" + t.getMessage());
						printStackTrace(t.getStackTrace());
					}
				}
			};

	/**
	 * The first step of a save: the new contents only confirm that a Drive request succeeds before
	 * the app folder is listed for clearing.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> saveBackupCallback =
			new ResultCallback<DriveApi.DriveContentsResult>() {

				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to read file contents");
						return;
					}

					// The existing files must be listed before anything is written, because
					// saveBackupResultCallback deletes every child of the folder.
					Drive.DriveApi.getAppFolder(googleApiClient)
							.listChildren(googleApiClient)
							.setResultCallback(saveBackupResultCallback);
				}
			};

	/**
	 * Deletes every file in the app folder, opens the save progress dialog, and then starts the
	 * five store writers together on a background thread.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> saveBackupResultCallback = new
			ResultCallback<DriveApi.MetadataBufferResult>() {
				@Override
				public void onResult(DriveApi.MetadataBufferResult result) {
					if (!result.getStatus().isSuccess()) {
						backupDebugText.setText(backupDebugText.getText() + "\nError while trying to create the file");
						return;
					}

					MetadataBuffer metadataBuffer = result.getMetadataBuffer();
					// Each delete is started without waiting for its result, so the new files may
					// be created before the old ones are gone.
					for (int i = 0; i < metadataBuffer.getCount(); i++) {
						Metadata metadata = metadataBuffer.get(i);
						if (metadata != null) {
							metadata.getDriveId().asDriveFile().delete(googleApiClient);
						}
					}
					saveProgressDialog = new AlertDialog.Builder(context, R.style.Dialog).setTitle(R.string.saving_backup)
							.setMessage(R.string.please_wait)
							.setCancelable(false)
							.create();

					Utils.formatAlertDialog(context, saveProgressDialog);

					View layout = getLayoutInflater().inflate(R.layout.dialog_progress, null);
					saveProgressBar = (ProgressBar) layout.findViewById(R.id.dialog_progress_bar);
					// The maximum is 105: the five files add 20 each and the final step in
					// fileCallback adds 6, which fills the bar.
					saveProgressBar.setMax(105);

					saveProgressDialog.setView(layout);

					saveProgressDialog.show();

					// All five requests start on one background thread; their callbacks can finish
					// in any order, and fileCallback counts them.
					ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
					ses.schedule(new Runnable() {
						@Override
						public void run() {
							// saveProgressDialog is shown before this point, so any writer that
							// fails can dismiss it through saveFailed.
							Drive.DriveApi.newDriveContents(googleApiClient)
									.setResultCallback(saveMICallback);
							Drive.DriveApi.newDriveContents(googleApiClient)
									.setResultCallback(saveMICategoryCallback);
							Drive.DriveApi.newDriveContents(googleApiClient)
									.setResultCallback(saveRecallsCallback);
							Drive.DriveApi.newDriveContents(googleApiClient)
									.setResultCallback(saveMempackCallback);
							Drive.DriveApi.newDriveContents(googleApiClient)
									.setResultCallback(saveSettingsCallback);
						}
					}, 0, TimeUnit.MILLISECONDS);
					// The scheduled requests still run; the thread ends after them.
					ses.shutdown();
				}
			};

	/**
	 * Runs on the UI thread once the restore has finished: it enables the buttons, announces the
	 * restore and opens MainActivity.
	 */
	private final void backupLoaded() {
		saveBackupButton.setEnabled(true);
		loadBackupButton.setEnabled(true);

		Toast toast = Toast.makeText(context, R.string.backup_restored, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The recall store has just been replaced, so every recall is rescheduled from the
		// restored data before MainActivity starts.
		Utils.getRecallManager(this).rescheduleAllRecalls(RecallManager.EXTERNAL_USE);

		startActivity(intent);
	}

	/**
	 * Ends a save that cannot reach five files, so the screen can be used again.
	 */
	private void saveFailed() {
		// It assumes saveProgressDialog already exists, which is true on every path that calls it,
		// since they all run after saveBackupResultCallback created the dialog.
		saveProgressDialog.dismiss();
		saveBackupButton.setEnabled(true);
		loadBackupButton.setEnabled(true);
	}

	/**
	 * Appends one line per stack frame to the debug text so that errors appear on screen instead
	 * of only in logcat.
	 */
	private void printStackTrace(StackTraceElement[] stackTraceElements) {
		for (StackTraceElement ste : stackTraceElements) {
			backupDebugText.setText(backupDebugText.getText() + "\n" + ste.toString());
		}
	}

	/**
	 * Appends to the debug text without clearing it, so messages build up for as long as the
	 * activity stays open.
	 */
	private void log(String string) {
		backupDebugText.setText(backupDebugText.getText() + "\n" + string);
	}

	/**
	 * Called after every folder check, but the guard means it runs only once per resume, while the
	 * buttons are still hidden after onPause.
	 */
	private void fadeInButtons() {
		if (!buttonsInitialised) {
			Animation a = AnimationUtils.loadAnimation(context, R.anim.fadein);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The buttons become visible only when the fade-in ends; onPause hid them with
					// GONE.
					loadBackupButton.setVisibility(View.VISIBLE);
					saveBackupButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			loadBackupButton.setAnimation(a);
			saveBackupButton.setAnimation(a);
			// Set before the animation finishes, so a second folder check during the fade does not
			// attach the animation again.
			buttonsInitialised = true;
		}
	}
}
