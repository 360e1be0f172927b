/*
 * Tests the recall loop end to end: an item is added and answered on the recall screen, its next
 * recall is armed as an alarm, firing the alarm makes it due and posts a notification, and tapping
 * that notification opens the recall again. The helper fire stands in for the system: it fires a
 * scheduled alarm, idles the looper and then runs by hand the IntentService that the receiver
 * started, since Robolectric only records the start. Other tests cover a dismissed notification, a
 * reboot, recalls missed while the app was away, and the interval offset that follows the success
 * rate.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralrivia.memorize.Screens.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Recalls, alarms, the notification, boot, missed recalls and the interval offset. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {

    private static MemorizeItem item(String id) {
        // Reads the item afresh from the item preferences each time, so changes saved by the app
        // are seen.
        return new MemorizeItem(id, Utils.getMISP(app()));
    }

    private static RecallManager recallManager() {
        return ((App) app()).getRecallManager();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarm as the system would and runs the service its receiver starts. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The shadow alarm manager only records the pending intent, so the broadcast is delivered
        // here and the looper is idled to let the receiver run.
        alarms().fireAlarm(alarm);
        idle();
        runStartedService();
    }

    static void runStartedService() {
        // Robolectric records started services without creating them. The last started intent is
        // resolved by its class name to an IntentService subclass, and that service is built and
        // handed the intent synchronously. A missing or unknown service fails the test.
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", service);
        try {
            Class<? extends android.app.IntentService> type = Class.forName(service.getComponent().getClassName())
                    .asSubclass(android.app.IntentService.class);
            Robolectric.buildIntentService(type, service).create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first posted notification is checked; null means none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Adds an item through the app and answers its first recall right; its next one is queued. */
    private static MainActivity learnOneItem() throws Exception {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");
        RecallActivity recall = startNext(RecallActivity.class);
        // The spaces around the answer show that it is trimmed before it is checked.
        answer(recall, " le chat ");
        // The helper returns only once the next recall is armed and the recall screen is
        // finishing, so later alarm lookups find the scheduled recall.
        waitFor(() -> recallManager().getNextRecallTime() != 0);
        waitFor(recall::isFinishing);
        return main;
    }

    @Test
    public void rightAnswerSavesRecallRaisesLevelAndQueuesNext() throws Exception {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");
        RecallActivity recall = startNext(RecallActivity.class);
        answer(recall, " le chat ");
        assertEquals("Correct!", text(recall, R.id.recall_answer_text));
        assertNotNull(((android.widget.ImageView) recall.findViewById(R.id.recall_tick_cross_image)).getDrawable());
        waitFor(recall::isFinishing);

        MemorizeItem cat = item("0");
        // One right answer raises the level from 0 to 1 and stores a successful recall. The next
        // recall is 20 minutes ahead (20 × 60000 ms, with 5 s of slack), and that same time is
        // both the manager's next recall and the alarm's trigger.
        assertEquals(1, cat.getTimeIntervalLevel());
        assertEquals(Boolean.TRUE, new Recall(cat.getRecallIds().get(0), Utils.getRecallSP(app()).getString(cat.getRecallIds().get(0), "")).getSuccess());
        long expected = System.currentTimeMillis() + 20 * 60000L;
        assertTrue(Math.abs(cat.getNextRecallTime() - expected) < 5000);
        assertEquals(cat.getNextRecallTime(), recallManager().getNextRecallTime());
        assertEquals(cat.getNextRecallTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("", recallManager().dueRecallsToString(0));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void quittingDuringTheRightAnswerFeedbackLeavesOnce() throws Exception {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");
        addItem(main, "the dog", "le chien", null);
        // Drains every start that has been recorded, so that only starts made after the close are
        // seen.
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        RecallActivity recall = start(RecallActivity.class);
        answer(recall, text(recall, R.id.recall_name_text).equals("the cat") ? "le chat" : "le chien");
        waitFor(() -> recallManager().getNextRecallTime() != 0);
        // Closing during the feedback for a right answer must start exactly one activity. Sleeping
        // 1.5 s then lets any delayed step run, and no second start may follow.
        clickView(recall, R.id.close_recall_action_bar_button);
        assertEquals(RecallActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(1500);
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void wrongAnswerShowsValueResetsLevelAndAsksAgain() throws Exception {
        learnOneItem();
        MemorizeItem cat = item("0");
        // The alarm is fired and the notification tapped, so the item is answered wrongly on a
        // fresh recall screen.
        fire(alarms().peekNextScheduledAlarm());
        notification().contentIntent.send();
        idle();
        RecallActivity recall = startNext(RecallActivity.class);
        answer(recall, "le chien");

        assertTrue(text(recall, R.id.recall_answer_text).endsWith("le chat"));
        assertEquals("Try again", text(recall, R.id.recall_check_button));
        cat = item("0");
        // A wrong answer resets the level to 0 and stores a second recall. "Try again" puts the
        // item back on the due list, and the next recall screen asks the same item.
        assertEquals(0, cat.getTimeIntervalLevel());
        assertEquals(2, cat.getRecallIds().size());
        clickView(recall, R.id.recall_check_button);
        assertEquals("0", recallManager().dueRecallsToString(0));
        assertEquals("the cat", text(startNext(RecallActivity.class), R.id.recall_name_text));
    }

    @Test
    public void leavingWithoutAnswerPutsItemBackAsDue() {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");
        org.robolectric.android.controller.ActivityController<RecallActivity> recall =
                Robolectric.buildActivity(RecallActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        assertEquals("", recallManager().dueRecallsToString(0));
        // Leaving the screen by pause and stop without answering puts the item back on the due
        // list and finishes the activity.
        recall.pause().stop();
        assertEquals("0", recallManager().dueRecallsToString(0));
        assertTrue(recall.get().isFinishing());
    }

    @Test
    public void soundSettingPlaysRightAndWrongSounds() {
        MainActivity main = startMain();
        Utils.getSettingsSP(app()).edit().putBoolean("sound", true).apply();
        addItem(main, "the cat", "le chat", "French");
        RecallActivity recall = startNext(RecallActivity.class);
        answer(recall, "le chien");
        // The sound pool is a private field, so it is read by reflection to check which sound
        // resources were played.
        android.media.SoundPool pool = ReflectionHelpers.getField(recall, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.wrong_sound));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.right_sound));
    }

    @Test
    public void alarmMakesItemDueAndNotifiesTapOpensRecall() throws Exception {
        learnOneItem();
        // The vibrate and LED settings are stored before the alarm fires, so the notification is
        // built with them.
        Utils.getSettingsSP(app()).edit().putBoolean("notificationvibrate", true).putInt("notificationledcolor", Color.RED).apply();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(item("0").getNextRecallTime(), alarm.getTriggerAtMs());

        fire(alarm);
        // Firing the alarm clears the item's stored recall time and moves it to the due list. The
        // notification then counts one due item.
        assertEquals(0, item("0").getNextRecallTime());
        assertEquals("0", recallManager().dueRecallsToString(0));
        Notification notification = notification();
        assertEquals("Memorize", shadowOf(notification).getContentTitle().toString());
        assertEquals("1 things to recall", shadowOf(notification).getContentText().toString());
        assertEquals(Color.RED, notification.ledARGB);
        assertNotNull(notification.vibrate);

        notification.contentIntent.send();
        idle();
        RecallActivity recall = startNext(RecallActivity.class);
        assertEquals("the cat", text(recall, R.id.recall_name_text));
    }

    @Test
    public void dismissingNotificationPostponesItFourHours() throws Exception {
        learnOneItem();
        fire(alarms().peekNextScheduledAlarm());
        Notification notification = notification();
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        notification.deleteIntent.send();
        idle();
        runStartedService();
        ShadowAlarmManager.ScheduledAlarm update = alarms().peekNextScheduledAlarm();
        // Sending the delete intent starts a service that arms an alarm about four hours ahead (4
        // × 3600000 ms, with 5 s of slack). Firing it posts the same count again.
        assertTrue(Math.abs(update.getTriggerAtMs() - System.currentTimeMillis() - 4 * 3600000L) < 5000);

        fire(update);
        assertEquals("1 things to recall", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void bootSchedulesAllRecallsAgain() throws Exception {
        MainActivity main = learnOneItem();
        addItem(main, "the dog", "le chien", null);
        shadowOf(app()).getNextStartedActivity();
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Every alarm is cancelled, as a reboot would clear them, so any alarm found afterwards
        // was armed by the boot handling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        runStartedService();
        // After boot the dog, item "1", which was never answered, is due, and the cat's recall
        // time is armed again.
        assertEquals("1", recallManager().dueRecallsToString(0));
        assertEquals(item("0").getNextRecallTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void missedRecallIsScheduledAgainOnResume() throws Exception {
        MainActivity main = learnOneItem();
        // 40 minutes pass: the stored recall time is moved back instead of the clock.
        MemorizeItem cat = item("0");
        // The recall of the level 1 item was due 20 minutes ahead, so moving it 40 minutes back
        // puts it 20 minutes in the past. Pausing and resuming the main screen then must find it
        // missed, make it due and clear its stored time.
        cat.setNextRecallTime(cat.getNextRecallTime() - 40 * 60000L);
        cat.save(Utils.getMISP(app()).edit());
        main.onPause();
        main.onResume();
        assertEquals("0", recallManager().dueRecallsToString(0));
        assertEquals(0, item("0").getNextRecallTime());
    }

    @Test
    public void offsetFollowsTenDaySuccessRateAtMostEvery7Hours() throws Exception {
        learnOneItem();
        startMain();
        // Right after the first start the offset is still the neutral 1.
        assertEquals(1f, Utils.getSettingsSP(app()).getFloat("offsetTimeInterval", 1), 0.001);

        // 8 hours pass since the last calculation.
        android.content.SharedPreferences settings = Utils.getSettingsSP(app());
        // Moving the time of the last calculation back 8 hours passes the 7-hour limit, so the
        // next start calculates again, and with the one right recall the offset becomes 1.1. An
        // immediate further start finds the limit not passed and leaves it at 1.1.
        settings.edit().putLong("offsetCalculated", settings.getLong("offsetCalculated", 0) - 8 * 3600000L).apply();
        startMain();
        assertEquals(1.1f, Utils.getSettingsSP(app()).getFloat("offsetTimeInterval", 1), 0.001);
        startMain();
        assertEquals(1.1f, Utils.getSettingsSP(app()).getFloat("offsetTimeInterval", 1), 0.001);
    }
}
