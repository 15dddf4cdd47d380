/*
 * Runs a palm photo screen: it opens the rear camera under a hand-shaped guide, takes the picture
 * when a 15-step countdown ends or the user taps, and offers accept or reject. The picture is
 * saved to a temporary file, and an ImageDetectionService is started with the hand side and the
 * online-mode flag. Accepting replaces the activity content with an AnimateView. Broadcast
 * receivers then draw each detected line, open the results or an online report, or end the run on
 * an invalid image or a missing line. Shared flags such as pictureTaken, accepted, rejected,
 * failed and resultsLaunched coordinate the UI thread, the timer and several background threads.
 */
package com.belbera.astroguru;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbera.astroguru.detection.ImageDetectionService;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.detection.utils.LineUtils;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The host activity is cast to CamActivity for the hand side and for the camera-in-front call.
 * Those casts sit inside try blocks, so another host type only gets an exception reported.
 */
public class CamActivityFragment extends Fragment {
    /**
     * Set by getCameraInstance and cleared by releaseCamera. While it is null the countdown's
     * onFinish takes no picture.
     */
    private Camera cameraDevice;
    private CameraPreview1 cameraPreview;
    /**
     * Hand outline shown over the preview. Outside online mode it is also used to filter the
     * captured JPEG bytes.
     */
    private Bitmap handOverlay;
    private View rootView;
    private RelativeLayout cameraOverlay;
    private LinearLayout loadingLayout;
    private LinearLayout acceptRejectLayout;
    private SharedPreferences prefs;
    /**
     * leftHand comes from CamActivity and picks the overlay drawable; it is also passed to the
     * service and to a relaunch after reject. pictureCaptured is set in the picture callback,
     * blocks any new countdown, and is cleared on reject.
     */
    private boolean leftHand, pictureCaptured = false;
    /**
     * True while a countdown runs. Taps on the preview are ignored unless it is set, and
     * startCountdown returns early while it is set. It is written inside synchronized(lock).
     */
    private boolean countdownActive;
    private int countdownValue;

    private CountDownTimer countdownTimer;
    private Object lock = new Object();
    /**
     * Set right after takePicture is issued. The timer, tap and autofocus paths all check it
     * first, so only one of them starts a capture.
     */
    private boolean pictureTaken;
    /**
     * Activity cached in onCreateView. Receivers and threads use it where getActivity() may
     * already return null. It is package-visible because CancelToastTask and InvalidErrorTask post
     * their toasts through its UI thread.
     */
    FragmentActivity hostActivity;
    /**
     * Ratios from the last interim render broadcast that carried them. They are reused when a
     * broadcast omits them and are passed on to the results activity.
     */
    private float scaleRatioX, scaleRatioY;
    /**
     * Layout created on accept that replaces the activity content. It holds the animation view
     * and, later, the loading overlay.
     */
    private RelativeLayout resultContainer;
    private AnimateView animateView;
    /**
     * Set by the accept button. The invalid-image and online-result threads poll it and show
     * nothing until it is true.
     */
    private boolean accepted;

    private Bitmap capturedBitmap;
    /**
     * resultsOpened stops the results activity from opening twice; onResume clears it.
     */
    private boolean resultsOpened, startupDelayed;
    /**
     * Set by a no-line or invalid-image broadcast. It suppresses the loading overlay and the
     * finish after the results launch, and allows the no-line dialog to be dismissed later.
     */
    private boolean failed;
    private Fragment hostFragment;
    /**
     * Intent of the detection service from the latest capture. It is replaced on each capture and
     * used for every stopService call.
     */
    private Intent serviceIntent;
    /**
     * resultsLaunched is set once ResultsViewActivity starts; later invalid-image and ready-report
     * broadcasts then return early. finishOnResults starts true and makes openResultsDelayed
     * finish the host after launching the results.
     */
    private boolean resultsLaunched, finishOnResults = true;
    private InvalidImageReceiver invalidImageReceiver;
    private OnlineResultReceiver onlineResultReceiver;

    /**
     * Set by reject so the polling threads waiting for acceptance exit.
     */
    private boolean rejected;
    private RenderResultReceiver renderResultReceiver;
    /**
     * Passed to the results activity under the "shareUrl" extra.
     */
    public static String shareUrl = "https://play.google.com/store/apps/details?id=com.belbera.astroguru";

    /**
     * Takes the picture once autofocus reports back; the focus result is not checked, so an
     * unfocused shot is still taken. If the capture throws, it retries once, and the pictureTaken
     * check is repeated so a capture that did start is not issued twice.
     */
    private class AutoFocusListener implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focus, Camera camera) {
            try {
                if (pictureTaken) return;
                cameraDevice.takePicture(null, null, pictureCallback);
                // The flag is set only after takePicture returns, so a call that throws leaves it
                // false and the catch block can try again.
                pictureTaken = true;
                new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "PhotoTaken", "ClickedByAutoTimerTry");
            } catch (Exception e) {
                e.printStackTrace();
                new ExceptionHandler().handleException(e,getActivity(),false);
                try {
                    if (pictureTaken) return;
                    cameraDevice.takePicture(null, null, pictureCallback);
                    pictureTaken = true;
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "PhotoTaken", "ClickedByAutoTimerCatch");
                } catch (Exception e2) {
                    new ExceptionHandler().handleException(e,getActivity());
                }
            }
        }
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Runs when the camera delivers the JPEG. It swaps the guide for the accept/reject bar, stops
     * the preview, saves the bytes and restarts detection before the user chooses. It then
     * attaches accept and reject listeners that share the saved file.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            acceptRejectLayout.setVisibility(View.VISIBLE);
            acceptRejectLayout.bringToFront();
            pictureCaptured = true;
            cameraOverlay.setVisibility(View.INVISIBLE);

            if (cameraPreview != null) {
                cameraPreview.stop();
            }

            // Outside online mode the bytes are filtered through the hand overlay before saving,
            // so both the saved file and the detector get the filtered image.
            if(!prefs.getBoolean("PalmistryOnlineMode", false)){
                data = CameraUtils.filterByteArrayWithBitmap(data,handOverlay);
            }

            try {
                // A result under 10000 bytes counts as a bad capture. The first time, it is
                // reported and CameraUtils.setDisableAutoFocusAndAutoFocus(true) is called; if
                // that flag is already on, a different report is sent. Either way the picture is
                // still saved and processed.
                if(data.length < 10000){
                    Log.d("CameraTag","Invalid picture returned");
                    if(CameraUtils.isDisableAutoFocusAndAutoFocus()){
                        new ExceptionHandler().handleException(new Exception("Disabling not helping"), getActivity());
                    }else {
                        new ExceptionHandler().handleException(new Exception("Invalid picture returned in callback"), getActivity());
                        CameraUtils.setDisableAutoFocusAndAutoFocus(true);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            File pictureFile = null;
            try {
                // Creates the temporary file through FileUtils with prefix "hand" and suffix
                // ".jpg". If creating or writing fails, the error is reported and pictureFile may
                // be null or partly written when it reaches the accept listener.
                pictureFile = FileUtils.createTemporaryFile("hand",".jpg",getActivity(),false);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));
                bos.write(data);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
                new ExceptionHandler().handleException(e,getActivity());
            }

            try {
                // A service from an earlier capture is stopped and its receivers unregistered
                // before a new one starts. Any failure here, such as unregistering a receiver that
                // is not registered, is ignored.
                if(serviceIntent != null){
                    try{
                        Context context = (getActivity() != null) ? getActivity() : getContext();
                        context.stopService(serviceIntent);
                        context.unregisterReceiver(renderResultReceiver);
                        context.unregisterReceiver(invalidImageReceiver);
                        context.unregisterReceiver(onlineResultReceiver);
                        renderResultReceiver = null;
                    }catch (Exception e) {}
                }
                // With no cached host activity the callback returns here, before the accept and
                // reject listeners are attached.
                if(hostActivity == null){
                    return;
                }
                // The service gets the hand side and the online-mode flag as extras. It starts
                // while the accept/reject choice is still pending, so detection runs in parallel
                // with the user's decision.
                serviceIntent = new Intent(getActivity(), ImageDetectionService.class);
                serviceIntent.putExtra("isLeft",leftHand);
                serviceIntent.putExtra("PalmistryOnlineMode",prefs.getBoolean("PalmistryOnlineMode",false));
                if(hostActivity != null)hostActivity.startService(serviceIntent);
            }catch (Exception e) {
                e.printStackTrace();
                new ExceptionHandler().handleException(e,getActivity());
            }

            final TextView accept = (TextView) rootView.findViewById(R.id.accept);
            final TextView reject = (TextView) rootView.findViewById(R.id.reject);
            final File savedFile = pictureFile;

            // Both listeners are removed first, so a second tap cannot accept twice or reject
            // after accepting. The activity content is then replaced by an AnimateView built on
            // the saved file, which removes the camera layout. After that, START_DISPLAY is
            // broadcast and CamActivity is told the camera is no longer in front.
            View.OnClickListener acceptListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accepted = true;
                    accept.setOnClickListener(null);
                    reject.setOnClickListener(null);
                    try {
                        new parseTracker().trackParseEvent(getActivity(),"ClickEvent","Accept");
                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(),"ClickEvent","Accept");
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionHandler().handleException(e,getActivity(),false);
                    }

                    // These are the three actions RenderResultReceiver handles. Because it is
                    // registered only here, such broadcasts sent before acceptance reach no
                    // receiver in this fragment.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.intent.action.RENDER_IMAGE_INTENT");
                    intentFilter.addAction("android.intent.action.NO_LINE_FOUND");
                    intentFilter.addAction("android.intent.action.TRIGGER_UPLOAD");

                    try {
                        renderResultReceiver = new RenderResultReceiver();
                        hostActivity.registerReceiver(renderResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    } catch (Exception e) {
                        new ExceptionHandler().handleException(e,getActivity());
                    }

                    // animateView and resultContainer, created here, are what the render receiver,
                    // applyLineAnalysis and the loading overlay later work on. This path needs
                    // getActivity() to be non-null.
                    resultContainer = new RelativeLayout(getActivity());
                    animateView = new AnimateView(getActivity(),savedFile,resultContainer);
                    resultContainer.addView(animateView);
                    getActivity().setContentView(resultContainer);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.START_DISPLAY");
                    getActivity().sendBroadcast(intent);
                    System.out.println("Broadcast sent by camera fragment");

                    try {
                        ((CamActivity)getActivity()).setCamInFront(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionHandler().handleException(e,getActivity());
                    }
                }
            };

            // Marks the shot as rejected so the waiting threads exit, stops the detection service
            // and recycles any captured bitmap. It then starts a fresh CamActivity with the same
            // hand side, showRect false and no transition animation, and finally clears
            // pictureCaptured.
            View.OnClickListener rejectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        rejected = true;
                        new parseTracker().trackParseEvent(getActivity(),"ClickEvent","Reject");
                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(),"ClickEvent","Reject");
                        // This unregistering runs only when a render receiver exists, that is
                        // after an accept. Otherwise the invalid-image and online receivers stay
                        // registered until onDestroy unregisters them.
                        if(renderResultReceiver != null && hostActivity != null){
                            try{
                                hostActivity.unregisterReceiver(renderResultReceiver);
                                hostActivity.unregisterReceiver(invalidImageReceiver);
                                hostActivity.unregisterReceiver(onlineResultReceiver);
                            }catch (Exception e){

                            }
                        }

                        try{
                            Context context = (getActivity() != null) ? getActivity() : getContext();
                            context.stopService(serviceIntent);
                        }catch (Exception e) {
                            e.printStackTrace();
                            new ExceptionHandler().handleException(e,getActivity());
                        }
                        animateView = null;
                        if(capturedBitmap != null){
                            capturedBitmap.recycle();
                            capturedBitmap = null;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionHandler().handleException(e,getActivity());
                    }
                    // The preview view is dropped without another stop call; the picture callback
                    // already stopped it.
                    cameraPreview = null;
                    Intent intent = new Intent(getActivity(), CamActivity.class);
                    intent.putExtra("isLeft",leftHand);
                    intent.putExtra("showRect",false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    reject.setOnClickListener(null);
                    accept.setOnClickListener(null);
                    pictureCaptured = false;
                }
            };

            accept.setOnClickListener(acceptListener);
            reject.setOnClickListener(rejectListener);
        }
    };

    /**
     * Builds the overlay on the UI thread because openResultsDelayed calls it from a background
     * thread. It stacks the "analyzing" text above a looping GIF in a centered, padded vertical
     * layout and adds that to resultContainer. It therefore only works after accept has created
     * the container; failures are reported, not thrown.
     */
    private void showLoadingOverlay(){
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RelativeLayout.LayoutParams loadingLayoutsParams =
                                new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // -1 is the value of RelativeLayout.TRUE, the anchor used for boolean
                        // rules such as CENTER_IN_PARENT.
                        loadingLayoutsParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
                        loadingLayout = new LinearLayout(getActivity());
                        loadingLayout.setOrientation(LinearLayout.VERTICAL);
                        loadingLayout.setLayoutParams(loadingLayoutsParams);
                        loadingLayout.setGravity(Gravity.CENTER);
                        int pad = 20;
                        loadingLayout.setPadding(pad,pad,pad,pad);
                        LinearLayout.LayoutParams fontparams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        GifAnimationDrawable loadingAnimation = new GifAnimationDrawable(getResources().openRawResource(R.drawable.loading));
                        loadingAnimation.setOneShot(false);
                        ImageView gifImageView = new ImageView(getActivity().getApplicationContext());
                        gifImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        gifImageView.setImageDrawable(loadingAnimation);

                        TextView analyzing = new TextView(getActivity(),null);
                        analyzing.setGravity(Gravity.CENTER);
                        analyzing.setText(getActivity().getResources().getString(R.string.analyzing));
                        analyzing.setTextColor(Color.WHITE);
                        analyzing.setLayoutParams(fontparams);
                        analyzing.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                        loadingLayout.addView(analyzing);
                        loadingLayout.addView(gifImageView);
                        loadingLayout.setBackgroundColor(Color.parseColor("#BC141414"));
                        resultContainer.addView(loadingLayout);
                        loadingAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionHandler().handleException(e,getActivity());
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the head, heart and life lines stored by FileUtils. For each line with more than 20
     * points it runs the LineUtils calls and restarts a "fadeIn" animation with a redraw. Each
     * line has its own try, so a failure on one line does not skip the others. It returns the hand
     * bitmap taken before any of this, or null when no animation view exists, as before accept or
     * after reject.
     */
    private Bitmap applyLineAnalysis(){
        if(animateView == null) return null;
        Bitmap dummyBitmap = animateView.getHandBitmap();
        Line headLine = FileUtils.getLine(LineUtils.LineType.HEAD_LINE,getActivity(),false);
        // Example for the split: a head line with 21 points sorted by x becomes subList(0,10) and
        // subList(10,21), that is 10 left and 11 right points.
        if(headLine != null && headLine.getPoints() != null && headLine.getPoints().size() > 20 ){
            try {
                List<Point> headLinePoints = LineUtils.sortAlongX(headLine);
                List<Point> leftPoints = headLinePoints.subList(0,headLinePoints.size()/2);
                List<Point> rightPoints = headLinePoints.subList(headLinePoints.size()/2,headLinePoints.size());
                LineUtils.getGradient(leftPoints);
                LineUtils.getGradient(rightPoints);
                LineUtils.getLengthAlongX(headLine);
                animateView.getBitmap().getWidth();

                animateView.setAnimation("fadeIn");
                animateView.invalidate();

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        Line heartLine = FileUtils.getLine(LineUtils.LineType.HEART_LINE,getActivity(),false);
        if(heartLine != null && heartLine.getPoints() != null && heartLine.getPoints().size() > 20 ){
            try {
                List<Point> heartLinePoints = LineUtils.sortAlongX(heartLine);
                List<Point> leftPoints = heartLinePoints.subList(0,heartLinePoints.size()/2);
                List<Point> rightPoints = heartLinePoints.subList(heartLinePoints.size()/2,heartLinePoints.size());
                LineUtils.getGradient(leftPoints);
                LineUtils.getGradient(rightPoints);
                LineUtils.getLengthAlongX(heartLine);
                animateView.getBitmap().getWidth();

                animateView.setAnimation("fadeIn");
                animateView.invalidate();

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        Line lifeLine = FileUtils.getLine(LineUtils.LineType.LIFE_LINE,getActivity(),false);
        if(lifeLine != null && lifeLine.getPoints() != null && lifeLine.getPoints().size() > 20 ){
            try{
                LineUtils.getBrightness(lifeLine);
                LineUtils.getLength(lifeLine);
                animateView.getBitmap().getWidth();

                animateView.setAnimation("fadeIn");
                animateView.invalidate();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return dummyBitmap;
    }

    /**
     * Gets the camera, retrying once, then places the preview in FitToParent mode inside
     * camera_preview and lays the hand outline over it. It needs rootView, acceptRejectLayout and
     * leftHand to be set already. If no camera is found it returns before creating the preview, so
     * cameraPreview stays null and no guide is shown.
     */
    public void camera() {
        try {
            cameraDevice = getCameraInstance();
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }

        if (cameraDevice == null) {
            new ExceptionHandler().handleException(new Exception("Unable to get camera!!!"),getActivity());
            try{
                cameraDevice = getCameraInstance();
            }catch (Exception e){

            }
            if(cameraDevice == null){
                return;
            }
        }

        cameraPreview = new CameraPreview1(getActivity(), cameraDevice, CameraPreview1.LayoutMode.FitToParent);
        FrameLayout cameraPreviewLayout = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        cameraPreviewLayout.addView(cameraPreview);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        ImageView handImage = new ImageView(getActivity().getApplicationContext());
        handImage.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            int wpadding = getResources().getDisplayMetrics().widthPixels/(6);
            int hpadding = getResources().getDisplayMetrics().widthPixels/(6);
            int leftOuter = getResources().getDisplayMetrics().heightPixels / 6;
            int topOuter = getResources().getDisplayMetrics().heightPixels / 6;
            // The drawable follows the hand side, and BitmapUtils.setAlpha is called on it with
            // 250. FIT_XY with MATCH_PARENT stretches the outline over the whole preview frame,
            // whatever its aspect ratio.
            if (leftHand) {
                handOverlay = BitmapFactory.decodeResource(rootView.getContext().getResources(),
                        R.drawable.hand_left);
            } else {
                handOverlay = BitmapFactory.decodeResource(rootView.getContext().getResources(),
                        R.drawable.hand);
            }
            handOverlay = BitmapUtils.setAlpha(handOverlay,250);
            handImage.setLayoutParams(llp);
            try {
                // This read of the parameters only reports a camera that fails to answer; the
                // overlay is still added.
                cameraDevice.getParameters();
            } catch (Exception e) {
                new ExceptionHandler().handleException(e,getContext());
                e.printStackTrace();

            }
            handImage.setImageBitmap(handOverlay);
            cameraPreviewLayout.addView(handImage);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }
        // Showing camera_overlay and hiding the accept/reject bar sets up the pre-capture state,
        // which the picture callback later reverses.
        cameraOverlay = (RelativeLayout) rootView.findViewById(R.id.camera_overlay);
        cameraOverlay.setVisibility(View.VISIBLE);
        cameraOverlay.bringToFront();
        acceptRejectLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Releases any held camera first, because opening a device that is still held throws. Tries
     * camera id 0, then the default Camera.open(). If the whole block throws, it waits 1500 ms and
     * calls Camera.open() once more. It can return null, for example when Camera.open() finds no
     * back-facing camera.
     */
    public Camera getCameraInstance() {

        Camera c = null;
        releaseCamera(null);
        try {
            // Camera.open(int) only exists from API level 9, hence the version test.
            if(Build.VERSION.SDK_INT >= 9) {
                try{
                    c = Camera.open(0);
                }catch (Exception e) {
                    releaseCamera(null);
                    new ExceptionHandler().handleException(e,getActivity(),false);
                    c = Camera.open();
                }
            }
            else {
                c = Camera.open();
            }

            if(c != null) {
                try {
                    Camera.Parameters parameters = c.getParameters();
                    if(CameraUtils.hasFlash(c, getActivity())) {
                        // Torch and continuous-picture focus are set only when
                        // CameraUtils.hasFlash is true. A failure while setting parameters is
                        // reported but keeps the camera that was opened.
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        c.setParameters(parameters);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity(),false);
                }
            }
            Log.d("CameraTag", "Got camera");
        } catch (Exception e) {
            new ExceptionHandler().handleException(e,getActivity());
            Log.d("CameraTag", "Did not get camera");
            try {
                releaseCamera(c);
                Thread.sleep(1500);
                c = Camera.open();
                try {

                    Camera.Parameters parameters = c.getParameters();
                    if(CameraUtils.hasFlash(c, getActivity())) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        c.setParameters(parameters);
                    }

                } catch (Exception t) {
                    t.printStackTrace();
                }
            } catch (Exception inExc) {
                inExc.printStackTrace();
                new ExceptionHandler().handleException(e,getActivity());
            }
        }
        return c;
    }

    /**
     * Order matters here. hostActivity and acceptRejectLayout are cached and leftHand is read
     * before camera(), because camera() hides that layout and picks the overlay by hand side. The
     * two receivers registered here stay in place until onDestroy, or until a stop, invalid-image
     * or ready-report broadcast unregisters them. Two threads then start the countdown after 400
     * ms and enable tap capture after 2000 ms.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        hostFragment = this;
        hostActivity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_cam, container, false);
        acceptRejectLayout = (LinearLayout) rootView.findViewById(R.id.accept_reject);
        try {
            // Keeps the display on while the countdown and analysis run.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {

        }
        // The "Mydata" preferences supply the PalmistryOnlineMode flag that the picture callback
        // reads.
        prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        prefs.edit();
        try{
            leftHand = ((CamActivity) getActivity()).isLeft();
        }catch (Exception e){
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }
        try {

            camera();

        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }

        getResources().getDrawable(R.drawable.view_results_btn);
        getResources().getDrawable(R.drawable.view_results_btn_pressed);
        getResources().getDrawable(R.drawable.view_results_btn_ret);
        getResources().getDrawable(R.drawable.view_results_btn_ret_pressed);
        invalidImageReceiver = new InvalidImageReceiver();
        onlineResultReceiver = new OnlineResultReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.INVALID_IMAGE");
        intentFilter.addAction("android.intent.action.STOP_SERVICE");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the receiver.
        getActivity().registerReceiver(invalidImageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("android.intent.action.ONLINE_PDF_DISPLAY");
        intentFilter1.addAction("android.intent.action.ONLINE_PDF_CANCELLED");
        intentFilter1.addAction("android.intent.action.ONLINE_IMAGE_DOWNLOADED");
        intentFilter1.addAction("android.intent.action.ONLINE_ERROR");
        intentFilter1.addAction("android.intent.action.INVALID_IMAGE1");
        getActivity().registerReceiver(onlineResultReceiver, intentFilter1, Context.RECEIVER_NOT_EXPORTED);
        // After 400 ms a 15-step countdown starts on the UI thread. The thread exits instead if
        // the host is gone or finishing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(400);
                    if(hostActivity == null || hostActivity.isFinishing()) return;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCountdown(rootView,15);
                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }
            }
        }).start();
        // After 2000 ms a tap listener is attached to the preview frame. A tap starts autofocus,
        // which captures in AutoFocusListener, or captures directly. It then cancels the timer and
        // clears countdownActive, so onFinish cannot start a second capture.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startupDelayed = false;
                try{
                    if(hostActivity == null || hostActivity.isFinishing()) return;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout cameraLayout =(FrameLayout) rootView.findViewById(R.id.camera_preview);
                            cameraLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try{
                                        if (!countdownActive) return;
                                        if (CameraUtils.isAutoFocusSupported(cameraDevice, getActivity())) {

                                            Camera.AutoFocusCallback focusCallback = new AutoFocusListener();
                                            cameraDevice.autoFocus(focusCallback);

                                        } else {
                                            if (pictureTaken) return;
                                            cameraDevice.takePicture(null, null, pictureCallback);
                                            pictureTaken = true;
                                        }

                                        new parseTracker().trackParseEvent(getActivity(), "ClickEvent", "PhotoTaken", "ClickedByPersonCatch");
                                        new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "PhotoTaken", "ClickedByPersonCatch");
                                        countdownTimer.cancel();
                                        synchronized (lock) {
                                            countdownActive = false;
                                        }


                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        new ExceptionHandler().handleException(e,getActivity(),false);
                                    }
                                }
                            });
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity(),false);
                }

            }
        }).start();
        return rootView;
    }

    private class RenderResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.intent.action.RENDER_IMAGE_INTENT")) {
                try{
                    String fileName = intent.getStringExtra("file");
                    if(animateView == null) return;

                    // When the "animation" extra is missing, the value is "", which is not "slide"
                    // and falls to the HEART_LINE branch below.
                    final String animToStart = intent.getExtras().getString("animation", "");
                    Bitmap lineModifiedBitmap = null;
                    boolean secondrun = animToStart.equals("slide");

                    // For "slide", the bitmap named by the "file" extra is read from the cache.
                    // The retry after 500 ms sleeps on the thread that delivers the broadcast.
                    if (secondrun) {
                        lineModifiedBitmap = BitmapUtils.getBitmap(fileName, getActivity(), false,false);
                        if (lineModifiedBitmap == null) {
                            //Try one more time
                            try {
                                Thread.sleep(500);
                                lineModifiedBitmap = BitmapUtils.getBitmap(fileName, getActivity(), false,false);
                            } catch (Exception e2) {
                            }
                        }
                    }

                    // If the slide bitmap is still missing, the host goes back, the error is
                    // reported and the method returns. A slide that reaches the drawing step
                    // therefore always has a bitmap.
                    if (lineModifiedBitmap == null && secondrun) {
                        try {
                            hostActivity.onBackPressed();
                            new ExceptionHandler().handleException(new Exception("Error while getting bitmap from cache: null"), getActivity());
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            new ExceptionHandler().handleException(e3,getActivity());
                        }
                        if (lineModifiedBitmap == null) return;
                    }

                    // A render broadcast without isInterim set to true draws nothing, even after a
                    // slide bitmap was loaded.
                    if (intent.getExtras() != null && intent.getExtras().getBoolean("isInterim")) {


                        // Maps the animation name to the line to draw: "alongY" gives LIFE_LINE,
                        // "alongYFateLine" gives FATE_LINE, "alongX" gives HEAD_LINE, and any
                        // other name gives HEART_LINE.
                        if (!animToStart.equals("slide")) {
                            LineUtils.LineType type;
                            if (animToStart.equals("alongY")) {
                                type = LineUtils.LineType.LIFE_LINE;
                            } else if (animToStart.equals("alongYFateLine")) {
                                type = LineUtils.LineType.FATE_LINE;
                            } else if (animToStart.equals("alongX")) {
                                type = LineUtils.LineType.HEAD_LINE;
                            } else {
                                type = LineUtils.LineType.HEART_LINE;
                            }
                            // -1 marks a missing ratio, in which case the last ratios are kept.
                            // Only X is tested, so both ratios are taken together whenever X is
                            // present. Example: a broadcast with 0.5 and 0.5 followed by one with
                            // no ratios renders both at 0.5 and 0.5.
                            float imgRatioX = intent.getFloatExtra("imgRatioX", -1);
                            float imgRatioY = intent.getFloatExtra("imgRatioY", -1);
                            if (imgRatioX != -1) {
                                scaleRatioX = imgRatioX;
                                scaleRatioY = imgRatioY;
                            }

                            // The chosen line is drawn onto "hand.jpg" using the current scale
                            // ratios.
                            lineModifiedBitmap = BitmapUtils.setBitmap(getActivity(), "hand.jpg", type, 0, 0, 0, scaleRatioX, scaleRatioY, true,false);
                        }

                        Matrix m = new Matrix();
                        final Bitmap outputBitmap = Bitmap.createBitmap(lineModifiedBitmap, 0, 0,
                                lineModifiedBitmap.getWidth(), lineModifiedBitmap.getHeight(), m, false);
                        if (animToStart != null) {
                            final Runnable startAnimation = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The extra .45 argument applies to every name containing
                                        // "alongY", which covers both the life and the fate line.
                                        if (animToStart.contains("alongY")) {
                                            animateView.setAnimation(animToStart, .45);
                                        } else {
                                            animateView.setAnimation(animToStart);
                                        }
                                        animateView.setCurrentBitmap(outputBitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        new ExceptionHandler().handleException(e,getActivity());
                                    }
                                }
                            };
                            if (!animToStart.equals("slide")) {
                                // Waits until the previous animation has stopped, checked three
                                // times 25 ms apart, and then keeps the drawn frame as the new
                                // hand base, so the lines build up. The next animation starts once
                                // this wait ends, or after 17 s for vertical lines and 12 s
                                // otherwise.
                                final Thread handThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any interrupted sleep is reported and the loop continues
                                        // polling.
                                        while (true) {
                                            try {
                                                Thread.sleep(250);
                                                if (!animateView.isAnimationRunning()) {
                                                    //Try again a couple of times
                                                    Thread.sleep(25);
                                                    if (!animateView.isAnimationRunning()) {
                                                        Thread.sleep(25);
                                                        if (!animateView.isAnimationRunning()) {
                                                            //Done all the animations
                                                            if (!"slide".equals(animateView.getCurrentAnimation())) {
                                                                Bitmap dummy = animateView.getBitmap();
                                                                animateView.setHandBitmap(dummy);
                                                            }

                                                            return;
                                                        }
                                                    }

                                                }
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                new ExceptionHandler().handleException(e,getActivity());
                                            }

                                        }
                                    }
                                });
                                handThread.start();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // "alongYFateLine" also contains "alongY", so fate
                                            // lines get the 17000 ms limit like life lines, while
                                            // head and heart lines get 12000 ms.
                                            if (animToStart.contains("alongY")) handThread.join(17000);
                                            else
                                                handThread.join(12000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            new ExceptionHandler().handleException(e,getActivity());
                                        }
                                        // startAnimation is posted even when the time limit ran
                                        // out while the previous animation was still running.
                                        if (hostActivity == null) return;
                                        hostActivity.runOnUiThread(startAnimation);
                                    }
                                }).start();
                            } else {
                                // A slide starts at once on the delivering thread, without waiting
                                // for the previous animation.
                                startAnimation.run();
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                // Screen-off broadcasts are ignored.
            }
            else if(intent.getAction().equals("android.intent.action.NO_LINE_FOUND")) {
                // Setting failed makes openResultsDelayed skip the loading overlay and the finish,
                // and allows the delayed dismiss below. The dialog's click handler goes back.
                try{
                    if(getActivity() != null){
                        failed = true;
                        final CustomDialog customDialog = new CustomDialog(getActivity(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().onBackPressed();
                            }
                        });

                        try{
                            // The dialog is shown only while the activity is alive; at SDK 16 or
                            // lower the hostActivity check is skipped. If showing throws, failed
                            // is cleared, which also turns off the later dismiss.
                            if(getActivity() != null && !getActivity().isFinishing() && (Build.VERSION.SDK_INT <= 16 || !hostActivity.isFinishing())){
                                customDialog.show();
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            new ExceptionHandler().handleException(e,getActivity());
                            failed = false;
                        }

                        // After 4000 ms the dialog is dismissed if it still applies, and the
                        // activity is finished unless it is already finishing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                    try{
                                        if(failed && getActivity() != null && !getActivity().isFinishing() && hostFragment != null && hostFragment.isAdded() && (Build.VERSION.SDK_INT <= 16 || !hostActivity.isFinishing())){
                                            customDialog.dismiss();
                                        }
                                    }catch (Exception e) {

                                    }


                                    if(getActivity() != null && !getActivity().isFinishing()) getActivity().finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }

            }
            else if(intent.getAction().equals("android.intent.action.TRIGGER_UPLOAD")) {
                // Each step has its own try, so a failure in applyLineAnalysis still lets the
                // results open.
                try {
                    applyLineAnalysis();
                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }
                try{
                    openResultsDelayed();
                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }

            }
        }
    }

    /**
     * On a new thread, shows the loading overlay unless failed, waits 2500 ms, then starts
     * ResultsViewActivity with file "pic", both scale ratios and shareUrl, using a custom
     * transition. The host is finished afterwards unless failed is set or finishOnResults is
     * false.
     */
    private void openResultsDelayed() {
        final Thread resultsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(getActivity() != null && !failed){
                        showLoadingOverlay();
                    }
                    try {
                        new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ViewResults");
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionHandler().handleException(e,getActivity());
                    }
                    Thread.sleep(2500);
                    // resultsOpened is checked only after the wait. Of two triggers within one
                    // resume, the first to arrive here launches and the second returns.
                    if(resultsOpened) return;
                    resultsOpened = true;
                    if(getActivity() != null){
                        Intent intent = new Intent(getActivity(),ResultsViewActivity.class);
                        intent.putExtra("file","pic");
                        intent.putExtra("scaleRatioX",scaleRatioX);
                        intent.putExtra("scaleRatioY",scaleRatioY);
                        intent.putExtra("shareUrl", shareUrl);
                        startActivity(intent);
                        // From here on, invalid-image and ready-report broadcasts return early.
                        resultsLaunched = true;
                        getActivity().overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
                        if(finishOnResults && !failed)
                            try{
                                getActivity().finish();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                    }else {
                        // With no activity, the error is reported through the view's context and
                        // the method returns, leaving the overlay in place.
                        try{
                            new ExceptionHandler().handleException(new Exception("Null activity for results!!"), getView().getContext());
                        }catch (Exception e) {

                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                    return;
                }
                // The overlay is hidden only when the launch path finished without an exception;
                // the catch above returns first.
                try{
                    loadingLayout.setVisibility(View.GONE);
                }catch (Exception e) {

                }
            }
        });
        resultsThread.start();
    }

    /**
     * Unregisters all three receivers in one try and ignores errors from ones that are null or
     * already unregistered. It cancels the timer so onFinish cannot capture after destruction,
     * then releases the camera.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(renderResultReceiver);
            getActivity().unregisterReceiver(invalidImageReceiver);
            getActivity().unregisterReceiver(onlineResultReceiver);
        } catch (Exception e) {

        }
        try{
            if (countdownTimer != null) {
                try {
                    countdownTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            releaseCamera(null);
        }catch (Exception e){
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }

    }


    /**
     * Clearing resultsOpened lets the results open again after coming back to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        resultsOpened = false;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Walks the camera ids and returns the first back-facing camera that opens. If a back camera
     * throws, later ids are still tried. The last failure is reported only when no camera opens.
     * Returns null when nothing opens, including on a device with no cameras.
     */
    public Camera openSafe() {
        Camera cam = null;

        try {
            final int n = Camera.getNumberOfCameras();
            Camera.CameraInfo cinfo = new Camera.CameraInfo();
            Exception last = null;
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, cinfo);
                try {
                    if (cinfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        return Camera.open(i);
                    }
                } catch (Exception e) {
                    last = e;
                }
            }
            if (last != null) {
                new ExceptionHandler().handleException(last,getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }
        return cam;
    }

    /**
     * Returns early if a picture was already captured or a countdown is running. Otherwise it
     * shows the countdown layout and starts a timer with 970 ms ticks. onFinish captures through
     * autofocus when supported, or directly, then hides the layout and clears countdownActive.
     */
    private void startCountdown(View v, int value) {
        if (pictureCaptured) {
            return;
        }
        if (countdownActive) {
            return;
        }
        synchronized (lock) {
            countdownActive = true;
        }
        // onTick decrements before showing, so starting at value+1 makes the first number shown
        // equal value: with 15 the sequence starts 16 to 15.
        countdownValue = value+1;
        final LinearLayout countdownParentView = (LinearLayout) v.findViewById(R.id.countdown_layout);
        if(!(getActivity() == null || getActivity().isFinishing())){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownParentView.bringToFront();
                    countdownParentView.setVisibility(View.VISIBLE);
                }
            });
        }

        final TextView countdownView = (TextView) countdownParentView.findViewById(R.id.countdown_text);
        // Total time is value*970+250 ms; for the 15 used in onCreateView that is 14800 ms.
        countdownTimer = new CountDownTimer(value * 970 + 250, 970) {
            @Override
            public void onFinish() {
                try{
                    if (cameraDevice == null) return;
                    Camera.AutoFocusCallback focusCallback = new AutoFocusListener();
                    if (CameraUtils.isAutoFocusSupported(cameraDevice, getActivity())) {
                        try {

                            // Capture is left to AutoFocusListener. If starting autofocus throws,
                            // the picture is taken directly, still guarded by pictureTaken.
                            cameraDevice.autoFocus(focusCallback);

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (pictureTaken) return;
                            cameraDevice.takePicture(null, null, pictureCallback);
                            pictureTaken = true;
                        }
                    } else {
                        if (pictureTaken) return;
                        cameraDevice.takePicture(null, null, pictureCallback);
                        pictureTaken = true;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdownParentView.setVisibility(View.GONE);
                        }
                    });
                    synchronized (lock) {
                        countdownActive = false;
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                countdownValue--;
                try{
                    if(getActivity() != null && !getActivity().isFinishing()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Numbers below 4, that is 3 and lower, are drawn in red.
                                    if (countdownValue < 4) {
                                        countdownView.setTextColor(Color.RED);
                                    }
                                    countdownView.setText(Integer.toString(countdownValue));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ExceptionHandler().handleException(e,getActivity());
                                    countdownTimer.cancel();
                                }
                            }
                        });
                    } else {
                        // When the activity is gone the timer cancels itself, so onFinish never
                        // captures.
                        countdownTimer.cancel();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getActivity());
                }

                //Thread to hide the countdown view
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The text is cleared 800 ms after each tick, less than the 970 ms
                            // interval, so each number blinks before the next tick redraws it.
                            // Once countdownValue reaches 0, the whole countdown layout is hidden.
                            Thread.sleep(800);
                            try {
                                if(getActivity() != null && !getActivity().isFinishing()){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                countdownView.setText("");
                                                if(countdownValue == 0){
                                                    countdownParentView.setVisibility(View.INVISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                new ExceptionHandler().handleException(e,getActivity());
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                new ExceptionHandler().handleException(e,getActivity());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ExceptionHandler().handleException(e,getActivity());
                        }
                    }
                }).start();

            }
        };
        countdownTimer.start();
    }

    /**
     * Stops the preview view, stops and releases the given camera, then releases the held camera
     * and clears cameraDevice. Each step has its own try, so one failure does not block the
     * others. Passing null affects only the preview and the held camera.
     */
    private void releaseCamera(Camera tempCamera) {
        try {
            if (cameraPreview != null) {
                cameraPreview.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e,getActivity());
        }

        try {
            if (tempCamera != null) {
                tempCamera.stopPreview();
                tempCamera.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cameraDevice != null) {
            try {
                cameraDevice.release();
                cameraDevice = null;
            } catch (Exception e) {
                e.printStackTrace();
                new ExceptionHandler().handleException(e,getActivity());
            }

        }
    }

    /**
     * Handles INVALID_IMAGE, which ends the run with an invalid-image dialog once the user has
     * accepted. Also handles STOP_SERVICE, which stops the detection service and unregisters all
     * three receivers.
     */
    private class InvalidImageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.intent.action.INVALID_IMAGE")) {
                // The event is tracked with the SDK level and device brand before the
                // resultsLaunched check, so it is recorded even when it is then ignored.
                new GAEventTracker().trackGAEvent((Application)hostActivity.getApplication(), "InvalidImageDetected", String.valueOf(Build.VERSION.SDK_INT), Build.BRAND);
                if(resultsLaunched) return;
                failed = true;
                try{
                    // Stops the service and unregisters the render receiver and this receiver, so
                    // no further line steps or repeated invalid-image events arrive. The online
                    // receiver stays registered.
                    getActivity().stopService(serviceIntent);
                    getActivity().unregisterReceiver(renderResultReceiver);
                    getActivity().unregisterReceiver(invalidImageReceiver);
                }catch (Exception e) {

                }

                renderResultReceiver = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 500 ms until the user accepts, then waits 3 s more so the
                        // animation screen is visible before the dialog appears. It stops polling
                        // if the user rejects or the fragment is no longer added.
                        while (true){
                            if(!accepted){
                                try {
                                    if(rejected || !isAdded()) return;
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // A host lost during the wait is looked up again; without one, no
                                // dialog is shown.
                                if(hostActivity == null) hostActivity = getActivity();
                                if(hostActivity == null) return;
                                try{
                                    // The builder and the invalid_image view are made on the
                                    // polling thread; the dialog is created and shown on the UI
                                    // thread.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

                                    final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.invalid_image,null);
                                    builder.setView(dialogView);
                                    hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Dialog dialog = builder.create();
                                            TextView invalidButton = (TextView) dialogView.findViewById(R.id.invalidButton);
                                            invalidButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try{
                                                        // The button and the cancel listener below do the
                                                        // same thing: dismiss the dialog while the fragment
                                                        // is still added, then go back on the host.
                                                        if(dialog != null && dialog.isShowing() && !getActivity().isFinishing() && hostFragment != null && hostFragment.isAdded()){
                                                            dialog.dismiss();
                                                        }
                                                    }catch (Exception e) {

                                                    }


                                                    try{
                                                        hostActivity.onBackPressed();
                                                    }catch (Exception e) {

                                                    }

                                                }
                                            });

                                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {

                                                    try{
                                                        if(dialog != null && !getActivity().isFinishing() && hostFragment != null && hostFragment.isAdded()){
                                                            dialog.dismiss();
                                                        }
                                                    }catch (Exception e) {

                                                    }
                                                    try{
                                                        hostActivity.onBackPressed();
                                                    }catch (Exception e) {

                                                    }

                                                }
                                            });
                                            try{
                                                if(hostActivity != null && !hostActivity.isFinishing()) dialog.show();
                                            }catch (Exception e){
                                                ExceptionHandler.handleException(e,getContext());
                                            }

                                        }
                                    });

                                }catch (Exception e) {
                                    new ExceptionHandler().handleException(e,getContext());
                                }

                                // Polling ends once the dialog has been posted, whether or not
                                // building it succeeded.
                                break;
                            }
                        }

                    }
                }).start();
            }
            else if(intent.getAction().equals("android.intent.action.STOP_SERVICE")){
                try{
                    // A null context falls back to hostActivity. stopService is skipped when no
                    // capture has started the service yet.
                    if(hostActivity != null && context == null) context = hostActivity;
                    if(context != null){
                        if(serviceIntent != null)context.stopService(serviceIntent);
                        context.unregisterReceiver(renderResultReceiver);
                        context.unregisterReceiver(invalidImageReceiver);
                        context.unregisterReceiver(onlineResultReceiver);
                    }
                    renderResultReceiver = null;

                }catch (Exception e){
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,hostActivity,false);
                }
            }
        }
    }

    /**
     * Handles the online-mode outcomes: cancelled, report ready, connectivity error, and invalid
     * image reported by the service. Cancel, error and invalid image go back and then show a toast
     * about 50 ms later from a helper thread. A ready report waits for acceptance and then opens
     * the report screen.
     */
    class OnlineResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Caches the activity if it was not set, since every branch below goes through
            // hostActivity.
            if(hostActivity == null) hostActivity = getActivity();

            if(intent.getAction().equals("android.intent.action.ONLINE_PDF_CANCELLED")){
                try{
                    hostActivity.onBackPressed();
                    // CancelToastTask waits 50 ms on its own thread, so its toast is posted after
                    // onBackPressed has run.
                    new Thread(new CancelToastTask(CamActivityFragment.this,context)).start();
                }catch (Exception e){

                }

            }else if(intent.getAction().equals("android.intent.action.ONLINE_PDF_DISPLAY") || intent.getAction().equals("android.intent.action.ONLINE_IMAGE_DOWNLOADED")){
                // Ignored once the results activity is running. Otherwise all three receivers are
                // unregistered, including this one, so only the first ready broadcast is acted on.
                if(resultsLaunched) return;

                try{
                    hostActivity.stopService(serviceIntent);

                    hostActivity.unregisterReceiver(renderResultReceiver);
                    hostActivity.unregisterReceiver(invalidImageReceiver);
                    hostActivity.unregisterReceiver(onlineResultReceiver);

                }catch (Exception e) {

                }

                renderResultReceiver = null;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 600 ms until accepted and exits on reject; once accepted it
                        // waits 100 ms more.
                        while (true){
                            if(!accepted){
                                try {
                                    if(rejected) return;
                                    Thread.sleep(600);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if(hostActivity == null){
                                    return;
                                }

                                try{
                                    // The report is the fixed file "PalmistryReports/My Palm
                                    // Reading.html" under external storage, and only its path
                                    // string is passed to PalmistryReportActivity.
                                    final Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/PalmistryReports/My Palm Reading.html"));
                                    hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The report activity starts 200 ms later through a
                                            // Handler on the UI thread, and then the host is
                                            // finished.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Intent reportIntent = new Intent(getContext(), PalmistryReportActivity.class);
                                                        reportIntent.putExtra("path",uri.getPath());
                                                        startActivity(reportIntent);
                                                        hostActivity.finish();
                                                    } catch (Exception e) {
                                                        new ExceptionHandler().handleException(e,getActivity());
                                                    }
                                                }
                                            },200);

                                        }
                                    });

                                }catch (Exception e){
                                    new ExceptionHandler().handleException(e,getContext());
                                    return;
                                }

                                try {

                                    // Tracking runs right after posting, before the delayed launch
                                    // has happened; its failures are ignored.
                                    new ScreenTracker().trackScreen("PalmistryOnline", (Application)getActivity().getApplication());
                                    new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(),"ClickEvent","HandDetectionOnline","PalmistryOnlineDisplay");


                                } catch (Exception e) {

                                }

                                break;
                            }
                        }

                    }
                }).start();
            }else if(intent.getAction().equals("android.intent.action.ONLINE_ERROR")){
                // Ignored while the host is missing or finishing. Otherwise the host goes back,
                // and 50 ms later a long toast shows the connectivity error.
                if(hostActivity == null || hostActivity.isFinishing()) return;
                hostActivity.onBackPressed();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Thread.sleep(50);
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        Toast.makeText(context,getString(R.string.online_connectivity_error),Toast.LENGTH_LONG).show();
                                    }catch (Exception e){

                                    }

                                }
                            });



                        }catch (Exception e){
                            new ExceptionHandler().handleException(e,context);
                        }
                    }
                }).start();
            }
            else if(intent.getAction().equals("android.intent.action.INVALID_IMAGE1")){
                // InvalidErrorTask shows the broadcast's "PalmistryError" text as a long toast
                // after the back press.
                try{
                    hostActivity.onBackPressed();
                    (new Thread(new InvalidErrorTask(CamActivityFragment.this,context,intent))).start();
                }catch (Exception e){
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e,getContext());
                }

            }

        }
    }
}
