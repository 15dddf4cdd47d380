/*
 * Holds one immutable chat message: its text, sender and option flags, option and value arrays,
 * timestamp, nick and option value. Placeholder tags in the text are filled in once, at
 * construction.
 */
package com.belbera.astroguru.chat;

import java.util.Date;
import java.util.regex.Matcher;

import org.json.JSONArray;

public class BaseMessage {
    private final String message;
    private final boolean currentUser;
    private final boolean optionsFlag;
    private final JSONArray options;
    private final Integer optionValue;
    private final JSONArray values;

    private final Date createdAt;

    private final String nick;

    public BaseMessage(String message, boolean currentUser, boolean optionsFlag, JSONArray options, JSONArray values, Date createdAt, String nick, Integer optionValue) {
        // Placeholders are replaced only when text is present; Matcher.quoteReplacement makes any
        // $ or \ in the nick literal, so "Hi #userName" with nick "A$b" becomes "Hi A$b".
        if (message != null)
            message = message.replaceAll("#userName", Matcher.quoteReplacement(nick));
        if (message != null)
            try {
                // Character.toChars turns the supplementary code point into a two-char surrogate
                // pair; if anything throws, the tag falls back to ":)" and the stack trace is
                // printed.
                message = message.replaceAll("#smiley", new String(Character.toChars(0x1F60A)));
            } catch (Exception e) {
                if (message != null)
                    message = message.replaceAll("#smiley", ":)");
                e.printStackTrace();
            }
        this.message = message;
        this.currentUser = currentUser;
        this.optionsFlag = optionsFlag;
        this.options = options;
        this.values = values;
        this.createdAt = createdAt;
        this.nick = nick;
        this.optionValue = optionValue;
    }

    public Date getCreatedAt(){
        return this.createdAt;
    }

    public String getMessage() {
        return message;
    }

    public String getNick() {
        return nick;
    }

    public Integer getOptionValue() {
        return optionValue;
    }

    public JSONArray getOptions() {
        return options;
    }

    public JSONArray getValues() {
        return values;
    }

    public boolean isCurrentUser() {
        return currentUser;
    }

    /**
     * Reports only the flag passed at construction, whatever the options array holds.
     */
    public boolean isOptions() {
        return optionsFlag;
    }
}
