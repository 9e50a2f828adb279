/*
 * Covers MFApp's process-wide behaviour: what startup creates, how screen width sets the device
 * type and the list columns, what a newly created database clears, and how calls are forwarded to
 * the weather listener, the Auth0 connector and the external SDK handler. recorder builds dynamic
 * proxies that all append to one shared calls list, so tests can compare the exact order and
 * arguments of forwarded calls.
 */
package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.SectionFrontAdapter;
import com.calvabex.database.Database;
import com.calvabex.presenter.Auth0LibraryConnector;
import com.calvabex.utils.BaronWeatherSdkEventListener;
import com.calvabex.utils.ExternalSDKHandler;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MFAppTest {

    private final MFApp app = (MFApp) RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /**
     * An implementation that records each call; boolean methods answer true.
     */
    private <T> T recorder(Class<T> type, Object sections) {
        // Each call is recorded as its method name plus Arrays.toString of the arguments, or as
        // the name alone when there are none; arrays inside the arguments print as type and hash,
        // which the assertion below rewrites.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // A true answer is what makes baronSdkInitialize report true once the listener is set.
            if (method.getReturnType() == boolean.class)
                return true;
            // createSections gets the array passed in, which may be null; every other method gets
            // null.
            return method.getName().equals("createSections") ? sections : null;
        }));
    }

    @After
    public void endProcess() {
        // Resetting these statics keeps a handler or a cleared ad flag from carrying over into
        // later code in the same process.
        MFApp.setExternalSDKHandler(null);
        MFApp.setAppStartAdFlag(true);
    }

    @Test
    public void startCreatesTheChannelsAndDefaults() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sorting makes the check independent of the order in which startup created the five
        // channels.
        List<String> channels = notifications.getNotificationChannels().stream().map(NotificationChannel::getId).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("Audio Player", "custom_sound", "default", "do_not_disturb", "offline"), channels);
        assertEquals("1YNN", PreferenceManager.getDefaultSharedPreferences(app).getString("IABUSPrivacy_String", null));
        assertEquals(0, SectionHandler.getSections().size()); // the database is open and empty
        assertTrue(MFApp.getAppStartAdFlag());
        MFApp.setAppStartAdFlag(false);
        assertFalse(MFApp.getAppStartAdFlag());
    }

    @Test
    public void theDeviceTypeFollowsTheScreen() {
        assertTrue(MFApp.isPhone());
        // Default qualifiers describe a phone, and an adapter built with null and empty arguments
        // reports one column.
        assertEquals(1, new SectionFrontAdapter(app, null, new ArrayList<>(), null).getListColumnCount());
    }

    /**
     * A smallest width of 600 dp counts as a seven-inch tablet with two columns.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void aSevenInchTabletHasTwoColumns() {
        assertTrue(MFApp.is7InchTab());
        assertEquals(2, new SectionFrontAdapter(app, null, new ArrayList<>(), null).getListColumnCount());
    }

    /**
     * At 720 dp the ten-inch flag is set and the phone flag is not, giving three columns.
     */
    @Test
    @Config(qualifiers = "sw720dp")
    public void aTenInchTabletHasThreeColumns() {
        assertTrue(MFApp.is10InchTab());
        assertFalse(MFApp.isPhone());
        assertEquals(3, new SectionFrontAdapter(app, null, new ArrayList<>(), null).getListColumnCount());
    }

    @Test
    public void aNewDatabaseClearsTheCachedState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("LAST_MODIFIED", "x").putBoolean("IS_CACHE_AVAILABLE", true)
                .putInt("LAST_OPEN_CATEGORY_ID", 3).putLong("TIMELINE_LAST_UPDATED", 99).commit();
        // Deleting the file makes initDatabase create the database anew. That removes three keys
        // and sets the timeline time to 0 instead of removing it, since a removed key would read
        // as the -1 default.
        app.deleteDatabase(Database.DATABASE_NAME);
        Database.initDatabase(app);
        assertFalse(prefs.contains("LAST_MODIFIED"));
        assertFalse(prefs.contains("IS_CACHE_AVAILABLE"));
        assertFalse(prefs.contains("LAST_OPEN_CATEGORY_ID"));
        assertEquals(0, prefs.getLong("TIMELINE_LAST_UPDATED", -1));
    }

    @Test
    public void theBaronListenerAndTheAuth0ConnectorHearTheirCalls() {
        // With no listener set the call answers false, and logout with no connector set returns
        // quietly.
        assertFalse(app.baronSdkInitialize());
        app.doAuth0Logout(null, null); // none set: nothing happens
        app.setBaronWeatherSdkEventListener(recorder(BaronWeatherSdkEventListener.class, null));
        app.setAuth0LibraryConnector(recorder(Auth0LibraryConnector.class, null));
        assertTrue(app.baronSdkInitialize());
        Phone.start();
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        activity.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        app.baronSdkLaunchForecastActivity(activity, "f");
        app.baronSdkLaunchAlertsActivity(activity);
        app.baronSdkLaunchMapActivity(activity, "m");
        app.doAuth0Login(activity, null, true);
        app.doAuth0Logout(activity, null);
        // The recorded call carries five arguments, the last two printing as nothing, so MFApp
        // adds two values to the three passed here.
        app.doWhizBackendAuthorization("ann", "token", false);
        app.validateAuth0Credentials(activity, null, true);
        // The list must match in full and in order; the replaceAll calls turn the String[] and
        // int[] hash strings into [p] and [0].
        assertEquals(Arrays.asList("onInitialize", "onBeginStartup[" + activity + "]", "onRequestPermissionsResult[7, [p], [0]]",
                "onLaunchForecastActivity[" + activity + ", f]", "onLaunchAlertsActivity[" + activity + "]",
                "onLaunchMapActivity[" + activity + ", m]", "doAuth0Login[" + activity + ", null, true]",
                "doAuth0Logout[" + activity + ", null]", "doWhizBackendAuthorization[ann, token, false, , ]",
                "validateAuth0Credentials[" + activity + ", null, true]"), calls.stream()
                .map(call -> call.replaceAll("\\[Ljava.lang.String;@\\w+", "[p]").replaceAll("\\[I@\\w+", "[0]")).collect(Collectors.toList()));
    }

    @Test
    public void theExternalSdkHandlerFollowsTheHomeScreenAndAddsSections() {
        Phone.runSql("INSERT INTO sections (_id, type, label) VALUES (1, 1, 'News');");
        SectionHandler.NewsSection weather = new SectionHandler.NewsSection(40, 1, "Weather", null);
        Phone.start();
        // Set after Phone.start, because start clears the handler to null.
        MFApp.setExternalSDKHandler(recorder(ExternalSDKHandler.class, new SectionHandler.NewsSection[]{weather}));
        // The item for section 40 sits in the database even though the section itself comes only
        // from the handler.
        Phone.runSql("INSERT INTO content (section_id, title) VALUES (40, 'Sunny');");
        ActivityController<SectionFrontActivity> controller = Robolectric.buildActivity(SectionFrontActivity.class,
                new android.content.Intent().putExtra("SectionId", 40)).setup();
        Phone.run(300);
        ListView list = controller.get().findViewById(com.calvabex.mflib_common.R.id.sfListView);
        // Child 1, because child 0 is the list header.
        assertEquals("Sunny", ((android.widget.TextView) list.getChildAt(1).findViewById(com.calvabex.mflib_common.R.id.title)).getText().toString());
        // Driving the controller to destroy yields the four lifecycle hooks in this order;
        // stopping has no hook of its own.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onCreateDefaultActivity", "onResumeDefaultActivity", "onPauseDefaultActivity", "onDestroyDefaultActivity"),
                calls.stream().filter(call -> call.endsWith("DefaultActivity")).collect(Collectors.toList()));
        // getSection hands back the handler's own array element, and NewsSection has no toString
        // of its own, so the match needs that very weather instance.
        assertTrue(calls.contains("onSectionSelected[" + weather + "]"));
        // One database row plus one handler section makes two.
        assertEquals(2, SectionHandler.getSections().size());
    }
}
