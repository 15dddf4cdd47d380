/*
 * Fragment that starts palm photo capture from two buttons and reopens the last saved palm
 * reading. Each capture button's touch listener may first apply a premium gate based on a stored
 * result count and static billing flags. On release it checks the camera permission, plus the
 * storage permissions in online mode, and either calls openCamera or requests what is missing with
 * request code 2 or 3, so that onRequestPermissionsResult can resume the same path. The
 * saved-results button rebuilds the previous reading from the "Mydata" preferences and opens
 * ResultsViewActivity. onCreateView and onResume hide or show that button depending on whether
 * those values exist.
 */
package com.belbera.astroguru;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.detection.ImageDetectionService;
import com.belbera.astroguru.utils.AbSetter;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class cameraFragment extends Fragment {
    /**
     * Set by loadPreferences and assigned again in onCreateView; the touch listeners read it only
     * when a touch arrives, so both assignments come first.
     */
    SharedPreferences prefs;
    /**
     * Shared editor used by onCreateView and openCamera; both call commit, which writes
     * synchronously.
     */
    SharedPreferences.Editor prefsEditor;
    Button maleButton, femaleButton, savedResultsButton;
    /**
     * Stored zodiac sign, or "Default" when none has been saved; read by loadPreferences.
     */
    String zodiac;
    /**
     * Re-read from "PalmistryOnlineMode" on every touch so onRequestPermissionsResult uses the
     * mode that was active when the request was made.
     */
    private boolean onlineMode;
    /**
     * Stays null unless AbSetter.isPalmistryUserEnabled is true in onCreateView; openCamera checks
     * for null before saving the typed name.
     */
    private EditText userNameInput;

    /**
     * Host activity cached by loadPreferences; openCamera and the billing launch use it instead of
     * calling getActivity again.
     */
    Activity activity;
    /**
     * Loaded from the "showRect" preference and forwarded unchanged to CamActivity as an extra.
     */
    private boolean showRect = false;

    /**
     * Must run before buildAnalyticsParams, which reads zodiac; getActivity must be non-null, so
     * the fragment has to be attached.
     */
    private void loadPreferences() {
        prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        zodiac = prefs.getString("Zodiac", "Default");
        activity = getActivity();
    }

    /**
     * Collects page name, timestamp, zodiac, user id and source into a local map; zodiac is null
     * unless loadPreferences ran first.
     */
    private void buildAnalyticsParams() {
        Map<String, String> params = new HashMap();
        params.put("pageName", "Camera Fragment");
        // Uses day-month-year order with a 24-hour clock, formatted in the device's default time
        // zone.
        params.put("timeStamp", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
        params.put("zodiac", zodiac);

        // A failure to read the user id is reported to ExceptionHandler and skipped; the "source"
        // entry is still added afterwards.
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            String userId = prefs.getString("UserId", "defaultUser ");
            params.put("userId", userId);
        } catch (Exception ex) {
            ex.printStackTrace();
            new ExceptionHandler().handleException(ex, getActivity(), false);
        }
        params.put("source", "organic");
    }

    private void logSdkVersion(View view) {
        int i = Build.VERSION.SDK_INT;
    }

    /**
     * Wires the saved-results button and decides whether to hide it; onResume can show it again
     * later but never hides it.
     */
    private void setupSavedResults(View view) {
        savedResultsButton = (Button) view.findViewById(R.id.savedResults);
        String savedResult = null;
        boolean isScaleRatioDefault = false;
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            savedResult = prefs.getString("savedImage", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            new ExceptionHandler().handleException(ex, getActivity());
        }

        // Everything runs at click time, so the button reflects preferences as they are then
        // rather than when the view was built.
        savedResultsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Tracking failures are caught in their own block so an analytics error cannot
                    // stop the results screen from opening.
                    try {
                        new parseTracker().trackParseEvent(getActivity(), "ClickEvent", "ViewResults");
                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "ClickEvent", "LoadReading");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        new ExceptionHandler().handleException(ex, getActivity());
                    }
                    Intent i = new Intent(getActivity(), ResultsViewActivity.class);
                    SharedPreferences prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                    String savedResult = "";
                    // 1.25 is used for both axes when no scale ratio was stored.
                    float scaleRatioX = 1.25f;
                    float scaleRatioY = 1.25f;
                    String urlString = "", lineString = "";

                    savedResult = prefs.getString("savedImage", "");
                    scaleRatioX = prefs.getFloat("scaleRatioX", 1.25f);
                    scaleRatioY = prefs.getFloat("scaleRatioY", 1.25f);
                    lineString = prefs.getString("lines", "");

                    // An empty "savedImage" means there is no stored reading; the else branch
                    // shows a short toast instead of navigating.
                    if (savedResult.length() > 0) {
                        // Only the image names are passed as extras, not the bitmaps;
                        // ResultsViewActivity is expected to load them by these names.
                        i.putExtra("file", "filteredHandImg");
                        i.putExtra("handFile", "originalHandImg");
                        i.putExtra("isSavedResult", true);
                        i.putExtra("scaleRatioX", scaleRatioX);
                        i.putExtra("scaleRatioY", scaleRatioY);
                        // All four palm lines are enabled by default, and stay enabled when no
                        // "lines" string was stored.
                        boolean[] lines = {true, true, true, true};
                        if (lineString.length() > 0) {
                            try {
                                // The stored flags are dot-separated, so "true.false.true.true"
                                // yields {true, false, true, true}; a parse error is printed and
                                // the rest of the click carries on.
                                String[] lineArray = lineString.split("\\.");
                                if (lineArray.length > 2) {
                                    lines[0] = Boolean.parseBoolean(lineArray[0]);
                                    lines[1] = Boolean.parseBoolean(lineArray[1]);
                                    lines[2] = Boolean.parseBoolean(lineArray[2]);
                                    lines[3] = Boolean.parseBoolean(lineArray[3]);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Stored in static state on ImageDetectionService before the activity
                        // starts, so the results screen can read which lines to draw.
                        ImageDetectionService.setLines(lines);

                        // A stored share link is passed through; otherwise the extra falls back to
                        // the app's store listing URL.
                        urlString = prefs.getString("shareUrl", "");
                        if (urlString.length() > 0) {
                            i.putExtra("shareUrl", urlString);
                        } else {
                            i.putExtra("shareUrl", "https://play.google.com/store/apps/details?id=com.belbera.astroguru");
                        }

                        startActivity(i);
                        // Custom slide transition applied to the activity start that was just
                        // issued.
                        getActivity().overridePendingTransition(R.transition.pull_in_left_normal, R.transition.push_out_right_normal);
                    } else {
                        Toast toast = Toast.makeText(getActivity(), getActivity().getResources()
                                .getString(R.string.noSavedResultFound), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    new ExceptionHandler().handleException(ex, getActivity());
                }
            }
        });

        // Reads the prefs field, not the local one declared in the try block above; that field is
        // set by loadPreferences, which onCreateView calls after this method.
        if (prefs != null) {
            isScaleRatioDefault = prefs.getFloat("scaleRatioX", -1f) == -1f;
        }
        // -1 marks a missing "scaleRatioX", so the button is hidden when no image name or no scale
        // ratio was stored.
        if ((savedResult != null && savedResult.length() == 0) || isScaleRatioDefault) {
            savedResultsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both capture buttons share one font and one control flow; they differ only in request code
     * (2 male, 3 female), billing label and the isLeft value passed to openCamera.
     */
    private void setupPalmistryButtons(final View view) {
        maleButton = (Button) view.findViewById(R.id.takePictureMale);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        maleButton.setTypeface(typeface);
        femaleButton = (Button) view.findViewById(R.id.takePictureFemale);
        femaleButton.setTypeface(typeface);
        // Request code 2 is used for the male button, 3 for the female button
        maleButton.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {
                                              // The premium gate applies only once the
                                              // first-launch timestamp preference exists; if it is
                                              // missing, every touch goes straight to the
                                              // permission flow.
                                              if (prefs.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1L) != -1L) {
                                                  // -1 means no results have been counted yet.
                                                  int resultCount = prefs.getInt("PalmistryResultCount", -1);
                                                  // A count of -1, 1 or 2 passes; a count of 3 or more
                                                  // shows the paywall unless the user is upgraded or
                                                  // billing was marked unavailable.
                                                  if (!BillingManager.premiumUpgraded && !BillingManager.billingUnavailable && resultCount > 0 && resultCount > 2) {
                                                      try {
                                                          // The billing manager is a static member of
                                                          // homeActivity, so this relies on homeActivity
                                                          // having created it.
                                                          homeActivity.billingManager.launchPremiumSubscriptionPay(activity, "PalmistryMale");
                                                      } catch (Exception ex) {
                                                          // Setting this static flag lets later touches, from
                                                          // either button, skip the gate after a billing
                                                          // launch fails.
                                                          BillingManager.billingUnavailable = true;
                                                          ex.printStackTrace();
                                                      }
                                                      new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "NoPremiumClickEvent", "Palmistry");
                                                      // Returning true consumes the touch, so the camera
                                                      // flow does not continue for this event.
                                                      return true;
                                                  }
                                              }
                                              onlineMode = prefs.getBoolean("PalmistryOnlineMode", false);
                                              getResources().getDrawable(R.drawable.purple_rectangle_pressed);
                                              // Permissions and the camera are handled only on
                                              // release; down and move events return false.
                                              if (event.getAction() == MotionEvent.ACTION_UP) {
                                                  try {
                                                      // Opens the camera when the camera permission is
                                                      // granted and either the app is offline or both
                                                      // storage permissions are granted.
                                                      if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA) && (!onlineMode || PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (PermissionUtils.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)))) {
                                                          openCamera(false);
                                                      } else {
                                                          // Camera already granted, so only storage is
                                                          // missing; reaching here implies online mode.
                                                          if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA)) {
                                                              requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                                                          } else if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                                              requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                                                          } else {
                                                              // Neither side is fully granted, so the request
                                                              // covers only what the current mode needs.
                                                              if (onlineMode)
                                                              {
                                                                  requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                                                              } else {
                                                                  requestPermissions(new String[] {Manifest.permission.CAMERA}, 2);
                                                              }
                                                          }
                                                      }
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                      new ExceptionHandler().handleException(e, getActivity());
                                                  }
                                                  // The release event is consumed even when an
                                                  // exception was reported.
                                                  return true;
                                              }
                                              return false;
                                          }
                                      }
        );
        // Same flow as the male button, but with request code 3, the "PalmistryFemale" billing
        // label and openCamera(true).
        femaleButton.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                if (prefs.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1L) != -1L) {
                                                    int resultCount = prefs.getInt("PalmistryResultCount", -1);
                                                    if (!BillingManager.premiumUpgraded && !BillingManager.billingUnavailable && resultCount > 0 && resultCount > 2) {
                                                        try {
                                                            homeActivity.billingManager.launchPremiumSubscriptionPay(activity, "PalmistryFemale");
                                                        } catch (Exception ex) {
                                                            BillingManager.billingUnavailable = true;
                                                            ex.printStackTrace();
                                                        }
                                                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(), "NoPremiumClickEvent", "Palmistry");
                                                        return true;
                                                    }
                                                }
                                                onlineMode = prefs.getBoolean("PalmistryOnlineMode", false);
                                                getResources().getDrawable(R.drawable.purple_rectangle_pressed);
                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    try {
                                                        if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA) && (!onlineMode || PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && (PermissionUtils.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)))) {
                                                            openCamera(true);
                                                        } else {
                                                            if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA)) {
                                                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                                                            } else if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                                                            } else {
                                                                if (onlineMode)
                                                                {
                                                                    requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                                                                } else {
                                                                    requestPermissions(new String[] {Manifest.permission.CAMERA}, 3);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        new ExceptionHandler().handleException(e, getActivity());
                                                    }
                                                    return true;
                                                }
                                                return false;
                                            }
                                        }
        );
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public cameraFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The button setup runs before loadPreferences; the listeners do not touch the prefs field
        // until a touch arrives.
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        setupPalmistryButtons(view);
        setupSavedResults(view);

        loadPreferences();
        buildAnalyticsParams();

        // Applies the saved locale to the fragment's context.
        LocaleHelper.updateContext(getContext());

        prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        // The field's current value, false on first creation, is the default when "showRect" was
        // never stored.
        showRect = prefs.getBoolean("showRect", showRect);
        onlineMode = prefs.getBoolean("PalmistryOnlineMode", false);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        TextView tvInstructions1 = (TextView) view.findViewById(R.id.palminstructions1);
        TextView tvInstructions2 = (TextView) view.findViewById(R.id.palminstructions2);
        tvInstructions1.setTypeface(typeface);
        tvInstructions2.setTypeface(typeface);

        View userLayout = view.findViewById(R.id.palmistry_user_layout);
        String userName = prefs.getString("userName", "");
        // With the feature on, the name field is shown and prefilled; with it off, the stored
        // "userName" is copied to "palmistryUserName" so the capture flow still has a name.
        if (AbSetter.isPalmistryUserEnabled) {
            userLayout.setVisibility(View.VISIBLE);

            userNameInput = view.findViewById(R.id.palmistry_user_name);
            userNameInput.setText(userName);
        } else {
            prefsEditor.putString("palmistryUserName", userName);
            prefsEditor.commit();
        }

        try {
            // Only a hint to the runtime to collect garbage; the result is not used.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        logSdkVersion(view);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked. For a camera-only request that is the camera; for a
        // storage request, such as [WRITE, READ] under code 2, it is write storage, which
        // checkPermission then confirms when online.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && (!onlineMode || PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            openCamera(false);
        } else if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && (!onlineMode || PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            openCamera(true);
        } else if (requestCode != 2 && requestCode != 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cameraPermissionDenied), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String savedResult = null;
        boolean isScaleRatioDefault = false;
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            savedResult = prefs.getString("savedImage", "");
            if (prefs != null) {
                isScaleRatioDefault = prefs.getFloat("scaleRatioX", -1f) == -1f;
            }
            if (savedResult.length() > 0 && !isScaleRatioDefault) {
                savedResultsButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new ExceptionHandler().handleException(ex, getActivity());
        }
    }

    /**
     * isLeft is true for the female button and false for the male button; it chooses the analytics
     * label and is forwarded to CamActivity.
     */
    public void openCamera(boolean isLeft) {
        if (isLeft) {
            new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "ClickEvent", "TakePictureFemale");
        } else {
            new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "ClickEvent", "TakePictureMale");
        }
        // Saves the typed name synchronously before the capture screen starts; a failure is
        // wrapped with a fixed message and reported, and the camera still opens.
        if (userNameInput != null) {
            try {
                prefsEditor.putString("palmistryUserName", userNameInput.getText().toString());
                prefsEditor.commit();
            } catch (Exception ex) {
                ExceptionHandler.handleException(new Exception("PalmistryUserSaveException", ex), getActivity());
                ex.printStackTrace();
            }
        }
        // CamActivity receives only which hand is being captured and whether to show the guide
        // rectangle.
        Intent i = new Intent(getActivity(), CamActivity.class);

        i.putExtra("isLeft", isLeft);
        i.putExtra("showRect", showRect);

        getActivity().startActivity(i);
    }
}
