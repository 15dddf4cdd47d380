/*
 * Immutable value for one tappable media choice: label text, drawable name, option value, links
 * and description. The adapter passes the last three back to the activity when the choice is
 * tapped.
 */
package com.belbera.astroguru.chat;

import org.json.JSONArray;

public class MediaOptionMessage {
    private final String text;
    /**
     * A resource name, not an id; the adapter resolves it at bind time.
     */
    private final String drawable;
    private final JSONArray links;
    private final int optionValue;
    private final String description;

    public MediaOptionMessage(String text, String drawable, int optionValue, JSONArray links, String description) {
        this.text = text;
        this.drawable = drawable;
        this.optionValue = optionValue;
        this.links = links;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getDrawable() {
        return drawable;
    }

    public JSONArray getLinks() {
        return links;
    }

    public int getOptionValue() {
        return optionValue;
    }

    public String getText() {
        return text;
    }
}
