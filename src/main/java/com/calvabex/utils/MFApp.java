/*
 * Serves as the process-wide Application object: it exposes itself as a static Context and runs
 * one-time startup of remote config, location, database, notification channels and ad SDKs in
 * onCreate. Work it cannot do itself goes to hooks supplied from outside. The static
 * ExternalSDKHandler receives the default activity lifecycle and news section calls.
 * BaronWeatherSdkEventListener receives the weather screens, and Auth0LibraryConnector receives
 * login. Each forwarding method quietly does nothing while its hook is unset.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.Database;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineManager;
import com.calvabex.presenter.Auth0LibraryConnector;
import com.calvabex.presenter.Auth0LoginListener;

import java.lang.reflect.Method;

public class MFApp extends MultiDexApplication implements Database.DatabaseChangeListener, LifecycleObserver {

    public final static String USER_AGENT_SUFFIX = " Whiz-App";
    /**
     * Set only in onCreate, so every static helper that reads it throws NullPointerException if
     * called before the application is created.
     */
    private static MFApp mContext;
    public static boolean loadWSIWithOldValues = false;
    /**
     * Static, so one handler serves the whole process; when null the forwarding methods below do
     * nothing.
     */
    private static ExternalSDKHandler xSDKHandler;
    private BaronWeatherSdkEventListener baronWeatherSdkEventListener;
    /**
     * Starts true on each process start and lives only in memory, so a value set by
     * setAppStartAdFlag is lost when the process dies.
     */
    private static boolean show_app_start_ad = true;
    public Auth0LibraryConnector auth0LibraryConnector;

    public MFApp() {
    }

    public void setBaronWeatherSdkEventListener(BaronWeatherSdkEventListener baronWeatherSdkEventListener) {
        Log.d("MFApp", "setBaronWeatherSdkEventListener()");
        this.baronWeatherSdkEventListener = baronWeatherSdkEventListener;
    }

    public void setAuth0LibraryConnector(Auth0LibraryConnector auth0LibraryConnector) {
        this.auth0LibraryConnector = auth0LibraryConnector;
    }

    public static void setAppStartAdFlag(boolean flag) {
        show_app_start_ad = flag;
    }

    public static boolean getAppStartAdFlag() {
        return show_app_start_ad;
    }

    public static void setExternalSDKHandler(ExternalSDKHandler externalSDKHandler) {
        xSDKHandler = externalSDKHandler;
    }

    public static void onCreateDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onCreateDefaultActivity();
        }
    }

    public static void onResumeDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onResumeDefaultActivity();
        }
    }

    public static void onPauseDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onPauseDefaultActivity();
        }
    }

    public static void onDestroyDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onDestroyDefaultActivity();
        }
    }

    /**
     * Returns null when no handler is set, so callers must handle a missing section list.
     */
    public static SectionHandler.NewsSection[] createSections() {
        if (xSDKHandler != null) {
            return xSDKHandler.createSections();
        }
        return null;
    }

    public static void onSectionSelected(SectionHandler.NewsSection section) {
        if (xSDKHandler != null) {
            xSDKHandler.onSectionSelected(section);
        }
    }

    /**
     * Reads the deviceType integer from resources, whose value can differ by resource qualifier;
     * the is* checks compare it against the phone, tab7 and tab10 constants from the same
     * resources.
     */
    public static int getDeviceType() {
        return mContext.getResources().getInteger(R.integer.deviceType);
    }

    public static boolean isPhone() {
        return getDeviceType() == mContext.getResources().getInteger(R.integer.phone);
    }

    public static boolean is7InchTab() {
        return getDeviceType() == mContext.getResources().getInteger(R.integer.tab7);
    }

    public static boolean is10InchTab() {
        return getDeviceType() == mContext.getResources().getInteger(R.integer.tab10);
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files this early, before onCreate, so that classes stored in
        // them can be resolved.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Observes the whole process rather than one activity, so the ON_START and ON_STOP
        // handlers below fire when the app as a whole enters or leaves the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Utils.log(this.getClass().getSimpleName() + "::onCreate()");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // Assigned here, so code from AppConfig.init onward can use getContext and the device-type
        // helpers.
        mContext = this;
        AppConfig.init();

        LocationHelper locationHelper = new LocationHelper();
        locationHelper.buildGoogleApiClient(this);

        // Registered before initApp opens the database, so the listener is already in place when
        // initDatabase runs.
        Database.setDatabaseChangeListener(this);
        initApp();

        // On API 26 and above a notification cannot be posted to a channel that does not exist, so
        // all channels are created at startup before any service posts.
        FCMTopicManager.createDefaultChannel(this);
        FCMTopicManager.createCustomSoundChannel(this);
        FCMTopicManager.createDNDChannel(this);
        AudioService.createNotificationChannel(this);
        OfflineManager.createNotificationChannel(this);

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This only acts if a listener was set before this point; otherwise nothing happens, and
        // baronSdkInitialize can be called later once the listener is set.
        initBaronSdk();

        AudienceNetworkAds.initialize(this);

        CCPAHelper.setDefaultsForAppStart();

        // Google Ads
        MobileAds.initialize(this);
    }

    /**
     * Only logs; no state changes when the app goes to the background or returns.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Log.d("MF", "onAppBackgrounded()");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Log.d("MF", "onAppForegrounded()");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Runs during onCreate after mContext is set, so the database and analytics dimensions are
     * ready before any activity starts.
     */
    private void initApp() {

        Database.initDatabase(this);

        WhizGoogleAnalytics.initCustomDimensions(this);

    }

    @Override
    public void onDatabaseChanged() {
        Utils.log(this.getClass().getSimpleName() + "::onDatabaseChanged()");
        UserPrefs.deletePref("LAST_MODIFIED");
        UserPrefs.deletePref("IS_CACHE_AVAILABLE");
        UserPrefs.deletePref("LAST_OPEN_CATEGORY_ID");
        UserPrefs.setTimelineLastUpdated(0);
    }

    private void initBaronSdk() {

        if (this.baronWeatherSdkEventListener != null) {

            // call onInitialize
            this.baronWeatherSdkEventListener.onInitialize();

        }

    }

    /**
     * Unlike initBaronSdk, reports the listener's result to the caller, and returns false when no
     * listener is set.
     */
    public boolean baronSdkInitialize() {
        if( this.baronWeatherSdkEventListener != null ) {

            // call onInitialize
            return this.baronWeatherSdkEventListener.onInitialize();
        }
        return false;
    }

    public void baronSdkBeginStartup(MFFragmentActivity activity) {

        if( this.baronWeatherSdkEventListener != null ) {

            // call onBeginStartup
            this.baronWeatherSdkEventListener.onBeginStartup(activity);
        }
    }

    /**
     * Lets an activity pass its permission callback through to the weather listener unchanged.
     */
    public void baronSdkonRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( this.baronWeatherSdkEventListener != null ) {

            // call onRequestPermissionsResult
            this.baronWeatherSdkEventListener.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    public void baronSdkLaunchForecastActivity(Context context, String adUnitIdForecastPage) {

        if( this.baronWeatherSdkEventListener != null ) {

            // call onLaunchForecastActivity
            this.baronWeatherSdkEventListener.onLaunchForecastActivity(context, adUnitIdForecastPage);

        }
    }

    public void baronSdkLaunchAlertsActivity(Context context) {

        if( this.baronWeatherSdkEventListener != null ) {

            // call onLaunchAlertsActivity
            this.baronWeatherSdkEventListener.onLaunchAlertsActivity(context);
        }
    }

    public void baronSdkLaunchMapActivity(Context context, String adUnitIdRadarPage) {

        if( this.baronWeatherSdkEventListener != null ) {

            // call onLaunchMapActivity
            this.baronWeatherSdkEventListener.onLaunchMapActivity(context, adUnitIdRadarPage);
        }
    }

    public void doAuth0Login(Activity activity, Auth0LoginListener auth0LoginListener, boolean promptLogin) {
        if (auth0LibraryConnector != null) {
            auth0LibraryConnector.doAuth0Login(activity, auth0LoginListener, promptLogin);
        }
    }

    public void doAuth0Logout(Activity activity, Auth0LoginListener auth0LoginListener) {
        if (auth0LibraryConnector != null) {
            auth0LibraryConnector.doAuth0Logout(activity, auth0LoginListener);
        }
    }

    /**
     * Calls the connector with empty strings for its two trailing arguments, so only the user
     * name, token and toast flag are passed.
     */
    public void doWhizBackendAuthorization(String userName, String accessToken, boolean showToast) {
        if (auth0LibraryConnector != null) {
            auth0LibraryConnector.doWhizBackendAuthorization(userName, accessToken, showToast, "", "");
        }
    }

    public void validateAuth0Credentials(Activity activity, Auth0LoginListener auth0LoginListener, boolean showToast) {
        if (auth0LibraryConnector != null) {
            auth0LibraryConnector.validateAuth0Credentials(activity, auth0LoginListener, showToast);
        }
    }
}
