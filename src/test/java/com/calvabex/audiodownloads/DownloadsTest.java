/*
 * Drives a download of the audio section's first item from its download icon, through the platform
 * DownloadManager as shadowed by Robolectric, to the downloads screen. Each test opens section 2
 * from the example database with storage permission granted. startDownload waits for the worker
 * thread to enqueue the request, and completeDownload then plays the phone's part by placing the
 * file and sending the completion broadcast. State flows through the AudioDownloadsModel
 * singleton, which the tests read to see what is in progress or downloaded.
 */
package com.calvabex.audiodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calvabex.Phone.image;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.Phone;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * URL of item 0 in the example data, used to look the item up in the model.
     */
    private static final String BRIEFING = "https://audio.example/briefing.mp3";
    private SectionFrontActivity activity;
    private final AudioDownloadsModel model = AudioDownloadsModel.getInstance();

    @Before
    public void openAudioSection() throws Exception {
        Phone.runExampleSql();
        activity = Phone.open(2);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Switches to section 1 and back to 2 so the section's list is built again. The next click
     * then sees a changed database row or network state.
     */
    private void reopen() {
        SectionHandler.setCurrentSection(1);
        Phone.run(300);
        SectionHandler.setCurrentSection(2);
        Phone.run(300);
    }

    private ImageView downloadIcon(int item) {
        return Phone.item(activity, item).findViewById(R.id.downloadIcon);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The request is enqueued on a worker thread.
     */
    private AudioDownloadItem startDownload() throws InterruptedException {
        downloadIcon(0).performClick();
        // Polls at most 50 times at 20 ms, about one second, until the worker thread has added the
        // entry. If it never does, get(0) below fails with a NullPointerException.
        for (int i = 0; i < 50 && model.getDownloadsInProgress() == null; i++)
            Thread.sleep(20);
        return model.getDownloadsInProgress().get(0);
    }

    @Test
    public void theDownloadIconStartsAndCancelsADownload() throws Exception {
        AudioDownloadItem item = startDownload();
        assertEquals(BRIEFING, item.getAudioUrl());
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(item.getDownloadId()));
        assertEquals("Morning Briefing - Morning Briefing", request.getTitle().toString());
        // The request targets the app's external Downloads folder, under the file name the model
        // gave the item.
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getFileName()).getPath(),
                request.getDestination().getPath());
        assertEquals(activity.getString(R.string.download_started_text), ShadowToast.getTextOfLatestToast());
        // While a download runs, the icon offers cancelling.
        assertEquals(R.drawable.ic_action_cancel_download, image(Phone.item(activity, 0), R.id.downloadIcon));

        // A second tap on the same icon cancels the download. The request leaves the
        // DownloadManager, the model drops the URL and the icon returns to the download image.
        downloadIcon(0).performClick();
        assertEquals(0, downloads().getRequestCount());
        assertFalse(model.isDownloadInProgress(BRIEFING));
        assertEquals(R.drawable.ic_action_download, image(Phone.item(activity, 0), R.id.downloadIcon));
    }

    @Test
    public void aDownloadNeedsPermissionSpaceAMediaUrlAndTheNetwork() throws Exception {
        // Each step below clears one obstacle and meets the next. A denied permission triggers a
        // permission request, then low free space shows a dialog, then an empty URI gives a format
        // toast, then no network shows a snackbar.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloadIcon(0).performClick();
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 40_000, 40_000); // about 156 MB
        downloadIcon(0).performClick();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.low_memory_text), message.getText().toString());

        // The emptied URI only reaches the list after reopen rebuilds it.
        Phone.runSql("UPDATE content SET uri = '' WHERE title = 'Morning Briefing'");
        reopen();
        downloadIcon(0).performClick();
        assertEquals(activity.getString(R.string.invalid_file_format), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        reopen();
        downloadIcon(0).performClick();
        Phone.run(100);
        assertEquals(activity.getString(R.string.errOffline), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // None of the refused attempts reached the DownloadManager.
        assertEquals(0, downloads().getRequestCount());
    }

    /**
     * The phone's part of a finished download: the file in place, then the broadcast.
     */
    private File completeDownload(AudioDownloadItem item) throws Exception {
        // Uses the same folder and name the request was given, so the app finds the file where the
        // platform would have left it.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getFileName());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The broadcast carries only the id of the enqueued request, which is the link between
        // this completion and the in-progress entry.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, item.getDownloadId()));
        Phone.run(100);
        return file;
    }

    @Test
    public void aCompletedDownloadPlaysFromItsFileOffline() throws Exception {
        AudioDownloadItem item = startDownload();
        File downloaded = completeDownload(item);
        // On completion the app moves the file from the external Downloads folder into its
        // internal files folder. It also records the URL as downloaded and empties the in-progress
        // list.
        assertFalse(downloaded.exists());
        assertTrue(new File(activity.getFilesDir(), item.getFileName()).exists());
        assertTrue(model.isDownloaded(BRIEFING));
        assertNull(model.getDownloadsInProgress());
        // The refresh rebuilds the list, so the icon shows the downloaded state.
        activity.onRefresh();
        Phone.run(300);
        assertEquals(R.drawable.ic_action_check, image(Phone.item(activity, 0), R.id.downloadIcon));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network gone the item still plays, which shows that playback uses the stored
        // file.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone.item(activity, 0).performClick();
        Phone.run(700);
        assertTrue(AudioService.isPlaying());
        assertTrue(activity.findViewById(R.id.playProgress).isEnabled());
    }

    private ListView downloadsList() throws InterruptedException {
        Thread.sleep(200); // the list is read on a worker thread
        Phone.run(100);
        return activity.findViewById(android.R.id.list);
    }

    @Test
    public void theDownloadsScreenListsSortsAndDeletes() throws Exception {
        // A second downloaded item is recorded straight in the model, with no file on disk, so the
        // screen has two rows to order and delete.
        AudioDownloadItem other = new AudioDownloadItem();
        other.setSectionId(1);
        other.setTitle("Earlier");
        other.setCaption("Clip");
        other.setAudioUrl("https://audio.example/earlier.mp3");
        other.setFileName("earlier");
        model.addDownloadedAudioItem(other);
        AudioDownloadItem item = startDownload();
        completeDownload(item);
        activity.onRefresh();
        Phone.run(300);

        activity.findViewById(R.id.manage_downloads).performClick();
        ListView list = downloadsList();
        assertEquals(2, list.getCount());
        // The earlier item comes first, ahead of the briefing downloaded in this test.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Earlier", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Clip", ((TextView) first.findViewById(R.id.caption)).getText().toString());

        // Row 1 is the briefing. Deleting it removes its internal file and its downloaded record.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
        assertFalse(new File(activity.getFilesDir(), item.getFileName()).exists());
        assertFalse(model.isDownloaded(BRIEFING));
        list = downloadsList();
        assertEquals(1, list.getCount());
        // The remaining row has no file, yet deleting it still clears the record. The model then
        // returns null and the empty view shows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        downloadsList();
        assertNull(model.getDownloadedAudioList());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

        // Going back closes the downloads fragment, and item 0's icon shows the download image
        // again.
        activity.findViewById(R.id.back).performClick();
        Phone.run(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("com.calvabex.fragments.AudioDownloadsFragment"));
        assertEquals(R.drawable.ic_action_download, image(Phone.item(activity, 0), R.id.downloadIcon));
    }
}
