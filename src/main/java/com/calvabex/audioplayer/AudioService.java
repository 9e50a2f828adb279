package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {

    //region Constants
    private static final String ACTION_PLAY_AUDIO = ".ACTION_PLAY_AUDIO";
    private static final String ACTION_PAUSE_AUDIO = ".ACTION_PAUSE_AUDIO";
    private static final String ACTION_STOP_AUDIO = ".ACTION_STOP_AUDIO";
    private static final String ACTION_REWIND_AUDIO = ".ACTION_REWIND_AUDIO";
    private static final String ACTION_FORWARD_AUDIO = ".ACTION_FORWARD_AUDIO";
    private static final String ACTION_SEEK_AUDIO = ".ACTION_SEEK_AUDIO";
    private static final String ACTION_OPEN_AUDIO_SECTION = ".ACTION_OPEN_AUDIO_SECTION"; // when audio notification is clicked, open app on this section
    private static final int NOTIFICATION_ID = 2020; // could be anything, we just need to track the notification with the same id
    //endregion

    //region Variables
    private static MediaPlayer player;
    // 0 idle, 1 initialized, 2 loading or seeking, 3 prepared, 4 playing, 5 paused, 6 stopped, 7 playback completed, 8 error
    private static int playerState;
    private int sectionId = 0;
    private String audioUrl = null;
    private String audioTitle = null;
    private String segmentTitle = null;
    private boolean isPausedByUser = false;
    // region callback listeners information
    private AudioPlayerUpdatesListener playerUpdatesListener;
    // used for onPlaybackComplete, onPlayerStateChanged & onAudioLengthReceived
    public interface AudioPlayerUpdatesListener {
        void onAudioLengthReceived(int lengthSeconds);
        void onPlaybackComplete();
        void onPlayerStateChanged(int playerState);
    }
    //endregion

    //region service binding
    private Context clientFragmentContext; // context of the client that bound to the service, if one was set

    public void setClientContext(Context clientContext) {
        this.clientFragmentContext = clientContext;
    }

    /**
     * extractable inner class that returns the created service to a requesting component
     */
    public class AudioBinder extends Binder {
        public AudioService getService() {
            // Returning the service itself lets bound clients call its public methods directly.
            return AudioService.this; //return this instance so clients can call public methods
        }
    }

    // region audio focus variables
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    // endregion

    private final IBinder audioBind = new AudioBinder(); // binder used by clients
    //endregion

    //region constructor
    public AudioService() { // must have empty constructor
        Log.d("AudioService", "constructor");
    }

    public static void sendPlayerCommand(Context context, int command) {

        sendPlayerCommand(context, command, 0);
    }

    public static void sendPlayerCommand(Context context, int command, int seekTo) {

        String commandAction = "";

        switch (command) {
            case 1:
                commandAction = ACTION_PLAY_AUDIO;
                break;
            case 2:
                commandAction = ACTION_PAUSE_AUDIO;
                break;
            case 3:
                commandAction = ACTION_STOP_AUDIO;
                break;
            case 4:
                commandAction = ACTION_REWIND_AUDIO;
                break;
            case 5:
                commandAction = ACTION_FORWARD_AUDIO;
                break;
            case 6:
                commandAction = ACTION_SEEK_AUDIO;
                break;
        }

        Log.d("AudioService", "sendPlayerCommand("+commandAction+")");

        Intent startServiceIntent = new Intent(context, AudioService.class);
        // Zero is never stored. The receiver defaults a missing SEEKTO to 0, so a seek to 0 still
        // arrives as 0.
        if (seekTo > 0)
            startServiceIntent.putExtra("SEEKTO", seekTo);
        // The action carries the package name as a prefix, which onStartCommand strips before
        // matching. A command outside 1..6 leaves the action as the bare package name, and that
        // matches no case.
        startServiceIntent.setAction(context.getPackageName() + commandAction);
        try {
            context.startService(startServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isActive() {

        // This is true whenever a player object exists, in any state including error.
        return player != null;
    }

    // region notifications
    public static void createNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Utils.logPush("AudioService.createNotificationChannel()");

            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String id = context.getString(R.string.notificationChannelAudioPlayer);
            // The channel id doubles as its visible name.
            CharSequence name = id;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel: " + id);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null); // prevent playing any sounds
            // The channel is built as HIGH, then lowered to LOW before it is registered, so LOW is
            // what gets created.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW); // prevent notification flash and sound every time it appears

            mgr.createNotificationChannel(notificationChannel);
        }
    }
    //endregion

    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
    }
    //endregion

    //region onStartCommand
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("AudioService", "onStartCommand()");

        if (intent == null) { // this should not happen, but still...

            Log.d("AudioService", "onStartCommand() intent is null... something wrong!");
        } else {

            String action = intent.getAction();

            if (!TextUtils.isEmpty(action)) {

                // replace() removes every occurrence of the package name, not only the prefix.
                action = action.replace(getPackageName(), "");
                Log.d("AudioService", "onStartCommand() - " + action);

                int seekTo;

                switch (action) {
                    case ACTION_PLAY_AUDIO:
                        resume();
                        break;
                    case ACTION_PAUSE_AUDIO:
                        pause();
                        break;
                    case ACTION_STOP_AUDIO:
                        stopPlayback();
                        break;
                    case ACTION_REWIND_AUDIO:
                        rewind(getApplicationContext());
                        break;
                    case ACTION_FORWARD_AUDIO:
                        forward(getApplicationContext());
                        break;
                    case ACTION_SEEK_AUDIO:
                        seekTo = intent.getIntExtra("SEEKTO", 0);
                        seekTo(getApplicationContext(), seekTo);
                        break;
                    case ACTION_OPEN_AUDIO_SECTION:
                        launchAppInAudioSection(this);
                        break;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region onDestroy & onUnbind
    @Override
    public void onDestroy() { //release resources when the service is destroyed by the system
        Log.d("AudioService", "onDestory()");
        destroyPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return audioBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.d("AudioService", "onUnbind()");

        // The player is torn down even while playing, so playback does not outlive the last bound
        // client, and its notification goes with it.
        destroyPlayer();//called when all clients disconnect from the service, not only when one disconnects and there are others remaining
        stopForeground(true);

        // Returning false means onRebind is not called when clients bind again. They go through
        // onBind instead.
        return false;
    }
    //endregion

    //region audioFocus
    private void abandonAudioFocus() {
        if (afChangeListener != null) {
            try {

                AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null)
                    audioManager.abandonAudioFocus(afChangeListener);

            } catch (Exception e) {

                e.printStackTrace();
            }

            afChangeListener = null;
        }
    }

    private void getAudioFocus() {

        // The listener is built once and reused, so abandonAudioFocus releases the same
        // registration that was requested.
        if (afChangeListener == null) {
            // when audio focus has changed
            afChangeListener = focusChange -> {

                // A transient loss pauses. On regaining focus, playback resumes unless the user
                // had paused: this pause is not the user's.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                    Utils.log("getAudioFocus()", "loss transient");
                    boolean wasPausedByUser = isPausedByUser;
                    pause();
                    isPausedByUser = wasPausedByUser;

                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                    Utils.log("getAudioFocus()", "gain");
                    if (!isPausedByUser) {
                        resume();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // On a permanent loss, focus is abandoned and the listener dropped, so no gain
                    // event follows. The next getAudioFocus builds a new listener.
                    pause();
                    abandonAudioFocus();
                    Utils.log("getAudioFocus()", "lost");
                }
            };
        }

        AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {

            int result = audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC, // Stream type
                    AudioManager.AUDIOFOCUS_GAIN); // Audio Focus Gain

            Utils.log("requestAudioFocus() result: " + result);
        }
    }
    //endregion

    //region player
    private void destroyPlayer() {
        Log.d("AudioService", "destroyPlayer()");

        if (player != null) {
            // stop() is only legal once the player has been prepared or gone further. From idle,
            // initialized or error it throws IllegalStateException, so those states go straight to
            // release().
            if (playerState != 0 && playerState != 1 && playerState != 8) { // stop only if the player got past initialization and is not in error
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
            // After release the shared player and state return to null and 0, so isActive() turns
            // false and the next play() builds a fresh player through initPlayer().
            playerState = 0;

            abandonAudioFocus();
        }
    }

    private void initPlayer() {

        Log.d("AudioService", "initPlayer()");

        try {

            // With no URL set, player stays null and playerState is left as it was.
            if (audioUrl == null)
                return;

            player = new MediaPlayer();
            player.reset();
            playerState = 0;

            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());

            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnErrorListener(this);

            try {
                // The state only becomes 1 if setDataSource succeeds. On IOException it stays 0,
                // so play() will not prepare.
                player.setDataSource(audioUrl);
                playerState = 1;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }
    //endregion

    //region player callbacks
    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.d("AudioService", "onPrepared()");

        playerState = 3;

        // only show notification when player is prepared
        if (player != null) {

            try {
                // Focus is requested before start(), so playback begins while holding focus.
                getAudioFocus();
                player.start();
                playerState = 4;

                // getDuration is in milliseconds, and integer division truncates: 125900 ms gives
                // 125 s. A stream of unknown length reports -1 ms, which becomes 0 here.
                int audioLengthSeconds = player.getDuration() / 1000;
                if (playerUpdatesListener != null)
                    playerUpdatesListener.onAudioLengthReceived(audioLengthSeconds);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            sendPlayerStateChangedCallback();
        }
    }

    private void sendPlayerStateChangedCallback() {

        Log.d("AudioService", "sendPlayerStateChangedCallback()");

        // keep the service in the foreground with an updated notification unless playback was stopped
        if (playerState != 6) {
            // Calling startForeground again with the same id replaces the shown notification in
            // place. State 6 is skipped because stopPlayback removes the foreground notification
            // right after this call.
            startForeground(NOTIFICATION_ID, createNotification());
        }

        if (playerUpdatesListener != null)
            playerUpdatesListener.onPlayerStateChanged(playerState);
    }

    private Notification createNotification() {

        Log.d("AudioService", "createNotification()");

        Notification.Builder builder = new Notification.Builder(this); //get the notification builder

        builder.setGroup(getPackageName());
        builder.setOngoing(true); // prevent the user from dismissing the notification

        // region layout
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        builder.setContentTitle(getResources().getString(R.string.appName));
        builder.setContentText(audioTitle != null ? audioTitle : "");
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // endregion

        // region notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
        }
        // endregion

        // set up the custom notification layout
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notif_audio_player);

        // region notification buttons
        view.setViewVisibility(R.id.busyIcon, View.GONE);
        if (playerState > 0) {

            Utils.log("createNotification(): " + playerState);

            switch (playerState) {

                // prepared or playing: show the pause button
                case 3:
                case 4:
                    view.setViewVisibility(R.id.playPause, View.VISIBLE);
                    view.setViewVisibility(R.id.stopPlayback, View.VISIBLE);
                    Intent pauseIntent = new Intent(this, AudioService.class);
                    pauseIntent.setAction(getPackageName() + ACTION_PAUSE_AUDIO);
                    // All PendingIntents here use request code 0 and no flags. They stay distinct
                    // because each has its own action, since extras are not part of that
                    // comparison.
                    PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
                    view.setImageViewResource(R.id.playPause, R.drawable.pause);
                    view.setOnClickPendingIntent(R.id.playPause, pendingPauseIntent);
                    break;

                // idle, paused, stopped, completed or error: show the play button
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                    Intent playIntent = new Intent(this, AudioService.class);
                    playIntent.setAction(getPackageName() + ACTION_PLAY_AUDIO);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
                    view.setImageViewResource(R.id.playPause, R.drawable.play);
                    view.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;

                // Hide buttons if we are preparing to play audio
                case 1:
                case 2:
                    view.setViewVisibility(R.id.playPause, View.GONE);
                    view.setViewVisibility(R.id.stopPlayback, View.GONE);
                    view.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
            }
        }

        // The stop button is wired in every state, including while it is hidden during loading.
        Intent stopIntent = new Intent(this, AudioService.class);
        stopIntent.setAction(getPackageName() + ACTION_STOP_AUDIO);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);
        view.setOnClickPendingIntent(R.id.stopPlayback, pendingStopIntent);
        // endregion

        view.setTextViewText(R.id.audioTitle, audioTitle != null ? audioTitle : "");

        if (TextUtils.isEmpty(segmentTitle)) {
            view.setViewVisibility(R.id.segmentTitle, View.GONE);
        } else {
            view.setViewVisibility(R.id.segmentTitle, View.VISIBLE);
            view.setTextViewText(R.id.segmentTitle, segmentTitle);
        }

        builder.setCustomContentView(view);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(true);

        // region click on notification and open the corresponding section
        Intent intent = new Intent(this, AudioService.class);
        intent.putExtra("SectionId", sectionId).setAction(getPackageName() + ACTION_OPEN_AUDIO_SECTION);
        PendingIntent pendingIntentOpenSection = PendingIntent.getService(this, 0, intent, 0);

        builder.setContentIntent(pendingIntentOpenSection);
        // endregion

        Notification notification = builder.build();

        // make this notification not clear on swipe
        notification.when = Long.MAX_VALUE; // show notification at the far future... that we will never reach
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.d("AudioService", "onCompletion()");

        playerState = 7;

        if (playerUpdatesListener != null)
            playerUpdatesListener.onPlaybackComplete();

        sendPlayerStateChangedCallback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.d("AudioService", "onError("+what+", "+extra+")");

        playerState = 8;

        sendPlayerStateChangedCallback();

        // Handled: the state stays 8, and the next play builds a fresh player (resume).
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        Log.d("AudioService", "onSeekComplete()");

        if (player != null) {

            // A seek can finish while playing or paused, so the state is taken from the player
            // rather than restored from before the seek.
            if (isPlaying()) {
                playerState = 4;
            } else {
                playerState = 5;
            }

            sendPlayerStateChangedCallback();
        }
    }
    //endregion

    //region player control
    private void stopPlayback() {

        if (player != null) {
            Log.d("AudioService", "stopPlayback()");

            try {

                // The order matters here. State 6 goes first, so the callback reports "stopped"
                // without posting a new notification. destroyPlayer then resets the state to 0,
                // and stopForeground(true) removes the notification last.
                playerState = 6;

                // notify listeners of the stopped state
                sendPlayerStateChangedCallback();

                destroyPlayer();

                stopForeground(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void play() {

        Log.d("AudioService", "play()");

        if (player == null)
            initPlayer();

        // Only a player holding a data source can be prepared. If initPlayer returned early or
        // setDataSource failed, the state stays 0 and nothing happens.
        if (playerState == 1 || playerState == 6) { // initialized or stopped

            // Without a network the player stays initialized in state 1, so a later play retries
            // the prepare.
            if (!isAvailableOffline() && !isNetworkConnected(this))
                return; // in the case of Audio the filename is remote, so don't proceed if there is no internet

            isPausedByUser = false;
            getAudioFocus();

            try {

                player.prepareAsync();
                // State 2 holds until onPrepared, which requests focus, starts playback and moves
                // to 4.
                playerState = 2;

                sendPlayerStateChangedCallback();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Starting on-demand audio closes live audio, so only one of them plays at a time.
            LiveAudioService.closeAudio(getApplicationContext()); // and close Live Audio if open

        }
    }

    public static boolean isPlaying() {

        // State 8 is checked first so player.isPlaying() is never called in the error state.
        return player != null && playerState != 8 && player.isPlaying();
    }

    private void pause() {

        Log.d("AudioService", "pause()");

        if (player != null && player.isPlaying()) {

            // Pausing only happens from state 4. While loading or seeking (state 2) the request is
            // ignored.
            if (playerState == 4) {

                try {
                    player.pause();
                    isPausedByUser = true;
                    playerState = 5;

                    sendPlayerStateChangedCallback();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void resume() {

        Log.d("AudioService", "resume()");

        if (playerState == 8)
            destroyPlayer(); // a player in error cannot start again
        if (player != null && !player.isPlaying()) {

            // These are the states where start() works without preparing. From 7 (completed),
            // playback starts again from the beginning.
            if (playerState == 3 || playerState == 4 || playerState == 5 || playerState == 7) {

                Log.d("AudioService", "resume() calling player.start()");

                try {
                    player.start();
                    isPausedByUser = false;

                    playerState = 4;

                    sendPlayerStateChangedCallback();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        // This is also reached when the player is already playing. play() then does nothing unless
        // the state is 1 or 6.
        play(); // otherwise start fresh
    }
    //endregion

    //region getters & setters
    public int getCurrentPosition() {

        int position = 0;

        if (player != null && playerState != 8) {
            try {
                // Milliseconds are truncated to whole seconds. Without a player, or in error, the
                // result is 0.
                position = player.getCurrentPosition() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return position;
    }
    //endregion

    //region program logic
    private void launchAppInAudioSection(Context context) {
        Log.d("AudioService", "launchAppInAudioSection()");

        try {
            // In case no App activity is visible
            if (MFFragmentActivity.getVisibilityCount() == 0) {

                if (clientFragmentContext != null) // use the client context (if any), instead of the given one
                    context = clientFragmentContext;

                Intent intent = new Intent(context, SectionFrontActivity.class);
                intent.putExtra("SectionId", sectionId);
                intent.putExtra("PushNotification", true);

                // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (clientFragmentContext == null)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                else
                    // with a client context, bring an existing instance of the activity to the front instead of launching a new one
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

            } else {

                SectionHandler.setCurrentSection(sectionId);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setAudioPlayerUpdatesListener(AudioPlayerUpdatesListener listener) {
        playerUpdatesListener = listener;
    }

    /**
     * This only stores the values. A player that already exists keeps its old source until it is
     * destroyed and rebuilt by initPlayer.
     */
    public void setAudioStream(String audioUrl, String audioTitle, String segmentTitle, String duration) {
        Log.d("AudioService", "setAudioStream()");
        this.audioUrl = audioUrl;
        this.audioTitle = audioTitle;
        this.segmentTitle = segmentTitle;
        this.sectionId = SectionHandler.getCurrentSection();
    }
    //endregion

    //region helpers

    private boolean isNetworkConnected(Context context) {

        if (NetworkHelper.isNetworkConnected(context, false)) {

            return true;

        }

        showToast(context, context.getString(R.string.err_no_connection));

        return false;
    }

    private void showToast(final Context context, final String message) {

        // The toast is posted to the main looper so callers on any thread can show it.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    private boolean isAvailableOffline() {

        if (!TextUtils.isEmpty(audioUrl))
            return audioUrl.contains(MFApp.getContext().getFilesDir().getPath()); // if the URL is local, we don't need Internet, as Audio has been already downloaded!

        return false;
    }
    //endregion

    //region MediaPlayer controls
    public void seekTo(Context context, int newSeekPosition) {

        Log.d("AudioService", "seekTo()");

        // As with rewind and forward, only a prepared player seeks.
        if (player != null && (playerState == 3 || playerState == 4 || playerState == 5 || playerState == 7)) {
            if (isAvailableOffline()) {
                try {
                    // Seconds are converted to milliseconds. Positions above 2147483 s overflow
                    // int.
                    player.seekTo(newSeekPosition * 1000);
                    playerState = 2;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (NetworkHelper.isNetworkConnected(context, false)) {
                try {
                    player.seekTo(newSeekPosition * 1000);
                    playerState = 2;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // State 2 shows the busy icon until onSeekComplete sets 4 or 5. A seek that did not
            // happen leaves the state as it was.
            if (playerState == 2)
                sendPlayerStateChangedCallback();
        }
    }

    private void rewind(Context context) {

        Log.d("AudioService", "rewind()");

        if (player != null && (playerState == 3 || playerState == 4 || playerState == 5 || playerState == 7)) {
            if (isAvailableOffline() || NetworkHelper.isNetworkConnected(context, false)) {
                try {
                    // This steps back 10 seconds. The state is not changed here, since
                    // onSeekComplete refreshes it and the notification.
                    player.seekTo(player.getCurrentPosition() - 10000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void forward(Context context) {

        Log.d("AudioService", "forward()");

        if (player != null && (playerState == 3 || playerState == 4 || playerState == 5 || playerState == 7)) {
            if (isAvailableOffline() || NetworkHelper.isNetworkConnected(context, false)) {
                try {
                    // This steps forward 10 seconds, with the same state handling as rewind.
                    player.seekTo(player.getCurrentPosition() + 10000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion
}
