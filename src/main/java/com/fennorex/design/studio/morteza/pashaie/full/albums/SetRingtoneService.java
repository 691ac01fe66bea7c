/*
 * Runs on the IntentService worker thread. It reads the item, asset folder and sound type from the
 * intent and copies the track into the cache directory. It then writes that copy into the public
 * folder for the type and registers it with the media store. Finally it makes the new row the
 * default sound for that type. Each intent ends in one broadcast, RINGTONE_SET only when setSound
 * returns true and ERROR otherwise, exceptions included.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset or a remote file) to the public ringtones, notifications or alarms
 * folder, registers it and makes it that default sound. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.musicplayer.full.albums.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR is the default, so a false result, an IOException or a RuntimeException all lead
        // to the ERROR broadcast. A RuntimeException can come from a null intent or an extra of
        // the wrong type.
        String result = "ERROR";
        try {
            if (setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1))) {
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Maps the type to its public folder; any other value, such as the -1 used when the extra
        // is absent, fails before anything is copied.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            return false;
        }
        if (item == null) {
            return false;
        }
        // The name is the last path segment of the item's uri, e.g. a/b/tone.mp3 gives tone.mp3;
        // it names the cache copy and the public file, and it is the fallback title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File copy = new File(getCacheDir(), name);
        if (item.isAsset()) {
            // Asset paths are relative to folder when it is non-empty, e.g. folder sounds with uri
            // tone.mp3 opens sounds/tone.mp3.
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(copy)) {
                copy(in, out);
            }
        } else {
            // Remote items are fetched over HTTP into the same cache file; the listener does
            // nothing with the progress it is given.
            HttpHelper.download(HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000), copy,
                    new HttpHelper.ProgressListener() {
                        @Override
                        public boolean onProgress(long bytes) {
                            return false;
                        }

                        @Override
                        public void onBytesDownloaded(long bytes) {
                        }
                    });
        }
        // The MIME type follows the name's extension; an unknown extension gives null, and
        // audio/mpeg is used below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.length() == 0 ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the checked type is true, and IS_MUSIC is false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri inserted;
        try (InputStream in = new FileInputStream(copy)) {
            // From Android 10 on, the row is inserted first with a relative path and the bytes are
            // written through the returned uri; a null insert fails the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                inserted = getContentResolver().insert(table, values);
                if (inserted == null) {
                    return false;
                }
                try (OutputStream out = getContentResolver().openOutputStream(inserted)) {
                    copy(in, out);
                }
            } else {
                // Older versions write the public file directly, then insert a row that points at
                // it by absolute path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File dest = new File(dir, name);
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                // A row left from an earlier copy of the same file is replaced.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {dest.getPath()});
                values.put(MediaStore.MediaColumns.DATA, dest.getPath());
                inserted = getContentResolver().insert(table, values);
                if (inserted == null) {
                    return false;
                }
            }
        } finally {
            // Runs on every path once the cache copy exists, including the early false returns and
            // exceptions.
            copy.delete();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        return true;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the callers' try-with-resources close both
     * streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
