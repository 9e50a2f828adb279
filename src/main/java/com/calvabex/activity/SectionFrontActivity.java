/*
 * Hosts a single SectionFrontFragment and feeds it the rows that ContentTable holds for the
 * current section. On the first start it picks a section id from the launching intent, or the
 * first known section, and passes it to SectionHandler.setCurrentSection; later intents pick again
 * through onNewIntent. showSection records the section, sets the title and gives the fragment its
 * items, and onRefresh repeats that for the recorded section. The static visibleActivity points at
 * this instance between onStart and onStop so other code can reach the running screen. The
 * lifecycle hooks also notify MFApp.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

/**
 * The home screen: shows the section of the "SectionId" extra, else the first one.
 */
public class SectionFrontActivity extends MFFragmentActivity implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener, AudioDownloadsFragment.OnDownloadEventListener {

    /**
     * Set in onStart and cleared in onStop only by the same instance, so an older instance
     * stopping later cannot clear the one now showing.
     */
    private static SectionFrontActivity visibleActivity;
    private SectionFrontFragment sectionFrontFragment;
    /**
     * Null until showSection first runs; onStart uses that to pick a section only once, and
     * onRefresh reloads this one.
     */
    private SectionHandler.NewsSection section;

    public static SectionFrontActivity getVisibleActivity() {
        return visibleActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_front);
        // a recreated activity gets its fragment back from the saved state
        sectionFrontFragment = (SectionFrontFragment) getSupportFragmentManager().findFragmentByTag("SECTION_FRONT");
        // commitNow runs the add at once instead of queuing it, so the fragment is in place before
        // onStart and any showSection call.
        if (sectionFrontFragment == null) {
            sectionFrontFragment = new SectionFrontFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.sfListFragmentContainer, sectionFrontFragment, "SECTION_FRONT").commitNow();
        }
        MFApp.onCreateDefaultActivity();
        ((MFApp) getApplication()).baronSdkBeginStartup(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visibleActivity = this;
        // the fragment's views exist from here on
        if (section == null)
            openRequestedSection(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRequestedSection(intent);
    }

    /**
     * Example: an intent with SectionId 7 selects section 7; without the extra, the first listed
     * section's id is used. With no sections known nothing is selected, and sections.get(0) is
     * never reached.
     */
    private void openRequestedSection(Intent intent) {
        ArrayList<SectionHandler.NewsSection> sections = SectionHandler.getSections();
        if (!sections.isEmpty())
            SectionHandler.setCurrentSection(intent.getIntExtra("SectionId", sections.get(0).mSectionId));
    }

    /**
     * Gives the fragment the section and its items, read from the database.
     */
    public void showSection(SectionHandler.NewsSection section) {
        // onRefresh calls this with the recorded section, which is still null before any section
        // was shown; nothing then changes.
        if (section == null)
            return;
        this.section = section;
        setTitle(Utils.stripHTMLTags(section.mLabel));
        // The query runs on the calling thread each time the section is shown or refreshed.
        sectionFrontFragment.setData(section, ContentTable.getContentItems(section.mSectionId));
    }

    @Override
    public void onRefresh() {
        showSection(section);
    }

    @Override
    public void onDownloadFragmentClosed() {
        sectionFrontFragment.refreshAdapters();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MFApp.onResumeDefaultActivity();
    }

    @Override
    protected void onPause() {
        // MFApp is told before the superclass pauses, the reverse of onResume, which tells it
        // after.
        MFApp.onPauseDefaultActivity();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (visibleActivity == this)
            visibleActivity = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MFApp.onDestroyDefaultActivity();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((MFApp) getApplication()).baronSdkonRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
