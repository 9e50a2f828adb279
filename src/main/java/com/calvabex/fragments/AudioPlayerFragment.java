/*
 * Controls playback of one audio stream held by the bound AudioService and mirrors its state in a
 * player screen. The stream's URL, titles and length arrive in the arguments bundle or later
 * through setData, and are pushed to the service when the binding connects or when setData sees a
 * different stream. User actions become numbered commands sent with
 * AudioService.sendPlayerCommand, gated by the isOnline and isAudioDownloaded flags. The service
 * reports back through AudioPlayerUpdatesListener; playing states start a one-second scheduler
 * that copies the service position into the seek bar and elapsed-time label. A default-network
 * callback, registered in onResume and removed in onDestroyView, keeps isOnline current and drives
 * an offline snackbar.
 */
package com.calvabex.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

import java.util.Formatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayerFragment extends Fragment implements AudioService.AudioPlayerUpdatesListener {
    /**
     * Bundle keys used by newInstance to store the four stream strings and by onCreate to read
     * them back.
     */
    private static final String ARG_AUDIO_URL = "audioUrl";
    private static final String ARG_AUDIO_TITLE = "audioTitle";
    private static final String ARG_SEGMENT_TITLE = "segmentTitle";
    private static final String ARG_AUDIO_LENGTH = "audioLength";
    /**
     * True once bindService has been called; cleared in onDestroyView after unbinding so
     * onCreateView knows to bind again.
     */
    private boolean isAudioServiceBound;
    /**
     * True when the URL does not start with "http", e.g. a local file path, so playback controls
     * work while offline.
     */
    private boolean isAudioDownloaded = false;
    /**
     * Written from network callback threads and read by the click and seek handlers on the UI
     * thread.
     */
    private boolean isOnline = true;
    private AudioPlayerEventListener playerEventListener = null;
    private String audioUrl;
    private String audioTitle;
    private String audioLength;
    private String segmentTitle;
    private TextView tvElapsedTime;
    private TextView tvDuration;
    private TextView tvTitle;
    private TextView tvSegmentTitle;
    private ProgressBar loading;
    private ImageView btnPlayPause;
    private SeekBar progressBar;
    private int selectedAudioIndex = 0;
    private int selectedAudioSegmentIndex = 0;
    private View rootView;
    /**
     * Null whenever progress is not being watched; a fresh executor is created after every
     * shutdown.
     */
    private ScheduledExecutorService playbackProgressWatcher = null;
    /**
     * Null until onServiceConnected runs, which happens after onCreate returns, and again after
     * the service disconnects.
     */
    private AudioService audioService = null;
    private String errMsgDeviceOffline;
    private Snackbar snackbar;
    //network monitor
    private ConnectivityManager.NetworkCallback networkCallback;


    /**
     * Returns the last state reported by the network callback or the check in
     * startNetworkStatusMonitoring.
     */
    public boolean isConnected() {
        return isOnline;
    }

    public AudioPlayerFragment() {
// Required empty public constructor
        isAudioServiceBound = false;
    }

    /**
     * Storing the strings in the arguments bundle lets them be restored when the system recreates
     * the fragment.
     */
    public static AudioPlayerFragment newInstance(String audioUrl, String audioTitle, String segmentTitle, String audioLength) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUDIO_URL, audioUrl);
        args.putString(ARG_AUDIO_TITLE, audioTitle);
        args.putString(ARG_SEGMENT_TITLE, segmentTitle);
        args.putString(ARG_AUDIO_LENGTH, audioLength);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor; the fields
        // then stay null until setData.
        if (getArguments() != null) {
            audioUrl = getArguments().getString(ARG_AUDIO_URL);
            audioTitle = getArguments().getString(ARG_AUDIO_TITLE);
            segmentTitle = getArguments().getString(ARG_SEGMENT_TITLE);
            audioLength = getArguments().getString(ARG_AUDIO_LENGTH);
        }
        try {
            // BIND_AUTO_CREATE creates the service if needed; the AudioService instance arrives
            // later in audioServiceConnection, and a failure leaves isAudioServiceBound false.
            Intent audioIntent = new Intent(getActivity(), AudioService.class);
            getActivity().bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            isAudioServiceBound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.podcast_player, container, false);
        if (!isAudioServiceBound) { // a view recreated without onCreate: onDestroyView unbound the service
            getActivity().bindService(new Intent(getActivity(), AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
            isAudioServiceBound = true;
        }

        btnPlayPause = rootView.findViewById(R.id.playPause);
        // While playing, command 2 is sent with no further checks; to start, the listener must
        // exist and approve checkSubscription, and the stream must be local or the device online,
        // otherwise the offline snackbar appears.
        btnPlayPause.setOnClickListener(view -> {
            if (AudioService.isPlaying()) {
                AudioService.sendPlayerCommand(getActivity(), 2);

            } else {
                if (playerEventListener != null && playerEventListener.checkSubscription()) {
                    if (isAudioDownloaded || isOnline) {
                        AudioService.sendPlayerCommand(getActivity(), 1);
                    } else {
                        showErrSnackBar(errMsgDeviceOffline);
                    }
                }//end if checkSubscription()
            }
        });

        View btnRewind = rootView.findViewById(R.id.rewind);
        btnRewind.setOnClickListener(view -> {
            // Same gate as playback: a local file or a connection is needed before command 4 is
            // sent.
            if (isAudioDownloaded || isOnline) {
                AudioService.sendPlayerCommand(getActivity(), 4);
            } else {
                showErrSnackBar(errMsgDeviceOffline);
            }
        });

        View btnForward = rootView.findViewById(R.id.forward);
        btnForward.setOnClickListener(view -> {
            // Same gate as rewind, sending command 5.
            if (isAudioDownloaded || isOnline) {
                AudioService.sendPlayerCommand(getActivity(), 5);
            } else {
                showErrSnackBar(errMsgDeviceOffline);
            }
        });

        // The downloads list is added over the player with a back stack entry, so its back action
        // pops it and leaves this fragment in place.
        rootView.findViewById(R.id.manage_downloads).setOnClickListener(view -> {
            try {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                        .addToBackStack(AudioDownloadsFragment.class.getName())
                        .add(R.id.sfListFragmentContainer, new AudioDownloadsFragment(), AudioDownloadsFragment.class.getName())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        progressBar = rootView.findViewById(R.id.playProgress);
        // The thumb is light grey while the seek bar is disabled and the app color while enabled;
        // updateUIControls toggles that state.
        int color = AppConfig.getAppColorScheme();
        ColorStateList stateList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_enabled} // enabled
        }, new int[]{Color.LTGRAY, // disabled
                color // enabled
        });
        progressBar.setThumbTintList(stateList);
        progressBar.setProgress(0);
        // Max stays 0 until onAudioLengthReceived supplies the stream length.
        progressBar.setMax(0);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send seek command 6, so the watcher's own setProgress calls
                // never loop back into the service.
                if (audioService != null && fromUser && (isAudioDownloaded || isOnline)) {
                    AudioService.sendPlayerCommand(getActivity(), 6, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tvElapsedTime = rootView.findViewById(R.id.txtElapsedTime);
        loading = rootView.findViewById(R.id.loading);
        tvTitle = rootView.findViewById(R.id.title);
        if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioTitle)) {
            tvTitle.setText(audioTitle);
            // Same rule as in setData: a missing or non-http URL counts as a downloaded file.
            isAudioDownloaded = audioUrl != null && !audioUrl.startsWith("http");
        }
        tvSegmentTitle = rootView.findViewById(R.id.segmentTitle);
        if (TextUtils.isEmpty(segmentTitle)) {
            tvSegmentTitle.setVisibility(View.GONE);
        } else {
            tvSegmentTitle.setVisibility(View.VISIBLE);
            tvSegmentTitle.setText(segmentTitle);
        }
        tvDuration = rootView.findViewById(R.id.txtDuration);
        if (!TextUtils.isEmpty(audioLength)) {
            // Drops a zero hours part, e.g. "00:12:34" becomes "12:34"; a five-character value
            // like "04:10" is left as is.
            if (audioLength.length() > 5 && audioLength.startsWith("00:")) {
                audioLength = audioLength.substring(3);
            }
            tvDuration.setText(audioLength);
        }
        return rootView;
    }

    private void updateUIControls() {
        // Posted because it is also called from network callback threads, which must not touch
        // views directly.
        rootView.post(() -> progressBar.setEnabled(isOnline || isAudioDownloaded));
    }

    @Override
    public void onDestroyView() {
        // The snackbar is tied to rootView, so it is dismissed before that view goes away.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Stopped before unbinding so the scheduled task does not keep reading a service that is
        // being released.
        stopWatchingPlaybackProgress();
        if (networkCallback != null) { //init, if online monitoring started
            //unregister network monitoring callback
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkCallback = null;
        }

        // The service context is cleared before unbinding, and stopSelf follows so the service
        // ends along with this view.
        if (isAudioServiceBound) {
            try {
                AudioService boundService = audioService;
                if (boundService != null) {
                    boundService.setClientContext(null); //detach audioService context
                }
                getActivity().unbindService(audioServiceConnection);
                if (boundService != null) {
                    boundService.stopSelf();
                }
                isAudioServiceBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so it is ready before any network callback can show the offline
        // message.
        errMsgDeviceOffline = getString(R.string.errOffline);
        //start network monitoring
        startNetworkStatusMonitoring();
    }

    private void startNetworkStatusMonitoring() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (networkCallback != null) // the callback of an earlier resume
                connectivityManager.unregisterNetworkCallback(networkCallback);
            // These callbacks run off the UI thread, so they only set isOnline and route view
            // changes through posting methods.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    isOnline = true;
                    Log.d("AudioPlayerFragment", "NetworkCallback.onAvailable()");
                    updateUIControls();
                    showErrSnackBar(null); //hide the error snackbar that is currently displayed
                }

                @Override
                public void onLost(@NonNull Network network) {
                    isOnline = false;
                    updateUIControls();
                    showErrSnackBar(errMsgDeviceOffline); //call on ui thread, as net monitor threads are async
                    Log.d("AudioPlayerFragment", "NetworkCallback.onLost()");
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.d("AudioPlayerFragment", "NetworkCallback.onLosing()");
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    isOnline = false;
                    updateUIControls();
                    showErrSnackBar(errMsgDeviceOffline); //call on ui thread, as net monitor threads are async
                    Log.d("AudioPlayerFragment", "NetworkCallback.onUnavailable()");
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("AudioPlayerFragment", "NetworkCallback.onLinkPropertiesChanged()");
                }
            };

            // After registering, the current state is read at once instead of waiting for a
            // callback; only the offline case shows the snackbar here.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            //update to the current connectivity state
            isOnline = NetworkHelper.isNetworkConnected(getContext(), false);
            if (!isOnline) {
                showErrSnackBar(errMsgDeviceOffline);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets callers outside the fragment show the same offline message the network monitor uses.
     */
    public void showErrSnackBarDeviceOffiline() {
        showErrSnackBar(errMsgDeviceOffline);
    }

    /**
     * A null message hides the snackbar; a non-null one creates it once, indefinite with maroon
     * background and white text, and later only changes its text. Everything runs inside
     * rootView.post, so any thread may call it; for example onLost shows the message and a
     * following onAvailable dismisses it but keeps the instance.
     */
    private void showErrSnackBar(String errMsg) {
        rootView.post(() -> {
            try {
                if (errMsg != null) {
                    if (snackbar == null) {
                        snackbar = Snackbar.make(rootView, errMsg, Snackbar.LENGTH_INDEFINITE);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.maroon, rootView.getContext().getTheme()));
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(android.R.color.white, rootView.getContext().getTheme()));
                    } else {
                        snackbar.setText(errMsg);
                    }
                }
                if (snackbar != null) {
                    if (errMsg == null) {
                        snackbar.dismiss();
                    } else {
                        snackbar.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The stream counts as the same only when URL, title and length all match; segment title is
     * ignored. With no connected service the new values are only stored and the views are left
     * unchanged.
     */
    public void setData(String audioUrl, String audioTitle, String segmentTitle, String audioLength) {
        boolean isSameAudio = this.audioUrl != null && this.audioUrl.equals(audioUrl) &&
                this.audioTitle != null && this.audioTitle.equals(audioTitle) &&
                audioLength != null && audioLength.equals(this.audioLength);
        this.audioUrl = audioUrl;
        this.audioTitle = audioTitle;
        this.segmentTitle = segmentTitle;
        this.audioLength = audioLength;
        if (audioService != null) {
            if (!isSameAudio) {
                // A different stream sends command 3 and recomputes the local-file flag before the
                // service gets the new stream.
                AudioService.sendPlayerCommand(getActivity(), 3);
                isAudioDownloaded = (audioUrl != null && !audioUrl.startsWith("http"));
                updateUIControls(); //update UI controls enable / disable state based on isAudioDownloaded flag calculated above
                audioService.setAudioStream(audioUrl, audioTitle, segmentTitle, audioLength);
            }
            // Command 1 is sent in both cases, so calling setData with the same stream just
            // resends it.
            AudioService.sendPlayerCommand(getActivity(), 1);

            if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioTitle)) {
                tvTitle.setText(audioTitle);
            }
            if (TextUtils.isEmpty(segmentTitle)) {
                tvSegmentTitle.setVisibility(View.GONE);
            } else {
                tvSegmentTitle.setVisibility(View.VISIBLE);
                tvSegmentTitle.setText(segmentTitle);
            }
            if (!TextUtils.isEmpty(audioLength)) {
                //if audio has no hours in the duration, then remove the hours part from the duration
                if (audioLength.length() > 5 && audioLength.startsWith("00:")) {
                    audioLength = audioLength.substring(3);
                }
                tvDuration.setText(audioLength);
            }
        }
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public String getSegmentTitle() {
        return segmentTitle;
    }

    @Override
    public void onPlayerStateChanged(int newState) {
        updateButtonState(newState);
    }

    /**
     * Groups the service's numeric states: 0, 6 and 7 also clear the elapsed time and progress,
     * then share the play-icon branch of 5; 1 and 2 swap the button for the spinner; 3 and 4 show
     * the pause icon and start the watcher; 8 matches 5 without the reset.
     */
    private void updateButtonState(int state) {
        btnPlayPause.setBackgroundResource(R.drawable.bg_visible_selection);
        switch (state) {
            case 0:
            case 6:
            case 7:
                tvElapsedTime.setText("00:00");
                progressBar.setProgress(0);
                //falls through to reset the play button
            case 5:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;

            case 1:
            case 2:
                btnPlayPause.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                startWatchingPlaybackProgress();
                break;

            case 8:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;

            default:
                break;
        }
    }

    /**
     * shutdownNow cancels the periodic task; nulling the field lets the next start build a new
     * executor.
     */
    private void stopWatchingPlaybackProgress() {
        if (playbackProgressWatcher != null) {
            playbackProgressWatcher.shutdownNow();
            playbackProgressWatcher = null;
        }
    }

    private void startWatchingPlaybackProgress() {
        if (playbackProgressWatcher == null) {
            playbackProgressWatcher = Executors.newSingleThreadScheduledExecutor();
        }
        // First runs one second after scheduling, then every second; the view update is posted to
        // the UI thread.
        playbackProgressWatcher.scheduleAtFixedRate(() -> {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                int mCurrentPosition = audioService.getCurrentPosition();
                progressBar.setProgress(mCurrentPosition);
                //create the elapsed time
                int hrs = mCurrentPosition >= (60 * 60) ? mCurrentPosition / (60 * 60) : 0; //determine whether to show hours in the elapsed time or not
                int min = hrs > 0 ? (mCurrentPosition % (60 * 60)) / 60 : mCurrentPosition / 60;
                int sec = mCurrentPosition % 60;
                Formatter formatter = new Formatter();
                if (hrs > 0) {
                    formatter.format("%02d:%02d:%02d", hrs, min, sec);
                } else {
                    formatter.format("%02d:%02d", min, sec);
                }
                String elapsedTime = formatter.toString();
                //if audio has no hours in the duration, then remove the hours part from the duration
                if (elapsedTime.length() == 8 && elapsedTime.startsWith("00:")) {
                    elapsedTime = elapsedTime.substring(3);
                }
                String elapsedTime2 = elapsedTime;
                // A final copy is needed because elapsedTime is reassigned above and cannot be
                // captured by the lambda.
                tvElapsedTime.post(() -> tvElapsedTime.setText(elapsedTime2));
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onPlaybackComplete() {
        if (playerEventListener != null) {
            // Passes the URL of the stream that just ended so the listener can decide what
            // follows.
            playerEventListener.onPlaybackComplete(audioUrl);
        }
    }

    @Override
    public void onAudioLengthReceived(int audioLength) {
        // Setting max here makes the watcher's position values map onto the whole bar.
        progressBar.setMax(audioLength);
        //create the duration
        int hrs = audioLength >= (60 * 60) ? audioLength / (60 * 60) : 0; //determine whether to show hours in the duration or not
        int min = hrs > 0 ? (audioLength % (60 * 60)) / 60 : audioLength / 60;
        int sec = audioLength % 60;
        Formatter formatter = new Formatter();
        if (hrs > 0) {
            formatter.format("%02d:%02d:%02d", hrs, min, sec);
        } else {
            formatter.format("%02d:%02d", min, sec);
        }
        String duration = formatter.toString();
        //if audio has no hours in the duration, then remove the hours part from the duration
        if (duration.length() == 8 && duration.startsWith("00:")) {
            duration = duration.substring(3);
        }
        tvDuration.setText(duration);
    }

    /**
     * Without a listener the play button can never start playback, because checkSubscription is
     * required.
     */
    public void setPlayerEventListener(AudioPlayerEventListener listener) {
        playerEventListener = listener;
    }

    private class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * When the binding connects, the fragment registers for updates and hands over whatever stream
     * fields it holds at that moment, including any set by setData before the connection arrived.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((AudioService.AudioBinder) service).getService();
            audioService.setAudioPlayerUpdatesListener(AudioPlayerFragment.this);
            audioService.setAudioStream(audioUrl, audioTitle, segmentTitle, audioLength);
            audioService.setClientContext(getContext());
            Log.d("MF", "onServiceConnected(): Audio service not started yet...");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, seeks are ignored and setData only stores values until a new
            // connection.
            audioService = null;
            Log.d("AudioService", "AudioPlayerFragment.onServiceDisconnected");
        }
    };

    /**
     * checkSubscription is asked before each start from the play button; onPlaybackComplete gets
     * the URL of the finished stream.
     */
    public interface AudioPlayerEventListener {
        boolean checkSubscription();

        void onPlaybackComplete(String audioToBePlayed);
    }
}
