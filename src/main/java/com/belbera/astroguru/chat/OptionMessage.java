package com.belbera.astroguru.chat;

/**
 * One option chip of a bot turn: the text shown and the value sent back when it is tapped.
 */
public class OptionMessage {
    private final String text;
    private final int value;

    /**
     * Both are fixed here; value is what the activity gets on a tap.
     */
    public OptionMessage(String text, int value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }
}
