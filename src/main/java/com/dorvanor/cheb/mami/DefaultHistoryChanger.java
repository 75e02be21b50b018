/*
 * Scores each candidate activity from the choice history and sorts the list by that score. A map
 * keyed by component name lets each record find its activity. Records are walked from newest to
 * oldest with a shrinking factor, so recent choices count most.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the choices of it, newest first, each older choice counting 0.95 times
 * the next newer one, then sorts heaviest first.
 */
final class DefaultHistoryChanger implements ChooserHistoryChanger {
    private static final float WEIGHT_DECAY = 0.95f;
    private final Map componentToActivity = new HashMap();

    /**
     * Neither argument is kept, so sort reads the history only through its own parameters.
     */
    DefaultHistoryChanger(ChooserHistory chooserHistory, byte unused) {
    }

    @Override
    public final void sort(List activities, List historicalRecords) {
        Map map = this.componentToActivity;
        // Cleared on each call so that components from an earlier sort cannot match.
        map.clear();
        int size = activities.size();
        for (int i = 0; i < size; ++i) {
            WeightedResolveInfo activity = (WeightedResolveInfo) activities.get(i);
            activity.weight = 0.0f;
            ActivityInfo info = activity.resolveInfo.activityInfo;
            map.put(new ComponentName(info.packageName, info.name), activity);
        }
        float recordWeight = 1.0f;
        // With three matching records of weight 1, the newest adds 1.0, the next 0.95 and the
        // oldest 0.9025.
        for (int i = historicalRecords.size() - 1; i >= 0; --i) {
            HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
            WeightedResolveInfo activity = (WeightedResolveInfo) map.get(record.activity);
            // A record for an activity no longer offered is skipped and does not use up a decay
            // step.
            if (activity != null) {
                activity.weight += record.weight * recordWeight;
                recordWeight *= WEIGHT_DECAY;
            }
        }
        // The order comes from WeightedResolveInfo's natural ordering.
        Collections.sort(activities);
    }
}
