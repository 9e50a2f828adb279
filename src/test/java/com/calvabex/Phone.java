package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.Database;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.MFApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The phone's part, which Robolectric leaves to the test: the feed download's rows, free storage, the running
 * AudioService that the player binds to and that gets the commands the app sends, and streams
 * that play (each media URL is a five-minute audio, ready after half a second). Each test is a
 * new process, so the app's static state starts afresh.
 */
public class Phone {

    public static final int MEDIA_DURATION_MS = 5 * 60 * 1000;
    public static AudioService audioService;
    public static ActivityController<SectionFrontActivity> screen;

    public static void runSql(String sql) {
        for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {
            if (!statement.isBlank())
                Database.getDatabase().execSQL(statement);
        }
    }

    public static void runExampleSql() throws IOException {
        runSql(new String(Files.readAllBytes(Paths.get("examples/sections.sql"))));
    }

    public static void start() {
        ReflectionHelpers.setStaticField(AudioService.class, "player", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playerState", 0);
        ReflectionHelpers.setStaticField(MFFragmentActivity.class, "visibilityCount", 0);
        ReflectionHelpers.setStaticField(SectionFrontActivity.class, "visibleActivity", null);
        ReflectionHelpers.setStaticField(PaymeterModel.class, "instance", null);
        MFFragmentActivity.leaveCalled = false;
        Subscription.setSubscribed(false);
        MFApp.setExternalSDKHandler(null);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000); // about 2 GB free
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 500));
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /**
     * The home screen opened on a section, as the launcher or a notification opens it.
     */
    public static SectionFrontActivity open(int sectionId) {
        start();
        screen = Robolectric.buildActivity(SectionFrontActivity.class, new Intent().putExtra("SectionId", sectionId)).setup();
        run(300);
        return screen.get();
    }

    /**
     * The i-th item that the section's list shows on a phone (one a row; audio rows have no header).
     */
    public static android.view.View item(android.app.Activity activity, int i) {
        return ((android.widget.ListView) activity.findViewById(R.id.sfListView)).getChildAt(i).findViewById(R.id.col1);
    }

    public static String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The drawable resource that an image view shows.
     */
    public static int image(android.view.View parent, int id) {
        return shadowOf(((android.widget.ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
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
