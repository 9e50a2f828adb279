/*
 * Lists the downloaded audio items, sorted by section id, and removes itself when the back or
 * section-name view is tapped. The list is read from the AudioDownloadsModel singleton on a new
 * thread and handed to the UI thread through rootView.post, which shows either the ListView with
 * an AudioDownloadsAdapter or the empty view. The adapter reports deletions through
 * onDownloadDeleted, which reloads the whole list the same way. The host activity must implement
 * OnDownloadEventListener; it is told when this fragment is destroyed.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.adapter.AudioDownloadsAdapter;
import com.calvabex.audiodownloads.AudioDownloadItem;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;

public class AudioDownloadsFragment extends Fragment implements View.OnClickListener, AudioDownloadsAdapter.OnDownloadDeleteListener {
    private View rootView;
    /**
     * Set in onAttach from the host activity, so it is non-null whenever the fragment is attached.
     */
    private OnDownloadEventListener downloadEventListener = null;

    public interface OnDownloadEventListener {
        void onDownloadFragmentClosed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.audio_downloads, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.sectionName).setOnClickListener(this);
        setDownloadedFilesList();
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Attaching to an activity that does not implement the listener fails immediately rather
        // than later in onDestroy.
        if (context instanceof OnDownloadEventListener) {
            downloadEventListener = (OnDownloadEventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDownloadEventListener");
        }
        super.onAttach(context);
    }

    private void setDownloadedFilesList() {
        // The model is read off the UI thread; every view change is deferred to the rootView.post
        // block.
        new Thread(() -> {
            ArrayList<AudioDownloadItem> downloadedAudioList = AudioDownloadsModel.getInstance().getDownloadedAudioList();
            // A null or empty list skips sorting and falls through to the empty view below.
            if (downloadedAudioList != null && downloadedAudioList.size() > 0) {
                //sort the downloads by section id
                downloadedAudioList.sort((o1, o2) -> Long.compare(o1.getSectionId(), o2.getSectionId()));
            }
            rootView.post(() -> {
                ListView downloadsListView = rootView.findViewById(android.R.id.list);
                if (downloadedAudioList != null && downloadedAudioList.size() > 0) {
                    downloadsListView.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
                    // Passing this as the delete listener makes each deletion in the adapter call
                    // back into onDownloadDeleted.
                    downloadsListView.setAdapter(new AudioDownloadsAdapter(getActivity(), this, downloadedAudioList));
                } else {
                    downloadsListView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    @Override
    public void onClick(View v) {
        int v_id = v.getId();
        if (v_id == R.id.back || v_id == R.id.sectionName) {
            try {
                // Goes through the activity's back handling so the back stack entry that added
                // this fragment is popped.
                requireActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("MF", "AudioDownloadsFragment.onDestroy()");
        // Lets the host react once the downloads screen is gone, whether it left by back press or
        // otherwise.
        if (downloadEventListener != null) {
            downloadEventListener.onDownloadFragmentClosed();
        }

        super.onDestroy();
    }

    @Override
    public void onDownloadDeleted() {
        // Reloads from the model instead of editing the adapter, so the list order and empty view
        // are recomputed.
        setDownloadedFilesList();
    }
}
