package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map and broadcasts LOADED with it; a missing or unreadable file loads
 * as an empty map, a failed read broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
        Intent result = new Intent("com.example.albums.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.albums.extra.FILENAME", filename);
        AudioCacheMap map = new AudioCacheMap();
        File file = new File(getFilesDir(), filename);
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] bytes = new AtomicFile(file).readFully();
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException e) {
                result.setAction("com.example.albums.AudioCacheLoader.broadcast.ERROR");
            } catch (RuntimeException e) {
                // An unreadable file loads as an empty map, so the next save replaces it.
                map = new AudioCacheMap();
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(result.putExtra("com.example.albums.extra.AUDIO_CACHE", map));
    }
}
