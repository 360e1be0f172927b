/*
 * Backs up five SharedPreferences stores to files in the Drive app folder, once for each intent
 * handled. onHandleIntent only loads the stores and connects a GoogleApiClient. The work then runs
 * as a chain of Drive result callbacks: onConnected asks for new contents, saveBackupCallback
 * lists the app folder, and saveBackupResultCallback issues deletes for what is there and asks for
 * five more contents. Each save callback then writes one store as key*value lines and creates a
 * titled file. fileCallback counts the creates and, after the fifth, stores last_backup and calls
 * endBackup; a failed result or a failed connection also ends in endBackup, which releases the
 * wake lock on passedIntent and disconnects.
 */
package uk.co.ralrivia.memorize;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class BackupIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final static int REQUEST_CODE_RESOLUTION = 0;
    /**
     * Successful file creates in the current backup. It is reset in onConnected and checked for 5
     * in fileCallback, the one place a backup is marked done.
     */
    private int numberOfFilesSaved = 0;

    private Context context;
    /**
     * Read afresh on each intent. Each store goes to its own file, and settingsSP also takes the
     * failure flag and the last_backup time.
     */
    private SharedPreferences MISP, MICategorySP, recallSP, mempackSP, settingsSP;
    /**
     * Built once per service instance and reused for later intents. This service is both its
     * connection and its failure listener, so onConnected or onConnectionFailed follows each
     * connect().
     */
    private GoogleApiClient googleApiClient;
    /**
     * Kept so endBackup, whichever callback calls it, can hand the same intent back to
     * completeWakefulIntent.
     */
    private Intent passedIntent;
    /**
     * Taken from BackupUtils so the files written here use the format loadBackupFiles parses: key,
     * '*', value, newline.
     */
    private String idSeparator, itemSeparator;

    public BackupIntentService() {
        super("BackupIntentService");
    }

    /**
     * Returns right after connect(), and the backup continues in onConnected or
     * onConnectionFailed. The stores and separators are set first because those callbacks read
     * them.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        context = getBaseContext();
        passedIntent = intent;
        idSeparator = BackupUtils.idSeparator;
        itemSeparator = BackupUtils.itemSeparator;
        MISP = Utils.getMISP(context);
        MICategorySP = Utils.getMICategorySP(context);
        recallSP = Utils.getRecallSP(context);
        mempackSP = Utils.getMemoryPackSP(context);
        settingsSP = Utils.getSettingsSP(context);
        // Only the first intent builds the client; later ones reuse it with the same APIs, scopes
        // and listeners.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The flag is only ever set to true in this file and is never cleared here.
        settingsSP.edit().putBoolean("drive_backup_service_failed", true).apply();
        endBackup();
    }

    /**
     * Ends the backup, saved or not: releases the wake lock taken by
     * BackupReceiver.startWakefulService for this intent and disconnects the client.
     */
    private void endBackup() {
        BackupReceiver.completeWakefulIntent(passedIntent);
        // Disconnects after the wake lock is handed back; a later intent reconnects the same
        // client in onHandleIntent.
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Each backup counts its own five files.
        numberOfFilesSaved = 0;
        // These contents are never written. A successful result only confirms that Drive answers
        // before saveBackupCallback lists the app folder.
        Drive.DriveApi.newDriveContents(googleApiClient)
                .setResultCallback(saveBackupCallback);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    private final ResultCallback<DriveApi.DriveContentsResult> saveBackupCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // A failure here ends the backup before anything in the app folder is touched.
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            Drive.DriveApi.getAppFolder(googleApiClient)
                    .listChildren(googleApiClient)
                    .setResultCallback(saveBackupResultCallback);
        }
    };

    /**
     * Clears the app folder and starts the five saves. The deletes are issued without waiting on
     * their results, and the five newDriveContents requests are all sent at once, so the save
     * callbacks and their creates can finish in any order.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> saveBackupResultCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            MetadataBuffer metadataBuffer = result.getMetadataBuffer();
            for (int i = 0; i < metadataBuffer.getCount(); i++) {
                Metadata metadata = metadataBuffer.get(i);
                // Null entries are skipped, and every other listed file gets a delete, so old
                // backup files are not kept beside the new ones.
                if (metadata != null) {
                    metadata.getDriveId().asDriveFile().delete(googleApiClient);
                }
            }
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
    };

    /**
     * Writes every entry of MISP as key*value and a newline, with the value in its toString form.
     * For example, key "a" holding "b" becomes the line a*b. After an IOException the file is
     * still created with whatever was written.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveMICallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            try {
                OutputStream outputStream = result.getDriveContents().getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                Map<String, ?> MIs = MISP.getAll();
                for (String s : MIs.keySet()) {
                    writer.write(s + idSeparator + MIs.get(s) + itemSeparator);
                }
                writer.close();
            } catch (IOException ignore) { }
            // The title is the key that loadBackupFiles switches on, so it must match the case
            // there.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle("mis")
                    .setMimeType("text/plain")
                    .build();
            Drive.DriveApi.getAppFolder(googleApiClient)
                    .createFile(googleApiClient, changeSet, result.getDriveContents())
                    .setResultCallback(fileCallback);
        }
    };

    /**
     * Same steps as saveMICallback, but for MICategorySP and titled micategories.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveMICategoryCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            try {
                OutputStream outputStream = result.getDriveContents().getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                Map<String, ?> MICategories = MICategorySP.getAll();
                for (String s : MICategories.keySet()) {
                    writer.write(s + idSeparator + MICategories.get(s) + itemSeparator);
                }
                writer.close();
            } catch (IOException ignore) { }
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle("micategories")
                    .setMimeType("text/plain")
                    .build();
            Drive.DriveApi.getAppFolder(googleApiClient)
                    .createFile(googleApiClient, changeSet, result.getDriveContents())
                    .setResultCallback(fileCallback);
        }
    };

    /**
     * Same steps as saveMICallback, but for recallSP and titled recalls.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveRecallsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            try {
                OutputStream outputStream = result.getDriveContents().getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                Map<String, ?> recalls = recallSP.getAll();
                for (String s : recalls.keySet()) {
                    writer.write(s + idSeparator + recalls.get(s) + itemSeparator);
                }
                writer.close();
            } catch (IOException ignore) { }
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle("recalls")
                    .setMimeType("text/plain")
                    .build();
            Drive.DriveApi.getAppFolder(googleApiClient)
                    .createFile(googleApiClient, changeSet, result.getDriveContents())
                    .setResultCallback(fileCallback);
        }
    };

    /**
     * Same steps as saveMICallback, but for mempackSP and titled mempack.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveMempackCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            try {
                OutputStream outputStream = result.getDriveContents().getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                Map<String, ?> mempack = mempackSP.getAll();
                for (String s : mempack.keySet()) {
                    writer.write(s + idSeparator + mempack.get(s) + itemSeparator);
                }
                writer.close();
            } catch (IOException ignore) { }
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
     * Unlike the other saves, writes five fixed settings keys, each with a default when unset, so
     * the file always has five lines. loadBackupFiles parses each one back with the type used
     * here.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveSettingsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            try {
                OutputStream outputStream = result.getDriveContents().getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                writer.write("sound" + idSeparator + settingsSP.getBoolean("sound", false) + itemSeparator);
                writer.write("notificationvibrate" + idSeparator + settingsSP.getBoolean("notificationvibrate", false) + itemSeparator);
                // The int is written in signed decimal. For example, the default Color.CYAN is
                // written as -16711681, which Integer.parseInt reads back unchanged.
                writer.write("notificationledcolor" + idSeparator + settingsSP.getInt("notificationledcolor", Color.CYAN) + itemSeparator);
                // A font name holding '*' survives, since loading splits only at the first '*'.
                writer.write("font" + idSeparator + settingsSP.getString("font", "default") + itemSeparator);
                writer.write("drive_backups" + idSeparator + settingsSP.getBoolean("drive_backups", false) + itemSeparator);
                writer.close();
            } catch (IOException ignore) { }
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
     * Only successful creates are counted. last_backup is recorded only on the fifth success; a
     * failed step ends the backup at once.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) { endBackup(); return; }
            // The five save chains share this counter, and only successful creates reach this
            // line.
            numberOfFilesSaved++;
            if (numberOfFilesSaved == 5) {
                // Waits 3 s after the fifth file before recording the time and ending the backup.
                // The wait is posted, not slept, so the main thread that delivers this callback is
                // not blocked.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stored as milliseconds since the epoch, from System.currentTimeMillis.
                        settingsSP.edit().putLong("last_backup", System.currentTimeMillis()).apply();
                        endBackup();
                    }
                }, 3000);
            }
        }
    };
}
