/*
 * Collects a boy's and a girl's birth details and contact data for a matchmaking report, records
 * the order in Firebase, fetches the report from the backend and then takes payment through
 * Instamojo. Pressing continue validates the fields, then MatchmakingTask builds a
 * MatchMakingOrder, writes it under users/userKey/orders/matchMaking/orderKey and posts the form
 * values to the matchmaking endpoint. Its continuation stores the returned JSON, works out the
 * amount and calls initiatePayment2, which asks the backend for a payment id and hands it to
 * Instamojo. The userKey, orderKey and resultJson fields are set during this chain and read by the
 * later payment callbacks, so those callbacks depend on the task having run first.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.entities.MatchMakingOrder;
import com.belbera.astroguru.entities.OrderDate;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.HttpTasksExecutor.Method;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.http.JSONResult.ResultType;
import com.belbera.astroguru.util.MiscUtil;
import com.belbera.astroguru.utils.FormValidations;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.TextUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.instamojo.android.Instamojo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Instamojo payment callback, so the fragment itself receives the payment outcome
 * through onInstamojoPaymentComplete, onPaymentCancelled and onInitiatePaymentFailure once
 * initiatePayment2 starts a payment with self.
 */
public class MatchmakingDetailsFragment extends Fragment implements
        Instamojo.InstamojoPaymentCallback {

    private static final String logTag = MiscUtil.getTag(MatchmakingDetailsFragment.class);

    /**
     * Static, so one coordinate pair is shared by every instance and is sent as both the boy's and
     * the girl's location in the order, the form params and the success intent.
     */
    private static double latitude = 28.6691565;
    private static double longitude = 77.45375779999999;
    /**
     * Set in onCreateView before initializeVariables runs; every preference, resource, toast and
     * UI-thread call here goes through it.
     */
    Activity activity;
    SharedPreferences preferences;
    /**
     * Shared by the UI thread and the background task; every put is followed by commit, which
     * writes synchronously.
     */
    SharedPreferences.Editor preferencesEditor;

    EditText girlsNameField;
    EditText girlsLobField;
    EditText girlsTobField;
    EditText girlsDobField;
    EditText boysNameField;
    EditText boysLobField;
    EditText boysDobField;
    EditText boysTobField;
    EditText emailField;
    EditText phoneField;
    Button continueButton;
    FormValidations formValidations;
    /**
     * Captured once in initializeVariables, before the user types, and passed to
     * checkEmptyValidations on each click.
     */
    String boysNameText;
    /**
     * Shown by runButton and closed by dismissProgress or directly in onPostExecute.
     */
    public ProgressDialog pd;
    /**
     * Parses the picker text with pattern "MMMM dd,yyyy" in US locale, e.g. "March 05,1990".
     */
    private DateFormat dateFormat;
    FirebaseDatabase database;
    DatabaseReference usersReference;
    /**
     * Firebase push key of the current order, set in doInBackground; all status writes in the
     * callbacks use it.
     */
    private String orderKey;
    /**
     * Loaded from preferences, or a fresh push key on first use, and saved back in doInBackground.
     */
    String userKey;
    /**
     * Report JSON returned by the matchmaking endpoint; checkStatus forwards it to PaymentSuccess,
     * so it must be set before a payment completes.
     */
    JSONObject resultJson;
    /**
     * Set to TRUE in initializeVariables; onPostExecute and the report continuation branch on it.
     */
    Boolean active;
    /**
     * Anonymous Continuation and Runnable classes have their own this, so the fragment is kept
     * here to pass as the Instamojo callback.
     */
    private final MatchmakingDetailsFragment self = this;

    /**
     * Copies every form field and preference into a new order carrying the given transaction id,
     * with status ObjectCreated.
     */
    private MatchMakingOrder createOrder(String transactionId) {
        MatchMakingOrder matchmakingOrder = new MatchMakingOrder();

        // All setters share one try, so an unparsable date or time stops filling at that point,
        // reports through ExceptionHandler and still returns the partly filled order.
        try {
            matchmakingOrder.setPrimaryEmailId(preferences.getString(
                    "primaryEmailId", "Not Available"));
            matchmakingOrder.setEmailId(emailField.getText().toString());
            matchmakingOrder.setPhoneNum(phoneField.getText().toString());
            matchmakingOrder.setCurrency(preferences.getString("Currency", "₹"));
            // The price is stored as an int preference and widened to Double; the default is 51
            // when the key is absent.
            matchmakingOrder.setPrice(Double.valueOf(preferences.getInt("matchMakingValue", 51)));
            matchmakingOrder.setStatus("ObjectCreated");
            matchmakingOrder.setFeedback("");
            matchmakingOrder.setDatamodel("v1.0");
            matchmakingOrder.setBoysname(boysNameField.getText().toString());
            matchmakingOrder.setBoyslob(boysLobField.getText().toString());
            matchmakingOrder.setGirlsname(girlsNameField.getText().toString());
            matchmakingOrder.setGirlslob(girlsLobField.getText().toString());
            // Date's deprecated getters give day of month, a zero-based month and years since
            // 1900, hence the +1 and +1900: "March 05,1990" gives day 5, month 2+1=3 and year
            // 90+1900=1990.
            matchmakingOrder.setBoysDay(dateFormat.parse(boysDobField.getText().toString()).getDate());
            matchmakingOrder.setBoysMonth(dateFormat.parse(boysDobField.getText().toString()).getMonth() + 1);
            matchmakingOrder.setBoysYear(dateFormat.parse(boysDobField.getText().toString()).getYear() + 1900);
            // Hour and minute are split out of the picker text by FormValidations.
            matchmakingOrder.setBoysHour(formValidations.getHourfromTimeText(boysTobField.getText().toString()));
            matchmakingOrder.setBoysMinute(formValidations.getMinutefromTimeText(boysTobField.getText().toString()));
            matchmakingOrder.setGirlsDay(dateFormat.parse(girlsDobField.getText().toString()).getDate());
            matchmakingOrder.setGirlsMonth(dateFormat.parse(girlsDobField.getText().toString()).getMonth() + 1);
            matchmakingOrder.setGirlsYear(dateFormat.parse(girlsDobField
                    .getText().toString()).getYear() + 1900);
            matchmakingOrder.setGirlsHour(formValidations
                    .getHourfromTimeText(girlsTobField.getText().toString()));
            matchmakingOrder.setGirlsMinute(formValidations
                    .getMinutefromTimeText(girlsTobField.getText().toString()));
            matchmakingOrder.setBoyslat(latitude);
            matchmakingOrder.setBoyslon(longitude);
            matchmakingOrder.setGirlslat(latitude);
            matchmakingOrder.setGirlslon(longitude);
            // A new OrderDate is attached as the order's timestamp object.
            matchmakingOrder.setOrderDate(new OrderDate());
            matchmakingOrder.setTxnId(transactionId);
        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        return matchmakingOrder;
    }

    /**
     * Builds the name/value pairs the matchmaking endpoint reads: m_ keys for the boy, f_ keys for
     * the girl, each with day, month, year, hour, minute, lat, lon and tzone, plus both names.
     */
    private List<NameValuePair> buildFormParams() {

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        try {
            // Each date field is parsed again for each part, with the same +1 month and +1900 year
            // conversion as in createOrder.
            formParams.add(new BasicNameValuePair("m_day", String.valueOf(dateFormat.parse(
                    boysDobField.getText().toString()).getDate())));
            formParams
                    .add(new BasicNameValuePair("m_month", String
                            .valueOf(dateFormat.parse(
                                    boysDobField.getText().toString())
                                    .getMonth()
                                    + 1)));
            formParams
                    .add(new BasicNameValuePair("m_year", String
                            .valueOf(dateFormat.parse(
                                    boysDobField.getText().toString())
                                    .getYear()
                                    + 1900)));
            formParams.add(new BasicNameValuePair("m_hour",String.valueOf(formValidations
                            .getHourfromTimeText(boysTobField.getText().toString()))));
            formParams.add(new BasicNameValuePair("m_min",String.valueOf(formValidations
                            .getMinutefromTimeText(boysTobField.getText().toString()))));
            formParams.add(new BasicNameValuePair("m_lat", String.valueOf(latitude)));
            formParams.add(new BasicNameValuePair("m_lon", String.valueOf(longitude)));
            // The time zone is sent as the fixed value 5.5 for both people.
            formParams.add(new BasicNameValuePair("m_tzone", String
                    .valueOf(5.5)));

            formParams
                    .add(new BasicNameValuePair("f_day", String.valueOf(dateFormat
                            .parse(girlsDobField.getText().toString())
                            .getDate())));
            formParams
                    .add(new BasicNameValuePair("f_month", String
                            .valueOf(dateFormat.parse(
                                    girlsDobField.getText().toString())
                                    .getMonth()
                                    + 1)));
            formParams
                    .add(new BasicNameValuePair("f_year", String
                            .valueOf(dateFormat.parse(
                                    girlsDobField.getText().toString())
                                    .getYear()
                                    + 1900)));
            formParams.add(new BasicNameValuePair("f_hour",String.valueOf(formValidations
                            .getHourfromTimeText(girlsTobField.getText().toString()))));
            formParams.add(new BasicNameValuePair("f_min",String.valueOf(formValidations
                            .getMinutefromTimeText(girlsTobField.getText().toString()))));
            formParams.add(new BasicNameValuePair("f_lat", String.valueOf(latitude)));
            formParams.add(new BasicNameValuePair("f_lon", String.valueOf(longitude)));
            formParams.add(new BasicNameValuePair("f_tzone", String
                    .valueOf(5.5)));

            // Names are added last, so if any parse above throws, the list returned after the
            // catch holds only the pairs added before the failure and no names.
            formParams
                    .add(new BasicNameValuePair("f_name", girlsNameField
                            .getText().toString()));
            formParams.add(new BasicNameValuePair("m_name", boysNameField
                    .getText().toString()));

        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        return formParams;
    }

    /**
     * Closes the progress dialog from any thread by posting to the UI thread; skipped when the
     * activity is gone or finishing, and any failure of dismiss is ignored.
     */
    private void dismissProgress() {
        try {
            if (activity != null && (!activity.isFinishing())) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful payment: sets the MatchMakingFlag preference, marks the order
     * PaymentSuccesfulAndFilePresent and opens PaymentSuccess with the report and every entered
     * value.
     */
    protected void checkStatus() {
        // onInstamojoPaymentComplete has already dismissed the dialog, so this second call only
        // repeats the posted dismiss.
        dismissProgress();
        preferencesEditor.putBoolean("MatchMakingFlag", true);
        preferencesEditor.commit();

        // Same order path written by the task, so userKey and orderKey must still hold this
        // order's keys.
        database.getReference(
                "users/" + userKey + "/orders/matchMaking/" + orderKey + "/status")
                .setValue("PaymentSuccesfulAndFilePresent");
        Intent i = new Intent(activity, PaymentSuccess.class);
        i.putExtra("source", "MatchMaking");

        // Amount text is currency plus the int price, e.g. "₹ 51" with the defaults.
        i.putExtra("amount", preferences.getString("Currency", "₹")+" "+String.valueOf(preferences.getInt("matchMakingValue", 51)));
        // resultJson is read here, so the report continuation in MatchmakingTask must have run
        // before payment completes.
        i.putExtra("MatchMakingJSON", resultJson.toString());
        i.putExtra("BoysName", boysNameField.getText().toString());
        i.putExtra("GirlsName", girlsNameField.getText().toString());
        i.putExtra("BoysDOB", boysDobField.getText().toString());
        i.putExtra("GirlsDOB", girlsDobField.getText().toString());
        i.putExtra("BoysTOB", boysTobField.getText().toString());
        i.putExtra("GirlsTOB", girlsTobField.getText().toString());
        i.putExtra("BoysLocName", boysLobField.getText().toString());
        // Both people get the same shared latitude and longitude.
        i.putExtra("BoysLat",latitude);
        i.putExtra("BoysLng",longitude);
        i.putExtra("GirlsLocName", girlsLobField.getText().toString());
        i.putExtra("GirlsLat",latitude);
        i.putExtra("GirlsLng",longitude);
        i.putExtra("EmailId", emailField.getText().toString());
        i.putExtra("PhoneNum", phoneField.getText().toString());
        startActivity(i);
    }

    /**
     * Binds views and sets up preferences, the dialog, the date format and Firebase; requires
     * activity to be set first and must run before setClickListeners, which uses these fields.
     */
    public void initializeVariables(View parentView) {

        preferences = activity.getSharedPreferences("Mydata",
                Activity.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        girlsNameField = (EditText) parentView.findViewById(R.id.girlsname);
        girlsLobField = (EditText) parentView.findViewById(R.id.girlslob);
        girlsTobField = (EditText) parentView.findViewById(R.id.girlstob);
        girlsDobField = (EditText) parentView.findViewById(R.id.girlsdob);
        boysNameField = (EditText) parentView.findViewById(R.id.boysname);
        boysLobField = (EditText) parentView.findViewById(R.id.boyslob);
        boysDobField = (EditText) parentView.findViewById(R.id.boysdob);
        boysTobField = (EditText) parentView.findViewById(R.id.boystob);
        boysNameText = boysNameField.getText().toString();

        emailField = (EditText) parentView.findViewById(R.id.matchmakingemailid);
        phoneField = (EditText) parentView.findViewById(R.id.matchmakingphone);
        continueButton = (Button) parentView
                .findViewById(R.id.matchmakingcontinue);

        // Button label is the continue string followed by currency and price, e.g. "Continue ₹ 51"
        // when no price is stored and the string reads Continue.
        continueButton.setText(activity.getResources().getString(R.string.continueButton)+" "+
                preferences.getString("Currency", "₹") + " "
                        + String.valueOf(preferences.getInt(
                        "matchMakingValue", 51)));
        formValidations = new FormValidations(activity);
        pd = new ProgressDialog(activity);
        pd.setMessage(activity.getResources().getString(R.string.loading));
        // Must match the text the date picker writes into the DOB fields, since createOrder and
        // buildFormParams parse it with this pattern.
        dateFormat = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);
        try {
            // A failure here is only printed, and database is then used on the next line.
            database = FirebaseDatabase.getInstance();

        } catch (Exception e) {
            e.printStackTrace();

        }
        usersReference = database.getReference("users");
        // onPostExecute and the report continuation only take their payment path while this is
        // TRUE.
        active=Boolean.TRUE;
    }

    /**
     * Sets the locale, stores the activity, tracks the screen and wires the form; the order
     * matters because initializeVariables and setClickListeners read activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View parentView = inflater.inflate(
                R.layout.fragment_matchmaking_details, container, false);
        // Locale update runs before initializeVariables reads string resources for the button and
        // the dialog.
        LocaleHelper.updateContext(getContext());
        activity = getActivity();

        // Track Screen visited
        new ScreenTracker().trackScreen("MatchMakingDetails",
                (Application) activity.getApplication());

        initializeVariables(parentView);

        setClickListeners();
        return parentView;
    }


    /**
     * Marks the order PaymentFailed, then shows the failure toast from a worker thread after a one
     * second sleep.
     */
    @Override
    public void onInitiatePaymentFailure(String orderId) {
        dismissProgress();
        database
                .getReference(
                        "users/" + userKey
                                + "/orders/matchMaking/" + orderKey
                                + "/status").setValue("PaymentFailed");
        // The sleep runs on its own thread so the callback returns at once; the toast is then
        // posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checks activity again because the toast is posted a second later.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity,
                                    activity.getResources().getString(R.string.paymentFailure),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Logs the ids, closes the dialog, writes the success status and opens PaymentSuccess through
     * checkStatus, then shows a toast and stores the completion time in LastOrderTime.
     */
    @Override
    public void onInstamojoPaymentComplete(String orderId, String transactionId, String paymentId, String paymentStatus) {
        Log.d(logTag, "Payment complete. Order ID: " + orderId + ", Transaction ID: " + transactionId + ", Payment ID:" + paymentId + ", Status: " + paymentStatus);
        dismissProgress();
        checkStatus();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            getContext(),
                            "Payment received successfully!",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        preferencesEditor.putLong("LastOrderTime",System.currentTimeMillis());
        preferencesEditor.commit();
    }

    /**
     * Only records PaymentCancelled on the order and logs it; no message is shown to the user.
     */
    @Override
    public void onPaymentCancelled() {
        dismissProgress();
        database
                .getReference(
                        "users/" + userKey
                                + "/orders/matchMaking/" + orderKey
                                + "/status").setValue("PaymentCancelled");
        Log.d(logTag, "Payment cancelled");

    }

    /**
     * Shows the dialog and builds the form params on the UI thread, where the EditTexts are read,
     * before handing them to the background task.
     */
    public void runButton() {
        pd.show();
        new MatchmakingTask().execute(buildFormParams());
    }

    /**
     * Styles the text fields, attaches the date and time pickers and sets the continue action; all
     * the fields must already be bound.
     */
    public void setClickListeners() {

        formValidations.setWhiteRectangleForEditTexts(new EditText[]{girlsNameField,
                boysNameField, emailField, phoneField});
        formValidations.setDatePickerDialog(new EditText[]{girlsDobField, boysDobField});

        formValidations.setTimePickerDialog(new EditText[]{girlsTobField, boysTobField});
        phoneField.setHint(activity.getResources().getString(R.string.phoneHint1));

        continueButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // All ten fields are checked together with the email and phone fields;
                        // only a result equal to Boolean.TRUE starts the request.
                        if (formValidations.checkEmptyValidations(
                                new EditText[]{girlsNameField, girlsLobField,
                                        girlsTobField, girlsDobField,
                                        boysNameField, boysLobField,
                                        boysDobField, boysTobField, emailField,
                                        phoneField}, boysNameText, emailField,
                                phoneField) == Boolean.TRUE) {
                            runButton();
                        }
                    }

                });
    }

    /**
     * Creates and stores the order, requests the report and starts payment from the report
     * continuation; doInBackground returns before that HTTP call completes.
     */
    private class MatchmakingTask extends
            AsyncTask<List<NameValuePair>, Void, JSONObject> {
        /**
         * 0 means no failure; 1 is set when building or sending the request throws, and 2 when the
         * amount cannot be read from preferences.
         */
        int resultCode=0;
        String transactionId;

        /**
         * The result is normally the empty JSONObject from doInBackground, since the report is
         * handled in the continuation; with active TRUE only a nonzero resultCode acts here,
         * closing the dialog and showing a connection toast.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            // When active is FALSE the dialog is closed and MatchMakingResults opens with the
            // returned JSON and both names, with source order.
            if(!active){
                try {
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(activity,MatchMakingResults.class);
                i.putExtra("MatchMakingJSON", result.toString());
                i.putExtra("BoysName", boysNameField.getText().toString());
                i.putExtra("GirlsName", girlsNameField.getText().toString());
                i.putExtra("source","order");
                startActivity(i);
            }
            else {
                if (resultCode != 0) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(R.string.UnableToConnectToTheInternet),
                            Toast.LENGTH_LONG).show();
                    // Logs the failed request as Service Unavailable for this activity.
                    new GAEventTracker().trackGAEvent(
                            (Application) activity.getApplication(),
                            "ClickEvent", "Continue to Pay "
                                    + activity.getLocalClassName(),
                            "Service Unavailable");
                }
            }
        }

        @Override
        protected JSONObject doInBackground(List<NameValuePair>... params) {

            try {
                List<NameValuePair> formParams = params[0];

            // The stored key wins; a push key is generated as the default on every call but used
            // only when none is saved yet.
            userKey = preferences.getString("userKey",
                    usersReference.push().getKey());

            preferencesEditor.putString("userKey", userKey);
            preferencesEditor.commit();

            // String concatenation of key, current millis and a random 0 to 1000, e.g. key "k",
            // millis 1234 and 56 give "k123456".
            transactionId =  userKey
                    + System.currentTimeMillis() + Math.round(Math.random()*1000);
            // Runs createOrder on this worker thread, reading the EditTexts and parsing the dates
            // again.
            MatchMakingOrder matchmakingOrder = createOrder(transactionId);

            DatabaseReference matchMakingsRef = database.getReference(
                    "users/"
                            + userKey + "/orders/matchMaking");
            // A fresh child key under the user's matchMaking orders; every later status, result
            // and txnId write uses it.
            orderKey = matchMakingsRef.push().getKey();
            new GAEventTracker().trackGAEvent(
                    (Application) activity.getApplication(), "ClickEvent",
                    "Continue to Pay " + activity.getLocalClassName(),
                    "Request Sent");

            // Writes the whole order object at its key, with status ObjectCreated from
            // createOrder.
            database
                    .getReference(
                            "users/" + userKey
                                    + "/orders/matchMaking/"
                                    + orderKey).setValue(matchmakingOrder);

            // Keeps the newest order key in preferences as LastKnownMatchMakingOrderId.
            preferencesEditor.putString("LastKnownMatchMakingOrderId", orderKey);
            preferencesEditor.commit();

            // Returned straight away as the task result, still empty; nothing is added to it.
            JSONObject cashFreePayLoad = new JSONObject();

                try {
                    // Status ApiRequestSuccess is written before the request is sent and again in
                    // its continuation.
                    database
                            .getReference(
                                    "users/" + userKey
                                            + "/orders/matchMaking/"
                                            + orderKey + "/status")
                            .setValue("ApiRequestSuccess");
                    JSONObject reqData = new JSONObject();


               JSONObject requestJson = new JSONObject();
                // Copies each pair into a flat JSON object; a JSONException on one pair is printed
                // and the rest are still copied.
                for (NameValuePair nameValuePair : formParams) {
                    try {
                        requestJson.put(nameValuePair.getName(),
                                nameValuePair.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                requestJson.put("language", LocaleHelper.language);
                // Request body is action_data with the form values and the language, plus
                // transaction_id.
                reqData.put("action_data", requestJson);
                reqData.put("transaction_id", transactionId);
                Task<JSONResult> asyncTask = null;
                // POST to the matchmaking content endpoint, expecting a JSON object; the Task
                // completes later.
                asyncTask = HttpTasksExecutor.executeAsyncTask(
                        ("/matchmaking/getmatchmakingcontent"),
                            ResultType.OBJECT, getContext(), Method.POST, reqData, false);

                // Runs once the report request finishes; the order, keys and transaction id come
                // from the enclosing call.
                asyncTask.continueWith(new Continuation<JSONResult, Object>() {
                        @Override
                        public Object then(Task<JSONResult> task) throws Exception {

                            // Read without checking isFaulted, then saved as a string under the
                            // order's result node and kept in resultJson for checkStatus.
                            resultJson = (task.getResult()).jsonObject;
                            database
                                    .getReference(
                                            "users/" + userKey
                                                    + "/orders/matchMaking/"
                                                    + orderKey + "/result")
                                    .setValue(resultJson.toString());
                            // Counts orders in preferences: with nothing stored, 1 is read and 2
                            // is saved.
                            int orderNumber = preferences.getInt(
                                    "orderNumber", 1);
                            preferencesEditor.putInt("orderNumber",
                                    orderNumber + 1);
                            preferencesEditor.commit();

                            new GAEventTracker().trackGAEvent(
                                    (Application) activity
                                            .getApplication(),
                                    "ClickEvent",
                                    "Continue to Pay "
                                            + activity.getLocalClassName(),
                                    "ApiSuccessful");
                            database
                                    .getReference(
                                            "users/" + userKey
                                                    + "/orders/matchMaking/"
                                                    + orderKey
                                                    + "/status")
                                    .setValue("ApiRequestSuccess");
                            // Payment is only started while active is TRUE.
                            if(active) {
                                // Stays 101 only if reading the price throws before a value is
                                // assigned; payment then still goes ahead with 101.
                                float amount = 101;
                                try {
                                    // Rupee prices are used as stored; otherwise the stored price
                                    // is multiplied by lastKnownConversionFactor, e.g. defaults 2
                                    // and 68.1 give 136.2, cast to 136 below.
                                    if (preferences.getString("Currency", "₹").equals("₹")) {
                                        amount = preferences.getInt("matchMakingValue", 51);
                                    } else {
                                        amount = preferences.getInt("matchMakingValue", 2)
                                                * preferences.getFloat("lastKnownConversionFactor", (float) 68.1);
                                    }
                                } catch (Exception e) {
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, activity);
                                    new GAEventTracker().trackGAEvent(
                                            (Application) activity.getApplication(),
                                            "ClickEvent", "Continue to Pay "
                                                    + activity.getLocalClassName(),
                                            "Exception =2");
                                    // Set inside the continuation after onPostExecute may already
                                    // have run.
                                    resultCode = 2;
                                }
                                JSONObject payload = new JSONObject();
                                payload.put("amount", (int) amount);
                                payload.put("action", "matchmakingreport");
                                // Buyer name falls back to the boy's name when no userName is
                                // saved.
                                payload.put("buyer_name", preferences.getString("userName", matchmakingOrder.getBoysname()));
                                payload.put("email", matchmakingOrder.getEmailId());
                                payload.put("transaction_id", transactionId);
                                payload.put("device_id",preferences.getString("DeviceId","dummy"));
                                // Summary of both people sent with the payment request, separate
                                // from the report request.
                                JSONObject formparams = new JSONObject();
                                formparams.put("f_name", matchmakingOrder.girlsname);
                                formparams.put("m_name", matchmakingOrder.boysname);
                                formparams.put("m_place", boysLobField.getText().toString());
                                formparams.put("f_place", girlsLobField.getText().toString());
                                formparams.put("m_name", matchmakingOrder.boysname);
                                // Hour and minute are joined without padding, so 9 and 5 become
                                // "9:5".
                                formparams.put("m_tob", matchmakingOrder.boysHour+":"+matchmakingOrder.boysMinute);
                                formparams.put("f_tob", matchmakingOrder.girlsHour+":"+matchmakingOrder.girlsMinute);
                                // Rebuilds a Date from the stored parts by undoing the +1900 and
                                // +1 conversions, then formats it for the activity's locale.
                                formparams.put("m_dob", TextUtils.getFormattedDate(new Date(matchmakingOrder.boysYear-1900,matchmakingOrder.boysMonth-1,matchmakingOrder.boysDay),activity));
                                formparams.put("f_dob", TextUtils.getFormattedDate(new Date(matchmakingOrder.girlsYear-1900,matchmakingOrder.girlsMonth-1,matchmakingOrder.girlsDay),activity));
                                payload.put("action_data", formparams);

                                // The phone is passed separately so initiatePayment2 can retry
                                // with another number on the same payload.
                                initiatePayment2(payload, matchmakingOrder, (int) amount, matchmakingOrder.getPhoneNum(), transactionId);
                            }
                            return null;
                        }
                    });
                    // Reached as soon as the request is queued, before the continuation above
                    // runs.
                    return cashFreePayLoad;

                } catch (Exception e) {

                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, activity);
                    new GAEventTracker().trackGAEvent(
                            (Application) activity.getApplication(),
                            "ClickEvent",
                            "Continue to Pay "
                                    + activity.getLocalClassName(),
                            "Unable to connect to internet");
                    // Marks a failure to build or send the request so onPostExecute shows the
                    // connection toast.
                    resultCode =1;
                    return cashFreePayLoad;
                }

            }catch (Exception e){
                // Outer catch for failures before the request is built, such as in the key or
                // order steps; the task then returns null.
                new ExceptionHandler();
                ExceptionHandler.handleException(e, activity);
                String msg=e.getMessage();
                new ExceptionHandler();
                Log.d("Astrodebug",msg+"   "+ExceptionHandler.getStackTrace(e));
            }

            return null;
        }
    }

    /**
     * Asks the backend to create a payment for the payload, then starts Instamojo with the
     * returned payment_id; a phone rejection retries once per call with another number, and other
     * errors close the dialog, toast and mark the order ApiRequestFailed.
     */
    private void initiatePayment2(final JSONObject payload, final MatchMakingOrder
            matchmakingOrder, final int amount, String phoneNo, final String transactionId) {

        // put replaces any earlier phone, so a retry on the same payload sends the new number.
        try {
            payload.put("phone", phoneNo);
        } catch (JSONException e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        Task<JSONResult> asyncTask = null;
        // POST to the payment endpoint; the continuation handles a faulted task, a success false
        // reply and a success reply.
        asyncTask = HttpTasksExecutor.executeAsyncTask(("/insta_payment/initiatepaymentnew"), ResultType.OBJECT,getContext(), Method.POST,payload, false);
        asyncTask
                .continueWith(new Continuation<JSONResult, Object>() {
                    @Override
                    public Object then(Task<JSONResult> task) throws Exception {

                        // A faulted task means no reply came back: report the error, close the
                        // dialog, toast and mark the order ApiRequestFailed.
                        if (task.isFaulted()) {

                            new GAEventTracker().trackGAEvent(
                                    (Application) activity.getApplication(),
                                    "API",
                                    "Instmojo-InitiatePayment" +
                                            activity.getLocalClassName(),
                                    "Faulted");
                            new ExceptionHandler();
                            ExceptionHandler.handleException(
                                    task.getError(),
                                    getContext());
                            dismissProgress();
                            activity.runOnUiThread(new Runnable(){
                                public void run() {
                                    Toast.makeText(
                                            activity,
                                            activity.getResources()
                                                    .getString(R.string.UnableToConnectToTheInternet)+"Run Problem",
                                            Toast.LENGTH_LONG).show();

                                }
                            });

                            database
                                    .getReference(
                                            "users/" + userKey
                                                    + "/orders/matchMaking/"
                                                    + orderKey
                                                    + "/status")
                                    .setValue("ApiRequestFailed");
                            return null;
                        }
                        try {
                            JSONObject jsonObject = ((JSONResult) task
                                    .getResult()).jsonObject;
                            // A reply with no success or message field throws JSONException, which
                            // lands in the catch below.
                            Boolean success = jsonObject.getBoolean("success");
                            if (!success) {

                                String errorMessage = jsonObject.getString("message");
                                // Retry with a fallback phone number when the entered one is rejected
                                if (errorMessage.contains("valid phone")) {
                                    dismissProgress();
                                    // The same transaction id and amount are reused, so the retry
                                    // asks for payment on the same order.
                                    initiatePayment2(payload, matchmakingOrder, amount, "9000000000",transactionId);
                                } else {
                                    // Any other rejection ends the flow without retrying.
                                    dismissProgress();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(activity,
                                                    activity.getResources().getString(R.string.UnableToConnectToTheInternet),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    database.getReference("users/" + userKey + "/orders/matchMaking/"
                                            + orderKey + "/status").setValue("ApiRequestFailed");
                                }
                                return null;
                            }
                            JSONObject orderResponse = jsonObject;
                            // The payment_id from the reply is what Instamojo is started with.
                            String orderId = orderResponse.getString("payment_id");

                            preferencesEditor.commit();
                            try {
                                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),
                                        "ClickEvent", "Continue to Pay " +
                                                activity.getLocalClassName(),
                                        "ApiSuccessful");
                                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),
                                        "API",
                                        "Instmojo-InitiatePayment" +
                                                activity.getLocalClassName(),
                                        "ApiSuccessful");
                            } catch (Exception e) {
                            }
                            // Stores the transaction id on the order again, then moves the status
                            // to PaymentInitiated before the payment screen opens.
                            database
                                    .getReference("users/" + userKey + "/orders/matchMaking/"
                                            + orderKey + "/txnId")
                                    .setValue(transactionId);
                            preferencesEditor.commit();
                            database
                                    .getReference(
                                            "users/" + userKey
                                                    + "/orders/matchMaking/"
                                                    + orderKey
                                                    + "/status")
                                    .setValue(
                                            "PaymentInitiated");

                            // Opens Instamojo's payment flow on the activity with self as the
                            // callback, so its outcome arrives through the three callback methods
                            // above.
                            Instamojo.getInstance().initiatePayment(activity,orderId,self);

                        } catch (Exception e) {
                            // Covers a missing payment_id and any failure to start Instamojo: the
                            // dialog closes and a connection toast is shown, but the order status
                            // is left as written so far.
                            e.printStackTrace();
                            new ExceptionHandler();
                            ExceptionHandler.handleException(e, activity);
                            dismissProgress();
                            activity.runOnUiThread(new Runnable(){
                                public void run() {
                                    Toast.makeText(
                                            activity,
                                            activity.getResources()
                                                    .getString(R.string.UnableToConnectToTheInternet)+"Run Problem2",
                                            Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                        return null;
                    }
                });



    }
}
