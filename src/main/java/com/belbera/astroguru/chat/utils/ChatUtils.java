package com.belbera.astroguru.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbera.astroguru.utils.LocaleHelper;

import java.util.concurrent.Callable;

import bolts.Task;

import org.json.JSONObject;

/**
 * The chat bot. Its turns come from ChatConstants.responseMap; nothing goes over the network.
 */
public class ChatUtils {

    /**
     * Starts a session: loads the English turns if they are not loaded yet and resets the state
     * the activity keeps in "Mydata". Fails when the current language has no turns. The result is
     * the session's start time in ms.
     */
    public static Task<Long> initialiseChat(final Context context) {
        return Task.call(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Loads once per process; later sessions reuse the parsed turns.
                if (!ChatConstants.responseMap.containsKey("en")) {
                    ChatConstants.initMapEn();
                }
                // The throw makes the task faulted instead of starting a session without turns.
                if (ChatConstants.responseMap.get(LocaleHelper.language) == null) {
                    throw new Exception("No chat responses for language " + LocaleHelper.language);
                }
                SharedPreferences.Editor editor = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE).edit();
                // 101 is the text value that getResponse maps to the general turn.
                editor.putInt("CurrentSessionStage", 0);
                editor.putInt("textOptionValue", 101);
                editor.putBoolean("responseRequested", true);
                // commit writes synchronously, so the reset is stored before the task completes.
                editor.commit();
                return System.currentTimeMillis();
            }
        });
    }

    /**
     * The bot's next turn. An option or media value picks the turn stored under it; typed text
     * (value 101) gets the turn of the stored theme, stored under 1000 + theme, or the general turn
     * 101 while there is no theme; value 101 with no text (the session's first turn) gets 101.
     * A value with no turn gives a null result: nothing to show.
     */
    public static Task<JSONObject> getResponse(final String question, final int value, final int theme, final int themeOption,
                                               final boolean isTheme, final boolean isThemeOption, Context context) {
        return Task.call(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // With no turns for the current language the map is null and the task fails.
                JSONObject map = ChatConstants.responseMap.get(LocaleHelper.language);
                // Typed text with theme 3 gives key 1003; with theme -1 it gives 101; option 10060
                // gives 10060 whatever the theme.
                int key = (value == 101 && question != null && theme >= 0) ? 1000 + theme : value;
                // A key with no turn gives null instead of throwing.
                return map.optJSONObject(String.valueOf(key));
            }
        });
    }
}
