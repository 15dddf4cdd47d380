package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belbera.astroguru.chat.BaseMessage;
import com.belbera.astroguru.chat.MessageListActivity;
import com.belbera.astroguru.chat.utils.ChatConstants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The chat bot, opened from the dashboard's chat tile. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private HttpServer server;
    private MessageListActivity chat;

    @Before
    public void startServer() throws Exception {
        // The local backend the app's requests go to during these tests.
        server = StartTest.startBackend();
        // signed up as MainActivity stores it, back after the 36 hours the chat tile waits for
        StartTest.signedUp().putBoolean("showRect", false)
                .putLong("APP_FIRST_LAUNCH", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(37)).commit();
    }

    @After
    public void stopServer() {
        StartTest.stopBackend(server);
    }

    static void tap(View view) {
        StartTest.tap(view);
        idle();
    }

    /**
     * Each call moves the main looper's clock on by 100 ms, so delayed posts due by then run.
     */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the bot's timed threads run until the condition holds (at most 20 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 50 ms give at most 20 s of real time. The sleep lets the bot's threads
        // run, and idle() then runs what they posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // A timeout fails the test here instead of letting it go on with a false condition.
        assertTrue(condition.getAsBoolean());
    }

    /** The chat's bubbles, top to bottom: "> " marks the user's, "…" a typing indicator. */
    List<String> bubbles() {
        ViewGroup list = chat.findViewById(R.id.reyclerview_message_list);
        List<String> texts = new ArrayList<>();
        String typing = chat.getString(R.string.chat_typing);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            TextView body = item.findViewById(R.id.text_message_body);
            // The typing indicator is a bare TextView. Message rows are FrameLayouts holding
            // text_message_body; any other row, such as media, is skipped.
            if (item instanceof TextView && typing.equals(((TextView) item).getText().toString())) {
                texts.add("…");
            } else if (body != null && item instanceof FrameLayout) {
                // The user's messages are placed at the end side.
                boolean mine = ((FrameLayout.LayoutParams) body.getLayoutParams()).gravity == Gravity.END;
                texts.add((mine ? "> " : "") + body.getText());
            }
        }
        return texts;
    }

    /** The option chips, or none while the row is hidden. */
    List<String> chips() {
        ViewGroup row = chat.findViewById(R.id.options_list_view);
        List<String> texts = new ArrayList<>();
        // Visibility is checked on each pass, so a hidden row gives an empty list even while its
        // chips remain as children.
        for (int i = 0; row.getVisibility() == View.VISIBLE && i < row.getChildCount(); i++) {
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static View find(View root, String text) {
        // Depth first, exact text match; it returns the first match in child order, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the bot's turn stored under the key, with its placeholders filled. */
    static List<List<String>> turn(String key) throws Exception {
        // Each textList entry is one variant of the turn. "####" splits a variant into bubbles
        // that appear one after another.
        JSONArray texts = ChatConstants.responseMap.get("en").getJSONObject(key).getJSONArray("textList");
        List<List<String>> variants = new ArrayList<>();
        for (int i = 0; i < texts.length(); i++) {
            List<String> parts = new ArrayList<>();
            for (String part : texts.getString(i).split("####")) {
                // Each part goes through BaseMessage so its placeholders are filled the way the
                // chat fills them.
                parts.add(new BaseMessage(part, false, false, null, null, null, "", -1).getMessage());
            }
            variants.add(parts);
        }
        return variants;
    }

    /** The bot's last turn: the bubbles after the last of the user's, once its chips are out. */
    List<String> lastTurn() {
        List<String> all = bubbles();
        int start = 0;
        // Starts after the last user bubble, or at the top if the user never spoke. A typing
        // indicator still showing is included.
        for (int i = 0; i < all.size(); i++) if (all.get(i).startsWith("> ")) start = i + 1;
        return all.subList(start, all.size());
    }

    /** From the dashboard's chat tile to the chat screen. */
    void openChat() throws Exception {
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        idle();
        View tile = home.findViewById(R.id.chat_layout);
        // The tile shows only because the setup stored a first launch 37 hours ago.
        assertEquals(View.VISIBLE, tile.getVisibility());
        tap(tile);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), intent.getComponent().getClassName());
        chat = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    }

    void openChatAndAwaitGreeting() throws Exception {
        openChat();
        await(() -> !chips().isEmpty());
    }

    @Test
    public void greetingShowsTheFirstTurnInTimedPartsThenItsOptions() throws Exception {
        openChat();
        // The greeting's first bubble appears at once, followed by a typing indicator.
        assertEquals(Arrays.asList("Hi ", "…"), bubbles());
        await(() -> bubbles().size() == 2 && !bubbles().contains("…"));
        // the first part replaces the typing indicator; the rest and the chips come later
        assertTrue(chips().isEmpty());
        await(() -> !chips().isEmpty());
        assertEquals("Hi ", bubbles().get(0));
        // The bot picks one variant, so any of them matches.
        assertTrue(turn("101").contains(bubbles().subList(1, bubbles().size())));
        assertEquals(Arrays.asList("Love", "Marriage", "Job", "Life", "Videos"), chips());
    }

    @Test
    public void optionTapIsEchoedAndAnsweredForItsValue() throws Exception {
        openChatAndAwaitGreeting();
        tap(find(chat.findViewById(R.id.options_list_view), "Marriage"));
        // The chips hide as soon as one is tapped, before the answer.
        assertTrue(chips().isEmpty());
        List<String> all = bubbles();
        assertEquals(Arrays.asList("> Marriage", "…"), all.subList(all.size() - 2, all.size()));
        List<List<String>> answers = turn("1000");
        await(() -> !chips().isEmpty() && answers.contains(lastTurn()));
        // The chosen option is no longer offered.
        assertEquals(Arrays.asList("Love", "Job", "Life", "Videos"), chips());
    }

    @Test
    public void typedQuestionsGoOutAsOneWithTheLastKeywordsTheme() throws Exception {
        openChatAndAwaitGreeting();
        EditText input = chat.findViewById(R.id.edittext_chatbox);
        input.setText("Will I find love?");
        tap(chat.findViewById(R.id.button_chatbox_send));
        input.setText("And money?");
        tap(chat.findViewById(R.id.button_chatbox_send));
        // The theme is set on send, before any reply. "money" sets 2, replacing the theme of the
        // first question.
        assertEquals(2, chat.getSharedPreferences("Mydata", Context.MODE_PRIVATE).getInt("theme", -1));
        // The indicator stays between the two questions because they wait for one answer.
        await(() -> bubbles().subList(bubbles().size() - 3, bubbles().size())
                .equals(Arrays.asList("> Will I find love?", "…", "> And money?")));
        // one turn answers both, the job/money theme's
        List<List<String>> answers = turn("1002");
        await(() -> !chips().isEmpty() && answers.contains(lastTurn()));
    }

    /** Taps the "Videos" chip and awaits its row of media items. */
    void openMediaRow() throws Exception {
        openChatAndAwaitGreeting();
        tap(find(chat.findViewById(R.id.options_list_view), "Videos"));
        await(() -> find(chat.getWindow().getDecorView(), "Sky map") != null && !bubbles().contains("…"));
        // A code point above 0xFFFF needs two chars, which toChars supplies.
        assertTrue(bubbles().contains("Here are some videos for you " + new String(Character.toChars(0x1F60A))));
        assertNotNull(find(chat.getWindow().getDecorView(), "The twelve signs"));
    }

    @Test
    public void mediaTapShowsItsDescriptionThenTheVideo() throws Exception {
        openMediaRow();
        tap(find(chat.getWindow().getDecorView(), "The twelve signs"));
        // The thumbnail appears only after the description bubbles.
        await(() -> chat.findViewById(R.id.video_thumbnail) != null);
        assertEquals(Arrays.asList("The twelve signs follow the Sun's path through the year.",
                "Each sign belongs to fire, earth, air or water."), lastTurn().subList(lastTurn().size() - 2, lastTurn().size()));
        View thumbnail = chat.findViewById(R.id.video_thumbnail);
        WebView player = chat.findViewById(R.id.video_player);
        // The player stays hidden until the thumbnail is tapped, which loads the embed URL with
        // autoplay=1.
        assertEquals(View.GONE, player.getVisibility());
        tap(thumbnail);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("https://www.youtube.com/embed/zodiacSigns?autoplay=1", Shadows.shadowOf(player).getLastLoadedUrl());
        // The chat box stays usable while the video plays.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_chatbox).getVisibility());
    }

    @Test
    public void skyMapItemOpensTheSkyMap() throws Exception {
        openMediaRow();
        tap(find(chat.getWindow().getDecorView(), "Sky map"));
        Intent intent = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(SkyMapActivity.class.getName(), intent.getComponent().getClassName());
        // Not finishing shows that the sky map accepts the intent the chat built.
        assertFalse(Robolectric.buildActivity(SkyMapActivity.class, intent).setup().get().isFinishing());
    }
}
