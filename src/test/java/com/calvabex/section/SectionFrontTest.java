/*
 * Robolectric tests that open SectionFrontActivity on sections seeded in a database and check the
 * list's wrapped adapter, its rows, the empty-state views, the Analytics log lines and the audio
 * player container. Most tests switch sections with SectionHandler.setCurrentSection or start a
 * refresh, then call Phone.run before asserting, so the asynchronous reload has landed. The setup
 * method runs before each test, so every test starts from the same rows.
 */
package com.calvabex.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calvabex.Phone.image;
import static com.calvabex.Phone.text;

import android.content.Intent;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.Phone;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.SectionFrontAdapter;
import com.calvabex.adapter.TimelineAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SectionFrontTest {

    @Before
    public void sections() throws Exception {
        Phone.runExampleSql();
        // Section 6 gets no content rows, so it opens empty. The label of section 3 is stored with
        // an HTML entity, and the title test expects it decoded as "Photos & Art".
        Phone.runSql("INSERT INTO sections (_id, type, label) VALUES (3, 1, 'Photos &amp; Art'), (4, 1, 'Videos'), (5, 11, 'My Timeline'), (6, 1, 'Empty');\n"
                + "INSERT INTO content (section_id, type, title) VALUES (3, 2, 'Parade'), (4, 4, 'Match highlights'), (5, 1, 'Latest');");
    }

    private ListView list(SectionFrontActivity activity) {
        return activity.findViewById(R.id.sfListView);
    }

    @Test
    public void anArticlesSectionListsTitlesDescriptionsAndDates() {
        SectionFrontActivity activity = Phone.open(1);
        assertEquals(SectionFrontAdapter.class, adapterOf(activity));
        // Child 0 is the list header, so index 2 holds the second content row.
        View second = list(activity).getChildAt(2);
        assertEquals("Storm expected this weekend", text(second, R.id.title));
        assertEquals("Forecasters warn of heavy rain & wind.", text(second, R.id.desc));
        assertEquals("Dec 16, 2026 7:05 AM", text(second, R.id.pubDate));
    }

    /**
     * The cast only holds while the ListView has a header or footer, because only then does it
     * wrap its adapter in a HeaderViewListAdapter.
     */
    private Class<?> adapterOf(SectionFrontActivity activity) {
        return ((android.widget.HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter().getClass();
    }

    @Test
    public void galleriesAndTheTimelineUseTheTimelineAdapter() {
        SectionFrontActivity activity = Phone.open(3);
        assertEquals(TimelineAdapter.class, adapterOf(activity));
        assertEquals("Photos & Art", activity.getTitle().toString());
        // Analytics events are read back from the log under the "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("Gallery Opened / Photos & Art")));

        // Clearing the log makes the next assertions see only what the switch to section 4 logged.
        ShadowLog.clear();
        SectionHandler.setCurrentSection(4);
        Phone.run(300);
        assertEquals(TimelineAdapter.class, adapterOf(activity));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("screen view: Videos")));
        // Switching to Videos logs a screen view but not the gallery event that opening section 3
        // logged.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().noneMatch(log -> log.msg.contains("Gallery Opened")));

        SectionHandler.setCurrentSection(5);
        Phone.run(300);
        assertEquals(TimelineAdapter.class, adapterOf(activity));
        assertEquals("Latest", text(list(activity).getChildAt(1), R.id.title));
    }

    @Test
    public void anEmptySectionOffersARefreshThatReloadsIt() {
        SectionFrontActivity activity = Phone.open(6);
        // The empty message is looked up from the content root because the list itself is hidden.
        assertEquals(activity.getString(R.string.noContent), text(activity.findViewById(android.R.id.content), R.id.emptyMsg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());

        // The row is added after the screen has loaded, so it can only appear through the refresh.
        Phone.runSql("INSERT INTO content (section_id, title) VALUES (6, 'Just in');");
        activity.findViewById(R.id.refresh).performClick();
        Phone.run(300);
        assertEquals(View.VISIBLE, list(activity).getVisibility());
        assertEquals("Just in", text(list(activity).getChildAt(1), R.id.title));

        Phone.runSql("INSERT INTO content (section_id, title) VALUES (6, 'Update');");
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh(); // the pull
        Phone.run(300);
        // "Update" is the second row, after "Just in", because both rows are now in section 6.
        assertEquals("Update", text(list(activity).getChildAt(2), R.id.title));
    }

    @Test
    public void anEmptyTimelineWithoutChosenSectionsAsksForThem() {
        // With its only row deleted, the timeline section has nothing to show, and no timeline
        // sections are chosen yet.
        Phone.runSql("DELETE FROM content WHERE section_id = 5");
        SectionFrontActivity activity = Phone.open(5);
        assertEquals(activity.getString(R.string.noTimelineSections), text(activity.findViewById(android.R.id.content), R.id.emptyMsg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectTimelineSections).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.refresh).getVisibility());

        // Choosing section 1 for the timeline turns the message into the plain no-content text
        // after a refresh.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putStringSet("TIMELINE_SECTIONS", Collections.singleton("1")).commit();
        activity.onRefresh();
        Phone.run(300);
        assertEquals(activity.getString(R.string.noContent), text(activity.findViewById(android.R.id.content), R.id.emptyMsg));
    }

    @Test
    public void leavingAnAudioSectionRemovesThePlayer() {
        SectionFrontActivity activity = Phone.open(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioPlayerFragmentContainer).getVisibility());
        SectionHandler.setCurrentSection(1);
        Phone.run(300);
        assertEquals(View.GONE, activity.findViewById(R.id.audioPlayerFragmentContainer).getVisibility());
        assertEquals(SectionFrontAdapter.class, adapterOf(activity));
    }

    @Test
    public void aPendingAudioLoadGivesWayToANewerSectionOrTheScreensEnd() {
        // Two switches are queued before any pending work runs, so the audio load for section 2
        // must not overwrite section 1.
        SectionFrontActivity activity = Phone.open(1);
        SectionHandler.setCurrentSection(2);
        SectionHandler.setCurrentSection(1);
        Phone.run(300);
        assertEquals(SectionFrontAdapter.class, adapterOf(activity));

        // No assertion follows: the test passes if the audio load started here causes no error
        // after the screen is destroyed.
        SectionHandler.setCurrentSection(2);
        Phone.screen.pause().stop().destroy();
        Phone.run(300);
    }

    @Test
    public void closingTheDownloadsScreenRefreshesTheSectionShown() {
        SectionFrontActivity activity = Phone.open(2);
        activity.findViewById(R.id.manage_downloads).performClick();
        Phone.run(100);
        // The section changes while the downloads screen is still on top.
        SectionHandler.setCurrentSection(1); // from the audio notification
        Phone.run(300);
        boolean[] refreshed = {false};
        // The observer is registered after the switch, so only a change caused by going back can
        // set the flag.
        list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        activity.onBackPressed();
        Phone.run(500);
        assertTrue(refreshed[0]);
    }

    @Test
    public void aRecreatedScreenShowsItsSectionOnce() {
        Phone.start();
        // setup() followed by recreate() rebuilds the activity once, so a fragment restored from
        // saved state and one added again would show up as two.
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class,
                new Intent().putExtra("SectionId", 1)).setup().recreate().get();
        Phone.run(300);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("Storm expected this weekend", text(list(activity).getChildAt(2), R.id.title));
    }
}
