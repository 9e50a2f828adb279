/*
 * Binds each AudioDownloadItem to a recycled audio_download_row that shows its title and caption.
 * The row's delete control removes the item's file from getFilesDir(), drops the entry from
 * AudioDownloadsModel by its audio URL and then tells the listener, so the owner can reload the
 * list.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvabex.audiodownloads.AudioDownloadItem;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.mflib_common.R;

import java.io.File;
import java.util.ArrayList;

/**
 * A row per downloaded item, with a control that deletes the file and the entry.
 */
public class AudioDownloadsAdapter extends ArrayAdapter<AudioDownloadItem> {

    public interface OnDownloadDeleteListener {
        void onDownloadDeleted();
    }

    private final OnDownloadDeleteListener deleteListener;

    public AudioDownloadsAdapter(Context context, OnDownloadDeleteListener deleteListener, ArrayList<AudioDownloadItem> downloads) {
        super(context, R.layout.audio_download_row, downloads);
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.audio_download_row, parent, false);
        AudioDownloadItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.caption)).setText(item.getCaption());
        // The listener is set again on every bind, so a recycled row deletes the item now at its
        // position, not the one it showed before.
        convertView.findViewById(R.id.delete).setOnClickListener(v -> {
            // The result of File.delete is ignored: the model entry is removed even when no file
            // was there.
            new File(getContext().getFilesDir(), item.getFileName()).delete();
            AudioDownloadsModel.getInstance().removeDownloadedAudioItem(item.getAudioUrl());
            deleteListener.onDownloadDeleted();
        });
        return convertView;
    }
}
