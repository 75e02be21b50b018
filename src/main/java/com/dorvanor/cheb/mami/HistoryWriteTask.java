/*
 * Takes a copy of the records under the history's lock, then writes them without the lock. The
 * elements and attributes it writes are the ones HistoryReadTask parses, so the file reads back as
 * the same records.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a copy of a ChooserHistory's records to its file, on the history's background thread.
 */
final class HistoryWriteTask implements Runnable {
    final ChooserHistory history;

    HistoryWriteTask(ChooserHistory chooserHistory, byte unused) {
        this.history = chooserHistory;
    }

    @Override
    public final void run() {
        List records;
        synchronized (this.history.instanceLock) {
            // Copying under the lock lets choices be added while the slow write runs, and the
            // write sees one consistent list.
            records = new ArrayList(this.history.historicalRecords);
        }
        FileOutputStream out;
        try {
            // MODE_PRIVATE replaces the existing file, so a write that fails partway leaves a
            // partial file until the next write.
            out = this.history.context.openFileOutput(this.history.historyFileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            return;
        }
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, null);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            int size = records.size();
            for (int i = 0; i < size; ++i) {
                HistoricalRecord record = (HistoricalRecord) records.get(i);
                serializer.startTag(null, "historical-record");
                serializer.attribute(null, "activity", record.activity.flattenToString());
                serializer.attribute(null, "time", String.valueOf(record.time));
                // String.valueOf of a float gives a form that Float.parseFloat reads back to the
                // same value; 0.95f is written as 0.95.
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }
            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        } catch (IOException e) {
            // The history stays in memory; the file is written again after the next choice.
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
