/*
 * Static camera helpers: two capability checks on a Camera's parameters, both forced to false by
 * one shared static flag, and a routine that clears image pixels wherever a mask bitmap has a
 * marker color. The masking decodes the image at half size, rotates and stretches the mask to
 * match, and splits the rows among three threads that each run filterRows on their own band. It
 * then waits for the threads and turns the result back into bytes through BitmapUtils.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.belbera.astroguru.detection.utils.BitmapUtils;

import java.util.List;

public class CameraUtils {
    /**
     * When true, both isAutoFocusSupported and hasFlash return false without querying the camera.
     */
    private static boolean disableAutoFocus = false;

    public static boolean isAutoFocusSupported(Camera cam, Context context) {
        if (cam == null || disableAutoFocus) {
            return false;
        }
        try {
            Camera.Parameters params = cam.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            // Only FOCUS_MODE_AUTO counts; a camera offering only other focus modes gives false.
            return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler exception = new ExceptionHandler();
            ExceptionHandler.handleException(e, context, false);
        }
        return false;
    }

    public static boolean hasFlash(Camera cam, Context context) {
        if (cam == null || disableAutoFocus) {
            return false;
        }
        try {
            Camera.Parameters params = cam.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes == null) {
                return false;
            }
            // Only FLASH_MODE_ON counts as having a flash, and a null mode list means no flash.
            for (String flashMode : flashModes) {
                if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler exception = new ExceptionHandler();
            ExceptionHandler.handleException(e, context, false);
        }
        return false;
    }

    public static boolean isDisableAutoFocusAndAutoFocus() {
        return disableAutoFocus;
    }

    public static void setDisableAutoFocusAndAutoFocus(boolean value) {
        disableAutoFocus = value;
    }


    public static byte[] filterByteArrayWithBitmap(byte[] data, Bitmap blackMask) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inScaled = false;
        // A sample size of 2 halves each dimension, so a 2000x1500 image decodes to 1000x750.
        options.inSampleSize = 2;
        final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        // The mask is rotated 270 degrees and then stretched without filtering to the decoded
        // size, so mask and image pixels correspond one to one.
        final Bitmap scaled = Bitmap.createScaledBitmap(Bitmap.createBitmap(blackMask, 0, 0, blackMask.getWidth(), blackMask.getHeight(), matrix, false), decoded.getWidth(), decoded.getHeight(), false);


        // Each thread takes one horizontal third: for a height of 750 the bands are rows 0-249,
        // 250-499 and 500-749, and integer division puts any remainder in the last band.
        Thread t1 = new Thread(new Runnable() {

            public void run() {
                filterRows(decoded, scaled, 0, 0, decoded.getHeight() / 3, decoded.getWidth());
            }
        });

        Thread t2 = new Thread(new Runnable() {

            public void run() {
                filterRows(decoded, scaled, decoded.getHeight() / 3, 0, decoded.getHeight() * 2 / 3, decoded.getWidth());
            }
        });

        Thread t3 = new Thread(new Runnable() {

            public void run() {
                filterRows(decoded, scaled, decoded.getHeight() * 2 / 3, 0, decoded.getHeight(), decoded.getWidth());
            }
        });


        t1.start();
        t2.start();
        t3.start();

        try {
            // Each join waits at most 20 seconds, so the method returns within about a minute even
            // if a thread stalls.
            t1.join(20000);
        } catch (InterruptedException e) {
        }

        try {
            t2.join(20000);
        } catch (InterruptedException e) {
        }

        try {
            t3.join(20000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] array = BitmapUtils.getByteArrayFromBitmap(decoded);
        try {
            // Both bitmaps are recycled once the byte array exists, so neither can be drawn or
            // read afterwards.
            decoded.recycle();
            scaled.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    // Clears pixels of the decoded image where the mask has the marker color
    private static void filterRows(Bitmap decoded, Bitmap blackMask, int row1, int row2, int row3, int row4) {
        // The outer loop walks x from row2 to row4 and the inner loop walks y from row1 to row3,
        // matching getPixel(x, y). A pixel matches when each mask channel is within 9 of red 84,
        // green 28 and blue 147, and a match sets the image pixel to 0.
        for (int i = row2; i < row4; i++)
            for (int j = row1; j < row3; j++) {
                int pixel = blackMask.getPixel(i, j);

                if (Math.abs(Color.red(pixel) - 84) < 10 && Math.abs(Color.blue(pixel) - 147) < 10 && Math.abs(Color.green(pixel) - 28) < 10) {
                    decoded.setPixel(i, j, 0);
                }

            }
    }
}
