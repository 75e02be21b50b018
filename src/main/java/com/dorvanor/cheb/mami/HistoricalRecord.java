/*
 * Value object for one history entry, built from a component or from the string form stored in the
 * history file. Its value equality lets sets drop duplicates.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;

/**
 * One choice in a ChooserHistory: the activity chosen, when, and its weight.
 */
public final class HistoricalRecord {
    public final ComponentName activity;
    public final long time;
    public final float weight;

    public HistoricalRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    /**
     * activity is the flattened form written to the history file.
     */
    public HistoricalRecord(String activity, long time, float weight) {
        // unflattenFromString returns null for a string it cannot parse, so activity may be null,
        // and equals and hashCode allow for that.
        this(ComponentName.unflattenFromString(activity), time, weight);
    }

    /**
     * Records are equal when all three values are, so a record read twice is kept once.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HistoricalRecord other = (HistoricalRecord) obj;
        return (activity == null ? other.activity == null : activity.equals(other.activity))
                && time == other.time
                && Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public final int hashCode() {
        int result = 31 + (activity == null ? 0 : activity.hashCode());
        // Folding the high 32 bits into the low ones makes times that differ only in their upper
        // half hash differently.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return 31 * result + Float.floatToIntBits(weight);
    }
}
