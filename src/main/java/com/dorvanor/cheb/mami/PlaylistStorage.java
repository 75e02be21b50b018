/*
 * Reads and writes one Playlist as a single JSON object in a private app file. toJson and fromJson
 * mirror each other key for key, so a field added to one must be added to the other. load fills
 * playlist and readPlaylist returns it, while save writes the playlist given to the constructor.
 * Callers poll state to learn the outcome.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON under a bare file name in the app's files directory. load throws
 * FileNotFoundException for a missing file and sets lastModified; a file that is not a playlist
 * sets state FAILED, and a cancel sets CANCELLED, without throwing. state is written from the main
 * thread while load runs on a worker.
 */
public final class PlaylistStorage {
    /**
     * volatile, so a CANCELLED set on the main thread stops the read loop running on the worker.
     */
    volatile TaskState state = TaskState.PENDING;
    /** The file's time, in milliseconds since the epoch. */
    long lastModified;
    /**
     * Null until a load succeeds, unless the constructor supplied it; readPlaylist returns null
     * after a failed or cancelled load on a new instance.
     */
    private Playlist playlist;

    PlaylistStorage() {
    }

    /**
     * Used for saving; save needs this playlist, because toJson dereferences it.
     */
    PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    void load(Context context, String filename) throws IOException {
        // Only PENDING becomes RUNNING, so an earlier cancel keeps CANCELLED and the method
        // returns before parsing.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // A missing file throws here, with state already RUNNING and lastModified unchanged.
        FileInputStream in = context.openFileInput(filename);
        String text;
        try {
            // Set before reading, so it holds the file's time even if the load is later cancelled
            // or the file proves malformed.
            lastModified = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Cancel is checked after each chunk is read; a chunk read after a cancel is
            // discarded, and the whole text is ignored below.
            while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                bytes.write(buffer, 0, n);
            }
            // The file is decoded as UTF-8 in one step, matching the encoding save writes.
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }
        // A cancel leaves playlist as it was and state CANCELLED, without an exception.
        if (isCancelled()) {
            return;
        }
        try {
            playlist = fromJson(new JSONObject(text));
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            // Malformed text or a missing required key ends here; the file stays in place and
            // playlist keeps its previous value.
            state = TaskState.FAILED;
        }
    }

    /**
     * The context is unused; this returns whatever load or the constructor left in playlist.
     */
    Playlist readPlaylist(Context context) {
        return playlist;
    }

    void save(Context context, String filename) throws IOException {
        // Set unconditionally, so a save overwrites a CANCELLED or FAILED state.
        state = TaskState.RUNNING;
        String text;
        try {
            // The JSON is built before the file is opened, so a serialisation error leaves the old
            // file untouched.
            text = toJson(playlist).toString();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // Wrapped so callers handle a single exception type for every save failure.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file of that name.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // Reached only after the stream is closed; an IOException from writing leaves state
        // RUNNING.
        state = TaskState.FINISHED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * Key names here must match those fromJson reads. Enums are written by name, so renaming an
     * enum value breaks existing files.
     */
    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", p.getId());
        json.put("folder", p.getFolder());
        json.put("activityClassName", p.getActivityClassName());
        json.put("loadMode", p.getLoadMode().name());
        json.put("playOrder", p.getPlayOrder().name());
        json.put("repeatMode", p.getRepeatMode().name());
        json.put("playbackState", p.getPlaybackState().name());
        // The current index and the play order are stored as plain ints, so a restored playlist
        // resumes with the same position and order.
        json.put("currentIndex", p.getCurrentIndex());
        JSONArray order = new JSONArray();
        for (int index : p.getOrder()) {
            order.put(index);
        }
        json.put("order", order);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : p.getItems()) {
            JSONObject track = new JSONObject();
            track.put("uri", item.getUri());
            track.put("title", item.getTitle());
            track.put("description", item.getDescription());
            track.put("type", item.getTrackType().name());
            track.put("artist", item.getArtist());
            track.put("album", item.getAlbum());
            track.put("year", item.getYear());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * getString, getInt and getJSONArray keys are required and throw JSONException when absent.
     * The optString fields fall back to an empty string, so older files without them still load.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), TrackType.valueOf(track.getString("type")),
                    track.optString("artist"), track.optString("album"), track.optString("year")));
        }
        // activityClassName is optional, while id, folder and loadMode are required.
        Playlist p = new Playlist(json.getString("id"), json.getString("folder"),
                json.optString("activityClassName"),
                PlaylistLoadMode.valueOf(json.getString("loadMode")), items);
        p.setPlayOrder(PlayOrder.valueOf(json.getString("playOrder")));
        p.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        p.setPlaybackState(PlaybackState.valueOf(json.getString("playbackState")));
        // The index is restored before the saved order, and setOrder runs last, after items, play
        // order, repeat mode and playback state are set.
        p.setCurrentIndex(json.getInt("currentIndex"));
        JSONArray order = json.getJSONArray("order");
        int[] saved = new int[order.length()];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = order.getInt(i);
        }
        p.setOrder(saved);
        return p;
    }
}
