/*
 * Covers what happens when the paid item, index 1 of section 2, is tapped under each mix of
 * subscription, pay meter settings, login type and in-app purchase. Each test first changes
 * settings through Subscription, UserPrefs or the setting helper, then taps. It reads the result
 * from the PayMeterDialogFragment and its AlertDialog, the login dialog fragment, a started
 * activity, the free-play count, or playing(). The meter counts follow one pattern: with 0 free
 * plays used the dialog offers 3, Continue raises the count by one and plays, and at 3 used
 * nothing plays.
 */
package com.calvabex.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.calvabex.Phone;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.presenter.Auth0LibraryConnector;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A user who has not subscribed taps "The Long Read", the paid item of the audio section.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    private SectionFrontActivity activity;

    @Before
    public void openAudioSection() throws Exception {
        Phone.runExampleSql();
        activity = Phone.open(2);
    }

    private void tapPaidItem() {
        Phone.item(activity, 1).performClick();
        Phone.run(700);
    }

    /**
     * Returns the player's title only while AudioService reports playback. A null therefore means
     * nothing is playing, whatever the player view still shows.
     */
    private String playing() {
        return AudioService.isPlaying() ? ((TextView) activity.findViewById(R.id.audioPlayerFragmentContainer)
                .findViewById(R.id.title)).getText().toString() : null;
    }

    /**
     * Asserts that the meter fragment is attached, then returns the latest alert dialog
     * Robolectric saw, which that fragment is expected to have shown.
     */
    private AlertDialog meterDialog() {
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs 100 ms first, so a fragment added by the preceding click is in place before the lookup
     * by tag.
     */
    private boolean loginDialogShown() {
        Phone.run(100);
        return activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT") != null;
    }

    /**
     * PaymeterModel's settings live on its singleton instance, so they are set on that object. Any
     * other owner is treated as holding the setting in a static field. Reflection reaches private
     * fields as well.
     */
    private void setting(Class<?> owner, String name, Object value) {
        if (owner == PaymeterModel.class)
            ReflectionHelpers.setField(PaymeterModel.getInstance(), name, value);
        else
            ReflectionHelpers.setStaticField(owner, name, value);
    }

    @Test
    public void aSubscriberPlaysAtOnce() {
        Subscription.setSubscribed(true);
        tapPaidItem();
        assertEquals("The Long Read", playing());
        // A subscriber bypasses the meter, so the free-play count stays 0.
        assertEquals(0, UserPrefs.getFreeContentUsedCount());
    }

    @Test
    public void theMeterDialogCountsAFreePlayOnContinue() {
        tapPaidItem();
        AlertDialog dialog = meterDialog();
        // With no free plays used, the message offers 3.
        assertEquals(activity.getString(R.string.paymeter_free_left, 3), shadowOf(dialog).getMessage().toString());
        assertNull(playing());
        // Only the positive button counts a free play and starts playback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(700);
        assertEquals(1, UserPrefs.getFreeContentUsedCount());
        assertEquals("The Long Read", playing());
    }

    @Test
    public void theMeterDialogsLoginButtonOpensTheLoginPage() {
        tapPaidItem();
        // The negative button leads to login instead and leaves the count at 0.
        meterDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(loginDialogShown());
        assertNull(playing());
        assertEquals(0, UserPrefs.getFreeContentUsedCount());
    }

    @Test
    public void withoutTheDialogAFreePlayIsCountedAndPlays() {
        // With the dialog turned off, the meter counts and plays straight away.
        setting(PaymeterModel.class, "showDialog", false);
        tapPaidItem();
        assertEquals(1, UserPrefs.getFreeContentUsedCount());
        assertEquals("The Long Read", playing());
    }

    @Test
    public void withNoFreePlaysLeftNothingPlays() {
        // 3 used means none left. The dialog shows the none-left text, its positive button plays
        // nothing and the count stays 3.
        UserPrefs.setFreeContentUsedCount(3);
        tapPaidItem();
        AlertDialog dialog = meterDialog();
        assertEquals(activity.getString(R.string.paymeter_none_left), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(700);
        assertNull(playing());
        assertEquals(3, UserPrefs.getFreeContentUsedCount());

        setting(PaymeterModel.class, "showDialog", false);
        // Clearing the latest dialog lets the assertNull below prove that no new dialog appeared
        // with showDialog off.
        ShadowAlertDialog.reset();
        tapPaidItem();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(playing());
    }

    @Test
    public void withTheMeterOffPianoOpensTheAuthenticationUrl() {
        // With the meter off, the tap goes to a login chosen by AppConfig.loginType. For piano
        // that is a browser view of authenticationUrl.
        setting(PaymeterModel.class, "enabled", false);
        setting(AppConfig.class, "loginType", "piano");
        setting(AppConfig.class, "authenticationUrl", "http://localhost:8080/login");
        tapPaidItem();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080/login", browser.getDataString());
        assertNull(playing());
    }

    @Test
    public void withTheMeterOffAuth0HandsOverToTheConnectorWhenOnline() {
        setting(PaymeterModel.class, "enabled", false);
        setting(AppConfig.class, "loginType", "Auth0");
        // The stub connector only records the activity passed to doAuth0Login, so the list shows
        // how many times the login was started and from where.
        List<Activity> logins = new ArrayList<>();
        ((MFApp) activity.getApplication()).setAuth0LibraryConnector(new Auth0LibraryConnector() {
            public void doAuth0Login(Activity a, Auth0LoginListener listener, boolean promptLogin) {
                logins.add(a);
            }

            public void doAuth0Logout(Activity a, Auth0LoginListener listener) {
            }

            public void doWhizBackendAuthorization(String user, String token, boolean toast, String a, String b) {
            }

            public void validateAuth0Credentials(Activity a, Auth0LoginListener listener, boolean toast) {
            }
        });
        tapPaidItem();
        assertEquals(1, logins.size());
        assertEquals(activity, logins.get(0));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, after the section list is rebuilt, a second tap does not start another Auth0
        // login.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SectionHandler.setCurrentSection(1);
        Phone.run(300);
        SectionHandler.setCurrentSection(2);
        Phone.run(300);
        tapPaidItem();
        assertEquals(1, logins.size());
    }

    @Test
    public void withTheMeterOffOtherLoginTypesShowTheLoginDialog() {
        setting(PaymeterModel.class, "enabled", false);
        // With loginType not set here, the tap shows the login dialog fragment.
        tapPaidItem();
        assertTrue(loginDialogShown());
        assertNull(playing());
    }

    /**
     * Robolectric shadow that makes IABConfig.useIAP report true for any context.
     */
    @Implements(IABConfig.class)
    public static class ShadowIABConfigOn {
        @Implementation
        public static boolean useIAP(Context context) {
            return true;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to a class in com.calvabex.iap.
     */
    @Test
    @Config(shadows = ShadowIABConfigOn.class, instrumentedPackages = "com.calvabex.iap")
    public void withInAppPurchaseTheSubscriptionScreenOpens() {
        setting(PaymeterModel.class, "enabled", false);
        tapPaidItem();
        Intent subscription = shadowOf(activity).getNextStartedActivity();
        // With in-app purchase on, the tap opens SubscriptionActivity and no login dialog follows.
        assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
        assertFalse(loginDialogShown());
    }

    @Test
    public void thePlayButtonWithNothingSelectedChecksTheFirstItem() {
        // Adds section 9 with a single paid item and opens it, so the play button has only that
        // item to fall back on.
        Phone.runSql("INSERT INTO sections (_id, type, label) VALUES (9, 3, 'Premium');\n"
                + "INSERT INTO content (section_id, type, title, uri, paid) VALUES (9, 3, 'Members Only', 'https://audio.example/m.mp3', 1);");
        activity = Phone.open(9);
        UserPrefs.setFreeContentUsedCount(3);
        activity.findViewById(R.id.playPause).performClick();
        Phone.run(700);
        // The play button with nothing selected runs the same meter check as a tap on the first
        // item. With no free plays left, the dialog appears and nothing plays.
        meterDialog();
        assertNull(playing());
    }

    @Test
    public void downloadingAPaidItemOpensTheLoginPage() {
        // Downloading the paid item also requires login, and no request reaches the
        // DownloadManager.
        Phone.item(activity, 1).findViewById(R.id.downloadIcon).performClick();
        assertTrue(loginDialogShown());
        assertEquals(0, shadowOf((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
