/*
 * Holds one memorized item and its review schedule, and converts it to and from a single
 * "~"-separated string stored under the item's id in a SharedPreferences file. readSummary
 * rebuilds an item from that string and toString writes it back through save or shallowSave, so
 * the two must list the fields in the same order. The interval level indexes the
 * time_intervals_minutes resource to place the next review. resume, pause and the schedule methods
 * pass the item's id and time to the RecallManager, and checkAnswer compares a typed answer with
 * the value and its alternates using a Collator.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MemorizeItem {

    private String id;
    private String name;
    private String value;
    private ArrayList<String> alternateValues = new ArrayList<>();
    private long startTime;
    /**
     * Index into the time_intervals_minutes array; the setter and the increment/decrement methods
     * keep it within 0 to 11.
     */
    private int timeIntervalLevel;
    private String categoryId;
    private String categoryName;
    private int sensitivity;
    private int type;
    private boolean paused;
    /**
     * Ids of Recall entries, looked up in the recall SharedPreferences by getAllRecalls and stored
     * joined by "-".
     */
    private ArrayList<String> recallIds = new ArrayList<>();
    /**
     * Epoch milliseconds of the queued review; 0 means none is queued, which pause sets and
     * hasMissedRecall checks.
     */
    private long nextRecallTime;
    private long lastRecallTime;


    /**
     * A missing entry yields "", which split turns into a single empty field, so only name is set
     * (to "") and every other field keeps its default.
     */
    public MemorizeItem(String id, SharedPreferences MISP) {

        this.id = id;
        readSummary(MISP.getString(id, ""));

    }

    public MemorizeItem(String id, String summary) {

        this.id = id;
        readSummary(summary);
    }

    /**
     * New items start paused at level 0, with both review times left at 0 and the plain string
     * type.
     */
    public MemorizeItem(String name, String value, String id, String categoryId, String categoryName) {

        this.name = name;
        this.value = value;
        this.startTime = System.currentTimeMillis();
        this.id = id;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.timeIntervalLevel = 0;
        this.paused = true;
        this.sensitivity = 0;
        this.type = Utils.MI_TYPE_STRING;

    }

    /**
     * Fields are taken by position, in the order toString writes them, so a field holding "~"
     * shifts every field after it. String.split drops trailing empty strings, so empty fields at
     * the end leave those fields at their defaults.
     */
    private void readSummary(String summary) {

        String[] splitSummary = summary.split("~");

        for (int i = 0; i < splitSummary.length; i++) {

            switch (i) {
                case 0:
                    name = splitSummary[i];
                    break;
                case 1:
                    type = Integer.parseInt(splitSummary[i]);
                    break;
                case 2:
                    value = splitSummary[i];
                    break;
                case 3:
                    startTime = Long.parseLong(splitSummary[i]);
                    break;
                case 4:
                    categoryId = splitSummary[i];
                    break;
                case 5:
                    categoryName = splitSummary[i];
                    break;
                case 6:
                    timeIntervalLevel = Integer.parseInt(splitSummary[i]);
                    break;
                case 7:
                    nextRecallTime = Long.parseLong(splitSummary[i]);
                    break;
                case 8:
                    lastRecallTime = Long.parseLong(splitSummary[i]);
                    break;
                case 9:
                    paused = Boolean.parseBoolean(splitSummary[i]);
                    break;
                case 10:
                    sensitivity = Integer.parseInt(splitSummary[i]);
                    break;
                case 11:
                    // toString writes the word "null" when there are no recall ids.
                    if (!splitSummary[i].equals("null")) {
                        String[] splitRecalls = splitSummary[i].split("-");
                        for (String recallId:splitRecalls) {
                            recallIds.add(recallId);
                        }
                    }
                    break;
                case 12:
                    // split takes a regex, so "$" is escaped to split on the literal character
                    // that toString joins with.
                    String[] rawAlternateValues = splitSummary[i].split("\\$");
                    for (String val:rawAlternateValues) {
                        alternateValues.add(val);
                    }
                    break;
            }
        }

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getTimeIntervalLevel() {
        return timeIntervalLevel;
    }

    public long getLastRecallTime() {
        return lastRecallTime;
    }

    public int getType() {
        return type;
    }

    public ArrayList<String> getRecallIds() {
        return recallIds;
    }

    /**
     * Builds a Recall for each stored id from recallSP, passing "" when the id is missing, and
     * returns the list sorted by Recall's own compareTo.
     */
    public ArrayList<Recall> getAllRecalls(SharedPreferences recallSP) {


        Log.v("recallIds", recallIds.toString());

        ArrayList<Recall> recalls = new ArrayList<>();

        for (String id:recallIds) {
            recalls.add(new Recall(id, recallSP.getString(id, "")));
        }

        Collections.sort(recalls, new Comparator<Recall>() {
            @Override
            public int compare(Recall o1, Recall o2) {
                return o1.compareTo(o2);
            }
        });

        return recalls;
    }

    public long getNextRecallTime() {
        return nextRecallTime;
    }

    public ArrayList<String> getAlternateValues() {
        return alternateValues;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True only when the item is active, a review is queued and that review is more than ten
     * minutes (600000 ms) overdue; a review due 11 minutes ago counts, one due 9 minutes ago does
     * not.
     */
    public boolean hasMissedRecall() {

        return !paused && nextRecallTime != 0 && nextRecallTime < System.currentTimeMillis() - 600000L;
    }

    public void setMIId(String MIId) {
        this.id = MIId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Clamps to the range 0 to 11: 14 becomes 11 and -3 becomes 0.
     */
    public void setTimeIntervalLevel(int level) {
        Log.v("settingTimeIntervalLel", "" + level);

        if (level <= 11) {
            timeIntervalLevel = level;
        } else {
            timeIntervalLevel = 11;
        }
        if (timeIntervalLevel < 0) {
            timeIntervalLevel = 0;
        }
    }

    public void setNextRecallTime(long time) {
        this.nextRecallTime = time;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setAlternateValues(ArrayList<String> newAltVals) {
        alternateValues = newAltVals;
    }

    public void addAlternateValue(String value) {
        alternateValues.add(value);
    }

    public void notifyRecall() {

        this.lastRecallTime = System.currentTimeMillis();
    }

    public void addRecall(Recall recall) {
        recallIds.add(recall.getId());
    }

    /**
     * Stops at 11, and the second check lifts a negative level, such as one read from a stored
     * summary, to 0; -3 becomes -2 and is then lifted to 0.
     */
    public void incrementTimeIntervalLevel() {
        if (timeIntervalLevel < 11) {
            timeIntervalLevel++;
        }

        if (timeIntervalLevel < 0) {
            timeIntervalLevel = 0;
        }
    }

    /**
     * Stops at 0, and also lifts any negative level to 0.
     */
    public void decrementTimeIntervalLevel() {
        if (timeIntervalLevel > 0) {
            timeIntervalLevel--;
        }
        if (timeIntervalLevel < 0) {
            timeIntervalLevel = 0;
        }
    }

    /**
     * Toggles between resume and pause based on the current paused flag.
     */
    public void changeState(Context context, RecallManager recallManager) {

        if (paused) {
            resume(context, recallManager);
        } else {
            pause(context, recallManager);
        }
    }

    /**
     * Reactivates the item, either keeping its original schedule or, if it is overdue, lowering
     * its level and asking for a review at once.
     */
    public void resume(Context context, RecallManager recallManager) {

        int[] intervals = context.getResources().getIntArray(R.array.time_intervals_minutes);

        // Converts the level's minute entry to milliseconds and measures from the last review; an
        // entry of 60 gives 3,600,000 ms, so a review at time T is next due at T + 3,600,000.
        long timeInterval = intervals[timeIntervalLevel] * (1000 * 60);
        long idealRecallTime = lastRecallTime + timeInterval;
        long now = System.currentTimeMillis();

        /*
            Decide how to resume
                1 ) If it would still be scheduled for a future time do that
                1a) add recall to recall queue
                    resume status
                2 ) Else
                    a ) update level according to how missed the resume is
                    b ) resume status
                    c ) instantly schedule the MI and open the recall screen
            Clean up
                1 ) save the changes
         */

        if (idealRecallTime > now) {

            // Still in the future, so the review is queued at the original time and a pause
            // shorter than the interval leaves the schedule unchanged.
            nextRecallTime = idealRecallTime;

            recallManager.addRecallToQueue(id, nextRecallTime);

            paused = false;

            save(Utils.getMISP(context).edit());

        } else {

            // A longer gap gives a bigger drop: with a 60-minute interval, a gap of more than 180
            // minutes resets the level to 0, and a smaller gap lowers it by one.
            long diff = now - lastRecallTime;

            if (diff > 3*timeInterval) {
                setTimeIntervalLevel(0);
            } else {
                decrementTimeIntervalLevel();
            }

            // The last review time is cleared and the state saved before the item is marked due
            // now and the recall screen is opened.
            lastRecallTime = 0;

            paused = false;

            save(Utils.getMISP(context).edit());

            scheduleInstantRecall(context, recallManager);
        }
    }

    /**
     * cancelNextRecall uses nextRecallTime to find the queued entry, so it must run before that
     * time is zeroed.
     */
    public void pause(Context context, RecallManager recallManager) {

        cancelNextRecall(recallManager);

        nextRecallTime = 0;

        paused = true;

        save(Utils.getMISP(context).edit());
    }

    /**
     * Writes the fields in the order readSummary reads them: recall ids joined by "-", or "null"
     * when there are none, and alternate values joined by "$".
     */
    public String toString() {

        String recallIdString;
        if (recallIds.size() > 0) {
            recallIdString = Utils.join(recallIds,"-");
        } else {
            recallIdString = "null";
        }


        String divider = "~";
        String[] attributes = new String[]{name,
                "" + type,
                value,
                "" + startTime,
                categoryId,
                categoryName,
                "" + timeIntervalLevel,
                "" + nextRecallTime,
                "" + lastRecallTime,
                "" + paused,
                "" + sensitivity,
                recallIdString,
                Utils.join(alternateValues, "$")
        };

        String summary = Utils.join(attributes, divider);

        return summary;
    }


    /**
     * Returns now plus the level's minutes scaled by the offsetTimeInterval setting, which
     * defaults to 1; 30 minutes with an offset of 0.5 gives now + 900,000 ms.
     */
    public long getRecallTime(Context context) {

        long recallTimeInterval = (context.getResources().getIntArray(R.array.time_intervals_minutes)[timeIntervalLevel]);
        float offset = Utils.getSettingsSP(context).getFloat("offsetTimeInterval", 1);
        LogUtils.log(recallTimeInterval, "recallTimeInterval");
        return (System.currentTimeMillis() + (long) (recallTimeInterval * 60 * 1000 * offset));
    }

    /**
     * Sets nextRecallTime in memory only; the caller must save for it to persist.
     */
    public void scheduleNextRecall(Context context, RecallManager recallManager) {

        long recallTime = getRecallTime(context);

        nextRecallTime = recallTime;

        recallManager.addRecallToQueue(id, nextRecallTime);

    }

    /**
     * Marks the item due now in the manager and opens RecallActivity; FLAG_ACTIVITY_NEW_TASK is
     * needed when starting an activity from a context that is not an Activity.
     */
    public void scheduleInstantRecall(Context context, RecallManager recallManager) {

        recallManager.addInstantDueRecall(id, RecallManager.EXTERNAL_USE);
        Intent recallIntent = new Intent(context, RecallActivity.class);
        recallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(recallIntent);

    }

    public void cancelNextRecall(RecallManager recallManager) {

        recallManager.removeMIFromEverything(id, nextRecallTime);
    }

    /**
     * Compares trimmed strings with a Collator whose strength is the item's sensitivity
     * (Collator's 0 is PRIMARY and 1 is SECONDARY), so a lower value ignores finer differences
     * such as accents; the first match against the value or any alternate gives true.
     */
    public boolean checkAnswer(String answer) {

        Collator collator = Collator.getInstance();
        collator.setStrength(sensitivity);

        for(byte b : value.getBytes()){
            Log.v("byte",String.format("%02x",b));
        }


        Log.v("actual_value", value);
        Log.v("answer", answer);


        boolean result = collator.compare(value.trim(), answer.trim()) == 0;

        if (!result) {
            for (String val: alternateValues) {
                Log.v("alternate_value", val);
                result = collator.compare(val.trim(), answer.trim()) == 0;
                if (result) break;
            }
        }

        return result;
    }

    /**
     * Writes and applies at once, whereas shallowSave only stages the write so a caller can put
     * many items and apply the editor a single time.
     */
    public void save(SharedPreferences.Editor MISPEditor) {

        MISPEditor.putString(id, toString()).apply();
    }

    public void shallowSave(SharedPreferences.Editor MISPEditor) {

        MISPEditor.putString(id, toString());
    }

    /**
     * Item removal and any category deletion share MISPEditor, which is applied once after the
     * category branch; when the category is left with no items it is deleted through its own
     * killSelf with that same editor.
     */
    public void killSelf(Context context, RecallManager recallManager) {
        /*
            Remove from everywhere
            1 ) remove id from mIIds in category
            2 ) delete MI from mis sp
            3 ) cancel any pending recalls
         */

        SharedPreferences.Editor MISPEditor = context.getSharedPreferences("mis", Context.MODE_PRIVATE).edit();

        SharedPreferences MICategorySP = context.getSharedPreferences("micategories", Context.MODE_PRIVATE);

        MISPEditor.remove(id);


        MICategory micategory = new MICategory(categoryId, MICategorySP.getString(categoryId, ""));
        micategory.removeMIId(id);
        if (micategory.getMIIds().size() == 0) {
            micategory.killSelf(context, Utils.getMICategorySP(context).edit(),
                    MISPEditor, recallManager);
        } else {
            micategory.save(MICategorySP.edit());
        }

        MISPEditor.apply();

        // Runs after the preference changes, using the nextRecallTime still held in memory.
        cancelNextRecall(recallManager);

    }

}
