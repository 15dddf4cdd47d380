/*
 * Shows media choices in a RecyclerView, one row per list entry, each inflated from the media
 * option layout. Binding a row fills its label and image and routes clicks on either view to the
 * activity's onClickMedia with that entry's value, links and description. One flag shared by all
 * rows lets only the first tap through until some row is bound again.
 */
package com.belbera.astroguru.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.R;

import java.util.List;

public class MediaOptionsAdapter extends RecyclerView.Adapter {

    private List<MediaOptionMessage> options;
    private MessageListActivity activity;

    /**
     * Shared by every row rather than held per holder; bind resets it, so re-binding any row
     * re-arms clicks for all rows.
     */
    private boolean mediaClicked;

    public MediaOptionsAdapter(MessageListActivity messageListActivity, List<MediaOptionMessage> options) {
        this.activity = messageListActivity;
        this.options = options;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter declares no holder type, so the holder must be cast; onCreateViewHolder only
        // ever creates MediaOptionViewHolder, so the cast holds.
        MediaOptionMessage data = options.get(position);

        ((MediaOptionViewHolder) holder).bind(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_media_option, parent, false);
        return new MediaOptionViewHolder(view);
    }

    private class MediaOptionViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;
        ImageView mediaImage;

        MediaOptionViewHolder(View view) {
            super(view);

            messageText = view.findViewById(R.id.text_message_body);
            mediaImage = view.findViewById(R.id.media_image);
        }

        void bind(MediaOptionMessage data) {
            mediaClicked = false;
            messageText.setText(data.getText());

            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first click on text or image sets the flag, and later clicks on any row
                    // are dropped.
                    if(!mediaClicked) {
                        mediaClicked = true;
                        activity.onClickMedia(data.getOptionValue(), data.getLinks(), data.getDescription());
                    }
                }
            });
            mediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!mediaClicked) {
                        mediaClicked = true;
                        activity.onClickMedia(data.getOptionValue(), data.getLinks(), data.getDescription());
                    }
                }
            });

            // The drawable is looked up by name at runtime in the app package's resources, so the
            // name must match a drawable resource.
            int id = activity.getResources().getIdentifier(data.getDrawable(), "drawable", activity.getPackageName());
            mediaImage.setImageDrawable(activity.getResources().getDrawable(id));
        }
    }
}
