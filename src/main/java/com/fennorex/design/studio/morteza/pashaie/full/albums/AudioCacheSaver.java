/*
 * Flattens the given AudioCacheMap into a Parcel and writes the bytes through AtomicFile to the
 * named file in the app's files dir. It then broadcasts SAVED on success or ERROR otherwise, with
 * the file name attached.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to a file in the app's files, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.example.albums.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing map, or a null or empty file name, skips the write and reports ERROR.
        if (map != null && filename != null && filename.length() > 0) {
            Parcel parcel = Parcel.obtain();
            AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                map.writeToParcel(parcel, 0);
                out = file.startWrite();
                out.write(parcel.marshall());
                // finishWrite replaces the old file only at this point. On an IOException,
                // failWrite drops the partial write and the previous file stays as it was.
                file.finishWrite(out);
                result = "SAVED";
            } catch (IOException e) {
                file.failWrite(out);
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(new Intent("com.example.albums.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.albums.extra.FILENAME", filename));
    }
}
