package com.dorvanor.cheb.mami;

import java.util.List;

/**
 * Orders a ChooserHistory's activities by its history of choices.
 */
public interface ChooserHistoryChanger {
    /**
     * Sorts activities (WeightedResolveInfo) in place, setting their weights from
     * historicalRecords (HistoricalRecord, oldest first), which it must not change.
     */
    void sort(List activities, List historicalRecords);
}
