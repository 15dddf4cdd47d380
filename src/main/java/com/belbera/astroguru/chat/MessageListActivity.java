/*
 * Runs a chat screen in which the user talks to a bot, keeping every bubble in the shared
 * `messages` list that `MessageListAdapter` draws. A bubble with null text and option value -1 is
 * a typing placeholder; `removeTypingIndicators` strips these once real text is ready. `onCreate`
 * waits for `ChatUtils.initialiseChat`, then wires the send button and Enter key, shows a welcome
 * line and asks for the bot's first turn. Typed input goes through `sendUserMessage` and
 * `showDelayedResponse` into `requestBotResponse`; option taps arrive at `onClick` or
 * `onClickMedia`. Bot state kept in the "Mydata" preferences feeds each following
 * `ChatUtils.getResponse` call.
 */
package com.belbera.astroguru.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.SkyMapActivity;
import com.belbera.astroguru.chat.utils.ChatConstants;
import com.belbera.astroguru.chat.utils.ChatUtils;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.utils.NewsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background threads only sleep and then post list and view changes through `runOnUiThread`, so
 * `messages` and the adapters are changed on the UI thread. The boolean flags below are read and
 * written from both the UI thread and those threads.
 */
public class MessageListActivity extends AppCompatActivity {
    private RecyclerView messageRecyclerView;
    /**
     * The first placeholder, shown alone while the chat initialises; it is cleared once
     * initialisation succeeds.
     */
    private BaseMessage typingMessage;
    RecyclerView optionsRecyclerView;

    List<BaseMessage> messages;
    List<OptionMessage> options;
    /**
     * Typed lines buffered while one delayed reply is pending; `showDelayedResponse` joins them
     * with "####" into a single question, then empties the buffer.
     */
    List<String> userInputs = new ArrayList<>();
    /**
     * Set just before a bubble is added; the next layout change of the message list then scrolls
     * to the last item and clears it.
     */
    boolean scrollPending;
    /**
     * Held true for 400 ms after Enter so the key events that follow the send do not set
     * `autoScroll` back to false.
     */
    boolean enterDebounce;
    /**
     * Cleared by any key press in the input (the user is typing) and set again by Enter, send or
     * the list growing taller; `showDelayedResponse` sends only while it is true.
     */
    boolean autoScroll = true;
    /**
     * True from the first send until the buffered inputs are sent, so extra sends in between only
     * add to `userInputs`.
     */
    boolean botResponding;
    Activity activity;
    MessageListAdapter messageAdapter;
    OptionsAdapter optionsAdapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    EditText chatInput;
    View chatBoxLayout;
    /**
     * For a media option, the bot's confirmation line is taken from `ChatConstants.responseMap`
     * for the current language, keyed by the option value as a string. A failed lookup is reported
     * but the request still goes out.
     */
    public void onClick(View view, String question, int value) {
        optionsRecyclerView.setVisibility(View.GONE);
        final String userName = prefs.getString("displayName","");
        if (ChatConstants.MEDIA_OPTIONS.contains(value)){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String confirmation = "";
                    try {
                    JSONObject map = ChatConstants.responseMap.get(LocaleHelper.language);
                    if (map != null){
                        JSONObject obj = map.getJSONObject(String.valueOf(value));
                        confirmation = obj.getString("initialString");
                        BaseMessage message = new BaseMessage(confirmation, false, false, null, null, new Date(),"AstroGuru",-1);
                        scrollPending = true;
                        messages.add(message);
                        messageAdapter.notifyDataSetChanged();
                    }
                    } catch (Exception e){
                        ExceptionHandler.handleException(e,getApplication());
                        e.printStackTrace();
                    }
                    // Clearing "responseRequested" first stops `requestBotResponse` from adding
                    // its own typing placeholder.
                    prefsEditor.putBoolean("responseRequested",false);
                    prefsEditor.commit();
                    requestBotResponse(userName,null,value);
                    // This bubble has null text but carries the option value instead of -1, so
                    // `removeTypingIndicators` leaves it in the list.
                    BaseMessage optionMessage = new BaseMessage(null, false, false, null, null, new Date(),"AstroGuru",value);
                    scrollPending = true;
                    messages.add(optionMessage);
                    messageAdapter.notifyDataSetChanged();
                }
            });
        } else {
            sendUserMessage(userName,question,value);
            requestBotResponse(userName,question,value);
        }
    }
    /**
     * Value 10070 opens the sky map instead of posting bubbles. Every other value posts the
     * "####"-separated parts of `question` and then an optional video bubble. Both paths then
     * reset the session stage and ask the bot for its next turn. Any failure, including a JSON
     * error, is reported as "MediaOptionClickException".
     */
    public void onClickMedia(int value, JSONArray urlArray, String question){

        try{
        final String userName = prefs.getString("displayName","");
        if (value == 10070){
            Intent horoscopeActivity = new Intent(getApplicationContext(), SkyMapActivity.class);
            startActivity(horoscopeActivity);

        } else {
            // Each part gets its own sleeping thread, and the delay grows with its index: part 0
            // shows after 1200 ms and part 1 after 2400 ms.
            final String[] messageList = question.split("####");

            for (int i= 0; i < messageList.length; i++){

                final int delay = i;
                final BaseMessage message = new BaseMessage(messageList[i], false, false, null, null, new Date(),userName,-1);
                Thread bgThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The parts appear in order because each delay is larger than the one
                            // before it; the threads are not joined.
                            Thread.sleep((delay+1)*1200);
                        } catch (InterruptedException e) {}
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scrollPending = true;
                                messages.add(message);
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                bgThread.start();
            }

            // Only the first URL entry is used.
            if (urlArray.length() > 0){

                String result;
                String url;
                String thumbnailUrl;
                result = urlArray.getString(0);
                // An entry without "http" is treated as a YouTube video id and becomes an
                // autoplaying embed URL; a full URL is kept as it is.
                url = (urlArray.getString(0).contains("http"))? urlArray.getString(0): "https://www.youtube.com/embed/".concat(urlArray.getString(0)).concat("?autoplay=1");
                // The thumbnail is always built from the raw first entry as a video id, even when
                // that entry is a full URL.
                thumbnailUrl = "http://i3.ytimg.com/vi/".concat(urlArray.getString(0)).concat("/hqdefault.jpg");
                final MediaBaseMessage message = new MediaBaseMessage(null, url, false, false, null, null, new Date(),"AstroGuru",100,thumbnailUrl,result);
                Thread bgThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The delay is parts × 1850 ms, e.g. 2 parts give 3700 ms, which is
                            // later than the last text part at 2400 ms, so the video comes last.
                            Thread.sleep(messageList.length*1850);
                        } catch (InterruptedException e) {}

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scrollPending = true;
                                messages.add(message);
                                messageAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                });
                bgThread.start();


            }
        }
        // Stage 499 and index 0 are stored before the request so that `requestBotResponse` reads
        // them back from preferences through `ChatUtils`.
        prefsEditor.putInt("CurrentSessionStage", 499);
        prefsEditor.putInt("responseListIndex", 0);
        prefsEditor.putBoolean("responseRequested",false);
        prefsEditor.commit();
        // This also runs after the sky map is opened for 10070.
        requestBotResponse(userName,null, value);
        chatBoxLayout.setVisibility(View.VISIBLE);
        optionsRecyclerView.setPadding(0,0,0,0);
        }catch (Exception e){
            ExceptionHandler.handleException(new Exception("MediaOptionClickException",e), activity);
            e.printStackTrace();
        }
    }
    /**
     * The message list starts with only the typing placeholder. Input handling is attached only
     * after chat initialisation succeeds, so sends cannot happen before that point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        activity = this;
        LocaleHelper.onCreate(getApplicationContext());
        // "Mydata" is the preferences file shared by every method here. It holds the bot state
        // ("theme", "isTheme", "themeOption", "isThemeOption", "textOptionValue",
        // "responseListIndex", "CurrentSessionStage", "responseRequested") and "displayName".
        prefs = getSharedPreferences("Mydata",MODE_PRIVATE);
        prefsEditor = prefs.edit();
        final String userName = prefs.getString("displayName","");
        setContentView(R.layout.activity_message_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        int colorFrom = getResources().getColor(R.color.transparent);
        ab.setBackgroundDrawable(new ColorDrawable(colorFrom));
        ab.setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        messages = new ArrayList<>();
        typingMessage = new BaseMessage(null, false, false, null, null, new Date(),"AstroGuru",-1);

        final String welcomeText = "Hi ".concat(userName);
        final BaseMessage welcomeMessage = new BaseMessage(welcomeText, false, false, null, null, new Date(),"AstroGuru",-1);
        messages.add(typingMessage);
        messageRecyclerView = (RecyclerView) findViewById(R.id.reyclerview_message_list);
        messageAdapter = new MessageListAdapter(this, messages);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messageRecyclerView.setAdapter(messageAdapter);
        messageRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A taller list, for example after the keyboard closes, counts as the user no
                // longer typing.
                if (bottom > oldBottom) {
                        autoScroll = true;
                }

                // The scroll is posted 100 ms later so that it runs after the adapter has laid out
                // the new item. The flag is cleared inside the runnable, so several layout passes
                // before it runs each post a scroll.
                if (scrollPending) {
                    messageRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                scrollPending = false;
                                messageRecyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                }
            }
        });
        optionsRecyclerView = (RecyclerView) findViewById(R.id.options_list_view);
        options = new ArrayList<>();
        optionsAdapter = new OptionsAdapter(this, options);
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        optionsRecyclerView.setAdapter(optionsAdapter);
        final View sendButton = findViewById(R.id.button_chatbox_send);
        chatInput = (EditText) findViewById(R.id.edittext_chatbox);
        chatBoxLayout = findViewById(R.id.layout_chatbox);
        // On failure, the error is reported and a toast is shown, and the send button and key
        // listener are never attached, so the screen stays read-only.
        ChatUtils.initialiseChat(getApplicationContext()).continueWith(new Continuation<Long, Object>() {
            @Override
            public Object then(Task<Long> task) throws Exception {
                if (task.getError() != null){
                    ExceptionHandler.handleException(task.getError(),getApplicationContext());
                    task.getError().printStackTrace();
                    Toast.makeText(getApplicationContext(), getApplication().getString(R.string.unable_to_connect),Toast.LENGTH_SHORT).show();
                } else
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        optionsRecyclerView.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String question = chatInput.getText().toString();
                                    // Empty input is ignored; `question` is never null here
                                    // because `toString` returns a string.
                                    if (question != null && question.length()>0){
                                        userInputs.add(question);
                                        // The stored text option value applies to one send only:
                                        // it is read and then reset to 101 at once.
                                        int value = prefs.getInt("textOptionValue",101);
                                        prefsEditor.putInt("textOptionValue", 101);
                                        prefsEditor.commit();
                                        boolean saveSettings = false;
                                        // The first matching keyword group wins, e.g. "love and
                                        // marriage" sets theme 1 and not 0. With no match, the
                                        // stored theme is left unchanged and nothing is committed.
                                        if (question.toLowerCase().contains("love") || question.toLowerCase().contains("sex")) {
                                            saveSettings = true;
                                            prefsEditor.putInt("theme", 1);
                                        } else if (question.toLowerCase().contains("marriage")) {
                                            saveSettings = true;
                                            prefsEditor.putInt("theme", 0);
                                        } else if (question.toLowerCase().contains("job") || question.toLowerCase().contains("money")) {
                                            saveSettings = true;
                                            prefsEditor.putInt("theme", 2);
                                        } else if (question.toLowerCase().contains("life")) {
                                            saveSettings = true;
                                            prefsEditor.putInt("theme", 3);
                                        }
                                        if (saveSettings){
                                            prefsEditor.commit();
                                        }
                                        sendUserMessage(userName,question,value);
                                        // Only the first send starts a delayed reply. Later sends
                                        // before it fires are only buffered, e.g. "hi" then "how
                                        // are you" go out as "hi####how are you".
                                        if (!botResponding) {
                                            autoScroll = true;
                                            showDelayedResponse(value);
                                            botResponding = true;
                                        }
                                    }
                                }
                            });
                            chatInput.setOnKeyListener(new View.OnKeyListener()
                            {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event)
                                {
                                    // Any key event outside the debounce window marks the user as
                                    // typing, which holds back `showDelayedResponse`.
                                    if ((!enterDebounce)){
                                        autoScroll = false;
                                    }
                                    // Only the Enter key-down sends; the events that follow within
                                    // 400 ms fall inside the debounce and do not clear
                                    // `autoScroll`.
                                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                            (keyCode == KeyEvent.KEYCODE_ENTER))
                                    {
                                        autoScroll = true;
                                        sendButton.performClick();
                                        enterDebounce = true;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    Thread.sleep(400);
                                                } catch (InterruptedException ex){
                                                    ex.printStackTrace();
                                                }
                                                enterDebounce = false;
                                            }
                                        }).start();
                                        // Returning true consumes Enter, so no newline is inserted
                                        // into the input.
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list holds just the initial placeholder at this point, so swapping
                        // it for the welcome bubble keeps the size at one and
                        // `notifyItemChanged(0)` is enough.
                        messages.clear();
                        scrollPending = true;
                        messages.add(welcomeMessage);
                        messageAdapter.notifyItemChanged(0);
                        // Then the bot's first turn: the general turn, asked with no text.
                        requestBotResponse(userName, null, 101);
                    }
                });
                }
                return null;
            }
        });

    }
    /**
     * Pauses the adapter's web view, if one exists, so an embedded video stops when the screen
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (messageAdapter.webView != null){
            try {
                messageAdapter.webView.onPause();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The request takes its theme and option flags from preferences as stored by the previous
     * reply, so calls must follow the order of turns. The reply then overwrites those same keys
     * for the next turn.
     */
    private void requestBotResponse(final String displayName,final String question, final int value){

        // The default is true, so a placeholder is added unless a caller has just stored false.
        if (prefs.getBoolean("responseRequested",true)){
            scrollPending = true;
            messages.add(new BaseMessage(null, false, false, null, null, new Date(), "AstroGuru",-1));
            messageAdapter.notifyDataSetChanged();
        }

        final boolean zodiacInfoAvailable = prefs.getBoolean("isThemeOption",false);
        final boolean isTheme = prefs.getBoolean("isTheme",false);
        final int customOption = prefs.getInt("themeOption",-1);
        final int category = prefs.getInt("theme",-1);

        // The continuation runs only after the reply arrives; all later list and view changes are
        // posted to the UI thread.
        ChatUtils.getResponse(question,value,category,customOption,isTheme,zodiacInfoAvailable,getApplicationContext()).continueWith(new Continuation<JSONObject, Object>() {
            @Override
            public Object then(Task<JSONObject> task) {
                if (task.getError() == null) {
                    try {
                        JSONObject botResponse = task.getResult();
                        JSONArray response = null;
                        // An empty reply only removes the placeholders; nothing else changes, not
                        // even the stored state.
                        if (botResponse == null || (botResponse.has("nullResponse")&&botResponse.getBoolean("nullResponse"))) {
                            removeTypingIndicators();
                            return null;
                        }
                        if (botResponse.has("textList")){

                        response = botResponse.getJSONArray("textList");

                        }
                        // "options", "values", "isThemeOption", "isTheme", "showText" and "stage"
                        // are required; if any is missing a JSONException is thrown and reported
                        // as "BotResponseException". "textList", "responseListIndex" (default -1)
                        // and "textOptionValue" (default 101) are optional.
                        final JSONArray optionsArray = botResponse.getJSONArray("options");
                        final JSONArray valuesArray = botResponse.getJSONArray("values");
                        boolean zodiacInfoAvailable = botResponse.getBoolean("isThemeOption");
                        boolean isTheme = botResponse.getBoolean("isTheme");
                        boolean showTextField = botResponse.getBoolean("showText");
                        int index = (botResponse.has("responseListIndex"))? botResponse.getInt("responseListIndex"):-1;
                        int textOption = (botResponse.has("textOptionValue"))? botResponse.getInt("textOptionValue"):101;
                        int stage = botResponse.getInt("stage");
                        prefsEditor.putInt("textOptionValue", textOption);
                        prefsEditor.putInt("responseListIndex", index);
                        prefsEditor.putBoolean("isThemeOption", zodiacInfoAvailable);
                        prefsEditor.putBoolean("isTheme", isTheme);
                        prefsEditor.putInt("CurrentSessionStage", stage);
                        prefsEditor.commit();
                        final boolean showTextField2 = showTextField;

                        double randomDouble = Math.random();
                        // Picks one of the text variants at random, e.g. 3 variants and a random
                        // value of 0.7 give index 2. The cast truncates, and `Math.random` is
                        // below 1, so the index stays below the length.
                        int pos = (response == null) ? 0 : (int) (randomDouble * (double)response.length());

                        // A missing or empty list gives no parts, which the UI runnable below
                        // handles by removing the placeholder at once.
                        final String[] parts = (response == null || response.length() == 0) ? new String[0] : response.getString(pos).split("####");

                        for (int i= 0; i < parts.length; i++){

                            final int delay = i;
                            final BaseMessage message = new BaseMessage(parts[i], false, true, optionsArray, valuesArray, new Date(),displayName,-1);
                            Thread bgThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The delays grow as (i+1)^1.5 × 1400 ms: about 1400, 3960
                                        // and 7275 ms for the first three parts.
                                        Thread.sleep((long)(Math.pow(delay+1,1.5)*1400));
                                    } catch (InterruptedException e) {}
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the first part removes the placeholders, so
                                            // "typing" stays up until the first real line appears.
                                            if (delay == 0) {
                                                removeTypingIndicators();
                                                messageAdapter.notifyDataSetChanged();
                                            }

                                             scrollPending = true;
                                            messages.add(message);


                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            bgThread.start();
                        }
                        // An empty options array leaves the previous options in the list; they are
                        // only hidden.
                        if (optionsArray!= null&&optionsArray.length()>0) {
                            options.clear();
                            for (int i = 0; i < optionsArray.length(); i++) {
                                String choice = optionsArray.getString(i);
                                // Values are read at the same index as options, so "values" must
                                // be at least as long as "options".
                                int question = valuesArray.getInt(i);
                                options.add(new OptionMessage(choice, question));
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no text parts no delayed thread will remove the
                                // placeholder, so it is removed here.
                                if (parts.length == 0) {
                                    removeTypingIndicators();
                                    messageAdapter.notifyDataSetChanged();
                                }
                                if (optionsArray!= null&&optionsArray.length()>0) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The options appear after parts^1.5 × 1430 ms, e.g.
                                                // 2 parts give about 4045 ms, just after the second
                                                // part at about 3960 ms; with no parts they show at
                                                // once.
                                                Thread.sleep((long)(Math.pow(parts.length,1.5)*1430));
                                            } catch (InterruptedException e) {}
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    optionsRecyclerView.setVisibility(View.VISIBLE);
                                                    optionsAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }).start();
                                }

                                // When the reply hides the text box, the options list gets 25
                                // units of bottom padding from `NewsUtils.getPixels` to make up
                                // for the missing box.
                                if (showTextField2){
                                    chatBoxLayout.setVisibility(View.VISIBLE);
                                    optionsRecyclerView.setPadding(0,0,0,0);
                                } else {
                                    optionsRecyclerView.setPadding(0,0,0,NewsUtils.getPixels(25, getResources()));
                                    chatBoxLayout.setVisibility(View.GONE);
                                }
                            }
                        });


                    } catch (Exception e) {
                        ExceptionHandler.handleException(new Exception("BotResponseException",e),getApplication());
                        e.printStackTrace();
                    }
                }
                else {
                    // A failed request shows a toast but leaves any typing placeholder in the
                    // list.
                    Toast.makeText(getApplicationContext(),getApplication().getString(R.string.unable_to_connect),Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });


    }
    /**
     * Adds the user's own bubble (second argument true) at the end of the list and clears the
     * input.
     */
    final void sendUserMessage(final String displayName, final String question, final int value){
        BaseMessage message = new BaseMessage(question, true, false, null, null, new Date(), displayName,-1);

        try{
        // Errors from closing the keyboard are ignored; if no view has focus, `getCurrentFocus`
        // returns null and the call throws into the empty catch.
        InputMethodManager inputManager = (InputMethodManager)getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e){ }
        chatInput.setText("");
        scrollPending = true;
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a placeholder, waits 3200 ms, then removes the placeholders. If the user is still
     * typing, it calls itself again from the worker thread, adding a fresh placeholder and waiting
     * another 3200 ms. `botResponding` stays true until the buffered inputs are finally sent.
     */
    final void showDelayedResponse(final int value){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollPending = true;
                messages.add(new BaseMessage(null, false, false, null, null, new Date(), "AstroGuru",-1));
                messageAdapter.notifyDataSetChanged();
            }
        });
        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3200);
                } catch (InterruptedException ex){
                    ex.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        // With one message or fewer, nothing is removed, so a lone placeholder
                        // stays.
                        if (messages.size()>1){
                        removeTypingIndicators();
                        messageAdapter.notifyDataSetChanged();
                        }} catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
                // send the collected inputs only while the user is not typing, otherwise wait again
                if (autoScroll){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatBoxLayout.setVisibility(View.GONE);
                            String displayName = prefs.getString("displayName","");
                            requestBotResponse(displayName,TextUtils.join("####", userInputs),value);
                            userInputs.clear();
                            botResponding = false;
                        }
                    });
                } else showDelayedResponse(value);
            }
        });
        bgThread.start();

    }
    /**
     * Removes every placeholder: bubbles with null text and option value -1. Media option bubbles
     * and text bubbles stay. It does not notify the adapter, so callers call
     * `notifyDataSetChanged` themselves.
     */
    final void removeTypingIndicators(){
        List<BaseMessage> itemsToRemove = new ArrayList<>();
        for (BaseMessage m : messages){
            if (m.getMessage() == null&& m.getOptionValue() == -1){
                itemsToRemove.add(m);
            }
        }
        // Matches are collected first and removed afterwards, because removing during the for-each
        // loop would throw ConcurrentModificationException.
        messages.removeAll(itemsToRemove);
    }

}
