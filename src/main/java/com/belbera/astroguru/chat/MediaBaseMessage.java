/*
 * Extends the base chat message with a video link, its thumbnail link and a video id. Placeholder
 * substitution on the text still runs in the parent constructor before these fields are set.
 */
package com.belbera.astroguru.chat;

import java.util.Date;

import org.json.JSONArray;

public class MediaBaseMessage extends BaseMessage {
    private final String videoUrl;
    private final String thumbnailUrl;
    private final String videoId;

    /**
     * Parameter order differs from the parent: videoUrl follows message, while thumbnailUrl and
     * videoId come last.
     */
    public MediaBaseMessage(String message, String videoUrl, boolean currentUser, boolean optionsFlag, JSONArray options, JSONArray values, Date createdAt, String nick, Integer optionValue, String thumbnailUrl, String videoId) {
        super(message, currentUser, optionsFlag, options, values, createdAt, nick, optionValue);
        this.videoUrl = videoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.videoId = videoId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
