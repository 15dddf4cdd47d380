package com.belbera.astroguru.chat.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The chat bot's data: its turns per language, keyed by the option value they answer.
 */
public class ChatConstants {

    /**
     * Option values answered by a row of media items (the turn's "media" entries) instead of text.
     */
    public static final List<Integer> MEDIA_OPTIONS = Arrays.asList(10060);

    /**
     * Language code to that language's turns; only English is built (initMapEn).
     */
    public static final Map<String, JSONObject> responseMap = new HashMap<>();

    /**
     * Builds the English turns from assets/chat/responses_en.json. It has no Context, so it reads
     * the file through the class loader, which sees the app package's assets/ folder.
     */
    public static void initMapEn() {
        try {
            // A missing file gives a null stream; the reader then throws, and the catch leaves no
            // "en" entry.
            InputStream inputStream = ChatConstants.class.getClassLoader().getResourceAsStream("assets/chat/responses_en.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are kept; the JSON parses the same either way.
                builder.append(line).append('\n');
            }
            reader.close();
            // "en" is added only once the whole file has parsed, so a failed load leaves no
            // partial map and the next session tries again.
            responseMap.put("en", new JSONObject(builder.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
