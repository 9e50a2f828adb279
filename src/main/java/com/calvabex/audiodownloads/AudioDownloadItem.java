/*
 * Holds the record of one audio download and converts it to and from a compact JSON string, so it
 * can be stored as a plain string value. toString writes the short keys did, sid, ttl, cap, url
 * and path, and fromJson reads the same keys back, so the two must change together. Equality,
 * hashing and ordering look only at the audio URL.
 */
package com.calvabex.audiodownloads;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

public class AudioDownloadItem implements Serializable, Comparable<AudioDownloadItem>
{
    private static final long serialVersionUID = 1L;

    private long downloadId = 0L;
    private int sectionId = -1;
    private String title = null;
    private String caption = null;
    private String audioUrl = null;
    private String fileName = null;

    public long getDownloadId()
    {
        return downloadId;
    }

    public void setDownloadId(long downloadId)
    {
        this.downloadId = downloadId;
    }

    public long getSectionId()
    {
        return sectionId;
    }

    public void setSectionId(int sectionId)
    {
        this.sectionId = sectionId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        // A null title is stored as a single space, so setTitle(null) leaves getTitle() returning
        // " "; fromJson assigns the field directly and skips this substitution.
        this.title = title != null ? title : " ";
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption != null ? caption : " ";
    }

    public String getAudioUrl()
    {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl)
    {
        this.audioUrl = audioUrl;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    @Override
    public String toString()
    {
        // This string is what fromJson parses and what AudioDownloadsModel stores, e.g. id 42 and
        // section 3 give {"did":42,"sid":3,...}; putting a null value into an org.json object
        // removes that key.
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("did", downloadId);
            jsonObject.put("sid", sectionId);
            jsonObject.put("ttl", title);
            jsonObject.put("cap", caption);
            jsonObject.put("url", audioUrl);
            jsonObject.put("path", fileName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static AudioDownloadItem fromJson(String jsonStr)
    {
        try
        {
            // Any parse failure is caught below and reported as a null return, so callers must
            // handle null.
            AudioDownloadItem m = new AudioDownloadItem();

            JSONObject jsonObject = new JSONObject(jsonStr);

            // A missing did reads as 0, and a missing sid also reads as 0 rather than the field's
            // -1 default.
            m.downloadId = jsonObject.optInt("did", 0);
            m.sectionId = jsonObject.optInt("sid");
            m.title = jsonObject.optString("ttl");
            m.caption = jsonObject.optString("cap");
            m.audioUrl = jsonObject.optString("url");
            m.fileName = jsonObject.optString("path");

            return m;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof AudioDownloadItem && this.audioUrl.equals(((AudioDownloadItem) o).audioUrl);
    }

    @Override
    public int hashCode()
    {
        // Hashes only audioUrl to match equals, so two items with the same URL but different
        // download ids compare equal and hash alike.
        return new HashCodeBuilder(17, 31). // two prime numbers
               append(audioUrl).
               toHashCode();
    }

    @Override
    public int compareTo(AudioDownloadItem other)
    {
        if (audioUrl != null && other.audioUrl != null)
        {
            return audioUrl.compareTo(other.audioUrl);
        }

        return -1; // either URL is missing
    }
}
