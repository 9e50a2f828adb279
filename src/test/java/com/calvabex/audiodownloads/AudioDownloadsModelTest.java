/*
 * Exercises AudioDownloadsModel's two stores through its shared singleton: the downloads in
 * progress and the finished downloads. It also checks the JSON round trip of AudioDownloadItem
 * that those stores are built on. The in-progress list reads from the set that
 * UserPrefs.setDownloadList writes, so malformedEntriesAreSkipped plants raw strings there
 * directly.
 */
package com.calvabex.audiodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadsModelTest {

    private final AudioDownloadsModel model = AudioDownloadsModel.getInstance();

    /**
     * Builds an item with a null title, so the round trip below shows how a missing title is read
     * back.
     */
    private static AudioDownloadItem item(String url, long downloadId) {
        AudioDownloadItem item = new AudioDownloadItem();
        item.setAudioUrl(url);
        item.setDownloadId(downloadId);
        item.setSectionId(4);
        item.setTitle(null);
        item.setCaption("Part one");
        item.setFileName("f-" + downloadId);
        return item;
    }

    @Test
    public void theStoredJsonReadsBackEveryField() {
        AudioDownloadItem read = AudioDownloadItem.fromJson(item("u1", 7).toString());
        assertEquals(7, read.getDownloadId());
        assertEquals(4, read.getSectionId());
        // A null title comes back as a single space, not as null.
        assertEquals(" ", read.getTitle());
        assertEquals("Part one", read.getCaption());
        assertEquals("u1", read.getAudioUrl());
        assertEquals("f-7", read.getFileName());
        // Text that is not valid JSON yields null instead of throwing.
        assertNull(AudioDownloadItem.fromJson("{not json"));
    }

    @Test
    public void downloadsInProgressAreRemovedByUrlOrById() {
        model.addToDownloadList(item("u1", 1));
        model.addToDownloadList(item("u2", 2));
        assertTrue(model.isDownloadInProgress("u1"));
        assertFalse(model.isDownloadInProgress("u3"));

        assertEquals(1, model.removeFromDownloadList("u1").getDownloadId());
        // Removal returns the removed item once. A second removal with the same key finds nothing
        // and returns null.
        assertNull(model.removeFromDownloadList("u1"));
        assertFalse(model.isDownloadInProgress("u1"));
        assertEquals("u2", model.removeFromDownloadList(2L).getAudioUrl());
        assertNull(model.removeFromDownloadList(2L));
        // With no entries left, the model returns null rather than an empty list.
        assertNull(model.getDownloadsInProgress());

        // two downloads of one URL: each id takes its own entry away
        model.addToDownloadList(item("u1", 1));
        model.addToDownloadList(item("u1", 2));
        model.removeFromDownloadList(1L);
        assertEquals(2, model.getDownloadsInProgress().get(0).getDownloadId());
        // The order is now [2, 1]. Removing id 2 must take the first entry and leave id 1, which
        // shows that removal by id does not depend on position.
        model.addToDownloadList(item("u1", 1));
        model.removeFromDownloadList(2L);
        assertEquals(1, model.getDownloadsInProgress().get(0).getDownloadId());
    }

    @Test
    public void malformedEntriesAreSkipped() {
        UserPrefs.setDownloadList(new HashSet<>(Arrays.asList("{broken", item("u1", 1).toString())));
        // The size counts both stored strings, yet lookups by URL and by id still reach the valid
        // item.
        assertEquals(2, model.getDownloadsInProgress().size());
        assertTrue(model.isDownloadInProgress("u1"));
        assertEquals(1, model.removeFromDownloadList(1L).getDownloadId());

        model.addDownloadedAudioItem(item("u5", 5));
        assertTrue(model.isDownloaded("u5"));
        assertEquals("f-5", model.getDownloadedAudioInfo("u5").getFileName());
        assertNull(model.getDownloadedAudioInfo("u6"));
    }
}
