package com.nordeto.blackpinkmusicalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground, here on the
     * channel that AudioCacheService makes.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
