package com.news;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One article as the news lists, cards and notifications show it.
 */
public class NewsItem {

    public String id;
    public String title;
    public String summary;
    public String publisher;
    public String imageUrl;
    public String articleUrl;
    public String publish_time;
    public int type;
    public String publisherName;
    public String category;
    public String hashKey;
    public String author;
    public int index;
    public int score;
    public boolean trending;
    public ArrayList<String> tags;
    public JSONObject emojis;
    public String videoUrl;
    public boolean isBookmarked;
    public boolean isLocal;
    public int likes;
    public int shares;

    /**
     * Leaves every field at its default: references null, numbers 0 and flags false.
     */
    public NewsItem() {
    }

    /**
     * Only the references are stored: tags and emojis stay shared with the caller, so later
     * changes to that list or object show up here.
     */
    public NewsItem(String id, String title, String summary, String publisher, String imageUrl, String articleUrl,
                    String publish_time, int type, String publisherName, String category, String hashKey, String author,
                    int index, int score, boolean trending, ArrayList<String> tags, JSONObject emojis, String videoUrl,
                    boolean isBookmarked, boolean isLocal, int likes, int shares) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.publisher = publisher;
        this.imageUrl = imageUrl;
        this.articleUrl = articleUrl;
        this.publish_time = publish_time;
        this.type = type;
        this.publisherName = publisherName;
        this.category = category;
        this.hashKey = hashKey;
        this.author = author;
        this.index = index;
        this.score = score;
        this.trending = trending;
        this.tags = tags;
        this.emojis = emojis;
        this.videoUrl = videoUrl;
        this.isBookmarked = isBookmarked;
        this.isLocal = isLocal;
        this.likes = likes;
        this.shares = shares;
    }
}
