/*
 * Shows one news section as a list and switches its look by content: audio sections get an
 * embedded player and an audio adapter, timeline-type sections and photo or video galleries get a
 * timeline adapter, and other sections get a section-front adapter. The host pushes data through
 * setData, which hands off to updateSection. updateSection picks the branch, toggles the
 * empty-message, refresh and timeline-select views, and clears the pull-to-refresh spinner through
 * setLoading. The audio player is created and attached after a 200 ms delay. That pending load is
 * cancelled whenever the player is removed.
 */
package com.calvabex.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.adapter.AudioSectionAdapter;
import com.calvabex.adapter.SectionFrontAdapter;
import com.calvabex.adapter.TimelineAdapter;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionFrontFragment extends Fragment{

    private ListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Space listHeader;
    private TextView tvEmptyMsg;
    private ImageView btnSelectTimelineSections;
    private View refreshButton;

    private SectionHandler.NewsSection mSection = null;
    private ArrayList<ContentTable.ContentItem> mContentList = null;
    private View rootView;
    private TimelineAdapter timelineAdapter = null;
    private SectionFrontAdapter sectionFrontAdapter = null;
    private AudioSectionAdapter audioSectionAdapter = null;

    private AudioPlayerFragment audioPlayerFragment;
    private Runnable pendingAudioLoad;

    /**
     * Can be called from any thread: off the main looper it re-posts itself on the refresh layout.
     * Before onCreateView has run the layout is null and the call does nothing. Turning loading on
     * hides the empty message, refresh button and timeline-select button so they don't show under
     * the spinner.
     */
    public void setLoading(final boolean loading){

        if (swipeRefreshLayout != null){
            if (Looper.myLooper() != Looper.getMainLooper()){
                swipeRefreshLayout.post(() -> setLoading(loading));
                return;
            }

            swipeRefreshLayout.setRefreshing(loading);

            if (loading){
                tvEmptyMsg.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                btnSelectTimelineSections.setVisibility(View.GONE);
            }
        }
    }

    public boolean isLoading(){
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    /**
     * The section counts as changed when either the old or the new section is null or their ids
     * differ. For example, an id of 5 replaced by 5 is unchanged, so an existing audio player and
     * adapter are reused; 5 replaced by 7 rebuilds both.
     */
    public void setData(SectionHandler.NewsSection newSection, ArrayList<ContentTable.ContentItem> contentList){
        boolean sectionChanged = (mSection == null || newSection == null || mSection.mSectionId != newSection.mSectionId);
        mSection = newSection;
        mContentList = contentList;
        updateSection(sectionChanged);
    }

    /**
     * Position 0 is the spacer header when it is attached, so this scrolls to the very top of the
     * list.
     */
    public void scrollToTop(){
        if (mContentList != null && mContentList.size() > 0 && mListView != null)
            mListView.smoothScrollToPositionFromTop(0, 0);
    }

    private void removeAudioPlayerFragment(){
        rootView.removeCallbacks(pendingAudioLoad); // a pending audio load would bring the player back
        // The container is hidden only when a visible player was actually removed; a failed
        // commitNow is logged and the container keeps its visibility.
        if (audioPlayerFragment != null && audioPlayerFragment.isVisible()){
            try {
                getChildFragmentManager().beginTransaction().remove(audioPlayerFragment).commitNow();
                rootView.findViewById(R.id.audioPlayerFragmentContainer).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateSection(boolean sectionChanged){
        Log.d("MF", "SectionFrontFragment.updateSection()");

        if (mContentList != null && mContentList.size() != 0){
            setEmptyListView(false);
            // the section is an audio section only if every item is audio (type 3)
            boolean audio = true;
            // Titles and descriptions are stripped of HTML in place on the caller's items, so
            // every adapter below receives plain text. A mixed list such as types 3, 3, 1 ends
            // with audio false.
            for (ContentTable.ContentItem item : mContentList) {
                if (item.getType() != 3){
                    audio = false;
                }
                item.setTitle(Utils.stripHTMLTags(item.getTitle()));
                item.setDescription(Utils.stripHTMLTags(item.getDescription()));
            }

            // Audio lists drop the divider gap and the spacer header; every other layout restores
            // them.
            enableListDivider(!audio);

            if (!audio){
                removeAudioPlayerFragment();
            }

            try {
                if (audio){

                    // The container is shown at once while the player itself is attached only
                    // after the delay.
                    rootView.findViewById(R.id.audioPlayerFragmentContainer).setVisibility(View.VISIBLE);

                    pendingAudioLoad = () -> {
                        if (mListView == null) // destroyed meanwhile
                            return;
                        // A player is built and swapped in only for a new section or when none
                        // exists yet; otherwise the current one keeps playing and only the list
                        // adapter is refreshed.
                        if (sectionChanged || audioPlayerFragment == null){
                            audioPlayerFragment = createPlayer();

                            getChildFragmentManager().beginTransaction()
                                    .replace(R.id.audioPlayerFragmentContainer, audioPlayerFragment)
                                    .commit();
                        }

                        loadSectionFrontContent(true, sectionChanged);
                    };
                    // Any earlier pending load is cancelled only through
                    // removeAudioPlayerFragment, which this audio branch does not call.
                    rootView.postDelayed(pendingAudioLoad, 200);

                }
                else if (mSection.mSectionType == 11){
                    loadTimelineContent();
                }
                else if (mContentList.get(0).getType() == 2 || mContentList.get(0).getType() == 4){
                    loadGalleryContent(mContentList.get(0).getType() == 4);
                }
                else{
                    loadSectionFrontContent(audio, sectionChanged);
                }
            } catch (Exception e) {
                e.printStackTrace();
                setLoading(false);
            }

        }
        else{
            // A type-11 section with no items shows the prompt to pick timeline sections only when
            // TimeLineHelper says no timeline can be loaded; otherwise it shows the generic
            // no-content view.
            if (mSection.mSectionType == 11 && !TimeLineHelper.canLoadTimeline(getActivity()))
                setNoTimelineSectionsView();
            else
                setEmptyListView(true);

            removeAudioPlayerFragment();

            setLoading(false);
        }
    }

    /**
     * The player is built from the first item only. When the segments UI for podcasts is on, url,
     * caption and duration come from the first entry of the item's media JSON; optString yields an
     * empty string for a missing key. When it is off, the item's URI is used and caption and
     * duration stay null.
     */
    private AudioPlayerFragment createPlayer(){

        ContentTable.ContentItem item = mContentList.get(0);
        String title = null;
        String url = null;
        String caption = null;
        String duration = null;
        try {
            if (MFApp.getContext().getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)){
                JSONArray mediaList = new JSONArray(item.getMediaList());
                if (mediaList.length() > 0 && !mediaList.isNull(0) ){
                    JSONObject audioObj = mediaList.getJSONObject(0);
                    if (audioObj != null){
                        title = item.getTitle();
                        url = audioObj.optString("media");
                        caption = audioObj.optString("caption");
                        duration = audioObj.optString("duration");
                    }
                }
            }else{
                title = item.getTitle();
                url = item.getUri();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The fragment instance is reused across sections through setData, so the field and the
        // returned value are always the same object.
        if (audioPlayerFragment == null){
            audioPlayerFragment = AudioPlayerFragment.newInstance(url, title, caption, duration);
        }else{
            audioPlayerFragment.setData(url, title, caption, duration);
        }

        return audioPlayerFragment;
    }

    public boolean isAudioPlayerVisisble(){
        return audioPlayerFragment != null && audioPlayerFragment.isVisible();
    }

    private void setNoTimelineSectionsView(){
        Log.d("MF", "SectionFrontFragment.setNoTimelineSectionsView()");
        // Clearing the list makes scrollToTop a no-op while this prompt is shown.
        mContentList = null;
        mListView.setVisibility(View.GONE);
        tvEmptyMsg.setText(R.string.noTimelineSections);
        tvEmptyMsg.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        btnSelectTimelineSections.setVisibility(View.VISIBLE);
    }

    private void setEmptyListView(final boolean empty){
        Log.d("MF", "SectionFrontFragment.setEmptyListView("+empty+")");

        if (empty){
            mListView.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.VISIBLE);
            tvEmptyMsg.setText(R.string.noContent);
            refreshButton.setVisibility(View.VISIBLE);
        }else{
            mListView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.GONE);
        }

        // The timeline-select button is hidden in both cases; only setNoTimelineSectionsView shows
        // it.
        btnSelectTimelineSections.setVisibility(View.GONE);
    }

    private void loadTimelineContent(){
        timelineAdapter = new TimelineAdapter(getActivity(), mSection, mContentList, mListView);
        mListView.setAdapter(timelineAdapter);
        setLoading(false);
    }

    /**
     * Photo galleries log a screen view plus two photo-interaction events; video galleries log
     * only the screen view. Both use the timeline adapter.
     */
    private void loadGalleryContent(boolean isVideosGallery){

        String sectionName = Utils.stripHTMLTags(mSection.mLabel);
        WhizGoogleAnalytics.logScreenView(sectionName, sectionName, null, null);
        if (!isVideosGallery){
            Analytics.logEvent("Photo Interactions", "Selection", sectionName);
            WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened", sectionName, sectionName, null, null);
        }
        timelineAdapter = new TimelineAdapter(getActivity(), mSection, mContentList, mListView);
        mListView.setAdapter(timelineAdapter);
        setLoading(false);
    }

    /**
     * A non-audio list always gets a fresh adapter. An audio list reuses its adapter for the same
     * section and only notifies it, which keeps it bound to the current player fragment.
     */
    private void loadSectionFrontContent(boolean audio, boolean sectionChanged){

        if (audio){
            if (audioSectionAdapter != null && !sectionChanged){
                audioSectionAdapter.notifyDataSetChanged();
            }else{
                audioSectionAdapter = new AudioSectionAdapter(getActivity(), mSection, mContentList, mListView, audioPlayerFragment);
                mListView.setAdapter(audioSectionAdapter);
            }
        }else{
            sectionFrontAdapter = new SectionFrontAdapter(getActivity(), mSection, mContentList, mListView);
            mListView.setAdapter(sectionFrontAdapter);
        }
        setLoading(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.section_front_fragment, container, false);
        mListView = rootView.findViewById(R.id.sfListView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshButton = rootView.findViewById(R.id.refresh);
        btnSelectTimelineSections = rootView.findViewById(R.id.selectTimelineSections);
        tvEmptyMsg = rootView.findViewById(R.id.emptyMsg);

        mListView.setOnItemClickListener(null);
        // The host activity must implement both OnScrollListener and OnRefreshListener; these
        // casts throw otherwise.
        mListView.setOnScrollListener((AbsListView.OnScrollListener) getActivity());

        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getActivity());
        // The refresh button starts a refresh only when one is not already running, to avoid a
        // second concurrent reload.
        refreshButton.setOnClickListener(v -> {
            if (!swipeRefreshLayout.isRefreshing())
                ((SwipeRefreshLayout.OnRefreshListener) getActivity()).onRefresh();
        });

        boolean useBackgroundImage = getResources().getBoolean(R.bool.use_section_front_background_image);
        if (!useBackgroundImage)
            mListView.setBackgroundColor(Color.WHITE);

        // The spacer pushes the first row below an area of headerHeight so content starts below
        // it. enableListDivider later removes or restores this spacer.
        if (mListView.getHeaderViewsCount() == 0) {
            listHeader = new Space(getContext());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)getResources().getDimension(R.dimen.headerHeight));
            listHeader.setLayoutParams(layoutParams);
            mListView.addHeaderView(listHeader);
        }

        UIUtils.setAppColor(refreshButton);
        UIUtils.setAppColor(btnSelectTimelineSections);


        int dim = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        // The spinner travels from headerHeight to twice that, so it appears below the same area
        // the spacer leaves free.
        swipeRefreshLayout.setProgressViewOffset(true, dim, dim*2);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The spinner circle takes the app's configured color scheme.
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());

        if (useBackgroundImage)
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A delayed audio load checks mListView for null and does nothing once the fragment is
        // destroyed.
        mListView = null;
        mSection = null;
        super.onDestroy();
    }

    private void enableListDivider(boolean enable){
        if (enable){
            mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
            mListView.setDividerHeight((int)getResources().getDimension(R.dimen.timelineListDividerGap));
            listHeader.setVisibility(View.VISIBLE);
            // The header is added back only when absent, so switching from an audio section back
            // to a normal one restores exactly one spacer.
            if (mListView.getHeaderViewsCount() == 0)
                mListView.addHeaderView(listHeader);
        }else{
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
            listHeader.setVisibility(View.GONE);
            // Removing a header that is not attached does no harm, so repeated audio updates are
            // tolerated.
            mListView.removeHeaderView(listHeader);
        }
    }

    public void refreshAdapters(){
        // Does nothing while hidden. Only the adapter currently set on the list is notified; with
        // the spacer header, the list holds it wrapped.
        if (!isVisible())
            return;
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        // The type test is made on the list's current adapter, but the matching field is notified;
        // each field holds the adapter last set for its kind.
        if (adapter instanceof TimelineAdapter){
            timelineAdapter.notifyDataSetChanged();
        }
        else if (adapter instanceof SectionFrontAdapter){
            sectionFrontAdapter.notifyDataSetChanged();
        }
        else if (adapter instanceof AudioSectionAdapter){
            audioSectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the last player instance even after it was removed from view; use
     * isAudioPlayerVisisble to know whether it is shown.
     */
    public AudioPlayerFragment getAudioPlayerFragment() {
        return this.audioPlayerFragment;
    }
}
