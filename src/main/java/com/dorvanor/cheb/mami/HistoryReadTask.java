/*
 * Parses the history XML with a pull parser into a list of records, then merges them under the
 * history's lock ahead of the records in memory, dropping duplicates. Only when the merge adds
 * something is the history marked changed. A follow-up is then posted to the history's handler,
 * which prunes under the lock and refreshes the activities outside it.
 */
package com.dorvanor.cheb.mami;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a ChooserHistory's file on its background thread and merges the records into the
 * history; the history is then pruned and re-sorted on the main thread. A missing or unreadable
 * file leaves the history as it is.
 */
final class HistoryReadTask implements Runnable {
    final ChooserHistory history;

    HistoryReadTask(ChooserHistory chooserHistory, byte unused) {
        this.history = chooserHistory;
    }

    @Override
    public final void run() {
        FileInputStream in;
        try {
            in = this.history.context.openFileInput(this.history.historyFileName);
        } catch (FileNotFoundException e) {
            // With no file yet there is nothing to merge and no stream to close.
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int type = XmlPullParser.START_DOCUMENT;
            // Skips the prolog and any text before the root element; an empty document stops at
            // END_DOCUMENT with a null name and fails the check below.
            while (type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
                type = parser.next();
            }
            if (!"historical-records".equals(parser.getName())) {
                return;
            }
            List readRecords = new ArrayList();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!"historical-record".equals(parser.getName())) {
                    // Any element other than a record ends the read and throws away every record
                    // parsed so far.
                    return;
                }
                // Attributes are read by name, so their order in the file does not matter.
                String activity = parser.getAttributeValue(null, "activity");
                long time = Long.parseLong(parser.getAttributeValue(null, "time"));
                float weight = Float.parseFloat(parser.getAttributeValue(null, "weight"));
                readRecords.add(new HistoricalRecord(activity, time, weight));
            }
            synchronized (this.history.instanceLock) {
                // The file's records come first, then the ones added since, newest last; a record
                // in both is kept once.
                Set merged = new LinkedHashSet(readRecords);
                List records = this.history.historicalRecords;
                merged.addAll(records);
                // A merged set the same size as the list in memory means the file added no new
                // record, so nothing is changed or scheduled.
                if (merged.size() == records.size()) {
                    return;
                }
                records.clear();
                records.addAll(merged);
                ChooserHistory.markHistoryChanged(this.history);
                // Pruning and updating run later on the handler's thread, and updateActivities
                // runs after the lock is released.
                this.history.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HistoryReadTask.this.history.instanceLock) {
                            HistoryReadTask.this.history.pruneHistory();
                        }
                        HistoryReadTask.this.history.updateActivities();
                    }
                });
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed file is ignored, as a missing one is.
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
