package com.belbera.astroguru.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.R;

import java.util.List;

/**
 * The row of option chips under the chat; a tap hands the option's text and value to the activity.
 */
public class OptionsAdapter extends RecyclerView.Adapter {

    private List<OptionMessage> options;
    private MessageListActivity activity;

    public OptionsAdapter(MessageListActivity messageListActivity, List<OptionMessage> options) {
        this.activity = messageListActivity;
        this.options = options;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OptionViewHolder) holder).bind(options.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_chip, parent, false);
        return new OptionViewHolder(view);
    }

    private class OptionViewHolder extends RecyclerView.ViewHolder {

        TextView optionText;

        OptionViewHolder(View view) {
            super(view);

            optionText = view.findViewById(R.id.option_text);
        }

        void bind(final OptionMessage option) {
            optionText.setText(option.getText());
            // Set on every bind, replacing the listener of the option a recycled chip showed
            // before.
            optionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the tapped view with the option's own text and value.
                    activity.onClick(view, option.getText(), option.getValue());
                }
            });
        }
    }
}
