/*
 * Shows a feedback form (feedback text, phone number and a submit button, all set in Roboto) and
 * sends what the user enters to Firebase Realtime Database. onCreateView inflates the layout, then
 * initViews finds the widgets, then setupSubmitListener attaches the click handler to the button
 * found there. On each click the handler logs the event to two trackers. It then either rejects
 * empty feedback with a toast, or writes the device attributes and a new feedback entry under the
 * user's node and clears both fields.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belbera.astroguru.entities.DeviceAttributes;
import com.belbera.astroguru.entities.GlobalFeedback;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FeedbackActivityFragment extends Fragment {

    Button submitButton;
    TextView feedbackBox;
    TextView phoneNumberBox;
    TextView feedbackText;

    public FeedbackActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment manager to add the view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Must run before setupSubmitListener, because submitButton stays null until findViewById
        // has filled it here.
        initViews(rootView);
        setupSubmitListener();
        return rootView;
    }

    private void initViews(View rootView) {
        submitButton = (Button) rootView.findViewById(R.id.feedbackenterbutton);
        feedbackBox = (TextView) rootView.findViewById(R.id.feedbackbox);
        phoneNumberBox = (TextView) rootView.findViewById(R.id.phonenumbox);
        feedbackText = (TextView)rootView.findViewById(R.id.feedbackText);
        // Needs the fragment to be attached, since getActivity() supplies the assets; the typeface
        // is loaded again each time the view is created.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        feedbackText.setTypeface(font);
        feedbackBox.setTypeface(font);
        submitButton.setTypeface(font);
        phoneNumberBox.setTypeface(font);
    }

    private void setupSubmitListener() {
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both trackers fire before validation, so clicks with empty feedback are counted
                // too.
                new parseTracker().trackParseEvent(getActivity(), "ClickEvent", "SubmitFeedback");
                new GAEventTracker().trackGAEvent((com.belbera.astroguru.Application)getActivity().getApplication(), "ClickEvent","SubmitFeedback");

                // Only exactly empty text is rejected; feedback of just spaces or newlines passes
                // and is sent.
                if (String.valueOf(feedbackBox.getText()).equals("")) {
                    Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.valid_feedback), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    try {
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference usersKey = database.getReference("users");
                        SharedPreferences themePref = getActivity().getSharedPreferences("Mydata",Context.MODE_PRIVATE);
                       // The default argument is evaluated even when "userKey" is stored.
                       // push().getKey() only makes a new unique key on the client, and that key
                       // is not saved back here. So a user with no stored key gets a different
                       // node on each submission.
                       String userKey = themePref.getString("userKey",usersKey.push().getKey());
                       DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users/"+ userKey + "/deviceAttributes");
                        DeviceAttributes deviceAttributes = new DeviceAttributes(getActivity());
                        // setValue replaces whatever is at deviceAttributes, so only the latest
                        // submission's attributes are kept.
                        usersRef.setValue(deviceAttributes);
                        database = FirebaseDatabase.getInstance();
                        // The path ends in a freshly pushed key under feedback, so each submission
                        // adds a new child instead of overwriting earlier feedback.
                        DatabaseReference myRef = database.getReference("users/"+ userKey +"/feedback/"+ FirebaseDatabase.getInstance().getReference("users/"+ userKey +"/feedback").push().getKey() );
                        GlobalFeedback feedback = new GlobalFeedback(String.valueOf(feedbackBox.getText()), String.valueOf(phoneNumberBox.getText()));
                        myRef.setValue(feedback);
                        // The thank-you toast appears right after the setValue calls are issued;
                        // it does not wait for the database to confirm either write.
                        Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.thanks_feedback), Toast.LENGTH_LONG);
                        toast.show();
                        feedbackBox.setText("");
                        phoneNumberBox.setText("");
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }
}
