/*
 * Schedules the daily backup alarm and restores a backup from Drive into the app's stores. The
 * three schedule methods all build the same broadcast PendingIntent to BackupReceiver, so cancel
 * matches the alarm that an earlier start set. loadBackupFiles reads the files BackupIntentService
 * writes, picks each by title, and parses the same format: one entry per line, with key and value
 * split at the first idSeparator. Each file is opened and parsed in its own Drive callback. On
 * success that callback applies its editor and moves the progress bar by 20, so five loaded files
 * add 100.
 */
package uk.co.ralrivia.memorize;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupUtils {

    /**
     * Loading splits at the first '*', so a key holding '*' would be cut there, while a value
     * holding '*' comes back whole.
     */
    public static final String idSeparator = "*";
    /**
     * Lines are read back with readLine, so a value holding a newline would be split across two
     * lines on restore.
     */
    public static final String itemSeparator = "\n";

    /**
     * Every call builds an equal Intent with request code 0, so getBroadcast returns a matching
     * PendingIntent each time; that match is what lets cancel remove the alarm set earlier.
     */
    private static PendingIntent getDailyBackupsPendingIntent(Context context) {
        Intent intent = new Intent(context, BackupReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first backup comes about 5 s from now, then roughly once a day. The inexact repeat lets
     * the system shift the times, and RTC_WAKEUP wakes the device. Setting the alarm again with
     * the matching PendingIntent replaces the earlier alarm rather than adding a second one.
     */
    public static void startDailyBackups(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getDailyBackupsPendingIntent(context);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Restarts the schedule from now, so the next backup comes about 5 s after the call instead of
     * at the old daily time.
     */
    public static void cancelAndRestartDailyBackups(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getDailyBackupsPendingIntent(context);
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Removes only the alarm; a backup already running in BackupIntentService is not stopped by
     * this.
     */
    public static void cancelDailyBackups(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getDailyBackupsPendingIntent(context));
    }

    /**
     * Returns before any file is read, since each matching file is loaded later in its own
     * callback. googleApiClient must be connected, and each editor must belong to the store being
     * restored.
     */
    public static void loadBackupFiles(MetadataBuffer buffer, GoogleApiClient googleApiClient, SharedPreferences MISP, SharedPreferences.Editor MISPEditor, SharedPreferences MICategorySP, SharedPreferences.Editor MICategorySPEditor, SharedPreferences recallSP, SharedPreferences.Editor recallSPEditor, SharedPreferences mempackSP, SharedPreferences.Editor mempackSPEditor, SharedPreferences settingsSP, SharedPreferences.Editor settingsSPEditor, final ProgressBar progressBar) {
        // These clears are only staged, and each one takes effect with the apply in its own file's
        // callback. A store whose file is absent or fails to parse is therefore left as it was.
        MISPEditor.clear();
        MICategorySPEditor.clear();
        recallSPEditor.clear();
        mempackSPEditor.clear();
        // Titles other than the five handled below are skipped by the switch.
        for (int i = 0; i < buffer.getCount(); i++) {
            Metadata metadata = buffer.get(i);
            switch (metadata.getTitle()) {
                case "mis":
                    DriveFile misFile = metadata.getDriveId().asDriveFile();
                    // Opened read-only. The download progress listener does nothing; progress is
                    // shown per file instead.
                    misFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) { }
                    }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                        @Override
                        public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                            // Any Throwable below is swallowed, so a file that fails adds no
                            // progress and leaves its store unapplied.
                            DriveContents contents = driveContentsResult.getDriveContents();
                            try {
                                // Read with the platform default charset, the same charset that
                                // BackupIntentService's OutputStreamWriter writes with, so both
                                // sides agree on one device.
                                BufferedReader br = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // Split at the first '*' only, so an empty value or one
                                    // holding '*' comes back whole. A line without '*' throws at
                                    // mi[1], and the catch then skips apply() and the progress
                                    // step for this file.
                                    String[] mi = line.split("\\*", 2);
                                    MISPEditor.putString(mi[0], mi[1]);
                                }
                                MISPEditor.apply();
                                LogUtils.log("Loaded MIs");
                                // One of five steps of 20; the bar gains the full 100 only if all
                                // five files load.
                                progressBar.incrementProgressBy(20);
                            } catch (Throwable ignored) { }
                        }
                    });
                    break;
                case "micategories":
                    DriveFile categoriesFile = metadata.getDriveId().asDriveFile();
                    categoriesFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) { }
                    }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                        @Override
                        public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                            DriveContents contents = driveContentsResult.getDriveContents();
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // Same line format and failure handling as the mis file.
                                    String[] mi = line.split("\\*", 2);
                                    MICategorySPEditor.putString(mi[0], mi[1]);
                                }
                                MICategorySPEditor.apply();
                                LogUtils.log("Loaded categories");
                                progressBar.incrementProgressBy(20);
                            } catch (Throwable ignored) { }
                        }
                    });
                    break;
                case "recalls":
                    DriveFile recallsFile = metadata.getDriveId().asDriveFile();
                    recallsFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) { }
                    }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                        @Override
                        public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                            DriveContents contents = driveContentsResult.getDriveContents();
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    String[] mi = line.split("\\*", 2);
                                    recallSPEditor.putString(mi[0], mi[1]);
                                }
                                recallSPEditor.apply();
                                LogUtils.log("Loaded recalls");
                                progressBar.incrementProgressBy(20);
                            } catch (Throwable ignored) { }
                        }
                    });
                    break;
                case "mempack":
                    DriveFile mempackFile = metadata.getDriveId().asDriveFile();
                    mempackFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) { }
                    }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                        @Override
                        public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                            DriveContents contents = driveContentsResult.getDriveContents();
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    String[] mi = line.split("\\*", 2);
                                    mempackSPEditor.putString(mi[0], mi[1]);
                                }
                                mempackSPEditor.apply();
                                LogUtils.log("Loaded mempack");
                                progressBar.incrementProgressBy(20);
                            } catch (Throwable ignored) { }
                        }
                    });
                    break;
                // Settings are parsed by key with their own types instead of being stored as
                // strings, and unknown keys are ignored.
                case "settings":
                    DriveFile settingsFile = metadata.getDriveId().asDriveFile();
                    settingsFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long bytesExpected) { }
                    }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                        @Override
                        public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
                            DriveContents contents = driveContentsResult.getDriveContents();
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    String[] setting = line.split("\\*", 2);
                                    switch (setting[0]) {
                                        case "sound":
                                            // Boolean.parseBoolean gives true only for "true" in
                                            // any case, so any other text restores false.
                                            settingsSPEditor.putBoolean("sound", Boolean.parseBoolean(setting[1]));
                                            break;
                                        case "notificationvibrate":
                                            settingsSPEditor.putBoolean("notificationvibrate", Boolean.parseBoolean(setting[1]));
                                            break;
                                        case "notificationledcolor":
                                            // The signed decimal written by the backup parses back
                                            // unchanged. Text that is not an int throws, and the
                                            // catch then skips apply for every setting in this
                                            // file.
                                            settingsSPEditor.putInt("notificationledcolor", Integer.parseInt(setting[1]));
                                            break;
                                        case "font":
                                            settingsSPEditor.putString("font", setting[1]);
                                            break;
                                        case "drive_backups":
                                            settingsSPEditor.putBoolean("drive_backups", Boolean.parseBoolean(setting[1]));
                                    }
                                }
                                // Applies only the keys found in the file on top of the current
                                // settings, because this editor was never cleared.
                                settingsSPEditor.apply();
                                LogUtils.log("Loaded settings");
                                progressBar.incrementProgressBy(20);
                            } catch (Throwable ignored) { }
                        }
                    });
                    break;
            }
        }
    }

}
