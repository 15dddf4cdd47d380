package com.belbera.astroguru.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.chat.utils.ChatConstants;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.utils.LocaleHelper;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat list. A message with no text is a typing indicator (option value -1) or the row of
 * media items for the media option it carries; a MediaBaseMessage is a video message; the rest
 * are the user's and the bot's bubbles.
 */
public class MessageListAdapter extends RecyclerView.Adapter {

    private static final int VIEW_TYPE_TYPING = 0;
    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_RECEIVED = 2;
    private static final int VIEW_TYPE_MEDIA_OPTIONS = 3;
    private static final int VIEW_TYPE_VIDEO = 4;

    private MessageListActivity activity;
    private List<BaseMessage> messages;

    /**
     * The player of the last bound video message; the activity pauses it in onPause.
     */
    public WebView webView;

    public MessageListAdapter(MessageListActivity messageListActivity, List<BaseMessage> messages) {
        this.activity = messageListActivity;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        BaseMessage message = messages.get(position);
        // Checked first, so a video message is a video row even when its text is null.
        if (message instanceof MediaBaseMessage)
            return VIEW_TYPE_VIDEO;
        // Null text: -1 is the typing indicator, any other value is a row of that option's media
        // items.
        if (message.getMessage() == null)
            return message.getOptionValue() == -1 ? VIEW_TYPE_TYPING : VIEW_TYPE_MEDIA_OPTIONS;
        return message.isCurrentUser() ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_TYPING:
                return new TypingViewHolder(inflater.inflate(R.layout.item_typing, parent, false));
            case VIEW_TYPE_SENT:
                return new MessageViewHolder(inflater.inflate(R.layout.item_message_sent, parent, false));
            case VIEW_TYPE_MEDIA_OPTIONS:
                return new MediaOptionsViewHolder(inflater.inflate(R.layout.item_media_options, parent, false));
            case VIEW_TYPE_VIDEO:
                return new VideoViewHolder(inflater.inflate(R.layout.item_video_message, parent, false));
            // VIEW_TYPE_RECEIVED and any unknown type get the bot's bubble.
            default:
                return new MessageViewHolder(inflater.inflate(R.layout.item_message_received, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseMessage message = messages.get(position);
        // The typing holder has nothing to bind.
        if (holder instanceof MessageViewHolder)
            ((MessageViewHolder) holder).bind(message);
        else if (holder instanceof MediaOptionsViewHolder)
            ((MediaOptionsViewHolder) holder).bind(message);
        else if (holder instanceof VideoViewHolder)
            ((VideoViewHolder) holder).bind((MediaBaseMessage) message);
    }

    private class TypingViewHolder extends RecyclerView.ViewHolder {
        TypingViewHolder(View view) {
            super(view);
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;

        MessageViewHolder(View view) {
            super(view);

            messageText = view.findViewById(R.id.text_message_body);
        }

        void bind(BaseMessage message) {
            messageText.setText(message.getMessage());
        }
    }

    private class MediaOptionsViewHolder extends RecyclerView.ViewHolder {

        RecyclerView mediaList;

        MediaOptionsViewHolder(View view) {
            super(view);

            mediaList = view.findViewById(R.id.media_options_list);
            // The media items scroll sideways in one row.
            mediaList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        }

        /**
         * The media items are the "media" entries of the option's turn in the current language's
         * map, the same map the activity takes the option's confirmation text from.
         */
        void bind(BaseMessage message) {
            List<MediaOptionMessage> mediaOptions = new ArrayList<>();
            // A missing language, turn, "media" array or item field lands in the catch; the row
            // keeps the items parsed before it, possibly none.
            try {
                JSONObject map = ChatConstants.responseMap.get(LocaleHelper.language);
                JSONArray media = map.getJSONObject(String.valueOf(message.getOptionValue())).getJSONArray("media");
                for (int i = 0; i < media.length(); i++) {
                    JSONObject item = media.getJSONObject(i);
                    // Each item needs text, drawable, value, links and description; one missing
                    // field stops the rest.
                    mediaOptions.add(new MediaOptionMessage(item.getString("text"), item.getString("drawable"),
                            item.getInt("value"), item.getJSONArray("links"), item.getString("description")));
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e, activity);
                e.printStackTrace();
            }
            // Set even after a failure, so a recycled row never keeps the previous message's
            // items.
            mediaList.setAdapter(new MediaOptionsAdapter(activity, mediaOptions));
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        WebView player;

        VideoViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.video_thumbnail);
            player = view.findViewById(R.id.video_player);
            // The embed page needs JavaScript to play.
            player.getSettings().setJavaScriptEnabled(true);
        }

        /**
         * Shows the video's thumbnail; a tap on it swaps in the player with the embed page.
         */
        void bind(final MediaBaseMessage message) {
            // Only the last bound player is tracked, so that is the one the activity pauses.
            webView = player;
            // Reset on every bind: a recycled holder may still show the player of another message.
            player.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            // The thumbnail goes through toServer; the video URL is loaded as given.
            Glide.with(thumbnail).load(HttpTasksExecutor.toServer(message.getThumbnailUrl())).into(thumbnail);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thumbnail.setVisibility(View.GONE);
                    player.setVisibility(View.VISIBLE);
                    // The embed page loads only on a tap, not on bind.
                    player.loadUrl(message.getVideoUrl());
                }
            });
        }
    }
}
