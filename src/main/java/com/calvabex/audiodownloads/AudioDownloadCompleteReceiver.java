package com.calvabex.audiodownloads;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * DownloadManager's download-complete broadcast: the finished file moves from the app's external
 * Downloads folder into getFilesDir(), where playback looks for it, and the item counts as
 * downloaded.
 */
public class AudioDownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        AudioDownloadItem item = AudioDownloadsModel.getInstance().removeFromDownloadList(downloadId);
        if (item == null)
            return;
        File downloaded = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getFileName());
        try {
            Files.move(downloaded.toPath(), new File(context.getFilesDir(), item.getFileName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            AudioDownloadsModel.getInstance().addDownloadedAudioItem(item);
        } catch (IOException e) {
            // a failed or cancelled download leaves no file
            e.printStackTrace();
        }
    }
}
