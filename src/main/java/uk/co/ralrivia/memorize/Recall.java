/*
 * Records one recall attempt as a timestamp and an optional success flag. It is saved in
 * preferences under its id as "time~success", or as just "time" when success is null, and the
 * second constructor parses that format back.
 */
package uk.co.ralrivia.memorize;

import android.content.SharedPreferences;

public class Recall {

    private long time;
    private String id;
    private Boolean success;
    Recall(String id, Boolean success) {
        this.time = System.currentTimeMillis();
        this.id = id;
        this.success = success;
    }

    Recall(String id, String summary) {
        this.id = id;

        String[] splitSummary = summary.split("~");

        this.time = Long.parseLong(splitSummary[0]);

        // A summary without "~" leaves success null, so "1000" gives time 1000 and no result.
        if (splitSummary.length > 1) {
            this.success = Boolean.parseBoolean(splitSummary[1]);
        }
    }

    public String getId() {
        return this.id;
    }

    public long getTime() {
        return this.time;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    @Override
    public String toString() {
        String summary = "" + time;

        if (this.success != null) {
            summary += "~" + this.success;
        }

        return summary;
    }

    /**
     * Sorts newest first: a later time compares as -1, so the most recent recall goes to the
     * front.
     */
    public int compareTo(Recall comparedRecall) {
        int compareVal;

        if (this.time > comparedRecall.getTime()) {
            compareVal = -1;
        } else if (this.time == comparedRecall.getTime()) {
            compareVal = 0;
        } else {
            compareVal = 1;
        }

        return compareVal;
    }

    public void save(SharedPreferences.Editor recallSPEditor) {
        // apply writes in the background and does not report failures.
        recallSPEditor.putString(this.id, this.toString()).apply();
    }
}
