package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.Database;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The phone's part, which Robolectric leaves to the test: the feed download's rows, the running
 * AudioService that the player binds to and that gets the commands the app sends, and streams
 * that play (each media URL is a five-minute audio, ready after half a second).
 */
public class Phone {

    public static final int MEDIA_DURATION_MS = 5 * 60 * 1000;
    public static AudioService audioService;

    public static void runSql(String sql) {
        for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {
            if (!statement.isBlank())
                Database.getDatabase().execSQL(statement);
        }
    }

    public static void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 500));
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /**
     * Lets the main looper run for the given time, handing each command to the service.
     */
    public static void run(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        for (long step = 0; step <= millis; step += 100) {
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(command.getComponent().getClassName()) && command.getAction() != null)
                    audioService.onStartCommand(command, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
