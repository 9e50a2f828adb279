/*
 * Tracks audio downloads in two string stores. Finished downloads live in a private
 * SharedPreferences file, one entry per audio URL whose value is the item's JSON from
 * AudioDownloadItem.toString. Downloads in progress live in the set of JSON strings read and
 * written through UserPrefs.getDownloadList and setDownloadList. Each in-progress update reads the
 * whole set, parses it into items, edits that list and writes a freshly built set back. Lookups
 * that find nothing return null or false rather than an empty result, and exceptions are printed
 * and swallowed instead of thrown.
 */
package com.calvabex.audiodownloads;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AudioDownloadsModel
{
    /**
     * Lazily creates the shared instance on first call; the model has no instance fields, so all
     * its state lives in the two preference stores.
     */
    public static AudioDownloadsModel getInstance()
    {
        if (audioDownloadsModel == null)
            audioDownloadsModel = new AudioDownloadsModel();

        return audioDownloadsModel;
    }

    private AudioDownloadsModel()
    {
    }

    public ArrayList<AudioDownloadItem> getDownloadedAudioList()
    {
        SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        Map<String, ?> keys = prefs.getAll();

        if (keys != null)
        {
            // Each key is an audio URL written by addDownloadedAudioItem, so iterating all keys
            // yields every finished download.
            Set<String> items = keys.keySet();

            if (items.size() > 0)
            {
                ArrayList<AudioDownloadItem> list = new ArrayList<AudioDownloadItem>(items.size());

                Iterator<String> iterator = items.iterator();

                while (iterator.hasNext())
                {
                    String next = iterator.next();

                    String jsonStr = prefs.getString(next, null);

                    if (jsonStr != null)
                    {
                        try
                        {
                            // fromJson returns null for a value it cannot parse, and that null is
                            // added to the list as is.
                            list.add(AudioDownloadItem.fromJson(jsonStr));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Returns null instead of an empty list when no entries exist, so callers must
                // check for null.
                if (list.size() > 0)
                    return list;

            }
        }

        return null;
    }

    public boolean isDownloaded(String audioUrl)
    {
        SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        // Checks only for the URL key; the stored JSON is not parsed or validated.
        return prefs.contains(audioUrl);
    }

    public AudioDownloadItem getDownloadedAudioInfo(String audioUrl)
    {
        SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        String jsonStr = prefs.getString(audioUrl, null);

        // An empty stored string is treated the same as a missing key.
        if (jsonStr != null && jsonStr.length() > 0)
        {
            try
            {
                return AudioDownloadItem.fromJson(jsonStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void addDownloadedAudioItem(AudioDownloadItem item)
    {
        SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        try
        {
            // Keyed by audio URL, so saving a second item with the same URL overwrites the first;
            // commit writes synchronously.
            prefs.edit().putString(item.getAudioUrl(), item.toString()).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void removeDownloadedAudioItem(String audioUrl)
    {
        SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

        try
        {
            // Removing a URL that is not stored leaves the file unchanged.
            prefs.edit().remove(audioUrl).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public ArrayList<AudioDownloadItem> getDownloadsInProgress()
    {
        // Each element of this set is one item's JSON string as written by addToDownloadList or
        // the removal methods.
        HashSet<String> downloadsInProgress = (HashSet<String>) UserPrefs.getDownloadList();

        if (downloadsInProgress != null && !downloadsInProgress.isEmpty())
        {
            ArrayList<AudioDownloadItem> downloadItems = new ArrayList<AudioDownloadItem>();

            Iterator<String> iterator = downloadsInProgress.iterator();

            while (iterator.hasNext())
            {
                try
                {
                    String uStr = iterator.next();
                    // A string that fails to parse adds a null element, which the removal methods
                    // skip through their null checks.
                    downloadItems.add(AudioDownloadItem.fromJson(uStr));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Order follows the HashSet's iteration order, not the order items were added.
            return downloadItems;
        }

        return null;
    }

    public boolean isDownloadInProgress(String audioUrl)
    {
        HashSet<String> downloadsInProgress = (HashSet<String>) UserPrefs.getDownloadList();

        if (downloadsInProgress != null && !downloadsInProgress.isEmpty())
        {
            Iterator<String> iterator = downloadsInProgress.iterator();

            while (iterator.hasNext())
            {
                try
                {
                    String uStr = iterator.next();

                    // If fromJson returns null, the getAudioUrl call throws; the catch below logs
                    // it and the loop moves on to the next entry.
                    AudioDownloadItem downloadItem = AudioDownloadItem.fromJson(uStr);

                    if (downloadItem.getAudioUrl().equals(audioUrl))
                        return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public void addToDownloadList(AudioDownloadItem newDownloadItem)
    {
        try
        {
            ArrayList<AudioDownloadItem> downloadsInProgress = getDownloadsInProgress();

            ArrayList<AudioDownloadItem> downloadItems;

            if (downloadsInProgress == null || downloadsInProgress.isEmpty())
                downloadItems = new ArrayList<AudioDownloadItem>(1);
            else
            {
                downloadItems = new ArrayList<AudioDownloadItem>(downloadsInProgress.size());
                downloadItems.addAll(downloadsInProgress);
            }

            // Appended without checking for an existing entry; because the stored form is a set of
            // strings, only an identical JSON string collapses, while the same URL with a
            // different download id becomes a second entry.
            downloadItems.add(newDownloadItem);

            // The whole set is rebuilt from the parsed items and written back, replacing what
            // UserPrefs held.
            HashSet<String> dlsInProgress = new HashSet<String>(downloadItems.size());

            Iterator<AudioDownloadItem> iterator = downloadItems.iterator();

            while (iterator.hasNext())
                dlsInProgress.add(iterator.next().toString());

            UserPrefs.setDownloadList(dlsInProgress);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public AudioDownloadItem removeFromDownloadList(String audioUrl)
    {
        AudioDownloadItem item = null;

        try
        {
            ArrayList<AudioDownloadItem> downloadsInProgress = getDownloadsInProgress();

            if (downloadsInProgress != null && !downloadsInProgress.isEmpty())
            {
                for (int i = 0; i < downloadsInProgress.size(); i++)
                {
                    AudioDownloadItem itm = downloadsInProgress.get(i);

                    // Matches the first item whose audio URL equals the argument; with several
                    // entries for one URL, each call removes only one.
                    if (itm != null && itm.getAudioUrl().equals(audioUrl))
                    {
                        item = itm;
                        break;
                    }
                }

                if (item != null)
                {
                    // remove(Object) uses AudioDownloadItem.equals, which compares URLs, and drops
                    // the first equal element, which is the one just found.
                    downloadsInProgress.remove(item);

                    HashSet<String> dlsInProgress = new HashSet<String>(downloadsInProgress.size());

                    Iterator<AudioDownloadItem> iterator = downloadsInProgress.iterator();

                    while (iterator.hasNext())
                        dlsInProgress.add(iterator.next().toString());

                    UserPrefs.setDownloadList(dlsInProgress);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returns the removed item, or null when nothing matched, in which case the stored set is
        // left untouched.
        return item;
    }

    public AudioDownloadItem removeFromDownloadList(long downloadId)
    {
        AudioDownloadItem item = null;

        try
        {
            ArrayList<AudioDownloadItem> downloadsInProgress = getDownloadsInProgress();

            if (downloadsInProgress != null && !downloadsInProgress.isEmpty())
            {
                int i;

                for (i = 0; i < downloadsInProgress.size(); i++)
                {
                    AudioDownloadItem itm = downloadsInProgress.get(i);

                    // Download ids are compared exactly, and the first match wins.
                    if (itm != null && itm.getDownloadId() == downloadId)
                    {
                        item = itm;
                        break;
                    }
                }

                if (item != null)
                {
                    // By index: equals compares audio URLs, so remove(item) could drop another
                    // item sharing this item's URL.
                    downloadsInProgress.remove(i);

                    HashSet<String> dlsInProgress = new HashSet<String>(downloadsInProgress.size());

                    Iterator<AudioDownloadItem> iterator = downloadsInProgress.iterator();

                    while (iterator.hasNext())
                        dlsInProgress.add(iterator.next().toString());

                    UserPrefs.setDownloadList(dlsInProgress);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returns the removed item, or null when no entry had this download id.
        return item;
    }


    /**
     * Shared instance created by getInstance.
     */
    private static AudioDownloadsModel audioDownloadsModel = null;

    /**
     * Name of the SharedPreferences file holding finished downloads.
     */
    private static final String PREF_ID = "WHIZ_AUDIO_DOWNLOADS";
}
