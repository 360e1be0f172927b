package uk.co.ralrivia.memorize;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Keeps upcoming recalls sorted by time. The single recall armed with the alarm manager is held in
 * nextRecall and is never in recallQueue. Recalls already due sit in dueRecallMIIds, one entry per
 * id.
 */
public class RecallManager {
    private ArrayList<ScheduledRecall> recallQueue = new ArrayList<>();
    // the queue of upcoming recalls
    private SharedPreferences recallQueueSP;
    // the sharedpreferences to write the recall variables to
    private SharedPreferences.Editor recallQueueSPEditor;
    // the editor of recallQueueSP
    private ArrayList<String> dueRecallMIIds = new ArrayList<>();
    // the queue of recalls that are due
    private AlarmManager alarmManager;
    // the system alarm manager that stores and dispatches the recall requests to uk.co.ralrivia.memorize.RecallReceiver (which starts uk.co.ralrivia.memorize.RecallIntentService)
    private Context context;
    // the context of whatever created this instance
    private ScheduledRecall nextRecall;
    // the next recall that has been scheduled with Android's system
    private NotificationManager notificationManager;
    private SharedPreferences settingsSP;
    private SharedPreferences.Editor settingsSPEditor;
    private SharedPreferences MISP;
    private SharedPreferences.Editor MISPEditor;
    private PendingIntent notificationPendingIntent;

    /**
     * Acts as a lock flag. It starts taken, and the constructor releases it as its last step.
     * Every method that calls waitInLine must set it back to false on every return path, or later
     * callers spin forever.
     */
    private boolean inUse = true;
    /**
     * Callers that already hold inUse must pass INTERNAL_USE. EXTERNAL_USE would make the method
     * wait on the flag its own caller holds, and it would never return.
     */
    public static final int EXTERNAL_USE = 0, INTERNAL_USE = 1;


    // creates the manager for the queue of scheduled recalls
    public RecallManager(Context context) {
        // Stored keys are "recallqueue" ("id-time,id-time"), "nextrecall" ("id-time") and
        // "duerecalls" ("id,id"). An id containing "-" or "," would not parse back.
        recallQueueSP = context.getSharedPreferences("recallmanager", Context.MODE_PRIVATE); // get the sharedpreferences to write the recall queue to
        recallQueueSPEditor = recallQueueSP.edit();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // get the system's alarm manager
        recallQueue = recallQueueFromString(recallQueueSP.getString("recallqueue", "")); // get the queue in string form and convert it to the recallQueue array
        // A stored "" or "null" has no "-", so the split gives one part and nextRecall becomes
        // null.
        nextRecall = scheduledRecallFromString(recallQueueSP.getString("nextrecall", ""));
        readDueRecallMIIdsFromString(recallQueueSP.getString("duerecalls", ""));
        // Context and the item store must be set before scheduleNextRecall, because building the
        // alarm's pending intent needs the context and marking due items needs MISP.
        this.context = context; // get context so the RecallReceiver class, etc can be made etc
        MISP = Utils.getMISP(context);
        MISPEditor = MISP.edit();
        // Nothing is armed after a restore, so the earliest queued recall is armed here.
        if (nextRecall == null) scheduleNextRecall();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        settingsSP = Utils.getSettingsSP(context);
        settingsSPEditor = settingsSP.edit();
        Intent notificationIntent = new Intent(context, RecallActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code -2 here is for an activity intent. The "update" broadcast also uses -2, but
        // as a broadcast, so the two do not replace each other.
        notificationPendingIntent = PendingIntent.getActivity(context, -2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        inUse = false;
    }

    // waits in line so no calls jump in the way of others
    public void waitInLine() {
        // Polls every 50 ms until the holder clears inUse, then takes it.
        if (inUse) {
            while(inUse) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException e) {
                }
            }
        }
        inUse = true;
    }

    public void addToRecallQueueIsKosher(String MIId) {
    }

    // adds the recall to the queue without sorting or saving it
    public void basicAddRecallToQueue(String MIId, long time) {
        // Neither sorts nor saves. The caller must sort before anything relies on
        // recallQueue.get(0) being the earliest.
        waitInLine();
        recallQueue.add(new ScheduledRecall(MIId, time));
        inUse = false;
    }

    /**
     * Use this to add a recall to the recall queue
     */
    public void addRecallToQueue(String MIId, long time) {
        waitInLine();
        recallQueue.add(new ScheduledRecall(MIId, time));
        sortRecallQueue();

        // A recall no earlier than the armed one only needs saving. An earlier one must take over
        // the alarm, and scheduleNextRecall puts the old nextRecall back in the queue.
        if (nextRecall != null && time >= nextRecall.getTime()) {
            saveRecallQueue();
        } else {
            scheduleNextRecall();
        }
        inUse = false;
    }

    public void removeMultipleMIs(ArrayList<String> deadMIIds) {
        waitInLine();

        ArrayList<ScheduledRecall> newRecallQueue = new ArrayList<ScheduledRecall>();

        // remove from the recall queue
        for (ScheduledRecall recall : recallQueue) {
            if (!deadMIIds.contains(recall.getMIId())) newRecallQueue.add(recall);
        }
        recallQueue = newRecallQueue;

        // remove from the due recalls queue
        ArrayList<String> newDueRecalls = new ArrayList<String>();
        for (String MIId : dueRecallMIIds) if (!deadMIIds.contains(MIId)) newDueRecalls.add(MIId);
        dueRecallMIIds = newDueRecalls;

        // The armed alarm for a removed item is cancelled, and the next earliest is armed in its
        // place.
        if (nextRecall != null && deadMIIds.contains(nextRecall.getMIId())) {
            // remove from the next recall
            alarmManager.cancel(getRecallPendingIntent(nextRecall.getMIId()));
            nextRecall = null;
            scheduleNextRecall();
        }

        save();

        inUse = false;
    }

    /**
     * removes a recall from the due recalls queue
     */
    public void removeRecallFromDueRecallQueue(String MIId) {
        // Does not wait for inUse, so it is only called by methods that already hold it.
        if (dueRecallMIIds.contains(MIId)) {
            dueRecallMIIds.remove(MIId);
            saveDueRecallMIIds();
        }
    }

    /**
     * Returns the names, not the ids, of ids listed more than once among due recalls.
     */
    public ArrayList<String> dueRecallsHasDuplicates() {
        waitInLine();
        ArrayList<String> duplicates = new ArrayList<String>();
        ArrayList<String> newList = new ArrayList<String>(dueRecallMIIds.size());
        for (String MIId : dueRecallMIIds) {
            if (!newList.contains(MIId)) newList.add(MIId);
            else duplicates.add(new MemorizeItem(MIId, MISP).getName());
        }
        inUse = false;
        return duplicates;
    }

    public ArrayList<String> recallQueueHasDuplicates() {
        waitInLine();
        ArrayList<String> newList = new ArrayList<String>(recallQueue.size());
        ArrayList<String> duplicates = new ArrayList<String>();
        for (ScheduledRecall recall : recallQueue) {
            String MIId = recall.getMIId();
            if (!newList.contains(MIId)) newList.add(MIId);
            else duplicates.add(new MemorizeItem(MIId, MISP).getName());
        }
        inUse = false;
        return duplicates;
    }

    /**
     * An unpaused item counts as missing only if it is absent from the queue, the due list and
     * nextRecall.
     */
    public ArrayList<MemorizeItem> miMissingFromRecallQueue() {
        waitInLine();
        ArrayList<String> recallQueueMIIds = new ArrayList<String>();
        ArrayList<MemorizeItem> missingMIs = new ArrayList<MemorizeItem>();
        Map<String, ?> MIs = Utils.getMISP(context).getAll();
        for (ScheduledRecall recall : recallQueue) recallQueueMIIds.add(recall.getMIId());
        for (String MIId : MIs.keySet()) {
            MemorizeItem MI = new MemorizeItem(MIId, (String) MIs.get(MIId));
            if (!MI.isPaused() && !(recallQueueMIIds.contains(MIId) || dueRecallMIIds.contains(MIId) || (nextRecall != null && nextRecall.getMIId().equals(MIId)))) missingMIs.add(MI);
        }
        inUse = false;
        return missingMIs;
    }

    public void removeMIFromEverything(String MIId, long nextRecallTime) {
        waitInLine();
        // The passed time must equal the queued entry's time, since removal relies on
        // ScheduledRecall equality with a freshly built instance.
        removeRecallFromQueue(MIId, nextRecallTime); // remove from the recall queue
        removeRecallFromDueRecallQueue(MIId); // remove from the due recall queue
        if (nextRecall != null && nextRecall.getMIId().equals(MIId)) {
            // remove from the next recall
            alarmManager.cancel(getRecallPendingIntent(MIId));
            nextRecall = null;
            scheduleNextRecall();
        }
        // Refreshes the due count, or clears the notification when none are left.
        updateNotification(RecallManager.INTERNAL_USE);
        save();
        inUse = false;
    }

    // adds an ID of an MI that needs to be recalled
    private void addMIIdToDueRecalls(String MIId) {
        // Keeps dueRecallMIIds free of duplicates; a repeated id is ignored.
        if (!dueRecallMIIds.contains(MIId)) {
            dueRecallMIIds.add(MIId);
        }
    }

    /**
     * handles a recall received from the alarm manager; "update" only refreshes the notification
     */
    public void receivedRecall(String recallMIId) {
        waitInLine();
        // "update" is the postpone alarm's id and only refreshes the notification.
        if (!recallMIId.equals("update")) {
            addMIIdToDueRecalls(recallMIId); // add the recall to the current recalls queue
            nextRecall = null;
            MemorizeItem MI = new MemorizeItem(recallMIId, MISP);
            // A next recall time of 0 marks the item as due rather than scheduled.
            MI.setNextRecallTime(0);
            MI.save(MISP.edit());
            scheduleNextRecall(); // load the next recall
        }
        updateNotification(RecallManager.INTERNAL_USE);
        inUse = false;
    }

    public boolean checkForMissedRecalls() {
        waitInLine();
        ArrayList<MemorizeItem> MIs = Utils.getAllMIs(MISP);
        for (MemorizeItem MI : MIs) {
            if (MI.hasMissedRecall()) {
                // A single missed recall rebuilds every queue from the stored items.
                rescheduleAllRecalls(RecallManager.INTERNAL_USE);
                inUse = false;
                return true;
            }
        }
        inUse = false;
        return false;
    }

    /**
     * Same as addInstantDueRecall but without saving. An id already due keeps its current
     * position.
     */
    public void basicAddInstantDueRecall(String MIId) {
        waitInLine();
        if (dueRecallMIIds.size() != 0) {
            // if the due recalls queue isnt empty add it to the top
            if(!dueRecallMIIds.contains(MIId)) { // cover against duplicate
                dueRecallMIIds.add(0, MIId);
            }
        } else {
            // otherwise just add it to the queue
            addMIIdToDueRecalls(MIId);
        }
        inUse = false;
    }

    // adds a new recall to the start of the due recalls queue
    public void addInstantDueRecall(String MIId, int flag) {
        boolean externalUse = (flag == EXTERNAL_USE);
        if (externalUse) waitInLine();

        if (dueRecallMIIds.size() != 0) {
            // if the due recalls queue isnt empty add it to the top
            if(!dueRecallMIIds.contains(MIId)) { // cover against duplicate
                dueRecallMIIds.add(0, MIId);
            }
        } else {
            // otherwise just add it to the queue
            addMIIdToDueRecalls(MIId);
        }
        saveDueRecallMIIds();
        if (externalUse) inUse = false;
    }
    /**
     * pops the first recall in the due recalls queue
     */
    public String popDueRecallMIId() {
        waitInLine();
        // Returns "" when nothing is due.
        String recallMIId = "";
        if (dueRecallMIIds.size() > 0) {
            recallMIId = dueRecallMIIds.get(0);
            dueRecallMIIds.remove(0);
            saveDueRecallMIIds();
        }
        inUse = false;
        return recallMIId;
    }

    public int getNumberOfDueRecalls(int flag) {
        boolean externalUse = (flag == EXTERNAL_USE);
        if (externalUse) {
            waitInLine();
            // Releases straight away, so the size is read after the flag is cleared.
            inUse = false;
        }
        return dueRecallMIIds.size();
    }

    // returns a string of the next scheduled recall
    public String getNextRecallString() {
        waitInLine();
        if (nextRecall != null) {
            inUse = false;
            return nextRecall.toString();
        } else {
            inUse = false;
            return "null";
        }
    }

    /**
     * Clears the recall queue and reloads all MIs needing recalls using their nextRecallTimes
     */
    public void rescheduleAllRecalls(int flag) {
        boolean externalUse = (flag == EXTERNAL_USE);
        if (externalUse) waitInLine();

        // Everything is rebuilt from each item's stored next recall time, so existing queue
        // contents are discarded and the armed alarm is cancelled.
        recallQueue.clear();
        dueRecallMIIds.clear();
        if (nextRecall != null) {
            alarmManager.cancel(getRecallPendingIntent(nextRecall.getMIId()));
            nextRecall = null;
        }

        // An item due at now+15 s goes straight to the due list; one at now+25 s is queued.
        long currentTime = System.currentTimeMillis() + 20000; // recalls due within 20 seconds count as due now
        Map<String, ?> MIs = MISP.getAll();
        for (String MIId : MIs.keySet()) { // loop through the set of all MIs
            MemorizeItem MI = new MemorizeItem(MIId, (String) MIs.get(MIId)); // get an MI object
            long nextRecallTime = MI.getNextRecallTime(); // get the MI's next recall time

            // Paused items are left out of every queue.
            if (!MI.isPaused()) {
                if (nextRecallTime <= currentTime) {
                    addMIIdToDueRecalls(MI.getId());
                    MI.setNextRecallTime(0);
                    MI.save(MISPEditor);
                } else {
                    recallQueue.add(new ScheduledRecall(MIId, MI.getNextRecallTime())); // otherwise add it to the recall queue
                }
            }
        }

        sortRecallQueue();
        scheduleNextRecall();
        updateNotification(RecallManager.INTERNAL_USE);
        if (externalUse) inUse = false;
    }


    // schedules new MIs in batches of five, each batch six hours after the previous one
    public void staggerNewMIs(ArrayList<String> MIIds) {
        waitInLine();
        long currentTime = System.currentTimeMillis();
        // Twelve ids give ids 0–4 at now (due at once, since newTime equals currentTime), 5–9 at
        // now+6 h and 10–11 at now+12 h.
        long staggerTime = 0;
        int x = 0;
        for (String MIId : MIIds) {
            MemorizeItem MI = new MemorizeItem(MIId, MISP);
            if (x != 0 && x%5 == 0) staggerTime += 21600000; // six hours
            long newTime = currentTime + staggerTime;
            MI.setNextRecallTime(newTime);
            MI.setPaused(false);
            MI.save(MISPEditor);
            // Passes INTERNAL_USE because this method already holds inUse.
            if (newTime == currentTime) addInstantDueRecall(MI.getId(), INTERNAL_USE);
            else recallQueue.add(new ScheduledRecall(MI.getId(), newTime));
            x++;
        }

        sortRecallQueue();
        // The alarm is re-armed only when nothing is armed or a queued recall comes before the
        // armed one; otherwise the queue is only saved.
        if (nextRecall != null && (recallQueue.size() == 0 || recallQueue.get(0).getTime() >= nextRecall.getTime())) {
            saveRecallQueue();
        } else {
            scheduleNextRecall();
        }
        saveDueRecallMIIds();
        inUse = false;
    }

    /**
     * Returns 0 when the id is queued, 1 when it is the armed recall, 2 when it is due, and -1
     * otherwise.
     */
    public int MIIdInRecallQueue(String MIId) {
        waitInLine();
        for (ScheduledRecall recall : recallQueue) {
            if (recall.getMIId().equals(MIId)) {
                inUse = false;
                return 0;
            }
        }
        if (nextRecall != null && nextRecall.getMIId().equals(MIId)) {
            inUse = false;
            return 1;
        } else if (dueRecallMIIds.contains(MIId)) {
            inUse = false;
            return 2;
        } else {
            inUse = false;
            return -1;
        }
    }

    /**
     * Compares by item name, so distinct ids with the same name are reported as duplicates.
     */
    public ArrayList<String> getDuplicatesInSP() {
        waitInLine();
        ArrayList<String> duplicates = new ArrayList<String>();
        ArrayList<String> newList = new ArrayList<String>();
        Map<String, ?> MIs = MISP.getAll();
        for (String MIId : MIs.keySet()) {
            MemorizeItem MI = new MemorizeItem(MIId, (String) MIs.get(MIId));
            if (newList.contains(MI.getName())) {
                duplicates.add(MI+"\n\n");
            } else {
                newList.add(MI.getName());
            }
        }
        inUse = false;
        return duplicates;
    }

    /**
     * gets the pending intent for the specified MIId; the MIId "update" is used to trigger the updating of the notification and gets the request code -2
     */
    private PendingIntent getRecallPendingIntent(String MIId) {
        // Each item's alarm uses its numeric id as the request code, so ids must parse as int.
        // Cancelling rebuilds the same intent and code to match the armed alarm.
        if (MIId.equals("update")) {
            return PendingIntent.getBroadcast(context, -2, getRecallReceiverIntent(MIId), PendingIntent.FLAG_ONE_SHOT);
        } else {
            return PendingIntent.getBroadcast(context, Integer.parseInt(MIId), getRecallReceiverIntent(MIId), PendingIntent.FLAG_ONE_SHOT);
        }
    }

    private Intent getRecallReceiverIntent(String MIId) {
        Intent recallIntent = new Intent(context, RecallReceiver.class);
        recallIntent.putExtra("recallMIId", MIId);
        return recallIntent;
    }

    /**
     * moves recalls that are already due to the due recalls queue and schedules the earliest remaining recall with the alarmmanager
     */
    private void scheduleNextRecall() {
        if (recallQueue.size() > 0) { // if there are recalls in the queue
            ScheduledRecall scheduledRecall = recallQueue.get(0);
            long alarmTime = scheduledRecall.getTime();
            long currentTime = System.currentTimeMillis()+20000; // add 20 seconds
            // Recalls due within the threshold go straight to the due list and are marked with
            // time 0, so the alarm armed afterwards is always in the future.
            while (alarmTime <= currentTime) { // keep adding the quickest recalls to the ready recalls queue whilst they are scheduled to be triggered
                String MIId = scheduledRecall.getMIId();
                MemorizeItem MI = new MemorizeItem(MIId, MISP);
                MI.setNextRecallTime(0);
                MI.save(MISPEditor);
                addMIIdToDueRecalls(MIId);
                recallQueue.remove(0);

                if (recallQueue.size() > 0) {
                    scheduledRecall = recallQueue.get(0);
                } else {
                    // The queue was drained, so there is nothing left to arm.
                    save();
                    return;
                }
                alarmTime = scheduledRecall.getTime();
                // From the second recall on, the threshold is six seconds per due recall instead
                // of the initial 20 s. With 3 due, anything at or before now+18 s is also moved.
                currentTime = System.currentTimeMillis()+(6000*dueRecallMIIds.size());
                // widen the threshold by six seconds for each due recall
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop the alarm may fire anywhere in a 20 s window starting at
                // alarmTime.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alarmTime, 20000, getRecallPendingIntent(scheduledRecall.getMIId()));
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, getRecallPendingIntent(scheduledRecall.getMIId()));
            }
            // The newly armed recall leaves the queue and lives only in nextRecall.
            recallQueue.remove(0);
            if (nextRecall != null) {
                // if nextRecall is not yet empty - prevent nullpointerexceptions
                alarmManager.cancel(getRecallPendingIntent(nextRecall.getMIId())); // cancel the last PendingIntent (if it hasn't been and isn't due to be executed)
                recallQueue.add(nextRecall); // add nextRecall to main queue
            }
            nextRecall = scheduledRecall; // set the current scheduled recall
            // The previous nextRecall was appended at the end, so the queue is re-sorted to keep
            // the earliest first.
            sortRecallQueue();
        }
        save();
    }

    /**
     * Same steps as scheduleNextRecall, but taking and releasing inUse.
     */
    public void externalScheduleNextRecall() {
        waitInLine();
        if (recallQueue.size() > 0) {
            // if there are recalls in the queue
            ScheduledRecall scheduledRecall = recallQueue.get(0);
            long alarmTime = scheduledRecall.getTime();
            long currentTime = System.currentTimeMillis()+20000; // add 20 seconds
            while (alarmTime <= currentTime) { // keep adding the quickest recalls to the ready recalls queue whilst they are scheduled to be triggered
                String MIId = scheduledRecall.getMIId();
                MemorizeItem MI = new MemorizeItem(MIId, MISP);
                MI.setNextRecallTime(0);
                MI.save(MISPEditor);
                addMIIdToDueRecalls(MIId);
                recallQueue.remove(0);

                if (recallQueue.size() > 0) {
                    scheduledRecall = recallQueue.get(0);
                } else {
                    save();
                    inUse = false;
                    return;
                }
                alarmTime = scheduledRecall.getTime();
                currentTime = System.currentTimeMillis()+(6000*dueRecallMIIds.size());
                // widen the threshold by six seconds for each due recall
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alarmTime, 20000, getRecallPendingIntent(scheduledRecall.getMIId()));
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, getRecallPendingIntent(scheduledRecall.getMIId()));
            }
            recallQueue.remove(0);
            if (nextRecall != null) {
                // if nextRecall is not yet empty - prevent nullpointerexceptions
                alarmManager.cancel(getRecallPendingIntent(nextRecall.getMIId()));
                // cancel the last PendingIntent
                recallQueue.add(nextRecall);
                // add nextRecall to main queue
            }
            nextRecall = scheduledRecall;
            sortRecallQueue();
        }
        save();
        inUse = false;
    }

    /**
     * Removes a recall from the recall queue
     */
    private void removeRecallFromQueue(String MIId, long nextRecallTime) {
        // Re-sorts and saves the queue even when nothing matched.
        ScheduledRecall deadScheduledRecall = new ScheduledRecall(MIId, nextRecallTime);
        recallQueue.remove(deadScheduledRecall);
        sortRecallQueue();
        saveRecallQueue();
    }

    public void externalSortRecallQueue() {
        waitInLine();

        Collections.sort(recallQueue, new Comparator<ScheduledRecall>() {
            @Override
            public int compare(ScheduledRecall a, ScheduledRecall b) {
                return a.compareTo(b);
            }
        });
        inUse = false;
    }

    /**
     * sorts the queue so that the shortest times are at the top
     */
    private void sortRecallQueue() {

        Collections.sort(recallQueue, new Comparator<ScheduledRecall>() {
            @Override
            public int compare(ScheduledRecall a, ScheduledRecall b) {
                return a.compareTo(b);
            }
        });
    }

    private ArrayList<ScheduledRecall> recallQueueFromString(String rawQueue) {
        ArrayList<ScheduledRecall> recallQueue = new ArrayList<>();
        // An empty string yields an empty queue. Split on "" would give one empty part that parses
        // to null.
        if (!rawQueue.equals("")) {
            String[] splitQueue = rawQueue.split(",");

            for (String scheduledRecallToAdd : splitQueue) {
                recallQueue.add(scheduledRecallFromString(scheduledRecallToAdd));
            }
        }
        return recallQueue;
    }

    private ScheduledRecall scheduledRecallFromString(String rawScheduledRecall) {
        String[] splitScheduledRecall = rawScheduledRecall.split("-");

        // Any part without exactly one "-" yields null instead of throwing.
        if(splitScheduledRecall.length == 2) {
            return new ScheduledRecall(splitScheduledRecall[0], Long.parseLong(splitScheduledRecall[1]));
        } else {
            return null;
        }

    }

    private void readDueRecallMIIdsFromString(String rawDueRecalls) {
        dueRecallMIIds.clear();
        if (!rawDueRecalls.equals("")) {
            String[] splitDueRecalls = rawDueRecalls.split(",");
            if (splitDueRecalls.length > 0) {
                for (int x = 0; x < splitDueRecalls.length; x++) {
                    Log.v("splitDueRecalls", splitDueRecalls[x]);
                    // Going through addMIIdToDueRecalls drops repeated ids from the stored list.
                    addMIIdToDueRecalls(splitDueRecalls[x]);
                }
            }
        }
    }

    public String recallQueueToString(int flag) {
        boolean externalUse = (flag == EXTERNAL_USE);
        if(externalUse) waitInLine();
        String recallQueueString = "";
        for (ScheduledRecall recall : recallQueue) {
            recallQueueString += recall.getMIId()+"-"+recall.getTime()+",";
        }
        // Drops the trailing comma: entries 3 at 5000 and 7 at 9000 give "3-5000,7-9000".
        if (recallQueueString.length() > 0) recallQueueString = recallQueueString.substring(0, recallQueueString.length()-1);
        if(externalUse) inUse = false;
        return recallQueueString;
    }

    public String dueRecallsToString(int flag) {
        boolean externalUse = (flag == EXTERNAL_USE);
        if(externalUse) waitInLine();
        String dueRecallsString = "";
        for (String recallMIId : dueRecallMIIds) {
            dueRecallsString += recallMIId+",";
        }
        if (dueRecallsString.length() > 0) dueRecallsString = dueRecallsString.substring(0, dueRecallsString.length()-1);
        if(externalUse) inUse = false;
        return dueRecallsString;
    }

    private void save() {
        // save the recall Queue
        recallQueueSPEditor.putString("recallqueue", recallQueueToString(INTERNAL_USE));
        // Writes "" for no next recall; saveNextRecall writes "null". Both read back as null.
        if (nextRecall == null) {
            recallQueueSPEditor.putString("nextrecall", "");
        } else {
            recallQueueSPEditor.putString("nextrecall", nextRecall.toString());
        }
        recallQueueSPEditor.putString("duerecalls", dueRecallsToString(INTERNAL_USE));
        // apply writes asynchronously, so the stored values may briefly lag the in-memory queues.
        recallQueueSPEditor.apply();
    }
    public void externalSave() {
        waitInLine();
        // save the recall Queue
        recallQueueSPEditor.putString("recallqueue", recallQueueToString(INTERNAL_USE));
        if (nextRecall == null) {
            recallQueueSPEditor.putString("nextrecall", "");
        } else {
            recallQueueSPEditor.putString("nextrecall", nextRecall.toString());
        }
        recallQueueSPEditor.putString("duerecalls", dueRecallsToString(INTERNAL_USE));
        recallQueueSPEditor.apply();
        inUse = false;
    }
    private void saveNextRecall() {
        if (nextRecall == null) {
            recallQueueSPEditor.putString("nextrecall", "null");
        } else {
            recallQueueSPEditor.putString("nextrecall", nextRecall.toString());
        }
    }
    public void saveDueRecallMIIds() {
        recallQueueSPEditor.putString("duerecalls", dueRecallsToString(INTERNAL_USE)).apply();
    }
    private void saveRecallQueue() {
        recallQueueSPEditor.putString("recallqueue", recallQueueToString(INTERNAL_USE)).apply();
    }


    public long getNextRecallTime() {
        if (nextRecall != null) {
            return nextRecall.getTime();
        } else {
            return 0;
        }
    }

    public void updateNotification(int flag) {
        boolean externalUse = (flag == EXTERNAL_USE);
        if(externalUse) waitInLine();
        int numberOfDueRecalls = getNumberOfDueRecalls(INTERNAL_USE);
        // Vibrates only when no recall notification is already showing, so re-posting a new count
        // stays silent.
        boolean vibrate = settingsSP.getBoolean("notificationvibrate", false) && !settingsSP.getBoolean("activenotification", false);
        int ledColor = settingsSP.getInt("notificationledcolor", Color.CYAN);
        if (numberOfDueRecalls > 0 ) {
            String notificationMessage = context.getString(R.string.recall_notification_message,numberOfDueRecalls);
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!vibrate) {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(notificationMessage)
                            .setContentIntent(notificationPendingIntent)
                            .setSmallIcon(R.drawable.recall_notification_icon)
                            .setLights(ledColor, 2000, 2000)
                            .setDeleteIntent(getNotificationDismissPendingIntent())
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(notificationMessage)
                            .setContentIntent(notificationPendingIntent)
                            .setSmallIcon(R.drawable.recall_notification_icon)
                            .setLights(ledColor, 2000, 2000)
                            .setDeleteIntent(getNotificationDismissPendingIntent())
                            .setVibrate(new long[]{0L, 200, 150, 200, 999999999}) // vibrate twice for 200 ms
                            .build();
                }
            } else {
                notification = new Notification(R.drawable.recall_notification_icon, notificationMessage, System.currentTimeMillis());
                notification.contentIntent = notificationPendingIntent;
                notification.ledARGB = ledColor;
                notification.ledOffMS = 2000;
                notification.ledOnMS = 2000;
                notification.deleteIntent = getNotificationDismissPendingIntent();
                if (vibrate) {
                    notification.vibrate = new long[]{0L, 250, 250, 250, 999999999};
                }
            }
            // Always id 0, so each call replaces the single recall notification.
            notificationManager.notify(0, notification);
            // Records that the notification is showing; this suppresses vibration on the next
            // update.
            settingsSPEditor.putBoolean("activenotification", true).apply();
        } else {
            notificationManager.cancel(0);
            settingsSPEditor.putBoolean("activenotification", false).apply();
        }
        if(externalUse) inUse = false;
    }

    private PendingIntent getNotificationDismissPendingIntent() {
        Intent intent = new Intent(context, PostponeNotificationReceiver.class);
        // Dismissing the notification sends a broadcast to PostponeNotificationReceiver.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void postponeNotification() {
        waitInLine();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Re-posts the notification after four hours (14,400,000 ms). The "update" id makes
            // receivedRecall only refresh it.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000, 20000, getRecallPendingIntent("update"));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000, getRecallPendingIntent("update"));
        }
        inUse = false;
    }

}
