/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * the asset folder and the RingtoneManager type. addToMediaStore maps the type to a public folder
 * and a MediaStore flag, checks the extension with mimeTypeOf and copies the audio with
 * writeTrack. The returned uri is then set as the default and read back to confirm it took. From
 * Android Q on, MediaStore creates and places the file; before that the file is written directly
 * and its row is replaced by path.
 */
package com.obvadex.petterapps.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track to the shared storage folder of a sound type, registers it in MediaStore as a
 * ringtone, notification or alarm sound, and makes it the device's default of that type. Replies
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.obvadex.petterapps.music.SetRingtoneService.";
    /**
     * A Parcelable AudioItem whose title is the asset name or file path that gets copied.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value ends
     * in the ERROR reply.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Starts as ERROR so that every exception caught below still produces a reply; only a full
        // run reaches the RINGTONE_SET assignment.
        String reply = BROADCAST_ERROR;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // The default 0 matches none of the switch cases, so an intent without a type fails in
            // addToMediaStore.
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            final Uri uri = addToMediaStore(item, folder, type);
            // On Android M and later, writing this system setting needs the WRITE_SETTINGS grant;
            // a refusal is a SecurityException, which the catch turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // RingtoneManager skips, without a word, a sound it can't use.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("the default sound was not changed to " + uri);
            }
            reply = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot set the sound: " + e);
        }
        final Intent answer = new Intent(reply);
        // With this category set, a receiver's IntentFilter matches only if it also lists
        // CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the track into the folder of the sound type and returns its MediaStore uri.
     */
    private Uri addToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        final String typeColumn;
        // For example, TYPE_NOTIFICATION gives the Notifications folder and the IS_NOTIFICATION
        // column.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("unknown sound type " + type);
        }
        // Only the last path segment is kept, so a title of "tracks/bell.mp3" is stored as
        // "bell.mp3".
        final String fileName = new File(item.title).getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.name);
        // This check runs before any file or row exists, so a title without an audio extension
        // fails with nothing left behind.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        values.put(typeColumn, true);
        final ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file and hands out the stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // IS_PENDING 1 keeps the new row hidden from other apps until the bytes are written
            // and it is reset to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("MediaStore did not add " + fileName);
            }
            try {
                final OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("no stream to write " + uri);
                }
                writeTrack(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // Removes the pending row so a failed copy leaves no empty entry, then rethrows
                // the same exception to onHandleIntent.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A file of the same name in that folder is overwritten, since FileOutputStream truncates
        // it.
        final File file = new File(dir, fileName);
        writeTrack(item, folder, new FileOutputStream(file));
        final String path = file.getAbsolutePath();
        // Before scoped storage, MediaStore locates the file by the absolute path in DATA.
        values.put(MediaStore.MediaColumns.DATA, path);
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left by an earlier copy of the same file would block the new one.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }

    private static String mimeTypeOf(final String fileName) {
        // Takes the text after the last dot, lower-cased: "Bell.MP3" gives "mp3" and so
        // "audio/mpeg". A name without a dot gets null and is rejected, as is a known non-audio
        // type such as a .txt file.
        final int dot = fileName.lastIndexOf('.');
        final String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            throw new IllegalArgumentException("not an audio file: " + fileName);
        }
        return mimeType;
    }

    /**
     * Writes the track's audio to out and closes it. An asset is relative to the playlist folder
     * when one is set; anything else is a file path.
     */
    private void writeTrack(final AudioItem item, final String folder, final OutputStream out) throws IOException {
        try {
            final InputStream in;
            // With folder "audio" and title "bell.mp3", the asset opened is "audio/bell.mp3".
            if (item.isAssetFile()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.title : folder + "/" + item.title);
            } else {
                in = new FileInputStream(item.title);
            }
            try {
                final byte[] buffer = new byte[8192];
                int count = in.read(buffer);
                while (count != -1) {
                    out.write(buffer, 0, count);
                    count = in.read(buffer);
                }
            } finally {
                in.close();
            }
        } finally {
            // Closes out even when opening the input fails, because both callers hand over an open
            // stream and never close it themselves.
            out.close();
        }
    }
}
