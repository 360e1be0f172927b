package uk.co.ralrivia.memorize;

/**
 * this class holds the information corresponding to a pending recall, normally this is
 * the MIid and time in ms that this MI will be recalled at.
 *
 */
public class ScheduledRecall {
    /** holds a reference to the ID of the MI. */
    private String MIId;
    /** holds the time that this scheduledrecall will/did happen. */
    private long time;

    /** creates a blank instance of the scheduledrecall class. */
    public ScheduledRecall() {
    }

    /**
     * create a new instance of this class, use the MIid and time as input.
     *
     * @param MIId is the MIid of this scheduledrecall.
     * @param time is the time in ms of this scheduled recall
     */
    public ScheduledRecall(final String MIId, final long time) {
        // no checks are made here; a null MIId is stored as given.
        this.MIId = MIId;
        this.time = time;
    }

    /**
     * simply gets the time of this scheduled recall.
     *
     * @return time of scheduled recall.
     */
    public long getTime() {
        return this.time;
    }

    /**
     * simply gets the id of the MI corresponding to this scheduledrecall.
     *
     * @return id of MI corresponding to this scheduledrecall.
     */
    public String getMIId() {
        return this.MIId;
    }

    /**
     * simply sets the time.
     *
     * @param time is the new time.
     */
    public void setTime(final long time) {
        this.time = time;
    }

    /**
     * compare this scheduledrecall to another scheduledrecall, uses the time to compared.
     *
     * @param comparedRecall is the scheduledrecall being compared against.
     *
     * @return -1 if time is less than comparedRecall's time, 0 if equal, 1 if time is more than comparedRecall time.
     */
    public int compareTo(final ScheduledRecall comparedRecall) {
        int result;

        // compares explicitly instead of subtracting the times. Casting a long difference to int
        // could wrap and give the wrong sign.
        if (this.time > comparedRecall.getTime()) {
            result = 1;
        } else if (this.time == comparedRecall.getTime()) {
            result = 0;
        } else {
            result = -1;
        }

        // ordering uses time only. Two recalls for different MIs at the same time compare as 0,
        // yet equals returns false for them.
        return result;
    }

    /**
     * compare this scheduledrecall to another scheduledrecall to see if they have the same time and MI id.
     *
     * @param comparedRecall is the scheduledrecall being compared against.
     *
     * @return true if time and MI id are the same, otherwise false.
     */
    public boolean equals(final ScheduledRecall comparedRecall) {
        // overload used when the static type is ScheduledRecall; both the time and the MI id must
        // match.
        boolean result;

        if (comparedRecall.getTime() == this.time
            && comparedRecall.getMIId().equals(this.MIId)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * compare this scheduledrecall to another scheduledrecall to see if they have the same time and MI id.
     *
     * @param comparedRecall is the scheduledrecall being compared against.
     *
     * @return true if time and MI id are the same, otherwise false.
     */
    @Override
    public boolean equals(final Object comparedRecall) {
        boolean result;
        ScheduledRecall sr = new ScheduledRecall();

        // null or another type is compared as the blank instance, which matches no recall.
        if (comparedRecall instanceof ScheduledRecall) {
            sr = (ScheduledRecall) comparedRecall;
        }

        // matches the typed overload: equal only when both the time and the MI id are the same.
        if (sr.getTime() == this.time && this.MIId.equals(sr.getMIId())) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * equal recalls have the same MI id and time, and so the same hash.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        // for example, MI id "a1" at time 1500 gives "a1-1500".
        return this.MIId + "-" + this.time;
    }

    /**
     * simply creates a clone of the scheduledrecall, not referencing it at all.
     *
     * @return an exact clone of this scheduledrecall.
     */
    public ScheduledRecall hardClone() {
        // strings are immutable and time is a primitive, so the copy shares no mutable state with
        // the original.
        return new ScheduledRecall(this.MIId, this.time);
    }
}
