/*
 * Lists the signed-in user's paid orders. The hosting activity's "source" extra selects either
 * kundli orders or matchmaking orders. initializeVariables runs from onCreateView: it opens
 * preferences and Firebase, shows a progress dialog, logs the screen, and attaches a value
 * listener under users/<userKey>/orders or its matchMaking child. Each callback rebuilds a set of
 * parallel lists that share one index, so the adapter row and the click handler read the same
 * position from each list. A kundli click opens a locally stored PDF, or first downloads it
 * through PdfDownloadTask. A matchmaking click passes that order's JSON result and names to
 * MatchMakingResults.
 */
package com.belbera.astroguru;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.entities.KundliOrder;
import com.belbera.astroguru.entities.MatchMakingOrder;
import com.belbera.astroguru.utils.FileDownloader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class kundliOrdersFragment extends Fragment {
    FirebaseDatabase database;
    DatabaseReference  reference;
    ListView listView;
    kundliOrdersAdapter adapter;
    /**
     * These kundli lists get one entry each per accepted order in the same loop step, so index n
     * in every list describes the same order. txnIds and filePaths are never shown in the row;
     * they are read by position on click and in PdfDownloadTask.
     */
    List<String> firstNames = new ArrayList<>();
    List<String> birthDetails = new ArrayList<>();
    List<String> emailIds = new ArrayList<>();
    List<Integer> anchorImages = new ArrayList<>();
    List<String> txnIds = new ArrayList<>();
    List<String> filePaths = new ArrayList<>();
    /**
     * Shown when loading starts and again before each download. It is dismissed after the list is
     * built or when a download finishes.
     */
    ProgressDialog progressDialog;

    /**
     * Matchmaking lists, parallel in the same way. matchJsonResults, boysNames and girlsNames feed
     * only the click handler, not the adapter.
     */
    List<String> matchNames = new ArrayList<>();
    List<String> matchResultTexts = new ArrayList<>();
    List<String> gunaScores = new ArrayList<>();
    List<Integer> matchAnchorImages = new ArrayList<>();

    List<String> matchJsonResults = new ArrayList<>();
    List<String> boysNames = new ArrayList<>();
    List<String> girlsNames = new ArrayList<>();


    /**
     * Set in onCreateView. PdfDownloadTask checks that it is still added before it dismisses the
     * dialog.
     */
    private Fragment currentFragment;


    /**
     * Shared Preferences
     */
    private SharedPreferences preferences;

    public kundliOrdersFragment() {
        // Required empty public constructor
    }

    /**
     * Needs an attached activity, because getActivity() is dereferenced at once. The view passed
     * in is the fragment root, which both listeners capture so they can find the list later.
     */
    public void initializeVariables(View view){

        preferences = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);

        // An exception here is printed and not rethrown.
        try {
            database = FirebaseDatabase.getInstance();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Shown before the branch on source. Only the listener callbacks or a finished download
        // dismiss it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.loading));
        progressDialog.show();

        // The extra is matched without regard to case. A missing extra or any other value matches
        // neither branch, so no listener is attached.
        if("kundli".equalsIgnoreCase(getActivity().getIntent().getStringExtra("source"))){
            ScreenTracker st = new ScreenTracker();
            st.trackScreen("KundliOrdersScreen", (Application) getActivity().getApplication());

            GAEventTracker tracker = new GAEventTracker();
            // The event label is the stored currency symbol, three spaces, then the stored value,
            // with defaults "₹" and 51.
            tracker.trackGAEvent((Application) getActivity().getApplication(), "Screen Load", "KundliOrdersScreen", preferences.getString("Currency","₹") + "   " + String.valueOf(preferences.getInt("Value",51)));

            reference = database.getReference("users" + "/" + preferences.getString("userKey", "") + "/orders");
            // addValueEventListener delivers the current data and then every later change. For
            // that reason each callback clears the lists before refilling them instead of
            // appending to old entries.
            reference.addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    firstNames.clear(); birthDetails.clear(); emailIds.clear(); anchorImages.clear(); txnIds.clear(); filePaths.clear();
                    // i counts only accepted orders, starting at 1, so the anchor images cycle by
                    // visible row, not by database child.
                    int i = 1;
                    for(DataSnapshot snapshot:dataSnapshot.getChildren()){
                        KundliOrder order;
                        try {
                            // An order is kept only when its status is exactly one of the two
                            // payment-successful values. A child that fails to deserialize, or has
                            // a null status (getStatus().equals then throws), lands in the catch
                            // and is skipped.
                            order = snapshot.getValue(KundliOrder.class);

                            if(order.getStatus().equals("PaymentSuccesfulAndFileNotPresent") || order.getStatus().equals("PaymentSuccesfulAndFilePresent")){
                            }else{
                                continue;
                            }
                        }catch (Exception e){
                            continue;
                        }

                        firstNames.add(order.getFirstName());
                        // Fields are not zero-padded. For example, day 5, month 3, year 1990, hour
                        // 7, minute 5 give "5-3-1990   7:5 in " followed by getLob().
                        birthDetails.add(String.valueOf(order.getDayOfBirth()) + "-" + String.valueOf(order.getMonthOfBirth()) + "-" + String.valueOf(order.getYearOfBirth()) + "   " + String.valueOf(order.getHourOfBirth()) + ":" + String.valueOf(order.getMinuteOfBirth()) + " in " + order.getLob());
                        emailIds.add(order.getEmailId());
                        anchorImages.add(returnAnchorImage(i, "kundli"));
                        txnIds.add(order.getTxnId());
                        filePaths.add(order.getPath());
                        i++;
                    }

                    // The callback can arrive after the activity has finished. In that case
                    // neither the list nor the dialog is touched.
                    if(getActivity()!=null && !getActivity().isFinishing()){
                        // The lists are copied into new arrays, so each adapter holds a snapshot,
                        // and every later callback builds a fresh adapter.
                        adapter=new kundliOrdersAdapter(getActivity(), firstNames.toArray(new String[firstNames.size()]), birthDetails.toArray(new String[birthDetails.size()]), emailIds.toArray(new String[emailIds.size()]), anchorImages.toArray(new Integer[anchorImages.size()]));

                        listView=(ListView) view.findViewById(R.id.kundliOrderlist);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                GAEventTracker tracker = new GAEventTracker();
                                tracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "KundliOrderClicked", String.valueOf(position));

                                // The PDF is looked up in the AstroReports folder on external
                                // storage, under the file name saved in preferences as "txnId_"
                                // plus this row's transaction id. PdfDownloadTask saves to the
                                // same name, so a finished download is found on later clicks.
                                File pdfFile = new File(Environment.getExternalStorageDirectory() + "/" + "AstroReports" + "/" + preferences.getString("txnId_" + txnIds.toArray(new String[txnIds.size()])[position], ""));
                                try {
                                    // File.length() returns 0 for a missing file. So a missing
                                    // file, or one under 10 bytes, counts as not yet downloaded
                                    // and is fetched in the background. Any exception while
                                    // checking also leads to a download.
                                    if(pdfFile.length() < 10){
                                        progressDialog.show();
                                        new PdfDownloadTask().execute(position);
                                        return;
                                    }
                                }catch (Exception e){
                                    progressDialog.show();
                                    new PdfDownloadTask().execute(position);
                                    return;
                                }

                                // getUriForFile needs a FileProvider registered under the
                                // authority package name + ".provider", with paths that cover this
                                // file. Otherwise it throws.
                                Uri path = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() +".provider", pdfFile);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(path, "application/pdf");
                                // setFlags replaces every earlier flag. The URI grant flags are
                                // therefore added after it, so they stay set.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                PermissionUtils.grantURIPermissions(intent, path, getContext());

                                try {
                                    // Without an app that can view PDFs, the user sees a toast,
                                    // and the event is logged and reported through
                                    // ExceptionHandler.
                                    startActivity(intent);
                                }
                                catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "KundliOrderClicked", "No Application available to view PDF");
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, getActivity());
                                }
                            }
                        });
                        // The dialog is dismissed only once rows and the click handler are in
                        // place.
                        progressDialog.dismiss();
                    }
                }

                // A cancelled read leaves the lists, the list view and the dialog as they are.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }else if("matchmaking".equalsIgnoreCase(getActivity().getIntent().getStringExtra("source"))){
            ScreenTracker st = new ScreenTracker();
            st.trackScreen("MatchmakingOrdersScreen", (Application) getActivity().getApplication());

            GAEventTracker tracker = new GAEventTracker();
            tracker.trackGAEvent((Application) getActivity().getApplication(), "Screen Load", "MatchmakingOrdersScreen", preferences.getString("Currency", "₹") + "   " + String.valueOf(preferences.getInt("matchMakingValue", 51)));

            // Reads the matchMaking child under the same user orders path.
            reference = database.getReference("users" + "/" + preferences.getString("userKey", "") + "/orders/matchMaking");
            reference.addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // As with the kundli list, the listener can fire after the activity has gone.
                    if(getActivity()==null || getActivity().isFinishing()) return;
                    // Every list is cleared, for the same reason as in the kundli listener, so
                    // repeated callbacks do not stack up rows.
                    matchNames.clear(); matchResultTexts.clear(); gunaScores.clear(); matchAnchorImages.clear(); matchJsonResults.clear(); boysNames.clear(); girlsNames.clear();
                    int i = 1;

                    for(DataSnapshot child:snapshot.getChildren()){
                        MatchMakingOrder order = new MatchMakingOrder();

                        try {

                            order = child.getValue(MatchMakingOrder.class);

                            // The status is passed as the argument, so a null status just fails
                            // this test instead of throwing. Unlike the kundli branch, the match
                            // ignores case.
                            if("PaymentSuccesfulAndFileNotPresent".equalsIgnoreCase(order.getStatus()) || "PaymentSuccesfulAndFilePresent".equalsIgnoreCase(order.getStatus())){

                            }else{
                                continue;
                            }
                        }catch (Exception e){
                            continue;
                        }

                        // The row title puts the girl's name first, then the boy's.
                        matchNames.add(order.getGirlsname() + " & " + order.getBoysname());

                        int score = 0;
                        try {
                            // The score comes from match_simple_report.ashtakoota.received_points
                            // in the stored result JSON. If that parse throws JSONException, the
                            // score stays 0.
                            score = new JSONObject(order.getResult()).getJSONObject("match_simple_report").getJSONObject("ashtakoota").getInt("received_points");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        gunaScores.add(String.valueOf(score) + getActivity().getResources().getString(R.string.of36Gunas));

                        // 18 points is the threshold. For example, a score of 18 shows the
                        // favourable text and 17 shows the unfavourable one.
                        matchResultTexts.add(score>=18?getActivity().getResources().getString(R.string.favourableMatch):getActivity().getResources().getString(R.string.unfavourableMatch));

                        boysNames.add(order.getBoysname());
                        girlsNames.add(order.getGirlsname());
                        matchAnchorImages.add(returnAnchorImage(i, "matchmaking"));
                        matchJsonResults.add(order.getResult());

                        i++;
                    }

                    // The row's three texts are the couple's names, the verdict and the guna score
                    // text, followed by the anchor image.
                    adapter = new kundliOrdersAdapter(getActivity(), matchNames.toArray(new String[matchNames.size()]), matchResultTexts.toArray(new String[matchResultTexts.size()]), gunaScores.toArray(new String[gunaScores.size()]), matchAnchorImages.toArray(new Integer[matchAnchorImages.size()]));

                    listView=(ListView) view.findViewById(R.id.kundliOrderlist);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intentMatchMaking = new Intent(getActivity(), MatchMakingResults.class);
                            // The JSON and both names are copied to arrays on each click and read
                            // at the clicked position. "previousOrders" tells the results screen
                            // where it was opened from.
                            intentMatchMaking.putExtra("MatchMakingJSON", matchJsonResults.toArray(new String[matchJsonResults.size()])[position]);
                            intentMatchMaking.putExtra("BoysName", boysNames.toArray(new String[boysNames.size()])[position]);
                            intentMatchMaking.putExtra("GirlsName", girlsNames.toArray(new String[girlsNames.size()])[position]);
                            intentMatchMaking.putExtra("source", "previousOrders");
                            startActivity(intentMatchMaking);
                        }
                    });
                    // Unlike the kundli branch, this branch has no activity check at this point;
                    // that check happens at the top of the callback.
                    progressDialog.dismiss();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before initializeVariables so a download started later can check whether the
        // fragment is still added.
        currentFragment = this;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_kundli_orders, container, false);

        initializeVariables(view);

        // The locale update runs after initializeVariables has started loading.
        LocaleHelper.updateContext(getContext());

        return view;
    }



    /**
     * The index maps to a case with i % 6 + 1. For example, i = 1 gives anchor 2, i = 5 gives
     * anchor 6 and i = 6 wraps to anchor 1. For non-negative i the result is always 1–6. A
     * negative i can reach 0 and the default. An unknown source gets anchor_6.
     */
    public Integer returnAnchorImage(int i, String from){
        if(from.equalsIgnoreCase("kundli")){
            switch((i)%6+1){
                case 1:
                    return R.drawable.anchor_1;
                case 2:
                    return R.drawable.anchor_2;
                case 3:
                    return R.drawable.anchor_3;
                case 4:
                    return R.drawable.anchor_4;
                case 5:
                    return R.drawable.anchor_5;
                case 6:
                    return R.drawable.anchor_6;
                default:
                    return R.drawable.anchor_6;
            }
        }else if(from.equalsIgnoreCase("matchmaking")){
            switch((i)%6+1){
                case 1:
                    return R.drawable.ic_matchmaking_anchor_1;
                case 2:
                    return R.drawable.ic_matchmaking_anchor_2;
                case 3:
                    return R.drawable.ic_matchmaking_anchor_3;
                case 4:
                    return R.drawable.ic_matchmaking_anchor_4;
                case 5:
                    return R.drawable.ic_matchmaking_anchor_5;
                case 6:
                    return R.drawable.ic_matchmaking_anchor_6;
                default:
                    return R.drawable.anchor_6;
            }
        }
        return R.drawable.anchor_6;
    }

    /**
     * Downloads the PDF for one kundli row off the main thread. The row position is passed as the
     * first argument. The result is always null: the outcome travels in downloadStatus, and
     * onPostExecute reads it on the main thread.
     */
    private class PdfDownloadTask extends AsyncTask<Integer, Integer, Double> {
        String fileName;
        File file;
        String url;
        String downloadStatus;

        @Override
        protected Double doInBackground(Integer... value) {
            String str = Environment.getExternalStorageDirectory().toString();
            File dir = new File(str, "AstroReports");
            // mkdir's result is ignored. It returns false when the folder already exists, and the
            // download goes ahead either way.
            dir.mkdir();

            // Uses the same preference key as the click handler, so the file written here is the
            // one a later click finds.
            fileName = preferences.getString("txnId_" + txnIds.toArray(new String[txnIds.size()])[value[0]], "");
            file = new File(dir, fileName);

            try {
                // createNewFile does nothing if the file already exists. An IOException is only
                // printed, and the download is still attempted.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            url = filePaths.toArray(new String[filePaths.size()])[value[0]];

            // The returned status string decides what onPostExecute does. Only "success", in any
            // case, opens the file.
            downloadStatus = FileDownloader.downloadFile(url, file, 0, 3);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Double download) {
            // The dialog is dismissed only while the activity and this fragment are still alive,
            // so a late result does not touch a dead window.
            if(progressDialog!=null && progressDialog.isShowing() && getActivity()!=null && !getActivity().isFinishing() && currentFragment!=null && currentFragment.isAdded()){
                progressDialog.dismiss();
            }
            // If the fragment has been detached, the method stops here, and no intent or toast is
            // shown.
            if(getActivity()==null || !isAdded()) return;

            if("success".equalsIgnoreCase(downloadStatus)){
                Uri path = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() +".provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PermissionUtils.grantURIPermissions(intent, path, getContext());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                }
            }else{
                // Any status other than success shows the generic order error.
                Toast.makeText(getActivity(), getActivity().getString(R.string.errorOnClickOrder) , Toast.LENGTH_LONG).show();
            }
        }
    }
}
