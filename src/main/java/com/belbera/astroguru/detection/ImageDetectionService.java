/*
 * Runs a started background job that reads hand.jpg, may screen it with a hand model, rotates and
 * rescales it to about 350 by 622, sharpens its edges with Canny and GPU filters, and then locates
 * the palm region and a set of dark candidate pixels. Unless online mode is on, LineDetector then
 * supplies the head, heart, fate and life lines. Each line's points go to a temporary file, its
 * validity goes into the static validLines flags, and its type goes onto lineQueue. A receiver
 * registered at the start waits for START_DISPLAY and starts a thread that shows the processed
 * bitmap and then broadcasts one animation per queued line. In offline mode the worker thread
 * blocks until that display thread sets finished, and onDestroy sets stopped, which both threads
 * check before further work or broadcasts.
 */
package com.belbera.astroguru.detection;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.FileUtils;
import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.LineDetector;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.detection.utils.CannyEdgeDetector;
import com.belbera.astroguru.detection.utils.LineUtils;
import com.belbera.astroguru.detection.utils.NonSerializedPointUtil;
import com.belbera.astroguru.ml.ModelLoader;
import com.belbera.astroguru.utils.PalmistryOnlineHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

/**
 * Work happens on the IntentService worker thread in onHandleIntent, while the display sequence
 * runs on a thread started by AcceptBroadcastReceiver. The two coordinate only through instance
 * fields.
 */
public class ImageDetectionService extends IntentService {

    /**
     * Same literal that broadcastIntent puts in the "file" extra and that saveBitmapToCache uses
     * as the cache name.
     */
    public static final String PIC = "pic";

    /**
     * Indexed 0 head, 1 heart, 2 fate, 3 life. A new all-false array is made for each handled
     * intent and filled as each line passes checkIfValidLine.
     */
    private static boolean[] validLines;
    /**
     * Holds (x, y) positions in the resized image. findDarkPixelCandidates clears and refills it,
     * findDarkPixelsParallel removes the entries it judges darkest, and the rest goes to
     * LineDetector.
     */
    private static List<Pair<Integer, Integer>> darkPixels = new ArrayList<>();
    /**
     * Same fractions that measurePalmBounds applies directly to the bitmap width for maxWidth and
     * minWidth.
     */
    public static final double MAX_WIDTH_FACTOR = 0.73;
    public static final double MIN_WIDTH_FACTOR = 0.15;

    /**
     * IntentService uses this name for its worker thread.
     */
    public ImageDetectionService() {
        super("ImageDetection");
    }

    /**
     * Returns the array itself, so a caller sees flags that are still being set during a run.
     */
    public static boolean[] getLines() {
        return validLines;
    }

    public static void setLines(boolean[] lines) {
        validLines = lines;
    }


    /**
     * Created and registered at the start of onHandleIntent, and unregistered in onDestroy.
     */
    private BroadcastReceiver acceptReceiver;
    /**
     * Passed as the prefix to createTemporaryFile together with a LineType name for each detected
     * line's point file.
     */
    public static final String LINE_FILE_STRING = "current_";
    public static final String LINE_FILE_SAVED_STRING = "saved_";

    protected void applyOperations(int[][] pixels, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = pixels[x][y];
            }
        }
    }

    /**
     * The action is "android.intent.action." plus intentType, and the "file" extra names the
     * cached bitmap. stopped is tested again right before sending because onDestroy can set it
     * while this runs on a background thread.
     */
    public void broadcastIntent(String intentType, Intent i) {
        if (stopped)
            return;

        i.setAction("android.intent.action." + intentType);
        i.putExtra("file", "pic");

        if (!stopped)
            sendBroadcast(i);
    }

    /**
     * Picks the size call each API level offers. Below 12 it computes rowBytes times height, for
     * example 400 times 50 gives 20000 for a 100x50 ARGB_8888 bitmap. From 19 on,
     * getAllocationByteCount can exceed the pixel byte count when a larger buffer is reused.
     */
    @SuppressLint("NewApi")
    protected int byteSizeOf(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < 12)
            return bitmap.getRowBytes() * bitmap.getHeight();
        if (Build.VERSION.SDK_INT < 19)
            return bitmap.getByteCount();
        return bitmap.getAllocationByteCount();
    }

    /**
     * Builds a column-major grid indexed [x][y], with width arrays each of height length, through
     * one getPixel call per pixel. For a 350x622 image that is 217,700 calls. setBitmap expects
     * the same [x][y] order.
     */
    protected int[][] getByteArray(Bitmap bitmap) {
        int[][] imagePixelMatrix = new int[bitmap.getWidth()][];
        for (int i = 0; i < bitmap.getWidth(); i++) {
            imagePixelMatrix[i] = new int[bitmap.getHeight()];
            for (int j = 0; j < bitmap.getHeight(); j++) {
                imagePixelMatrix[i][j] = bitmap.getPixel(i, j);
            }
        }

        return imagePixelMatrix;
    }

    /**
     * The service is only driven through started intents, so any bind attempt gets this exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Filled by onHandleIntent only after each line's file is written, and drained front-first by
     * the display thread. That thread reads it only once displayBitmap is set, which happens after
     * this list is created.
     */
    private List<LineUtils.LineType> lineQueue;
    /**
     * Always false in this class and passed unchanged to LineDetector.
     */
    private boolean reversed; //Hand reversed for lineDetection logic
    /**
     * The "Mydata" store, holding CurrentScanIsLeft and the INVALID_IMAGE_COUNT rejection counter.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Stays null until the pipeline reaches the mirroring step. The display thread polls it once a
     * second before starting the slide.
     */
    private Bitmap displayBitmap;
    /**
     * For a left hand this flag makes createTransformedBitmap mirror the image, reflects every
     * detected line, mirrors displayBitmap, and makes the display thread recycle displayBitmap
     * after the slide.
     */
    private boolean isLeft;


    /**
     * Computed from the original size: ratioX is originalHeight / 350 and ratioY is originalWidth
     * / 622. For a 4000x3000 photo that gives 8.571 and 6.431. They are also sent as imgRatioX and
     * imgRatioY.
     */
    private float ratioX;
    private float ratioY;

    /**
     * Holds the original size until createTransformedBitmap has used it as the source region, then
     * the resized size, which reflectLine uses as the mirroring width.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * When true the image also goes to PalmistryOnlineHelper, and local line detection and the
     * finished wait are skipped.
     */
    private boolean onlineMode;
    /**
     * Receives the hand model's single score, at [0][0].
     */
    private float[][] modelOutput = new float[1][1];


    //canny edge detector
    private CannyEdgeDetector detector = new CannyEdgeDetector();

    /**
     * On START_DISPLAY it starts a thread with two phases. First it waits for displayBitmap,
     * caches it, broadcasts the "slide" animation and pauses 4.1 s. Then it takes line types from
     * lineQueue in order, one animation broadcast each, until four have been handled or stopped is
     * set. Setting finished at the end releases the wait in onHandleIntent.
     */
    public class AcceptBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("AcceptBroadcastReceiver intent received: " + System.currentTimeMillis());
            if (intent.getAction().equals("android.intent.action.START_DISPLAY")) {

                new Thread(new Runnable() {
                    public void run() {

                        // The loop exits after one successful pass. It repeats only while
                        // displayBitmap is still null, sleeping 1 s each time.
                        int pics = 0;
                        while (pics < 1) {


                            if (displayBitmap == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, getBaseContext());
                                }
                            } else {
                                // Cached under "pic", the name that broadcastIntent puts in the
                                // "file" extra. The base context is used when present, otherwise
                                // the application context.
                                BitmapUtils.saveBitmapToCache(displayBitmap, "pic", getBaseContext() != null ? getBaseContext() : getApplicationContext(), false);
                                // showHand is false for the slide, so it shows the image alone.
                                broadcastResult(false, "slide");

                                pics++;
                                try {
                                    // Keeps the slide as the only broadcast for 4.1 s before line
                                    // handling starts.
                                    Thread.sleep(4100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, getBaseContext());
                                }

                                // A right hand's displayBitmap is processedBitmap itself, so it is
                                // recycled only on the left-hand path.
                                if (isLeft) {
                                    try {
                                        displayBitmap.recycle();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        new ExceptionHandler();
                                        ExceptionHandler.handleException(e, getApplication());

                                    }
                                }
                            }
                        }

                        // lines counts queue entries handled. Four entries are queued per offline
                        // run, so the loop normally ends after all of them, and it checks
                        // lineQueue every 700 ms while the queue is empty.
                        int lines = 0;
                        while (lines < 4 && !stopped) {
                            if (lineQueue.size() > 0) {

                                while (lineQueue.size() > 0) {
                                    // HEAD_LINE is queued first, so this extra 5.8 s delays the
                                    // first animation. With the slide pause that makes about 9.9 s
                                    // from the slide broadcast to the head animation, and each
                                    // later line follows 3.5 s after the previous one.
                                    if (lineQueue.get(0) == LineUtils.LineType.HEAD_LINE) {
                                        try {
                                            Thread.sleep(5800);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            new ExceptionHandler();
                                            ExceptionHandler.handleException(e, getBaseContext());
                                        }
                                    }

                                    if (lineQueue.size() > 0) {
                                        try {
                                            // animateLineAsync broadcasts on its own thread, so
                                            // the pauses here set the spacing. The entry is
                                            // removed only after its broadcast thread has been
                                            // started.
                                            animateLineAsync(lineQueue.get(0));
                                            lineQueue.remove(0);

                                        } catch (Exception e) {
                                            new ExceptionHandler();
                                            ExceptionHandler.handleException(e, getApplication());

                                        }
                                    }
                                    lines++;
                                    try {
                                        Thread.sleep(3500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        new ExceptionHandler();
                                        ExceptionHandler.handleException(e, getBaseContext());
                                    }
                                }
                            } else {
                                try {
                                    Thread.sleep(700);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e, getBaseContext());
                                }

                            }
                        }

                        // Releases the polling loop at the end of the offline branch in
                        // onHandleIntent.
                        finished = true;
                    }
                }).start();
            }
        }

    }


    /**
     * Set only in onDestroy. It is checked between pipeline stages, before every broadcast and in
     * the display loop, so no further stage starts and nothing is sent once the service is being
     * destroyed.
     */
    private boolean stopped = false;

    /**
     * stopped is set first so both threads stop at their next check. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and that is ignored here.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        try {
            unregisterReceiver(acceptReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
        stopSelf();
    }

    /**
     * Starts false and is set only by the display thread. Nothing here resets it.
     */
    private boolean finished = false;
    /**
     * Built by findDarkPixelCandidates from the mean blue channel only. averageBrightness is its
     * brightness and serves as the threshold in darkenPixels.
     */
    private int averageColor;
    private double averageBrightness;


    /**
     * Stages must keep this order. The palm bounds feed the pivot, the pivot and minHeight feed
     * the candidate search, and averageBrightness from that search is read by
     * findDarkPixelsParallel. Any exception ends the whole run in the outer catch.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        try {
            // Registered before any processing, so a START_DISPLAY sent while the image is still
            // being processed is still caught.
            acceptReceiver = new AcceptBroadcastReceiver();
            IntentFilter intentFilter1;
            intentFilter1 = new IntentFilter("android.intent.action.START_DISPLAY");
            // Registers the receiver so that your service will listen for broadcasts
            registerReceiver(acceptReceiver, intentFilter1);

            // Reset for each intent, before the receiver's thread can reach lineQueue.
            validLines = new boolean[4];
            lineQueue = new ArrayList<>();

            reversed = false;
            isLeft = intent.getBooleanExtra("isLeft", false);

            try {
                // commit writes synchronously, so the hand side is stored before processing
                // begins. A failure here is logged and processing continues.
                prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("CurrentScanIsLeft", isLeft);
                prefsEditor.commit();
            } catch (Exception e) {
                ExceptionHandler.handleException(e, getApplication());
                e.printStackTrace();
            }

            // A shared static threshold. measurePalmBounds compares brightness against 5 and 10
            // times this value, that is 0.1 and 0.2.
            ImageFrame.BLACK_THRESHOLD = 0.02;
            onlineMode = intent.getBooleanExtra("PalmistryOnlineMode", false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            //get the image bitmap
            File file = FileUtils.getFilesDir() != null ? FileUtils.getFilesDir() : getFilesDir();
            file = new File(file, "hand.jpg");

            // Decodes full pixels, and with inScaled false no density scaling is applied, so the
            // bitmap matches the file's dimensions.
            options.inJustDecodeBounds = false;

            options.inScaled = false;


            Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // A failed decode is reported as an exception, then the service stops itself and
            // returns. The receiver stays registered until onDestroy.
            if (originalBitmap == null) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                if (originalBitmap == null) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(new Exception("Null bitmap received in Service"), getApplication());
                    stopSelf();
                    return;
                }
            }

            //check for validity
            Log.d("ImageDetectionService","checking for validity");
            // A rejected image has already triggered the INVALID_IMAGE broadcast inside
            // validateHandImage.
            if (!validateHandImage(originalBitmap))
                return;

            if (onlineMode) {
                // The server request is made in addition. Local processing still continues up to
                // the line detection branch.
                PalmistryOnlineHelper.getResultFromServer(this, originalBitmap, isLeft, getApplication());
            }
            imageHeight = originalBitmap.getHeight();
            imageWidth = originalBitmap.getWidth();

            System.out.println("InitWidthHeight: " + imageWidth + " : " + imageHeight);
            // Rotation by 90 degrees swaps the axes, so the original height is divided by ratioX
            // to become about 350 wide, and the original width is divided by ratioY to become
            // about 622 tall.
            ratioX = imageHeight / 350.0f;
            ratioY = imageWidth / 622.0f;

            System.out.println("InitRatio: " + ratioX + " : " + ratioY);

            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            //scale the image
            final Bitmap originalResized = createTransformedBitmap(originalBitmap, ratioX, ratioY, matrix, true);
            //update image dimensions
            imageWidth = originalResized.getWidth();
            imageHeight = originalResized.getHeight();


            // Stays empty at API 18 and below, or when Canny throws. In those cases
            // blendEdgeResult is skipped or fails on the first index and is caught.
            int[] cannyResult = {};

            if (Build.VERSION.SDK_INT > 18) {
                try {
                    detector.setLowThreshold(1.5f);
                    detector.setHighThreshold(4f);

                    // The detector works on a copy, which is recycled afterwards, so
                    // originalResized stays usable for the candidate search and LineDetector.
                    Bitmap inputBitmap = originalResized.copy(originalResized.getConfig(), false);

                    detector.setSourceImage(inputBitmap);
                    cannyResult = detector.process(getApplicationContext());
                    inputBitmap.recycle();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getApplicationContext());
                    e.printStackTrace();
                }
            }


            //apply gpu filters
            GPUImage image = new GPUImage(this);

            // Filter chain: gamma 1.3, contrast 1.15, Sobel edges, a 90/10 blend with the Canny
            // result, then a 0.05 Gaussian blur. Each pass feeds its output to the next.
            image.setFilter(new GPUImageGammaFilter(1.3f));
            processedBitmap = image.getBitmapWithFilterApplied(originalResized);

            image.setFilter(new GPUImageContrastFilter(1.15f));
            processedBitmap = image.getBitmapWithFilterApplied(processedBitmap);


            image.setFilter(new GPUImageSobelEdgeDetection());
            processedBitmap = image.getBitmapWithFilterApplied(processedBitmap);

            if (Build.VERSION.SDK_INT > 18) {
                // Writes into processedBitmap in place. It assumes processedBitmap has the same
                // size as originalResized and matches cannyResult's length.
                blendEdgeResult(originalResized, cannyResult);
            }


            image.setFilter(new GPUImageGaussianBlurFilter(0.05f));
            processedBitmap = image.getBitmapWithFilterApplied(processedBitmap);

            if (stopped) {
                return;
            }

            // When the first value is not -1 it counts wristLength steps from the top. Otherwise
            // the palm top falls back to 42% of the height.
            com.belbera.astroguru.base.Pair<Integer, Integer> palmBox = LineDetector.setOutline(processedBitmap);

            //set validity metrics for line detection
            isValid(originalResized);


            // The division is on ints, so a height of 622 gives 15, not 15.55.
            double wristLength = processedBitmap.getHeight() / 40;

            // With the fallback, 622 gives 261. The call below then passes (int)(261 - 2.5), which
            // is 258.
            int palmTop = palmBox.getFirst() != -1 ? (int) (palmBox.getFirst() * wristLength) : (int) (processedBitmap.getHeight() * 0.42);
            // Sets minWidth, maxWidth, minHeight and maxHeight, which every later step depends on.
            measurePalmBounds(processedBitmap, (int) (palmTop - wristLength / 6.0));


            // The pivot is centred between the width bounds and sits a third of the way down the
            // height bounds. For a width of 350 the bounds are 52 and 255, so ux is 153. For
            // heights 258 to 500, uy is 258 + 81, which is 339.
            int ux = (maxWidth + minWidth) / 2;//to top
            int uy = (int) ((double) minHeight + (double) (maxHeight - minHeight) * 0.335);//to top




            Point topPivot = new Point(ux, uy);


            long start = System.currentTimeMillis();
            // Runs on the unfiltered resized image, and sets averageBrightness, which
            // findDarkPixelsParallel uses next.
            findDarkPixelCandidates(originalResized, topPivot);
            long end = System.currentTimeMillis();

            System.out.println("TopRatio minheight; " + ((float) minHeight / (float) processedBitmap.getHeight()) + " : maxHeight: " + ((float) maxHeight / (float) processedBitmap.getHeight()) + " : minwidth: " + ((float) minWidth / (float) processedBitmap.getWidth()) + " : maxWidth: " + ((float) maxWidth / (float) processedBitmap.getWidth()));

            // Changes candidate pixels of processedBitmap in place and removes the darkest ones
            // from darkPixels.
            findDarkPixelsParallel(processedBitmap, Color.rgb(150, 150, 150));

            // Taken at this point, after the dark-pixel edits. The later contrast step assigns its
            // result to processedBitmap, not to displayBitmap.
            if (isLeft) {
                displayBitmap = BitmapUtils.mirrorBitmap(processedBitmap, getApplicationContext());
            } else {
                displayBitmap = processedBitmap;
            }

            // Both values are sampled around the pivot, within a seventh of the palm width (and of
            // the height for brightness).
            float originalBrightness = BitmapUtils.getAverageBrightness(processedBitmap, topPivot, ((maxWidth - minWidth) / 7), ((maxHeight - minHeight) / 7));
            System.out.println("Orgin brightness = " + originalBrightness);
            float density = BitmapUtils.getDensity(processedBitmap, topPivot, ((maxWidth - minWidth) / 7));
            System.out.println("Density = " + density);

            //We now have brightness as well as DarkPixelCandidate map selected        

            if (originalBrightness > 0.017) {
                float value = Double.valueOf(1.0 + (originalBrightness - 0.017) * 1.21).floatValue();
                if (originalBrightness > 0.08) {
                    value += ((double) (originalBrightness - 0.08)) * 0.161;
                }

                if (density > 0.49) {
                    value += (density - 0.49) * 0.1261;
                }

                System.out.println("Contrast = " + value);
                image.setFilter(new GPUImageContrastFilter(value));
                processedBitmap = image.getBitmapWithFilterApplied(processedBitmap);
            }

            if (stopped) {
                return;
            }

            // The [x][y] grid of the final filtered image, handed to LineDetector.
            pixelGrid = getByteArray(processedBitmap);

            if (stopped) {
                return;
            }
            if (!onlineMode) {
                //detect lines
                LineDetector lineDetector = new LineDetector(pixelGrid, originalResized, processedBitmap.getWidth(), processedBitmap.getHeight(), minWidth, maxWidth, minHeight, maxHeight, topPivot, reversed, palmBox, darkPixels);


                if (stopped) {
                    return;
                }
                Line headLine = lineDetector.getHeadLine();
                // Detection ran on the image mirrored in createTransformedBitmap, so a left hand's
                // line is reflected across imageWidth. This matches displayBitmap, which is
                // mirrored back as well.
                if (isLeft)
                    LineUtils.reflectLine(headLine, imageWidth, getApplicationContext());
                // Each valid line sets its flag in validLines, indexed by line type. Its points
                // are written to a file whether or not the line passes this check.
                if (LineUtils.checkIfValidLine(headLine, 5)) {
                    validLines[0] = true;
                }
                File headFile = FileUtils.createTemporaryFile(LINE_FILE_STRING, LineUtils.LineType.HEAD_LINE.name(), getApplicationContext(), false);
                NonSerializedPointUtil.writeToFile(FileUtils.getPoints(headLine), headFile, getApplicationContext());
                if (stopped) {
                    return;
                }

                // Queued only after its point file exists, so the display thread never animates a
                // line before its file is written.
                lineQueue.add(LineUtils.LineType.HEAD_LINE);

                Line heartLine = lineDetector.getHeartLine();
                if (isLeft)
                    LineUtils.reflectLine(heartLine, imageWidth, getApplicationContext());
                if (LineUtils.checkIfValidLine(heartLine, 5)) {
                    validLines[1] = true;
                }
                File heartFile = FileUtils.createTemporaryFile(LINE_FILE_STRING, LineUtils.LineType.HEART_LINE.name(), getApplicationContext(), false);
                NonSerializedPointUtil.writeToFile(FileUtils.getPoints(heartLine), heartFile, getApplicationContext());
                if (stopped) {
                    return;
                }

                lineQueue.add(LineUtils.LineType.HEART_LINE);

                Line fateLine = lineDetector.getFateLine();
                if (isLeft)
                    LineUtils.reflectLine(fateLine, imageWidth, getApplicationContext());
                if (LineUtils.checkIfValidLine(fateLine, 5)) {
                    validLines[2] = true;
                }
                File fateFile = FileUtils.createTemporaryFile(LINE_FILE_STRING, LineUtils.LineType.FATE_LINE.name(), getApplicationContext(), false);
                NonSerializedPointUtil.writeToFile(FileUtils.getPoints(fateLine), fateFile, getApplicationContext());
                if (stopped) {
                    return;
                }

                lineQueue.add(LineUtils.LineType.FATE_LINE);

                Line lifeLine = lineDetector.getLifeLine();
                if (isLeft)
                    LineUtils.reflectLine(lifeLine, imageWidth, getApplicationContext());
                if (LineUtils.checkIfValidLine(lifeLine, 5)) {
                    validLines[3] = true;
                }
                File lifeFile = FileUtils.createTemporaryFile(LINE_FILE_STRING, LineUtils.LineType.LIFE_LINE.name(), getApplicationContext(), false);
                NonSerializedPointUtil.writeToFile(FileUtils.getPoints(lifeLine), lifeFile, getApplicationContext());
                if (stopped) {
                    return;
                }

                lineQueue.add(LineUtils.LineType.LIFE_LINE);

                // Released only after all four line getters have been called on the detector that
                // received it.
                originalResized.recycle();


                // In offline mode the worker waits here for the display thread. IntentService
                // stops itself once onHandleIntent returns, and onDestroy would then set stopped
                // and cut off the animations.
                while (!finished) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        new ExceptionHandler();
                        ExceptionHandler.handleException(e, getBaseContext());
                    }
                }
            } else {
                try {
                    // Online mode holds the worker for 12 s, then returns.
                    Thread.sleep(12000);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getApplication());

        }
    }

    /**
     * Indexed [x][y] and assigned just before line detection.
     */
    private int[][] pixelGrid;
    /**
     * Start at -1 and are filled in by measurePalmBounds. minHeight is only taken from the scan
     * while it is still -1.
     */
    private int minWidth = -1;
    private int minHeight = -1;
    private int maxHeight = -1;

    private int maxWidth = -1;

    private Bitmap processedBitmap;

    /**
     * Writes an [x][y] grid back pixel by pixel. The bitmap must be mutable and no larger than the
     * grid.
     */
    protected void setBitmap(int[][] pixels, Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.setPixel(x, y, pixels[x][y]);
            }
        }
    }

    /**
     * Only runs the check on API above 23 with a loaded model, otherwise it returns true. A score
     * below 0.05 counts as a rejection, and consecutive rejections are counted in
     * INVALID_IMAGE_COUNT. Counts 1, 2, 4, 5, 7 and 9 broadcast INVALID_IMAGE and return false.
     * Counts 3, 6, 8 and 10 pass without resetting the counter. Any score of 0.05 or more resets
     * it to 0.
     */
    private boolean validateHandImage(Bitmap bitmap) {
        Log.d("ImageDetectionService","validting model: "+ (ModelLoader.handModelInterpreter == null));
        //check if the image is relevant hand model
        if (Build.VERSION.SDK_INT > 23 && ModelLoader.handModelInterpreter != null) {
            try {

                // The model input is a 50x50 scaled copy, recycled once it has been turned into
                // the input buffer.
                Bitmap scaledBitmap = BitmapUtils.scaleDown(bitmap, 50, 50, false);
                ByteBuffer buffer = ModelLoader.convertBitmapToByteBuffer(scaledBitmap, 50, 50);

                scaledBitmap.recycle();
                ModelLoader.handModelInterpreter.run(buffer, modelOutput);
                System.out.println("Result value: " + modelOutput[0][0]);
                if (modelOutput[0][0] < 0.05) {
                    int count = prefs.getInt("INVALID_IMAGE_COUNT", 0);
                    prefsEditor.putInt("INVALID_IMAGE_COUNT", ++count);
                    prefsEditor.commit();

                    if (count > 1) {
                        if (count > 4) {
                            if (count % 2 == 0) {
                                //do nothing and proceed
                                return true;
                            }
                        } else if (count % 3 == 0) {
                            //do nothing and proceed
                            return true;
                        }
                    }
                    sendBroadcast(new Intent("android.intent.action.INVALID_IMAGE"));
                    return false;
                } else {
                    prefsEditor.putInt("INVALID_IMAGE_COUNT", 0);
                    prefsEditor.commit();
                }
            } catch (Exception e) {
                // Exceptions and Errors from the model are logged, and the method then falls
                // through to return true.
                ExceptionHandler.handleException(e, getApplicationContext());
                e.printStackTrace();
            } catch (Error e) {
                ExceptionHandler.handleError(e, getApplicationContext());
            }
        }
        return true;
    }


    /**
     * Caches the bitmap under "pic" before sending, so the image that the "file" extra names
     * exists when receivers get the intent.
     */
    public void broadcastIntent(String intentType, Bitmap bitmap) {
        if (stopped)
            return;

        Intent i = new Intent();
        i.setAction("android.intent.action." + intentType);
        i.putExtra("file", "pic");
        BitmapUtils.saveBitmapToCache(bitmap, "pic", getBaseContext() != null ? getBaseContext() : getApplicationContext(), false);

        if (!stopped)
            sendBroadcast(i);
        System.out.println("Broadcast sent!!!!@");
    }

    /**
     * Splits darkPixels at its midpoint into two subList views, for example 1001 entries split
     * into 500 and 501, and processes each on its own thread. The views are backed by darkPixels,
     * so removeAll runs only after both joins, each limited to 20 s.
     */
    private void findDarkPixelsParallel(final Bitmap bitmap, int
            grey) {

        // Synchronized because both threads add to it.
        final List<Pair<Integer, Integer>> pixelProject = Collections.synchronizedList(new ArrayList<Pair<Integer, Integer>>());
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                darkenPixels(bitmap, darkPixels.subList(0, darkPixels.size() / 2), pixelProject);
            }
        });
        Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {

                darkenPixels(bitmap, darkPixels.subList(darkPixels.size() / 2, darkPixels.size()), pixelProject);
            }
        });
        t1.start();
        t2.start();

        try {
            t1.join(20000);
        } catch (InterruptedException e) {

        }
        try {
            t2.join(20000);
        } catch (InterruptedException e) {

        }
        darkPixels.removeAll(pixelProject);
    }


    /**
     * Skips pixels less than 40 rows below minHeight and leaves them in darkPixels. A pixel whose
     * brightness times 8 is below averageBrightness is marked for removal. Any other pixel has
     * each channel scaled by 1.8 and capped at 160, so 50 becomes 90 and 100 becomes 160.
     */
    private void darkenPixels(Bitmap bitmap, List<Pair<Integer, Integer>> pixelsChunk, List<Pair<Integer, Integer>> pixelProject) {
        if (!pixelsChunk.isEmpty()) {
            System.out.println("Average brightness: " + averageBrightness);
            for (Pair<Integer, Integer> pair : pixelsChunk) {
                try {
                    if (pair.second - minHeight < 40) {
                        continue;
                    }
                    int pixel = bitmap.getPixel(pair.first, pair.second);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    int r = Color.red(pixel);
                    double brightness = BitmapUtils.getBrightness(b);
                    if (brightness * 8.0 < averageBrightness) {
                        pixelProject.add(pair);
                    } else {
                        r *= 1.8;
                        g *= 1.8;
                        b *= 1.8;
                        // The compound multiply truncates back to int, so 85 becomes 153.
                        bitmap.setPixel(pair.first, pair.second, Color.rgb(r >= 160 ? 160 : r, g >= 160 ? 160 : g, b >= 160 ? 160 : b));
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(new Exception("SetDarkPixelException", e), getApplicationContext());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fixes the width bounds at 15% and 73% of the width, then scans rows from 40% to 10/11 of the
     * height (248 to 565 for 622) over columns 9.86% to 81.6% (34 to 285 for 350).
     */
    private void measurePalmBounds(Bitmap bitmap, int topTop) {


        int w = bitmap.getWidth(), h = bitmap.getHeight();

        //search region
        double regionTop = (double) h * 0.4;
        int yStart = (int) regionTop;
        maxWidth = (int) ((double) w * 0.73);
        minWidth = (int) ((double) w * 0.15);

        for (int y = yStart; y < h * 10 / 11; y++) {
            int count = 0;
            for (int x = (int) ((double) w * 0.0986); x < (double) w * 0.816; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Pixels at or below 5 times BLACK_THRESHOLD are ignored, and a row counts only
                // from its third brighter pixel onward.
                if (BitmapUtils.getBrightness(pixel) <= (5 * ImageFrame.BLACK_THRESHOLD)) {
                    continue;
                }

                count++;
                if (count <= 2) {
                    continue;
                }

                // minHeight becomes the first qualifying row. maxHeight tracks 95% of the last row
                // with a pixel above 10 times the threshold. If no row qualifies, both keep their
                // earlier values, -1 on first use.
                if (minHeight == -1) {
                    minHeight = y;
                }
                if (BitmapUtils.getBrightness(pixel) > (10 * ImageFrame.BLACK_THRESHOLD)) {
                    maxHeight = (int) ((double) y * 0.95);
                }
            }
        }

        // When topTop is below the top fifth, minHeight becomes (2 × regionTop + topTop) / 3. For
        // height 622 and topTop 258 that is (497.6 + 258) truncated to 755, then divided by 3 to
        // give 251.
        if (topTop != -1 && topTop > bitmap.getHeight() / 5)
            minHeight = ((int) (regionTop * 2.0 + (double) topTop)) / 3;

        System.out.println("Palm ratio: " + (((double) maxWidth - (double) minWidth) / ((double) maxHeight - (double) minHeight)));

    }

    /**
     * Scans x from 21% to 67% of the width and y from minHeight + 40 to 72% of the height. It
     * buckets each non-zero-brightness pixel by (int)(250 × brightness), with brightness 1 put in
     * 249. It then selects the darkest cumulative group of pixels.
     */
    private void findDarkPixelCandidates(Bitmap bitmap, Point topPivot) {
        darkPixels.clear();

        int yStart = minHeight + 40, xStart = (int) ((double) bitmap.getWidth() * 0.21), yEnd = (int) ((double) bitmap.getHeight() * 0.72), xEnd = (int) ((double) bitmap.getWidth() * 0.67);
        Map<Integer, List<Pair<Integer, Integer>>> projectionMap = new HashMap<>();

        int length = (xEnd - xStart) * (yEnd - yStart);
        int r = 0, g = 0, b = 0;
        int index = 0;
        for (int i = xStart; i < xEnd; i++) {
            for (int j = yStart; j < yEnd; j++) {
                // With pivot (153, 339) and minWidth 52, this skips x above 183.6 below row 339,
                // and the next check skips x below 119 below row 355.95.
                if (i > topPivot.getX() * 1.2 && j > topPivot.getY()) {
                    //skip the area right of and below the pivot
                    continue;
                }
                if (i < (minWidth + 2 * topPivot.getX()) / 3 && j > topPivot.getY() * 1.05) {
                    continue;
                } //skip the area left of and below the pivot

                int pixel = bitmap.getPixel(i, j);
                int key;

                double brightness = BitmapUtils.getNormalBrightness(pixel);

                if (brightness == 0) {
                    continue;
                }
                r += Color.red(pixel);
                b += Color.blue(pixel);
                g += Color.green(pixel);
                index++;
                if (brightness != 1) {
                    key = (int) (250.0 * (brightness));
                } else {
                    key = 249;
                }

                if (projectionMap.get(key) == null) {
                    projectionMap.put(key, new ArrayList<Pair<Integer, Integer>>());
                }


                projectionMap.get(key).add(new Pair<Integer, Integer>(i, j));
            }
        }

        // If no pixel qualified, index is 0 and this division throws ArithmeticException, which
        // ends the run in onHandleIntent's catch.
        r = r / index;
        g = g / index;
        b = b / index;

        Color.rgb(r, g, b);

        // Only the mean blue channel goes into averageColor.
        averageColor = Color.rgb(0, 0, b);

        averageBrightness = BitmapUtils.getBrightness(averageColor);

        List<Pair<Integer, Integer>> list = new ArrayList<>(), modifyList = new ArrayList<>();
        int toChange = 0;
        // Walks buckets from darkest up, adding each one to list. A snapshot is kept whenever list
        // holds more than index/15 and fewer than index/6 pixels while buckets from i + 3 upward
        // hold over 30% of index. For 30000 pixels that means 2000 to 5000 collected with more
        // than 9000 ahead. The search stops after the fifth snapshot, and the last snapshot taken
        // becomes darkPixels.
        for (int i = 0; i < 249; i++) {
            if (projectionMap.containsKey(i)) {
                int count = projectionMap.get(i).size();

                list.addAll(projectionMap.get(i));

                int nextCount = 0;
                for (int j = i + 3; j < 250; j++) {
                    if (projectionMap.containsKey(j)) {
                        nextCount += projectionMap.get(j).size();
                    }
                }
                System.out.println("DarkPixelIndex: " + i + " count: " + count + " totalSize: " + index + "pixelsTillNow: " + list.size() + " : sizeAhead: " + nextCount);

                if (list.size() > index / 15 && list.size() < index / 6 && nextCount > 3 * index / 10) {
                    System.out.println("Index: " + i + " count: " + count + " totalSize: " + length + "pixelsTillNow: " + list.size());
                    modifyList = new ArrayList<>(list);
                    toChange++;
                    if (toChange > 4) {
                        break;
                    }
                }
            }
        }

        darkPixels.addAll(modifyList);
    }

    /**
     * The loop variable named y runs over the width and x over the height. cannyResult is read
     * row-major as width × row + column. Each channel becomes (9 × processed + canny) / 10, so 200
     * and 255 give 205.
     */
    private void blendEdgeResult(Bitmap inputBitmap, int[] cannyResult) {
        try {
            for (int y = 0; y < inputBitmap.getWidth(); y++) {
                for (int x = 0; x < inputBitmap.getHeight(); x++) {
                    int cannyPixel = cannyResult[inputBitmap.getWidth() * x + y];
                    int processedPixel = this.processedBitmap.getPixel(y, x);
                    int pr = Color.red(processedPixel);
                    int pg = Color.green(processedPixel);
                    int pb = Color.blue(processedPixel);


                    int newR = ((9 * (pr) + Color.red(cannyPixel)) / 10);
                    newR = newR > 255 ? 255 : (newR < 0 ? 0 : newR);

                    int newG = ((9 * (pg) + Color.green(cannyPixel)) / 10);
                    newG = newG > 255 ? 255 : (newG < 0 ? 0 : newG);

                    int newB = ((9 * (pb) + Color.blue(cannyPixel)) / 10);
                    newB = newB > 255 ? 255 : (newB < 0 ? 0 : newB);

                    this.processedBitmap.setPixel(y, x, Color.rgb(newR, newG, newB));
                }
            }
        } catch (Exception e) {
            // An out-of-range index, such as the empty array left by a failed Canny run, stops
            // blending at that pixel. The pixels already blended stay changed.
            ExceptionHandler.handleException(e, getApplicationContext());
            e.printStackTrace();
        }
    }

    /**
     * Scales x by 1/ratioX and y by 1/ratioY after the rotation already in matrix. The negative x
     * scale for a left hand also mirrors it. The source region is imageWidth by imageHeight, so
     * these must match originalBitmap.
     */
    private Bitmap createTransformedBitmap(Bitmap originalBitmap, float ratioX, float ratioY, Matrix matrix, boolean filter) {
        // postScale changes the caller's matrix in place, after the rotation it already holds.
        if (matrix == null)
            matrix = new Matrix();

        if (isLeft) {
            matrix.postScale(-1 / ratioX, 1 / ratioY);
        } else {
            //scale to required dimesions
            matrix.postScale(1 / ratioX, 1 / ratioY);
        }
        // For a 4000x3000 source with ratios 8.571 and 6.431, the output is about 350 wide and 622
        // tall.
        return Bitmap.createBitmap(originalBitmap, 0, 0, imageWidth, imageHeight, matrix, filter);
    }

    private boolean isValid(Bitmap bitmap) {
        return true;
    }

    /**
     * Broadcasts on a separate thread so the display loop's pauses are not lengthened. LIFE_LINE
     * maps to alongY, FATE_LINE to alongYFateLine, HEART_LINE to alongXNeg, and any other type,
     * here HEAD_LINE, to alongX.
     */
    private void animateLineAsync(final LineUtils.LineType line) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (line == LineUtils.LineType.LIFE_LINE) {
                        broadcastResult(true, "alongY");
                    } else if (line == LineUtils.LineType.FATE_LINE) {
                        broadcastResult(true, "alongYFateLine");
                    } else if (line == LineUtils.LineType.HEART_LINE) {
                        broadcastResult(true, "alongXNeg");
                    } else {
                        broadcastResult(true, "alongX");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getBaseContext());
                }
            }
        });
        t.start();
    }

    /**
     * Every result intent is marked interim and carries ratioX and ratioY, the scale factors from
     * the original image to the resized one. broadcastIntent adds the RENDER_IMAGE_INTENT action
     * and the "file" extra.
     */
    private void broadcastResult(boolean showHand, String animation) {
        try {
            System.out.println("Broadcasting result");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("isInterim", true);
            resultIntent.putExtra("showHand", showHand);
            resultIntent.putExtra("animation", animation);
            resultIntent.putExtra("imgRatioX", ratioX);
            resultIntent.putExtra("imgRatioY", ratioY);

            if (!stopped) {
                broadcastIntent("RENDER_IMAGE_INTENT", resultIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getBaseContext());
        }
    }

}
