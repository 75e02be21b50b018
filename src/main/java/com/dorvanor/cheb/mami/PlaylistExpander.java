/*
 * Gathers a playlist's attributes and items, then build() makes the Playlist. Items pile up in
 * call order: entries from setTracks come first, then the withTracks entries that build appends or
 * expands. expand fetches one M3U file and adds its stream entries to the same list. The volatile
 * state is shared by build and by cancel(), which may come from another thread.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen sets the folder (also the id), the modes and, for a fixed playlist,
 * the tracks from its four resource arrays. A playlist manager copies a playlist's attributes and
 * gives withTracks the four arrays already read: build() then fetches each "playlist" entry (an M3U
 * file over HTTP) and puts one STREAM item per entry in its place, on the manager's worker thread.
 * cancel() may come from another thread; build() stops between fetches once cancelled.
 */
public final class PlaylistExpander {
    /**
     * volatile, so a CANCELLED written by cancel() on another thread is seen by the loop in
     * build() without locking.
     */
    private volatile TaskState state = TaskState.PENDING;
    /**
     * Stays null unless the two-argument constructor supplied it; build() then uses folder as the
     * id.
     */
    private String id;
    private String folder = "";
    private String activityClassName = "";
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Filled by setTracks, build and expand, and handed to the Playlist that build() creates.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Null until withTracks is called; build() then adds nothing beyond setTracks' items.
     */
    private String[] files, titles, descriptions, types;

    /**
     * The context is not used, and id stays null, so the folder becomes the playlist id.
     */
    PlaylistExpander(Context context) {
    }

    PlaylistExpander(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /**
     * The asset folder, also the id unless one was given.
     */
    PlaylistExpander setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /**
     * One item per entry of the files array, as the arrays give it; nothing is fetched.
     */
    PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId,
            int typesId) {
        Resources r = context.getResources();
        // The titles, descriptions and types arrays must each be at least as long as files; a
        // shorter one throws ArrayIndexOutOfBoundsException in the loop below.
        String[] files = r.getStringArray(filesId);
        String[] titles = r.getStringArray(titlesId);
        String[] descriptions = r.getStringArray(descriptionsId);
        String[] types = r.getStringArray(typesId);
        // Entries of type PLAYLIST are added as they are here; only build() expands them.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    TrackType.fromString(types[i])));
        }
        return this;
    }

    PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistExpander setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    /**
     * The tracks to expand in build().
     */
    PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * Null when cancelled.
     */
    Playlist build() {
        // Only PENDING moves to RUNNING, so a cancel() that came before build() keeps CANCELLED,
        // and the loop ends before its first entry.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        if (files != null) {
            // Cancel is checked before each entry, so an M3U fetch already running finishes,
            // within its timeouts, before the loop stops.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.fromString(types[i]);
                if (type == TrackType.PLAYLIST) {
                    expand(files[i], titles[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        }
        // A cancel that lands during the last fetch still gives null, even though every entry was
        // handled.
        if (isCancelled()) {
            return null;
        }
        // FINISHED is set before the Playlist is made, so isRunning() is false from here on.
        state = TaskState.FINISHED;
        Playlist playlist = new Playlist(id != null ? id : folder, folder, activityClassName,
                loadMode, items);
        playlist.setPlayOrder(playOrder);
        playlist.setRepeatMode(repeatMode);
        // Play order and repeat mode are set first, then a SHUFFLE order reorders the playlist
        // right away.
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * Adds one STREAM item per entry of the M3U file at url, titled by its #EXTINF line when it
     * has one and by the playlist's own title otherwise. A file that cannot be fetched adds
     * nothing.
     */
    private void expand(String url, String title, String description) {
        // Entries are collected here and added to items only after the whole file has been read,
        // so a failure partway through adds none of this file's entries.
        List<AudioItem> found = new ArrayList<AudioItem>();
        HttpURLConnection connection = null;
        try {
            URL base = new URL(url);
            connection = (HttpURLConnection) base.openConnection();
            // Each limit is 10 seconds, so a stalled server can hold up build() for roughly that
            // long per connect or read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 adds nothing; the finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line, extinf = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // For example, "#EXTINF:123,Morning News" gives the title "Morning News".
                // "#EXTINF:-1" has no comma, gives null, and the next entry takes the playlist's
                // title.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    extinf = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String streamTitle = extinf != null && extinf.length() > 0 ? extinf : title;
                    // A relative entry resolves against the M3U file's own location, and an
                    // absolute one is kept. A line that forms no valid URL throws
                    // MalformedURLException, an IOException, which drops the whole file.
                    found.add(new AudioItem(new URL(base, line).toString(), streamTitle,
                            description, TrackType.STREAM));
                    // Cleared so that an #EXTINF title applies only to the entry that follows it.
                    extinf = null;
                }
            }
            reader.close();
        } catch (IOException e) {
            // Connect, read and malformed-entry failures all end here with nothing added; build()
            // carries on with the next entry.
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        items.addAll(found);
    }

    void cancel() {
        // Overwrites any state, even FINISHED or RUNNING.
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
