/*
 * Checks the rules under the screens directly, without driving any activity. These are the item
 * text round trip, answer checking, level clamping and level thresholds, the recall manager's
 * armed recall, its queue and its due list, id allocation, pack data, the loading of backup files,
 * and success rates. The recall manager comes from the app, and the tests save items into the item
 * preferences themselves before queueing them, so the manager's state carries over between the
 * steps of one test.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.ralrivia.memorize.Screens.app;
import static uk.co.ralrivia.memorize.Screens.waitFor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the screens rest on: items, the recall queue, levels, ids, packs, backups and rates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static RecallManager recallManager() {
        return ((App) app()).getRecallManager();
    }

    private static MemorizeItem saved(String name, String id) {
        // Saves the item so that recall manager calls that look items up by id find it.
        MemorizeItem mi = new MemorizeItem(name, "value", id, "0", "Category");
        mi.save(Utils.getMISP(app()).edit());
        return mi;
    }

    @Test
    public void itemSummaryReadsBackEveryField() {
        MemorizeItem mi = new MemorizeItem("the eye", "l'œil", "7", "3", "French");
        mi.setType(1);
        mi.setSensitivity(1);
        mi.setTimeIntervalLevel(4);
        mi.setNextRecallTime(1234L);
        mi.setPaused(false);
        mi.addAlternateValue("l'oeil");
        mi.addAlternateValue("oeil");
        mi.addRecall(new Recall("5", true));
        mi.addRecall(new Recall("9", false));

        // An item rebuilt from its text form must give the same text back, with its alternates,
        // recall ids, paused flag and level.
        MemorizeItem read = new MemorizeItem("7", mi.toString());
        assertEquals(mi.toString(), read.toString());
        assertEquals("[l'oeil, oeil]", read.getAlternateValues().toString());
        assertEquals("[5, 9]", read.getRecallIds().toString());
        assertFalse(read.isPaused());
        assertEquals(4, read.getTimeIntervalLevel());

        // A category's third field holds the id name of its memory pack. A category with only two
        // fields has no pack, and the method returns null.
        MICategory category = new MICategory("3", "French~7-8~french_body");
        assertEquals("french_body", category.getMempackIdName());
        assertEquals("French~7-8~french_body", category.toString());
        assertNull(new MICategory("4", "Mine~1").getMempackIdName());
    }

    @Test
    public void answersAreTrimmedComparedAtTheSensitivityAndAlternatesCount() {
        MemorizeItem mi = new MemorizeItem("the day", "el día", "1", "0", "Spanish");
        // At the default sensitivity, case, accents and surrounding spaces are all ignored. At
        // sensitivity 1 accents count but case still does not, so "el dia" fails and "EL DÍA"
        // passes until "el dia" is added as an alternate.
        assertTrue(mi.checkAnswer("  EL DIA "));
        mi.setSensitivity(1);
        assertFalse(mi.checkAnswer("el dia"));
        assertTrue(mi.checkAnswer("EL DÍA"));
        mi.addAlternateValue("el dia");
        assertTrue(mi.checkAnswer("el dia"));
        assertFalse(mi.checkAnswer("la noche"));
    }

    @Test
    public void levelsAreClampedAndFollowTheElapsedIntervalThresholds() {
        MemorizeItem mi = new MemorizeItem("a", "b", "1", "0", "c");
        // Levels are clamped to the range 0 to 11: 15 is stored as 11, incrementing at 11 leaves
        // it at 11, and -3 becomes 0.
        mi.setTimeIntervalLevel(15);
        assertEquals(11, mi.getTimeIntervalLevel());
        mi.incrementTimeIntervalLevel();
        assertEquals(11, mi.getTimeIntervalLevel());
        mi.setTimeIntervalLevel(-3);
        assertEquals(0, mi.getTimeIntervalLevel());

        // Thresholds are 85 % of each interval: 20 minutes (level 1) passes at 17.
        assertEquals(0, Utils.getNearestTimeIntervalLevel(app(), 16 * 60000L));
        assertEquals(1, Utils.getNearestTimeIntervalLevel(app(), 18 * 60000L));
        assertEquals(11, Utils.getNearestTimeIntervalLevel(app(), 100L * 24 * 3600000L));
        // An offset of 1.3 stretches the intervals, so 18 minutes no longer reaches the level 1
        // threshold and gives level 0. Level 0 itself has an actual interval of 0.
        Utils.getSettingsSP(app()).edit().putFloat("offsetTimeInterval", 1.3f).apply();
        assertEquals(0, Utils.getNearestTimeIntervalLevel(app(), 18 * 60000L));
        assertEquals(0, Utils.getActualRecallTimeInterval(0));
    }

    @Test
    public void resumeQueuesAFutureRecallOrLowersTheLevelByTheTimeMissed() {
        long now = System.currentTimeMillis();
        MemorizeItem soon = saved("soon", "1");
        soon.setTimeIntervalLevel(2);
        // A recall at level 2 is queued about an hour ahead (3600000 ms, with 5 s of slack). Since
        // it is still in the future, resume keeps the level and arms that time.
        soon.notifyRecall();
        soon.resume(app(), recallManager());
        assertTrue(Math.abs(soon.getNextRecallTime() - now - 3600000L) < 5000);
        assertEquals(soon.getNextRecallTime(), recallManager().getNextRecallTime());
        assertEquals(2, soon.getTimeIntervalLevel());

        // Level 5 is a day: two days missed lowers it by one, four days resets it.
        MemorizeItem late = new MemorizeItem("2", "late~0~v~0~0~c~5~0~" + (now - 2 * 86400000L) + "~true~0~null~");
        late.resume(app(), recallManager());
        assertEquals(4, late.getTimeIntervalLevel());
        MemorizeItem lost = new MemorizeItem("3", "lost~0~v~0~0~c~5~0~" + (now - 4 * 86400000L) + "~true~0~null~");
        lost.resume(app(), recallManager());
        assertEquals(0, lost.getTimeIntervalLevel());
        // Both late items are due, with the most recently resumed item first.
        assertEquals("3,2", recallManager().dueRecallsToString(0));
    }

    @Test
    public void queueArmsTheEarliestRecallAndMovesNearlyDueOnesToTheDueList() {
        long now = System.currentTimeMillis();
        for (String id : new String[]{"1", "2", "3", "4"}) {
            saved("item" + id, id);
        }
        RecallManager manager = recallManager();
        // A recall only 10 s away goes straight to the due list instead of being armed, so nothing
        // is armed and the next time stays 0.
        manager.addRecallToQueue("3", now + 10000L);
        assertEquals("3", manager.dueRecallsToString(0));
        assertEquals(0, manager.getNextRecallTime());
        manager.addRecallToQueue("1", now + 7200000L);
        manager.addRecallToQueue("2", now + 3600000L);
        // The earliest time, one hour ahead, is armed, and the later item waits in the queue in
        // the form "id-time".
        assertEquals(now + 3600000L, manager.getNextRecallTime());
        assertEquals("1-" + (now + 7200000L), manager.recallQueueToString(0));

        // Removing the armed item promotes the next queued one, so the queue becomes empty.
        manager.removeMIFromEverything("2", now + 3600000L);
        assertEquals(now + 7200000L, manager.getNextRecallTime());
        assertEquals("", manager.recallQueueToString(0));

        manager.addRecallToQueue("4", now + 9000000L);
        // A new manager reads back the armed time, the queue and the due list that were stored.
        // Popping the only due id returns it, and a second pop on the empty list returns "".
        RecallManager reopened = new RecallManager(app());
        assertEquals(now + 7200000L, reopened.getNextRecallTime());
        assertEquals("4-" + (now + 9000000L), reopened.recallQueueToString(0));
        assertEquals("3", reopened.dueRecallsToString(0));
        assertEquals("3", reopened.popDueRecallMIId());
        assertEquals("", reopened.popDueRecallMIId());

        // Started with nothing armed and a stored queue whose head is already due.
        saved("item5", "5");
        // Nothing is armed and the stored queue's head is already past, so a new manager moves
        // that item to the due list and clears its stored recall time.
        app().getSharedPreferences("recallmanager", 0).edit().putString("nextrecall", "")
                .putString("recallqueue", "5-" + (now - 1000)).commit();
        assertEquals("5", new RecallManager(app()).dueRecallsToString(0));
        assertEquals(0, new MemorizeItem("5", Utils.getMISP(app())).getNextRecallTime());

        assertFalse(new ScheduledRecall("1", now).equals((Object) null));
        // equals is false for null and for the "id-time" string of the same recall, and true only
        // for a ScheduledRecall with equal fields.
        assertFalse(new ScheduledRecall("1", now).equals((Object) ("1-" + now)));
        assertTrue(new ScheduledRecall("1", now).equals((Object) new ScheduledRecall("1", now)));
    }

    @Test
    public void staggeredItemsComeDueInBatchesAndTheEarliestRecallStaysArmed() {
        long now = System.currentTimeMillis();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            saved("item" + i, "" + i);
            ids.add("" + i);
        }
        RecallManager manager = recallManager();
        // Staggering six new items makes five due at once and arms the rest about six hours ahead
        // (21600000 ms).
        manager.staggerNewMIs(new ArrayList<>(ids.subList(0, 6)));
        assertEquals(5, manager.getNumberOfDueRecalls(0));
        assertTrue(Math.abs(manager.getNextRecallTime() - now - 21600000L) < 5000);

        manager.addRecallToQueue("7", now + 7200000L);
        // Items 8 to 13 add five more due recalls, for 10 in all. The recall already queued two
        // hours ahead stays armed, because it is earlier than the staggered ones.
        manager.staggerNewMIs(new ArrayList<>(ids.subList(7, 13)));
        assertEquals(10, manager.getNumberOfDueRecalls(0));
        assertEquals(now + 7200000L, manager.getNextRecallTime());
    }

    @Test
    public void schedulingReleasesTheQueueWhenEveryQueuedRecallIsDue() throws Exception {
        saved("a", "1");
        RecallManager manager = recallManager();
        manager.basicAddRecallToQueue("1", System.currentTimeMillis());
        // With the only queued recall already due, scheduling must move it to the due list and
        // release the queue.
        manager.externalScheduleNextRecall();

        // A second thread reads the next recall. If the queue were still held, it would still be
        // alive after 2 s and the test would fail.
        Thread reader = new Thread(() -> manager.getNextRecallString());
        reader.start();
        reader.join(2000);
        assertFalse("the recall queue stays locked", reader.isAlive());
        assertEquals("1", manager.dueRecallsToString(0));
    }

    @Test
    public void newIdsFillTheFirstGap() {
        SharedPreferences sp = Utils.getMISP(app());
        sp.edit().putString("0", "a").putString("2", "b").apply();
        // Ids "0" and "2" are taken, so the first gap is "1". Once "1" is used, the next free id
        // is "3".
        assertEquals("1", Utils.getNewId(sp));
        sp.edit().putString("1", "c").apply();
        assertEquals("3", Utils.getNewId(sp));
    }

    @Test
    public void packInfoSetsTypeAndSensitivity() {
        ArrayList<String> info = new ArrayList<>();
        for (MemoryPack pack : Utils.getAllMemoryPacks(app())) {
            info.add(pack.getIdName() + ":" + pack.getType() + pack.getSensitivity() + ":" + pack.getKeys().size());
        }
        // Each entry reads "id name:type sensitivity:number of keys". For example, maths_squares
        // has type 1, sensitivity 0 and three keys.
        assertEquals("[french_body:00:6, german_numbers:00:4, spanish_time:01:3, maths_squares:10:3]", info.toString());
    }

    @Test
    public void backupFilesAreReadBackLineByLineWithSettingsTyped() throws Exception {
        File folder = Files.createTempDirectory("drive").toFile();
        // The drive.appfolder property points at a temp folder that holds the backup files named
        // mis, micategories and settings.
        System.setProperty("drive.appfolder", folder.getPath());
        write(folder, "mis", "4*the cat~0~le chat\n5*\n");
        write(folder, "micategories", "bad line without a separator\n");
        write(folder, "settings", "sound*true\nnotificationledcolor*" + Color.RED + "\nfont*glacial_indifference\nunknown*1\n");
        Utils.getMICategorySP(app()).edit().putString("9", "kept~1").apply();
        // Item "1" exists only before loading, so its absence afterwards shows that the item
        // preferences are replaced rather than merged.
        Utils.getMISP(app()).edit().putString("1", "gone").apply();

        final DriveApi.MetadataBufferResult[] listed = new DriveApi.MetadataBufferResult[1];
        GoogleApiClient client = new GoogleApiClient.Builder(app()).build();
        Drive.DriveApi.getAppFolder(client).listChildren(client).setResultCallback(result -> listed[0] = result);
        waitFor(() -> listed[0] != null);
        ProgressBar progress = new ProgressBar(app(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        BackupUtils.loadBackupFiles(listed[0].getMetadataBuffer(), client,
                Utils.getMISP(app()), Utils.getMISP(app()).edit(), Utils.getMICategorySP(app()), Utils.getMICategorySP(app()).edit(),
                Utils.getRecallSP(app()), Utils.getRecallSP(app()).edit(), Utils.getMemoryPackSP(app()), Utils.getMemoryPackSP(app()).edit(),
                Utils.getSettingsSP(app()), Utils.getSettingsSP(app()).edit(), progress);
        // The test polls until the progress bar reaches 40, which it takes as the end of loading.
        waitFor(() -> progress.getProgress() == 40);

        // Each line is split at "*" into a key and a value. "5*" gives an empty value.
        assertEquals("{4=the cat~0~le chat, 5=}", Utils.getMISP(app()).getAll().toString());
        // The category file only holds a line without the separator, and the stored category "9"
        // is still there afterwards.
        assertEquals("{9=kept~1}", Utils.getMICategorySP(app()).getAll().toString());
        SharedPreferences settings = Utils.getSettingsSP(app());
        assertTrue(settings.getBoolean("sound", false));
        assertEquals(Color.RED, settings.getInt("notificationledcolor", 0));
        assertEquals("glacial_indifference", settings.getString("font", ""));
        // Settings are stored with their types, boolean, int or string, and a key that is not a
        // known setting is dropped.
        assertFalse(settings.contains("unknown"));
    }

    private static void write(File folder, String name, String text) throws Exception {
        try (FileWriter writer = new FileWriter(new File(folder, name))) {
            writer.write(text);
        }
    }

    @Test
    public void successRatesCountOnlyRecallsInRange() {
        long now = System.currentTimeMillis();
        ArrayList<Recall> recalls = new ArrayList<>(Arrays.asList(
                new Recall("1", (now - 20 * 86400000L) + "~false"),
                new Recall("2", now + "~true"),
                new Recall("3", now + "~true"),
                new Recall("4", now + "~false")));
        // Two of the four recalls succeeded, which gives 50. From ten days back (864000000 ms)
        // only the three recent recalls count, and two of those are right, which gives 66.67. A
        // start time after every recall leaves none, and 0/0 gives NaN.
        assertEquals(50f, StatisticUtils.getRecallSuccessRate(recalls), 0.01);
        assertEquals(66.67f, StatisticUtils.getRecallSuccessRateAfterTime(recalls, now - 864000000L), 0.01);
        assertTrue(Float.isNaN(StatisticUtils.getRecallSuccessRateAfterTime(recalls, now + 1)));
    }
}
