/*
 * Checks the segmented podcast view of the audio section. Each item's view holds an
 * audio_segments_layout whose children are one row per segment, and segment(item, segment) reads
 * those rows by index. Each test starts from the example database with section 2 open. The
 * playback test clicks, lets time pass with Phone.run, then reads the player and the rows.
 */
package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calvabex.Phone.image;
import static com.calvabex.Phone.text;

import android.view.View;
import android.view.ViewGroup;

import com.calvabex.Phone;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.mflib_common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs in the build with R.bool.useSegmentsUIForPodCasts on (mvn test -Psegments).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SegmentsTest {

    private SectionFrontActivity activity;

    @Before
    public void openAudioSection() throws Exception {
        Phone.runExampleSql();
        activity = Phone.open(2);
    }

    /**
     * Returns the row at index segment inside the item's segments layout. getChildAt gives null
     * for an index past the last row, so a bad index fails later with a NullPointerException
     * rather than an assertion.
     */
    private View segment(int item, int segment) {
        return ((ViewGroup) Phone.item(activity, item).findViewById(R.id.audio_segments_layout)).getChildAt(segment);
    }

    @Test
    public void eachItemListsItsSegments() {
        assertEquals(2, ((ViewGroup) Phone.item(activity, 0).findViewById(R.id.audio_segments_layout)).getChildCount());
        assertEquals("Headlines", text(segment(0, 0), R.id.content_title));
        assertEquals("Weather", text(segment(0, 1), R.id.content_title));
        assertEquals(R.drawable.mic, image(segment(0, 0), R.id.play_icon));
        assertEquals(R.drawable.ic_action_download, image(segment(0, 1), R.id.download_icon));
        // The divider shows under every row but the last, so item 0, with two rows, has it on row
        // 0 and not on row 1.
        assertEquals(View.VISIBLE, segment(0, 0).findViewById(R.id.divider).getVisibility());
        assertEquals(View.GONE, segment(0, 1).findViewById(R.id.divider).getVisibility());
        assertEquals("Part one", text(segment(1, 0), R.id.content_title));
    }

    @Test
    public void aTappedSegmentPlaysAndTheNextFollowsItsEnd() {
        // MediaInfo(2000, 0) gives this source a 2000 ms length and no preparation delay, so the
        // shadow player can prepare and play it right after the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio.example/briefing-2.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        segment(0, 1).findViewById(R.id.content_title).performClick();
        Phone.run(700);
        View player = activity.findViewById(R.id.audioPlayerFragmentContainer);
        assertTrue(AudioService.isPlaying());
        assertEquals("Morning Briefing", text(player, R.id.title));
        assertEquals("Weather", text(player, R.id.segmentTitle));
        // After the tap, the Weather row's play icon switches from its idle image to the platform
        // play drawable.
        assertEquals(android.R.drawable.ic_media_play, image(segment(0, 1), R.id.play_icon));

        segment(0, 0).findViewById(R.id.play_icon).performClick();
        Phone.run(700);
        assertEquals("Headlines", text(player, R.id.segmentTitle));
        // Letting the Headlines segment run its full length shows playback moving on to the next
        // row, Weather, rather than stopping.
        Phone.run(Phone.MEDIA_DURATION_MS);
        assertEquals("Weather", text(player, R.id.segmentTitle));
        assertTrue(AudioService.isPlaying());
    }
}
