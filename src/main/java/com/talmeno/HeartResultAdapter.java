package com.talmeno;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved heart-rate results, one row each; a tap opens the result screen for that entry.
 */
public class HeartResultAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so changes to the array need a notify call before the list shows them.
     */
    private JSONArray results;
    private Activity activity;

    public HeartResultAdapter(JSONArray results, Activity activity) {
        this.results = results;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return results.length();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_heart_result, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ResultViewHolder) holder).bind(results.optJSONObject(position));
    }

    private class ResultViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        TextView bpmText;

        ResultViewHolder(View view) {
            super(view);

            dateText = view.findViewById(R.id.heart_result_date);
            bpmText = view.findViewById(R.id.heart_result_bpm);
        }

        /**
         * Shows the date and the rate the result screen shows (60000 / averageRR). The tap passes
         * every stored key back as an extra of its type, as the measurement passed them.
         */
        void bind(final JSONObject result) {
            dateText.setText(result.optString("dateString"));
            // averageRR is in milliseconds between beats, so 60000 divided by it gives beats per
            // minute. For example, 800 ms gives 75.
            bpmText.setText(activity.getString(R.string.heart_result_bpm, (int) (60000F / result.optInt("averageRR"))));
            // The listener is reset on every bind so that a recycled row opens its current entry.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, HeartBeatResultsActivity.class);
                    Iterator<String> keys = result.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = result.opt(key);
                        // Integers stay int extras. Every other number, Long or Double, arrives as
                        // a float. Strings, booleans and nested JSON arrive as their
                        // String.valueOf text, so a boolean arrives as "true" and not as a boolean
                        // extra.
                        if (value instanceof Integer)
                            intent.putExtra(key, (int) (Integer) value);
                        else if (value instanceof Number)
                            intent.putExtra(key, ((Number) value).floatValue());
                        else
                            intent.putExtra(key, String.valueOf(value));
                    }
                    // Put after the loop so it overrides any stored key of the same name.
                    intent.putExtra("isHistoryView", true);
                    activity.startActivity(intent);
                }
            });
        }
    }
}
