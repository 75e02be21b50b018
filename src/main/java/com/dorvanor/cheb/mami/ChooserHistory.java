/*
 * Keeps one shared record per history file name of which activities were chosen for an intent, and
 * orders that intent's matching activities by the record. getInstance registers the instance and
 * queues a one-time read of the file on a single background thread. setIntent loads the matching
 * activities. chooseActivity and setDefaultActivity append a weighted record, which trims the
 * list, queues a write and re-sorts the activities through the history changer before observers
 * are notified. List changes in setIntent and addHistoricalRecord run under instanceLock.
 */
package com.dorvanor.cheb.mami;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistory extends DataSetObservable {
    static final String TAG = ChooserHistory.class.getSimpleName();
    final Context context;
    /**
     * Guards activities, historicalRecords and the read and write flags.
     */
    final Object instanceLock = new Object();
    private final List activities = new ArrayList();
    final List historicalRecords = new ArrayList();
    private Intent historyIntent;
    /**
     * Upper bound on stored records; pruneHistory drops the earliest ones beyond this count.
     */
    private int historySize = 50;
    final Handler handler;
    private ChooserHistoryChanger historyChanger;
    private OnChooseListener observer;
    final String historyFileName;
    /**
     * True at construction and again after each queued write; getInstance queues a read only while
     * this and historyChanged are both true.
     */
    private boolean readPending;
    /**
     * Becomes true once a read has been queued; addHistoricalRecord throws while it is still
     * false.
     */
    private boolean historyRead;
    /**
     * Marks records not yet written; cleared when a write is queued.
     */
    boolean historyChanged;
    private static final Object sRegistryLock = new Object();
    /**
     * Maps each history file name to its single instance; this class only adds entries, so a name
     * keeps its instance for the life of the process.
     */
    private static final Map sRegistries = new HashMap();
    /**
     * A single thread runs reads and writes one at a time in the order they were queued, so a
     * write cannot overtake an earlier read.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    private ChooserHistory(Context context, String historyFileName) {
        this.historyChanger = new DefaultHistoryChanger(this, (byte) 0);
        this.readPending = true;
        this.historyRead = false;
        this.historyChanged = true;
        this.handler = new Handler();
        // The registry is static and long-lived, so it holds the application context rather than
        // the caller's.
        this.context = context.getApplicationContext();
        // Appends the suffix only when missing, e.g. "history" becomes "history.xml"; a null or
        // empty name is kept, and file reads and writes are then skipped.
        if (!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
    }

    public static ChooserHistory getInstance(Context context, String historyFileName) {
        ChooserHistory chooserHistory;
        synchronized (sRegistryLock) {
            // The lookup uses the name as passed, before the .xml suffix is added.
            chooserHistory = (ChooserHistory) sRegistries.get(historyFileName);
            if (chooserHistory == null) {
                chooserHistory = new ChooserHistory(context, historyFileName);
                sRegistries.put(historyFileName, chooserHistory);
            }
            synchronized (chooserHistory.instanceLock) {
                // On first use both flags are true, so the read is queued once; after a write
                // readPending is true again, but historyChanged is false until something sets it.
                if (chooserHistory.readPending && chooserHistory.historyChanged) {
                    chooserHistory.readPending = false;
                    chooserHistory.historyRead = true;
                    if (!TextUtils.isEmpty(chooserHistory.historyFileName)) {
                        sExecutor.execute(new HistoryReadTask(chooserHistory, (byte) 0));
                    }
                }
            }
        }
        return chooserHistory;
    }

    /**
     * Appends a record, trims the list to historySize, queues a write and re-sorts. It throws
     * IllegalStateException if no read was queued first. ArrayList.add always returns true, so
     * this branch always runs.
     */
    private boolean addHistoricalRecord(HistoricalRecord historicalRecord) {
        boolean added;
        synchronized (this.instanceLock) {
            added = this.historicalRecords.add(historicalRecord);
            if (added) {
                this.historyChanged = true;
                this.pruneHistory();
                // Taking instanceLock again while holding it is allowed because Java monitors are
                // reentrant.
                synchronized (this.instanceLock) {
                    if (!this.historyRead) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    // historyChanged was just set above, so a write is queued for every added
                    // record unless the file name is empty.
                    if (this.historyChanged) {
                        this.historyChanged = false;
                        this.readPending = true;
                        if (!TextUtils.isEmpty(this.historyFileName)) {
                            sExecutor.execute(new HistoryWriteTask(this, (byte) 0));
                        }
                    }
                }
                this.updateActivities();
            }
        }
        return added;
    }

    /**
     * Passes the records as a read-only view, so the changer can reorder activities but not alter
     * the history. Does nothing when no activities are loaded.
     */
    final void updateActivities() {
        synchronized (this.instanceLock) {
            if (this.historyChanger != null && !this.activities.isEmpty()) {
                ChooserHistoryChanger changer = this.historyChanger;
                changer.sort(this.activities, Collections.unmodifiableList(this.historicalRecords));
                this.notifyChanged();
            }
        }
    }

    /**
     * Removes from the front, where the earliest records sit, e.g. 53 records with historySize 50
     * remove index 0 three times. Callers hold instanceLock.
     */
    final void pruneHistory() {
        List list = this.historicalRecords;
        int excess = list.size() - this.historySize;
        if (excess <= 0) {
            return;
        }
        this.historyChanged = true;
        for (int i = 0; i < excess; ++i) {
            list.remove(0);
        }
    }

    // Flags the history as modified; always returns true.
    static boolean markHistoryChanged(ChooserHistory history) {
        history.historyChanged = true;
        return true;
    }

    public final int getActivityCount() {
        synchronized (this.instanceLock) {
            return this.activities.size();
        }
    }

    public final ResolveInfo getActivity(int activityIndex) {
        synchronized (this.instanceLock) {
            return ((WeightedResolveInfo) this.activities.get(activityIndex)).resolveInfo;
        }
    }

    /**
     * Matches by reference, not equals, so only the ResolveInfo objects handed out by getActivity
     * are found; any other object gives -1.
     */
    public final int getActivityIndex(ResolveInfo activity) {
        List list = this.activities;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            if (((WeightedResolveInfo) list.get(i)).resolveInfo != activity) continue;
            return i;
        }
        return -1;
    }

    public final void setIntent(Intent intent) {
        synchronized (this.instanceLock) {
            // The same reference counts as no change, which skips a new package query and re-sort.
            if (this.historyIntent == intent) {
                return;
            }
            this.historyIntent = intent;
            // Old activities are dropped before the query; a null intent leaves the list empty and
            // only notifies observers.
            this.activities.clear();
            if (this.historyIntent != null) {
                List<ResolveInfo> list = this.context.getPackageManager().queryIntentActivities(this.historyIntent, 0);
                int size = list.size();
                for (int i = 0; i < size; ++i) {
                    ResolveInfo resolveInfo = list.get(i);
                    this.activities.add(new WeightedResolveInfo(this, resolveInfo));
                }
                this.updateActivities();
            } else {
                this.notifyChanged();
            }
        }
    }

    public final void setOnChooseListener(OnChooseListener listener) {
        this.observer = listener;
    }

    /**
     * Builds an explicit intent for the chosen activity from a copy of the current intent. If the
     * listener's onChoose returns true, the choice is consumed: null is returned and no record is
     * stored. Otherwise a record of weight 1.0 is added.
     */
    public final Intent chooseActivity(int activityIndex) {
        WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) this.activities.get(activityIndex);
        ComponentName componentName = new ComponentName(weightedResolveInfo.resolveInfo.activityInfo.packageName, weightedResolveInfo.resolveInfo.activityInfo.name);
        Intent intent = new Intent(this.historyIntent);
        intent.setComponent(componentName);
        if (this.observer != null) {
            new Intent(intent);
            if (this.observer.onChoose()) {
                return null;
            }
        }
        this.addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), 1.0f));
        return intent;
    }

    public final ResolveInfo getDefaultActivity() {
        synchronized (this.instanceLock) {
            if (!this.activities.isEmpty()) {
                return ((WeightedResolveInfo) this.activities.get(0)).resolveInfo;
            }
            return null;
        }
    }

    /**
     * Records the chosen activity with weight equal to the top activity's weight minus the chosen
     * one's weight plus 5, e.g. top 3.0 and chosen 1.0 give 7.0. The list must hold at least one
     * activity and activityIndex must be in range, since get throws otherwise.
     */
    public final void setDefaultActivity(int activityIndex) {
        WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) this.activities.get(activityIndex);
        WeightedResolveInfo weightedResolveInfo2 = (WeightedResolveInfo) this.activities.get(0);
        float f = weightedResolveInfo2 != null ? weightedResolveInfo2.weight - weightedResolveInfo.weight + 5.0f : 1.0f;
        ComponentName componentName = new ComponentName(weightedResolveInfo.resolveInfo.activityInfo.packageName, weightedResolveInfo.resolveInfo.activityInfo.name);
        this.addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), f));
    }
}
