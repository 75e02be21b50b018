/*
 * Runs SetRingtoneService as an IntentService with the three extras a screen sends. It checks both
 * the single broadcast the service answers with and what it leaves in MediaStore and
 * RingtoneManager. The set helper clears earlier broadcasts, runs one intent on the test thread
 * and requires exactly one reply in the default category. An asset item must be copied byte for
 * byte into a row flagged only for the requested kind of sound. A stream, an absent asset or an
 * uncached URL must each give the error broadcast and no row. A URL whose file sits at the
 * AudioCacheMap path is set from those cached bytes.
 */
package com.dorvanor.cheb.mami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends SetRingtoneService what a screen's context menu sends: an item of screen 106381's
 * playlist, its folder and the ringtone type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Serves both as the asset directory the item files are opened under and as the AUDIO_FOLDER
     * extra sent to the service.
     */
    private static final String FOLDER = "Audio106381/playlist_556650_532887_106381";
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist()
    {
        // PlaylistExpander takes the four parallel resource arrays in the order files, titles,
        // descriptions, types.
        return new PlaylistExpander(app).setFolder(FOLDER)
                .setTracks(app, R.array.Audio106381_track_files, R.array.Audio106381_track_titles,
                        R.array.Audio106381_track_descriptions, R.array.Audio106381_track_types)
                .build();
    }

    /**
     * Runs the service and returns the action of the one broadcast it sent.
     */
    private String set(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE", type);
        // Clearing first means the size check counts only this run's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the service's work on the test thread, so everything has finished when
        // it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return sent.get(0).getAction();
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsAnAssetAsEachKindOfSound() throws IOException
    {
        // Item 0 must be an asset, and its file opened under FOLDER gives the bytes the stored
        // sound must equal.
        AudioItem item = playlist().getItem(0);
        assertTrue(item.isAsset());
        byte[] asset = read(app.getAssets().open(FOLDER + "/" + item.getUri()));
        // The three arrays are parallel: index i gives the ringtone type, the directory its row
        // must be in, and the one flag that must read 1.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        ContentResolver resolver = app.getContentResolver();
        for (int i = 0; i < types.length; i++)
        {
            assertEquals("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET", set(item, types[i]));
            // The default sound for this type now points at the new row, so reading from it gives
            // the copied bytes and the row's metadata.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(asset, read(resolver.openInputStream(sound)));
            Cursor row = resolver.query(sound, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(item.getTitle(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(item.getUri(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(dirs[i], row.getString(row.getColumnIndex(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME)));
            for (int j = 0; j < flags.length; j++)
            {
                // Only the flag that matches the current type is 1. For example, with TYPE_ALARM
                // (i = 2), IS_RINGTONE and IS_NOTIFICATION must read 0.
                assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndex(flags[j])));
            }
            row.close();
        }
    }

    @Test
    public void aStreamOrAMissingFileIsAnErrorACachedDownloadIsSet() throws IOException
    {
        Playlist playlist = playlist();
        AudioItem stream = null;
        // Keeps the last playlist item whose track type is a live stream.
        for (int i = 0; i < playlist.size(); i++)
        {
            if (playlist.getItem(i).getTrackType().isLiveStream())
            {
                stream = playlist.getItem(i);
            }
        }
        assertEquals("com.dorvanor.cheb.mami.SetRingtoneService.ERROR", set(stream, RingtoneManager.TYPE_RINGTONE));
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
        assertEquals("com.dorvanor.cheb.mami.SetRingtoneService.ERROR", set(missing, RingtoneManager.TYPE_ALARM));
        // A URL item with nothing in the audio cache has no local bytes to copy, so it must also
        // produce an error.
        AudioItem download = new AudioItem("http://localhost:8000/audio106381/song.wav", "Song", "", TrackType.URL);
        assertEquals("com.dorvanor.cheb.mami.SetRingtoneService.ERROR", set(download, RingtoneManager.TYPE_NOTIFICATION));
        // None of the three failures may leave a row in the external audio table.
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();

        // Once downloaded into the audio cache, the same item is set from its cached copy.
        File cached = new File(new AudioCacheMap().createPath(download.getUri()));
        cached.getParentFile().mkdirs();
        byte[] song = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        FileOutputStream out = new FileOutputStream(cached);
        out.write(song);
        out.close();
        assertEquals("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET", set(download, RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(song, read(app.getContentResolver().openInputStream(sound)));
    }
}
