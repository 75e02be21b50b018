/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent reads the item,
 * folder and type extras, picks the public directory and MediaStore flag for the type, opens the
 * source with open, copies it with copy and sets the default through RingtoneManager. From Android
 * Q MediaStore creates and owns the file; earlier versions write the file directly and then
 * register it. Every failure ends as an ERROR broadcast through error, and broadcast keeps both
 * results inside this app.
 */
package com.dorvanor.cheb.mami;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an item the default ringtone, notification or alarm sound: the item (an asset under the
 * playlist folder, a local file or a cached remote file) is copied into the matching public
 * directory, registered in MediaStore with the matching flag and set with RingtoneManager.
 * RINGTONE_SET or ERROR is broadcast at the end; a live stream or a file that cannot be read is an
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Senders and receivers must use these exact key strings; the type key is echoed back in both
     * result broadcasts.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dorvanor.cheb.mami.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone, and any type other than notification or alarm also
        // takes the ringtone directory and flag below, while the given value still goes to
        // RingtoneManager.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A null item also produces the live-stream message; typeName puts the kind of sound
            // into it.
            if (item == null || item.getTrackType().isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, typeName(type)));
            }
            String directory;
            String flag;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
            }
            // The last path segment of the uri: for example "audio/intro.mp3" gives "intro.mp3",
            // which also drives the MIME guess and the stored file name.
            String name = new File(item.getUri()).getName();
            // The source is opened before any MediaStore entry or file exists, so an unreadable
            // item fails without leaving anything behind.
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // Guessed from the file extension; it is null for an extension the table does not
            // know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // All four flags are cleared before the chosen one is set, so the entry counts only as
            // that kind of sound and not as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the public directory and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Pending hides the new entry from other apps until the copy below is complete.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy would have closed the input, but it does not run on this path, so the
                // stream is closed here.
                if (uri == null) {
                    in.close();
                    throw new IOException(name);
                }
                // copy closes both streams whether or not it succeeds.
                copy(in, resolver.openOutputStream(uri));
                ContentValues written = new ContentValues();
                written.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing the pending flag publishes the finished file.
                resolver.update(uri, written, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing directory is fine; if it cannot be created, the FileOutputStream
                // below throws.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name in that directory is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the storage volume from the file's path; the DATA
                // column links the entry to the copied file.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(file.getAbsolutePath());
                }
            }
            // Sets the system default for this type to the new MediaStore entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent done = new Intent("com.dorvanor.cheb.mami.SetRingtoneService.RINGTONE_SET");
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            // The type is included, so a receiver can tell which default was changed.
            broadcast(done);
        } catch (IOException e) {
            // The message may be null, for example when IOException carries no detail.
            error(type, e.getMessage());
        } catch (SecurityException e) {
            // Without the right to write the settings, or to external storage.
            error(type, e.getMessage());
        }
    }

    /**
     * An asset is opened from the folder plus its uri, a local file from its path or file: uri,
     * and a remote file from its copy in the audio cache.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            // Assets are looked up under the playlist folder: folder "podcast" and uri "a.mp3"
            // give "podcast/a.mp3". A null or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        if (uri.startsWith("file:")) {
            // A file: uri is reduced to its path.
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        // An absolute path is opened directly; anything else is mapped to its cache path, so a
        // remote item that is not cached fails with FileNotFoundException and becomes an ERROR.
        return new FileInputStream(uri.startsWith("/") ? uri : new AudioCacheMap().createPath(uri));
    }

    /**
     * The nested finally blocks close out before in, and in is still closed if closing out throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Used only to name the kind of sound in the live-stream error message.
     */
    private String typeName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        return getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
    }

    private void error(int type, String message) {
        Intent intent = new Intent("com.dorvanor.cheb.mami.SetRingtoneService.ERROR");
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package means only the app's own receivers get the
        // result.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
