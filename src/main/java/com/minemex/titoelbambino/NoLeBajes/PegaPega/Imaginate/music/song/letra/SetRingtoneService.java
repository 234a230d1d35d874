/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the extras;
 * setSound chooses the public folder and the file name; openTrack supplies the source stream; and
 * addToMediaStore finds or creates the row whose uri becomes the default. Before Android 10 the
 * bytes are written to the file first and the row points at its path. Any failure or exception
 * ends in the error broadcast.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset
 * from the playlist's folder, a local file or a remote file) into the public folder of that sound
 * type, enters the copy in the MediaStore and sets it as the RingtoneManager default. The outcome
 * is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a missing intent or item, an unknown type or any exception, all of which
        // lead to ACTION_ERROR.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 matches no RingtoneManager type, so a missing extra ends in setSound's default
            // branch.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            if (item != null) {
                try {
                    done = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sent exactly once per intent, whatever the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String fileName = (item.url != null) ? Uri.parse(item.url).getLastPathSegment() : null;
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, fileName);
        // An empty or missing title falls back to the file name.
        String title = (item.title != null && item.title.length() > 0) ? item.title : fileName;
        // From Android 10 the MediaStore owns the public folders: the row is made first, from
        // RELATIVE_PATH and DISPLAY_NAME, and the copy goes through the row's own stream.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        Uri uri;
        // Opened before any folder or row is created, so a source that can't be opened throws
        // before anything is written.
        InputStream in = openTrack(item, folder);
        try {
            if (!scoped) {
                // Before Android 10 the folder is created if needed and the copy is written
                // directly, before the row that points at it exists.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                copy(in, new FileOutputStream(file));
            }
            uri = addToMediaStore(file, directory, title, type, scoped);
            if (uri == null) {
                return false;
            }
            if (scoped) {
                // "wt" truncates, so a longer earlier file under the same name keeps no trailing
                // bytes.
                OutputStream out = getContentResolver().openOutputStream(uri, "wt");
                if (out == null) {
                    return false;
                }
                copy(in, out);
            }
        } finally {
            // copy() closes only the output; the source stream is closed here on every path.
            in.close();
        }
        // Reached only after the copy succeeded; uri is the row that was found or inserted.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.url;
            // Assets are looked up under the playlist folder: folder "Audio606984" with url
            // "bell.mp3" opens "Audio606984/bell.mp3"; without a folder the url is the asset path.
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        } else if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
            return new URL(item.url).openStream();
        }
        // Any other url is read as a local file path.
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Updates the row already holding this file, or inserts one. Returns the row's uri, or null
     * when the MediaStore takes neither.
     */
    private Uri addToMediaStore(File file, String directory, String title, int type, boolean scoped) {
        ContentValues values = new ContentValues();
        String selection;
        String[] selectionArgs;
        // Scoped storage matches the row by relative path and display name; before Android 10 it
        // matches by the absolute DATA path.
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            selection = MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
            selectionArgs = new String[] { directory + "/", file.getName() };
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + " = ?";
            selectionArgs = new String[] { file.getAbsolutePath() };
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Example: "bell.mp3" gives the extension "mp3" and the type "audio/mpeg"; an unknown
        // extension leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, the one matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first matching row is used.
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Reusing the row keeps repeated requests for the same file from adding duplicates; update
        // refreshes its title, type and flags.
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(contentUri, values);
        }
        return uri;
    }
}
