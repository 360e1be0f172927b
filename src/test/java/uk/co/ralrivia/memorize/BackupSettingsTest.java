/*
 * Robolectric tests of statistics, manual backup and restore, daily Drive backups, settings and
 * the about screen. Before each test the "drive.appfolder" system property is pointed at a fresh
 * temporary folder, so the backup files written there can be listed and read. openBackup waits for
 * the backup screen's buttons to appear and saveBackup drives one save through to its toast; the
 * tests then check preferences, alarms, toasts, wake locks and the files.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralrivia.memorize.Screens.*;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Statistics, backup and restore, daily Drive backups, settings and about. */
@RunWith(RobolectricTestRunner.class)
public class BackupSettingsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The rule creates this folder anew for each test, so backups left by one test are not seen by
     * the next.
     */
    private File driveFolder;

    @Before
    public void useOwnDriveFolder() throws Exception {
        driveFolder = temp.newFolder("drive");
        System.setProperty("drive.appfolder", driveFolder.getPath());
    }

    private static ShadowAlarmManager alarms() {
        // Shadow of the app's alarm manager, read to find the daily backup alarm and to fire it.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static SharedPreferences settings() {
        return Utils.getSettingsSP(app());
    }

    /**
     * Builds a fresh row from the adapter rather than finding the one on screen; clicking it runs
     * the listener the adapter attached. The tests use rows 0 and 1 for sound and vibration, 2 for
     * the LED colour, 3 for the font and 4 for Drive backups.
     */
    private static View settingRow(SettingsActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.settings_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowValue(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * File.list returns names in no set order, so they are sorted before comparing; the folder
     * must exist, because list returns null otherwise.
     */
    private static String[] backupTitles(File folder) {
        String[] titles = folder.list();
        Arrays.sort(titles);
        return titles;
    }

    private static BackupActivity openBackup() throws Exception {
        BackupActivity backup = start(BackupActivity.class);
        // Waiting until an animation is attached means the fade-in has begun before drawing
        // starts.
        waitFor(() -> backup.findViewById(R.id.save_backup_button).getAnimation() != null);
        // The buttons fade in as they are drawn.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        // Up to 20 draws, each followed by 100 ms of looper time, 2 s in all, stopping once the
        // load button is visible.
        for (int i = 0; i < 20 && backup.findViewById(R.id.load_backup_button).getVisibility() != View.VISIBLE; i++) {
            backup.getWindow().getDecorView().draw(canvas);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, backup.findViewById(R.id.save_backup_button).getVisibility());
        assertEquals(View.VISIBLE, backup.findViewById(R.id.load_backup_button).getVisibility());
        return backup;
    }

    /**
     * Saves a backup with the backup screen's save button, answering YES when it asks. The full
     * bar is held for 3 s without freezing the screen.
     */
    private static void saveBackup(BackupActivity backup) throws Exception {
        long start = System.nanoTime();
        clickView(backup, R.id.save_backup_button);
        AlertDialog ask = dialog();
        // The overwrite question appears only when a backup already exists, so on a first save ask
        // may be null or an older dialog; the message check keeps a stale dialog from being
        // clicked.
        if (ask != null && ask.isShowing() && text(ask, android.R.id.message).startsWith("Saving replaces")) {
            click(ask, AlertDialog.BUTTON_POSITIVE);
        }
        waitFor(() -> {
            // dialog() is read again on each poll, so the progress dialog is found once it shows.
            ProgressBar bar = (ProgressBar) dialog().findViewById(R.id.dialog_progress_bar);
            return bar != null && bar.getProgress() >= 100;
        });
        // Reaching a full bar within 3 s of wall time shows that the main thread kept running
        // while the save worked.
        assertTrue("the screen froze", System.nanoTime() - start < 3000000000L);
        // Advancing the looper 3 s lets the held full bar end, so the "Backup saved" toast can
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> "Backup saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statisticsCountItemsRecallsAndSuccessRate() throws Exception {
        MainActivity main = startMain();
        StatisticsActivity stats = start(StatisticsActivity.class);
        ListView list = (ListView) stats.findViewById(R.id.statistics_list);
        waitFor(() -> list.getAdapter() != null);
        // Row 2 is the success rate, which reads N/A before any recall exists.
        assertEquals("N/A", rowValue(list, 2, R.id.about_value));

        // The cat is answered right and the dog wrong; the fish's recall screen is started but
        // never answered, so its intent is only taken off the queue.
        addItem(main, "the cat", "le chat", "French");
        answer(startNext(RecallActivity.class), "le chat");
        addItem(main, "the dog", "le chien", null);
        RecallActivity recall = startNext(RecallActivity.class);
        answer(recall, "wrong");
        addItem(main, "the fish", "le poisson", null);
        shadowOf(app()).getNextStartedActivity();
        // Two stored recall entries mean both answers are saved before the screen is opened again.
        waitFor(() -> Utils.getRecallSP(app()).getAll().size() == 2);

        StatisticsActivity again = start(StatisticsActivity.class);
        ListView list2 = (ListView) again.findViewById(R.id.statistics_list);
        waitFor(() -> list2.getAdapter() != null);
        assertEquals("2", rowValue(list2, 0, R.id.about_value));
        assertEquals("2", rowValue(list2, 1, R.id.about_value));
        // One right answer out of two recalls gives 50 %.
        assertEquals("50 %", rowValue(list2, 2, R.id.about_value));
    }

    @Test
    public void backupSavesFiveFilesAndRestoresThem() throws Exception {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");
        answer(startNext(RecallActivity.class), "le chat");
        waitFor(() -> Utils.getRecallSP(app()).getAll().size() == 1);

        BackupActivity backup = openBackup();
        assertEquals("Drive backups: disabled", text(backup, R.id.backup_status_text));
        assertEquals("No backup to load", text(backup, R.id.backup_last_backup_time));
        saveBackup(backup);
        assertEquals("[mempack, micategories, mis, recalls, settings]", Arrays.toString(backupTitles(driveFolder)));
        // The "mis" file starts with the cat's id 0, a star and its name, then a tilde.
        assertTrue(new String(Files.readAllBytes(new File(driveFolder, "mis").toPath()), "UTF-8").startsWith("0*the cat~"));
        waitFor(() -> text(backup, R.id.backup_last_backup_time).startsWith("Last backup: "));
        // With a backup now present, a second save asks first, and NO leaves that backup as it
        // was.
        clickView(backup, R.id.save_backup_button);
        assertEquals("Saving replaces your previous backup. Continue?", text(dialog(), android.R.id.message));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // Snapshots taken before the data changes, to compare with the data after the restore.
        String mis = Utils.getMISP(app()).getAll().toString();
        String recalls = Utils.getRecallSP(app()).getAll().toString();
        MemorizeItem cat = new MemorizeItem("0", Utils.getMISP(app()));
        // Deleting the cat and adding a dog changes items, categories and recalls, so the restore
        // has something to undo.
        cat.killSelf(app(), ((App) app()).getRecallManager());
        addItem(main, "the dog", "le chien", "Other");
        shadowOf(app()).getNextStartedActivity();

        clickView(backup, R.id.load_backup_button);
        assertEquals("Loading a backup replaces all your items. Continue?", text(dialog(), android.R.id.message));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Backup restored".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(mis, Utils.getMISP(app()).getAll().toString());
        assertEquals(recalls, Utils.getRecallSP(app()).getAll().toString());
        // The recall manager must be rebuilt from the restored data: its next recall time is the
        // cat's again.
        assertEquals(cat.getNextRecallTime(), ((App) app()).getRecallManager().getNextRecallTime());
        MainActivity restored = startNext(MainActivity.class);
        // French back as group 0 shows that categories are restored too.
        assertEquals("French", ((MICategory) ((android.widget.ExpandableListView) restored
                .findViewById(R.id.memorizeItemCategoryListView)).getExpandableListAdapter().getGroup(0)).getName());
    }

    @Test
    public void backupScreenIsFreedWhenNothingLoadsOrAFileCannotBeSaved() throws Exception {
        startMain();
        BackupActivity backup = openBackup();
        clickView(backup, R.id.load_backup_button);
        // With no backup saved, loading only shows a toast, and both buttons stay usable.
        assertEquals("No backup to load", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.findViewById(R.id.load_backup_button).isEnabled());
        assertTrue(backup.findViewById(R.id.save_backup_button).isEnabled());

        // A folder in the way of the "mis" file makes its creation fail.
        assertTrue(new File(driveFolder, "mis/in the way").mkdirs());
        // The save fails on "mis"; the test waits for the save button to be enabled again, then
        // checks that the progress dialog has closed and that load is enabled too.
        clickView(backup, R.id.save_backup_button);
        waitFor(() -> backup.findViewById(R.id.save_backup_button).isEnabled());
        assertFalse(dialog().isShowing());
        assertTrue(backup.findViewById(R.id.load_backup_button).isEnabled());
    }

    @Test
    public void dailyDriveBackupsAreLinkedRunAndCancelled() throws Exception {
        startMain();
        SettingsActivity settingsScreen = start(SettingsActivity.class);
        // Ticking the Drive row starts linking; idle lets the connection finish, close the dialog,
        // store the flag and the last backup time, and schedule an alarm that repeats a day apart.
        settingRow(settingsScreen, 4).performClick();
        assertEquals("Linking your Drive account…", text(dialog(), android.R.id.message));
        idle();
        assertFalse(dialog().isShowing());
        assertEquals("Drive account linked", ShadowToast.getTextOfLatestToast());
        assertTrue(settings().getBoolean("drive_backups", false));
        assertTrue(settings().getLong("last_backup", 0) > 0);
        ShadowAlarmManager.ScheduledAlarm daily = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

        BackupActivity backup = openBackup();
        assertEquals("Drive backups: daily", text(backup, R.id.backup_status_text));

        // Firing the alarm leaves a started BackupIntentService intent, which the test hands to a
        // service it builds and then runs itself.
        alarms().fireAlarm(daily);
        idle();
        IntentServiceController<BackupIntentService> service = Robolectric.buildIntentService(
                BackupIntentService.class, shadowOf(app()).getNextStartedService()).create();
        // The time around handleIntent and the idle must stay under 3 s, the same freeze check as
        // saveBackup.
        long start = System.nanoTime();
        service.handleIntent();
        idle();
        assertEquals(5, backupTitles(driveFolder).length);
        assertTrue("the main thread froze", System.nanoTime() - start < 3000000000L);
        // The wake lock stays held after the backup and is released once 3 s more of looper time
        // has passed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The finished backup let its client go, so the same service backs up again; a file
        // that cannot be created ends that backup and still releases its wake lock.
        new File(driveFolder, "settings").delete();
        // "settings" is removed first, so its return shows that the second run still wrote files
        // even though creating "mis" fails because of the folder in its place.
        assertTrue(new File(driveFolder, "mis").delete() && new File(driveFolder, "mis/in the way").mkdirs());
        // The receiver is sent a broadcast directly instead of firing the alarm; onHandleIntent
        // then runs on the same service instance.
        app().sendBroadcast(new android.content.Intent(app(), BackupReceiver.class));
        idle();
        service.get().onHandleIntent(shadowOf(app()).getNextStartedService());
        idle();
        assertTrue(new File(driveFolder, "settings").exists());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Unticking clears the flag and leaves no scheduled alarm.
        settingRow(settingsScreen, 4).performClick();
        assertFalse(settings().getBoolean("drive_backups", true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Ticking again links afresh, and a connection that fails closes the linking dialog.
        settingRow(settingsScreen, 4).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
        // Turning it off and on again leaves a fresh linking dialog open, which the failed
        // connection must close.
        settingRow(settingsScreen, 4).performClick();
        settingRow(settingsScreen, 4).performClick();
        AlertDialog linking = dialog();
        settingsScreen.onConnectionFailed(new ConnectionResult(2));
        assertFalse(linking.isShowing());
    }

    @Test
    public void startRestartsDailyBackupsAfter25Hours() {
        // 26 hours back is 93,600,000 ms, past the 25 hours in the test name, so starting the main
        // screen schedules the daily alarm again and resets last_backup to within the last minute.
        settings().edit().putBoolean("drive_backups", true)
                .putLong("last_backup", System.currentTimeMillis() - 26 * 3600000L).apply();
        startMain();
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
        assertTrue(settings().getLong("last_backup", 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void settingsStoreSoundVibrationColourAndFont() throws Exception {
        startMain();
        SettingsActivity settingsScreen = start(SettingsActivity.class);
        // Rows 0 and 1 start off; one click each turns both stored flags on.
        settingRow(settingsScreen, 0).performClick();
        settingRow(settingsScreen, 1).performClick();
        assertTrue(settings().getBoolean("sound", false));
        assertTrue(settings().getBoolean("notificationvibrate", false));

        ListView list = (ListView) settingsScreen.findViewById(R.id.settings_list_view);
        assertEquals("Cyan", rowValue(list, 2, R.id.setting_value));
        settingRow(settingsScreen, 2).performClick();
        ListView colours = ((AlertDialog) fragmentDialog(settingsScreen, "chooseColorDialog")).getListView();
        // Position 0 in the colour list stores COLORS[0], Color.RED, and after the dismissal the
        // row shows Red.
        colours.performItemClick(colours.getAdapter().getView(0, null, colours), 0, 0);
        idle();
        assertEquals(Color.RED, settings().getInt("notificationledcolor", 0));
        assertEquals("Red", rowValue((ListView) settingsScreen.findViewById(R.id.settings_list_view), 2, R.id.setting_value));

        settingRow(settingsScreen, 3).performClick();
        Dialog fonts = fragmentDialog(settingsScreen, "chooseFontDialog");
        ListView fontList = (ListView) fonts.findViewById(R.id.dialog_choose_font_listview);
        // Position 1 of the font list; the stored value is the lower-case, underscored form of the
        // shown name.
        View glacial = fontList.getAdapter().getView(1, null, fontList);
        assertEquals("Glacial Indifference", ((TextView) glacial).getText().toString());
        glacial.performClick();
        idle();
        assertEquals("glacial_indifference", settings().getString("font", ""));
        assertEquals("Glacial Indifference", rowValue((ListView) settingsScreen.findViewById(R.id.settings_list_view), 3, R.id.setting_value));
        assertNotNull(((App) app()).getFont());

        // A main screen started afterwards uses the font App loaded for its text.
        MainActivity main = startMain();
        TextView text = (TextView) main.findViewById(R.id.main_nothing_to_remember_text);
        assertEquals(((App) app()).getFont(), text.getTypeface());
    }

    @Test
    public void aboutShowsVersionAndOpensEulaAndPrivacyPolicy() {
        AboutActivity about = start(AboutActivity.class);
        ListView list = (ListView) about.findViewById(R.id.about_list);
        // Row 0 holds the version and row 1 the EULA entry tagged with it; clicking rows 1 and 2
        // opens the EULA and the privacy policy in text dialogs whose messages start with their
        // titles.
        assertEquals("1.1.11", rowValue(list, 0, R.id.about_value));
        assertEquals("v1.1.11 (click to read)", rowValue(list, 1, R.id.about_value));

        list.getAdapter().getView(1, null, list).performClick();
        idle();
        assertTrue(text(dialog(), android.R.id.message).startsWith("End User Licence Agreement"));
        list.getAdapter().getView(2, null, list).performClick();
        idle();
        assertTrue(text(dialog(), android.R.id.message).startsWith("Privacy Policy"));
    }
}
