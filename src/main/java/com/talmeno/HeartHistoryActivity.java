/*
 * Lists saved heart results by reading a JSON array string from the "Mydata" preferences and
 * handing it to HeartResultAdapter in a vertical RecyclerView, or shows an empty-history view when
 * nothing is stored. The heart-rate button returns to HeartIntroActivity and closes this screen.
 * Parsing and adapter errors are passed to ExceptionHandler instead of crashing the screen.
 */
package com.talmeno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;

import org.json.JSONArray;

public class HeartHistoryActivity extends AppCompatActivity {

    private Activity activity;

    private RecyclerView historyList;
    private RecyclerView.Adapter adapter;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_history);

        activity = this;

        historyList = (RecyclerView) findViewById(R.id.historyListView);
        prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        // Null when no result has ever been saved under this key, which selects the empty view
        // below.
        String resultsString = prefs.getString("HeartResultsArray", null);

        historyList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.heart_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), HeartIntroActivity.class);
                // With CLEAR_TOP, an existing HeartIntroActivity in the task is reused and the
                // screens above it are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                try {
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        loadHistory(resultsString);


    }

    private void loadHistory(String resultsString)
    {

        try {

            // A missing string hides the list and shows the no-history view instead.
            if(resultsString == null) {
                findViewById(R.id.no_history_view).setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
            } else {

                // A malformed string throws here and is caught below, leaving the list without an
                // adapter.
                JSONArray resultsArray = new JSONArray(resultsString);

                adapter = new HeartResultAdapter(resultsArray, this);
                historyList.setAdapter(adapter);
                historyList.invalidate();
                // The adapter is new, so this notification only prompts a fresh layout of the
                // whole list.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getApplicationContext());
            e.printStackTrace();
        }

    }
}
