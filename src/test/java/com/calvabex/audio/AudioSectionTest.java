/*
 * Before each test the example sections are loaded and the home screen opens on section 2, whose
 * rows are audio items with the player fragment above them. Tests tap rows, player buttons and
 * notification buttons, then call Phone.run, which idles the main looper in 100 ms steps and hands
 * started service commands to the shared AudioService. Streams default to five minutes and are
 * ready 500 ms after preparing, unless a test registers its own media info first.
 */
package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.calvabex.Phone.image;
import static com.calvabex.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvabex.Phone;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioSectionTest {

    private SectionFrontActivity activity;

    @Before
    public void openAudioSection() throws Exception {
        // The SQL file path is relative to the working directory.
        Phone.runExampleSql();
        activity = Phone.open(2);
    }

    private View player() {
        return activity.findViewById(R.id.audioPlayerFragmentContainer);
    }

    @Test
    public void showsThePlayerAboveTheAudioRows() {
        // The player is shown, and already holds the first item's title, before anything is
        // played.
        assertEquals(View.VISIBLE, player().getVisibility());
        assertEquals("Morning Briefing", text(player(), R.id.title));
        View first = Phone.item(activity, 0);
        assertEquals("Morning Briefing", text(first, R.id.title));
        // This duration comes from the item's stored data; the stream's own five minutes appear
        // only once it plays.
        assertEquals("04:15", text(first, R.id.txtDuration));
        assertEquals("Dec 16, 2026 6:00 AM", text(first, R.id.pubDate));
        assertEquals(R.drawable.ic_action_download, image(first, R.id.downloadIcon));
        assertEquals(R.drawable.audio_thumb_placeholder_mic_black, image(first, R.id.thumbnail2));
        // the paid item carries the lock before its title
        assertEquals("   The Long Read", " " + text(Phone.item(activity, 1), R.id.title));
    }

    @Test
    public void tappingARowPlaysItWithTheNotification() throws Exception {
        Phone.item(activity, 0).performClick();
        Phone.run(100);
        // Phone.run(100) idles 200 ms, short of the 500 ms preparation, so the loading indicator
        // is still up.
        assertEquals(View.VISIBLE, player().findViewById(R.id.loading).getVisibility());
        Phone.run(600);
        assertTrue(AudioService.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, image(player(), R.id.playPause));
        // 300000 ms of media shows as 05:00 and gives the seek bar a maximum of 300, one step a
        // second.
        assertEquals("05:00", text(player(), R.id.txtDuration));
        assertEquals(300, ((SeekBar) player().findViewById(R.id.playProgress)).getMax());
        // The playing row's thumbnail turns into the play icon.
        assertEquals(android.R.drawable.ic_media_play, image(Phone.item(activity, 0), R.id.thumbnail2));
        Notification notification = shadowOf(Phone.audioService).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Morning Briefing", notification.extras.getString(Notification.EXTRA_TEXT));

        Phone.run(3000);
        Thread.sleep(1100); // the player reads the position once a second
        Phone.run(0);
        // About 200 + 700 + 3100 + 100 ms of looper time pass after the tap, less the 500 ms
        // preparation, so roughly 3.6 s have played and either 03 or 04 is accepted.
        assertTrue(text(player(), R.id.txtElapsedTime).matches("00:0[34]"));
    }

    private void playFirstItem() {
        Phone.item(activity, 0).performClick();
        // A request of 700 means 800 ms are idled, past the 500 ms preparation, so playback is
        // under way when this returns.
        Phone.run(700);
    }

    private int position() {
        // Compared below in whole numbers that match the seek bar's seconds: seek(120) reads back
        // as 120.
        return Phone.audioService.getCurrentPosition();
    }

    @Test
    public void tappingAnotherRowSwitchesTheStream() {
        playFirstItem();
        // The second item's stream is given 4530000 ms with no preparation delay; 4530 s is 1 h 15
        // min 30 s, which shows as 01:15:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio.example/long-read.mp3"), new ShadowMediaPlayer.MediaInfo(4530000, 0));
        // The second item is paid, so the user is made a subscriber before tapping it.
        Subscription.setSubscribed(true);
        Phone.item(activity, 1).performClick();
        Phone.run(300);
        assertTrue(AudioService.isPlaying());
        assertEquals("The Long Read", text(player(), R.id.title));
        // an hour or more shows its hours
        assertEquals("01:15:30", text(player(), R.id.txtDuration));
        assertEquals(android.R.drawable.ic_media_play, image(Phone.item(activity, 1), R.id.thumbnail2));
    }

    @Test
    public void playerControlsPauseResumeSkipAndSeek() {
        playFirstItem();
        player().findViewById(R.id.playPause).performClick();
        Phone.run(100);
        assertFalse(AudioService.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, image(player(), R.id.playPause));
        player().findViewById(R.id.playPause).performClick();
        Phone.run(100);
        assertTrue(AudioService.isPlaying());

        // Skipping forward from the start reads 10, and rewinding brings the position back to 0.
        player().findViewById(R.id.forward).performClick();
        Phone.run(100);
        assertEquals(10, position());
        player().findViewById(R.id.rewind).performClick();
        Phone.run(100);
        assertEquals(0, position());

        seek(120);
        assertEquals(120, position());
        assertTrue(AudioService.isPlaying());
    }

    private void seek(int seconds) {
        SeekBar seekBar = player().findViewById(R.id.playProgress);
        // The listener is called directly with fromUser true, as a drag would call it, with
        // progress in the bar's seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seconds, true);
        Phone.run(100);
    }

    @Test
    public void aSeekBeforeThePlayerIsReadyOrOfflineChangesNothing() {
        Phone.item(activity, 0).performClick();
        Phone.run(100);
        // This seek arrives while the stream is still preparing and is dropped, so playback later
        // starts from 0.
        seek(120);
        Phone.run(500);
        assertTrue(AudioService.isPlaying());
        assertEquals(0, position());

        // Only the active network is cleared and no callback is told, so the pause that follows
        // still works.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        seek(60); // the player has not heard of the loss yet
        player().findViewById(R.id.playPause).performClick();
        Phone.run(100);
        assertFalse(AudioService.isPlaying());
    }

    @Test
    public void aBriefLossOfAudioFocusPausesUntilItReturnsUnlessTheUserPaused() {
        playFirstItem();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener from the focus request made when playback began.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(AudioService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AudioService.isPlaying());

        player().findViewById(R.id.playPause).performClick();
        Phone.run(100);
        // After the user has paused, a transient loss followed by a regain leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(AudioService.isPlaying());
    }

    private void tapNotification(int buttonId) {
        Notification notification = shadowOf(Phone.audioService).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into real views so their buttons can be
        // clicked; Phone.run then lets any resulting service command reach the service.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        view.findViewById(buttonId).performClick();
        Phone.run(100);
    }

    @Test
    public void notificationPausesPlaysAndStops() {
        playFirstItem();
        tapNotification(R.id.playPause);
        assertFalse(AudioService.isPlaying());
        tapNotification(R.id.playPause);
        assertTrue(AudioService.isPlaying());
        tapNotification(R.id.stopPlayback);
        // Stop ends the session entirely: the service is inactive, out of the foreground and has
        // no notification left.
        assertFalse(AudioService.isActive());
        assertTrue(shadowOf(Phone.audioService).isForegroundStopped());
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void theLastClientLeavingTakesTheNotificationAlong() {
        playFirstItem();
        // The last client unbinding drops the foreground state and its notification.
        Phone.audioService.onUnbind(null);
        assertTrue(shadowOf(Phone.audioService).isForegroundStopped());
    }

    @Test
    public void tappingTheNotificationOpensTheAudiosSection() throws Exception {
        playFirstItem();
        // Moving to section 1 first means the notification tap must bring the screen back to
        // section 2, titled Podcasts.
        SectionHandler.setCurrentSection(1);
        Phone.run(300);
        shadowOf(Phone.audioService).getLastForegroundNotification().contentIntent.send();
        Phone.run(300);
        assertEquals("Podcasts", activity.getTitle().toString());

        // with the app in the background, the tap starts it on that section
        Robolectric.buildActivity(SectionFrontActivity.class).get(); // nothing visible from here on
        // A visibility count of 0 makes the app look backgrounded, so the tap starts a new
        // SectionFrontActivity carrying SectionId 2 instead of switching sections in place.
        ReflectionHelpers.setStaticField(MFFragmentActivity.class, "visibilityCount", 0);
        shadowOf(Phone.audioService).getLastForegroundNotification().contentIntent.send();
        Phone.run(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SectionFrontActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("SectionId", 0));
    }

    @Test
    public void offlineThePlayerWarnsAndStopsSeekingAStream() {
        playFirstItem();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and reporting onLost to every registered callback is how the
        // device's loss of network reaches the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(ShadowNetwork.newInstance(1));
        Phone.run(100);
        assertEquals(activity.getString(R.string.errOffline), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(player().findViewById(R.id.playProgress).isEnabled());

        // While offline, skipping forward leaves the position at 0, and tapping another row keeps
        // the current item loaded.
        player().findViewById(R.id.forward).performClick();
        Phone.run(100);
        assertEquals(0, position());
        Subscription.setSubscribed(true);
        Phone.item(activity, 1).performClick();
        Phone.run(100);
        assertEquals("Morning Briefing", text(player(), R.id.title));
    }

    @Test
    public void theEndOrAnErrorOfTheStreamResetsThePlayButton() {
        ShadowMediaPlayer.MediaInfo shortAudio = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The first item's stream is cut to 2000 ms, so after 800 + 2600 ms of idling it has ended
        // and the elapsed time is back to 00:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio.example/briefing.mp3"), shortAudio);
        playFirstItem();
        Phone.run(2500);
        assertFalse(AudioService.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, image(player(), R.id.playPause));
        assertEquals("00:00", text(player(), R.id.txtElapsedTime));

        // An error with what 1 and extra 0 is scheduled 500 ms into the replay, well inside the
        // 1100 ms idled, and it again leaves the play icon showing.
        shortAudio.scheduleErrorAtOffset(500, 1, 0);
        player().findViewById(R.id.playPause).performClick();
        Phone.run(1000);
        assertFalse(AudioService.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, image(player(), R.id.playPause));
    }

    @Test
    public void switchingAppsKeepsOneNetworkWatch() {
        // Two pause and resume rounds must not stack network callbacks: exactly one stays
        // registered.
        Phone.screen.pause().resume().pause().resume();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void reopeningTheSectionMarksThePlayersItem() {
        // The section is left and reopened with nothing played, and the reopened list marks the
        // item the player holds with the play icon. The other row keeps the microphone
        // placeholder.
        SectionHandler.setCurrentSection(1);
        Phone.run(300);
        SectionHandler.setCurrentSection(2);
        Phone.run(300);
        assertEquals(android.R.drawable.ic_media_play, image(Phone.item(activity, 0), R.id.thumbnail2));
        assertEquals(R.drawable.audio_thumb_placeholder_mic_black, image(Phone.item(activity, 1), R.id.thumbnail2));
    }

    @Test
    public void durationsDropZeroHoursAndHideZero() {
        // Section 7 holds three audio items: a duration of 00:00:45 shows as 00:45 with the zero
        // hours dropped, a duration of 0 hides the field, and a NULL media list hides it too.
        Phone.runSql("INSERT INTO sections (_id, type, label) VALUES (7, 3, 'Clips');\n"
                + "INSERT INTO content (section_id, type, title, uri, media_list) VALUES "
                + "(7, 3, 'A', 'https://audio.example/a.mp3', '[{\"media\":\"https://audio.example/a.mp3\",\"duration\":\"00:00:45\"}]'), "
                + "(7, 3, 'B', 'https://audio.example/b.mp3', '[{\"media\":\"https://audio.example/b.mp3\",\"duration\":\"0\"}]'), "
                + "(7, 3, 'C', 'https://audio.example/c.mp3', NULL);");
        SectionHandler.setCurrentSection(7);
        Phone.run(300);
        assertEquals("00:45", text(Phone.item(activity, 0), R.id.txtDuration));
        assertEquals(View.GONE, Phone.item(activity, 1).findViewById(R.id.txtDuration).getVisibility());
        assertEquals(View.GONE, Phone.item(activity, 2).findViewById(R.id.txtDuration).getVisibility());
    }
}
