package com.calvabex.audioplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The live audio stream's service; this code only closes it, so that one audio plays at a time.
 */
public class LiveAudioService extends Service {

    public static void closeAudio(Context context) {
        context.stopService(new Intent(context, LiveAudioService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
