/*
 * Static helpers for Android bitmaps: loading and saving images in the app's cache or files
 * directory, copying and reading files, measuring brightness, contrast, density and average colour
 * over pixel neighbourhoods, and transforms such as mirroring, rotating, inverting, alpha and
 * scaling. The most involved path is setBitmap, which decodes a stored image, rotates it 90
 * degrees, loads point sets for up to four LineType values through FileUtils, paints each scaled
 * point in a per-line colour, and optionally crops the result. Several of the I/O helpers catch
 * their own exceptions, hand them to ExceptionHandler with the given Context, and return null or
 * false instead of throwing. The class has no fields, so calls share no state and need no
 * particular order.
 */
package com.belbera.astroguru.detection.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.FileUtils;
import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.LineUtils.LineType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BitmapUtils {


    /**
     * Private so the static helpers are used without creating an instance.
     */
    private BitmapUtils() {
    }


    /**
     * Returns true only after every byte is copied and both streams are closed; any exception is
     * reported through ExceptionHandler and leaves the result false.
     */
    public static boolean copyFile(File src, File dst,Context context) throws IOException {
        boolean status = false;
        try {

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each pass moves at most 1024
            // bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            status = true;

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler handler = new ExceptionHandler();
            handler.handleException(e,context);
        }
        return status;

    }


    /**
     * BitmapFactory returns null when the bytes are not a decodable image; a null array throws
     * here.
     */
    public static Bitmap decompressByteArray(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);

    }


    /**
     * Each row is cloned separately, so the copy's rows can be changed without touching the input,
     * and jagged row lengths are kept; a null row throws.
     */
    public static int[][] deepCopyIntMatrix(int[][] input) {
        if (input == null)
            return null;
        int[][] result = new int[input.length][];
        for (int r = 0; r < input.length; r++) {
            result[r] = input[r].clone();
        }
        return result;
    }


    /**
     * Whether the file existed or was actually deleted is not reported.
     */
    public static void deleteBitmapFromCache(String fileName, Context context){
        try{
            File dir = context.getCacheDir();
            File file = new File(dir, fileName);
            file.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Averages getBrightness over a (2*width+1) by (2*height+1) window centred on point, e.g.
     * width=1, height=1 covers 9 pixels.
     */
    public static float getAverageBrightness(Bitmap bitmap, Point point, int width, int height) {

        double cumSum = 0;
        int cumCount = 0;

        for (int i = width * -1; i <= width; i++) {
            // Hitting the right edge stops all remaining columns, since they lie further right.
            if (point.getX() + i >= bitmap.getWidth()) {
                break;
            }
            for (int j = height * -1; j <= height; j++) {
                // This break leaves only the row loop, so the next column is still scanned.
                if (point.getY() + j >= bitmap.getHeight()) {
                    break;
                }

                // Negative coordinates make getPixel throw; such pixels are skipped and not
                // counted.
                try {
                    cumSum += getBrightness(bitmap.getPixel(point.getX() + i, point.getY() + j));
                    cumCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If no pixel was counted this is 0.0/0, which gives NaN.
        return Double.valueOf(cumSum / cumCount).floatValue();
    }

    /**
     * Averages the RGB channels of a 2*radius square whose offsets run from -radius to radius-1,
     * e.g. radius 2 covers x-2..x+1 by y-2..y+1, 16 pixels.
     */
    public static int getAveragePixel(Point point, Bitmap bitmap, int radius) {

        float r = 0, g = 0, b = 0;
        int pixel, cum = 0;
        int average = 0;

        for (int i = radius * -1; i < radius; i++) {
            for (int j = radius * -1; j < radius; j++) {
                // Pixels outside the bitmap are skipped rather than clamped.
                if (point.getX() + i >= 0 && point.getY() + j >= 0
                        && point.getX() + i < bitmap.getWidth()
                        && point.getY() + j < bitmap.getHeight()) {
                    pixel = bitmap.getPixel(point.getX() + i, point.getY() + j);
                    // Dark pixels are left out so they do not pull the average colour toward
                    // black.
                    if (getBrightness(pixel) < ImageFrame.BLACK_THRESHOLD * 10) {
                        continue;
                    }
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    cum++;
                }
            }
        }

        if (cum == 0) {
            return 0;
        }
        // Example: two pixels (200,100,50) and (100,50,0) average to (150,75,25), packed below as
        // 0x964B19 with alpha bits left at zero.
        r = Math.round(r / cum);
        g = Math.round(g / cum);
        b = Math.round(b / cum);

        average = (int) r;
        average = (average << 8) + (int) g;
        average = (average << 8) + (int) b;

        return average;
    }

    /**
     * fromCache picks the context's cache directory; otherwise FileUtils.getFilesDir() is used,
     * falling back to the context's files directory when that is null.
     */
    public static Bitmap getBitmap(String path, Context applicationContext,
                                   boolean isMutable, boolean fromCache) {

        Bitmap bitmap = null;
        File dir = null;
        try {

            if(fromCache)
                dir = applicationContext.getCacheDir();
            else{
                if(FileUtils.getFilesDir() != null){
                    dir = FileUtils.getFilesDir();
                }else{
                    dir = applicationContext.getFilesDir();
                }

            }

            File f = new File(dir, path);
            FileInputStream fis = null;
            try {
                // A missing file only prints the trace here, leaving fis null for the decode
                // below.
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off inScaled keeps the decoded size equal to the stored pixel size instead
            // of scaling for screen density.
            options.inScaled = false;

            if (isMutable) {
                options.inMutable = true;
            }


            bitmap = BitmapFactory.decodeStream(fis, null, options);

            // Closing sits in its own try, so a failed close does not discard the decoded bitmap.
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {

            e.printStackTrace();
            ExceptionHandler handler = new ExceptionHandler();
            handler.handleException(e, applicationContext);
        }

        return bitmap;
    }

    /**
     * Unlike getBitmap, the directory always comes from FileUtils.getFilesDir() with no fallback;
     * a missing file goes to ExceptionHandler and the result is null.
     */
    public static Bitmap getBitmapFromFile(String path, Context applicationContext,
                                           boolean isMutable) {

        Bitmap bitmap = null;
        File dir = null;
        try {

            dir = FileUtils.getFilesDir();

            File f = new File(dir, path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            options.inMutable = isMutable;

            FileInputStream fis = new FileInputStream(f.getAbsolutePath());
            bitmap = BitmapFactory.decodeStream(fis, null, options);

            fis.close();

        } catch (Exception e) {
            e.printStackTrace();

            ExceptionHandler handler = new ExceptionHandler();
            handler.handleException(e, applicationContext);
        }

        return bitmap;
    }

    /**
     * Weighted sum of the 0..1 channel values using luminance weights that add up to 1, so the
     * result lies in 0..1; alpha is ignored. Pure green gives 0.7152, white gives 1.0.
     */
    public static double getBrightness(int color) {

        double red = ((color >> 16) & 0xff) / 255f;
        double green = ((color >> 8) & 0xff) / 255f;
        double blue = (color & 0xff) / 255f;

        double brightness = 0.2126 * red + 0.7152 * green + 0.0722 * blue;

        return brightness;
    }

    public static byte[] getByteArray(Drawable drawable) {
        // Only a BitmapDrawable is accepted; any other Drawable throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparency is lost in the returned bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Returns a screen point: x is the display width times a factor chosen from how far the camera
     * size's aspect ratio falls below 16:9, y is 50.5% of the display height, or 33% in portrait.
     */
    public static Point getCenter(Context applicationContext, boolean portrait, Camera.Size size) {

        Point centerPoint;
        android.graphics.Point outsize;

        Display display = ((WindowManager) applicationContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        outsize = new android.graphics.Point();
        display.getSize(outsize);

        int cx = outsize.x;
        int cy = outsize.y;

        float factor = 0.5f;

        try {
            // A null size or zero height keeps the default factor 0.5.
            if (size != null && size.height > 0) {
                // 1.7777778 is 16/9. Example: a 640x480 size gives 1.3333, da about 0.444, so
                // factor 0.62 and a 1080-wide display yields cx 669.
                double da = 1.7777778f - ((float) size.width / size.height);
                if (da > 0.05) {
                    if (da > .3)
                        factor = (float) (0.5 + 0.12);
                    else if (da > .05)
                        factor = (float) (0.5 + 0.06);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cx = (int) (cx * factor);

        centerPoint = new Point(cx, (int) (cy * 0.505));

        if (portrait) {
            centerPoint = new Point(cx, (int) (cy * 0.33));
        }

        return centerPoint;
    }

    /**
     * Compares hue only, as the absolute difference in degrees; it does not wrap, so hues 350 and
     * 10 give 340, and saturation and value are ignored.
     */
    public static double getColorDiff(int color1, int color2) {

        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];

        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);

        return Math.abs(hsv1[0] - hsv2[0]);

    }

    /**
     * Returns the population standard deviation of brightness over pixels that are neither at or
     * below BLACK_THRESHOLD nor exactly opaque white.
     */
    public static double getContrast(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int pixel;
        double brightness;

        int cum = 0;
        double brightSum = 0;

        double[][] brights = new double[width][];

        for (int i = 0; i < width; i++) {
            brights[i] = new double[height];
            for (int j = 0; j < height; j++) {

                pixel = bitmap.getPixel(i, j);

                if (getBrightness(pixel) <= ImageFrame.BLACK_THRESHOLD || pixel == Color.WHITE) {
                    // -1 marks an excluded pixel; real brightness is never negative, so it cannot
                    // clash with a measured value.
                    brights[i][j] = -1;
                    continue;
                }

                brightness = getBrightness(pixel);
                brights[i][j] = brightness;
                brightSum += brightness;
                cum++;
            }
        }

        // With no counted pixels this is 0/0 and the returned contrast is NaN.
        double average = brightSum / cum;
        brightSum = 0;
        double diff;

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {

                if (brights[i][j] == -1) {
                    continue;
                }

                diff = brights[i][j] - average;
                brightSum += Math.pow(diff, 2);

            }
        }

        double std = Math.sqrt(brightSum / cum);

        return std;
    }


    /**
     * Counts lit pixels in the 2*radius square around point, then divides by the area spanned only
     * by columns and rows that contain a lit pixel. Example: radius 2 with 3 lit pixels in one
     * column over 3 rows gives 3/(1*3) = 1.0.
     */
    public static float getDensity(Bitmap bitmap, Point point, int radius) {
        int lit = 0, pixel;
        boolean lineLit;

        int height = radius * 2, width = height;

        for (int x = point.getX() - radius; x < point.getX() + radius; x++) {
            lineLit = false;

            for (int y = point.getY() - radius; y < point.getY() + radius; y++) {
                // The square must lie inside the bitmap; getPixel throws otherwise and nothing
                // here catches it.
                pixel = bitmap.getPixel(x, y);

                if (getBrightness(pixel) > ImageFrame.BLACK_THRESHOLD) {
                    lineLit = true;
                    lit++;
                }
            }

            if (!lineLit) {
                width--;
            }
        }

        // Second pass over rows to count empty rows; lit pixels were already counted in the column
        // pass.
        for (int y = point.getY() - radius; y < point.getY() + radius; y++) {
            lineLit = false;

            for (int x = point.getX() - radius; x < point.getX() + radius; x++) {
                pixel = bitmap.getPixel(x, y);

                if (getBrightness(pixel) > ImageFrame.BLACK_THRESHOLD) {
                    lineLit = true;
                }
            }

            if (!lineLit) {
                height--;
            }
        }

        // When no pixel is lit, width and height are both 0 and the float division gives NaN.
        return (float) lit / (width * height);
    }

    /**
     * Returns 1 minus HSV saturation, so greys, white and black give 1 and fully saturated colours
     * give 0; the HSV value is not used.
     */
    public static double getNormalBrightness(int color) {

        float[] hsv = new float[3];
        double bright;

        Color.colorToHSV(color, hsv);
        bright = 1 - hsv[1];

        return bright;
    }

    /**
     * The output keeps the source size, so any angle other than a multiple of 180 degrees clips
     * the corners of the rotated image.
     */
    public static BitmapDrawable getRotatedDrawable(Context context, int resId, float rotation) {
        // Create blank bitmap of equal size which will be used to rotate the icon
        Resources resources = context.getResources();
        Bitmap bmp = BitmapFactory.decodeResource(resources, resId);
        Bitmap resizedBitmap = Bitmap
                .createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        // DENSITY_NONE stops drawBitmap from rescaling the source for screen density.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // Rotate icon by angle gradus
        canvas.rotate(rotation, bmp.getWidth() / 2, bmp.getHeight() / 2);
        canvas.drawBitmap(bmp, 0, 0, null);

        // Return Rotated drawable
        return new BitmapDrawable(resources, resizedBitmap);
    }

    /**
     * Replaces each pixel in place with the inverse of its channel mean as opaque grey, e.g.
     * (30,60,90) has mean 60 and becomes 195; the bitmap must be mutable for setPixel.
     */
    public static void invertColor(Bitmap bitmap) {

        int color;
        int invert;

        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                color = bitmap.getPixel(i, j);
                color = Color.red(color) + Color.green(color) + Color.blue(color);
                invert = 255 - (color / 3);

                bitmap.setPixel(i, j, Color.argb(255, invert, invert, invert));
            }
        }
    }

    /**
     * The bitmap takes the view's current size, so a view not yet laid out has size 0 and
     * createBitmap throws.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.draw(c);
        return b;
    }

    public static Bitmap mirrorBitmap(Bitmap srcBitmap, Context context) {

        Bitmap bitmap = null;
        try {

            Matrix matrix = new Matrix();

            // A -1 x scale flips horizontally; createBitmap places the transformed pixels back
            // inside the new bitmap's bounds.
            matrix.preScale(-1, 1);
            Bitmap dstBmp = Bitmap.createBitmap(srcBitmap, 0, 0,
                    srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, false);
            bitmap = dstBmp;

        } catch (Exception e) {

            ExceptionHandler handler = new ExceptionHandler();
            handler.handleException(e, context);
        }

        return bitmap;

    }

    /**
     * Writes a JPEG through FileUtils.createTemporaryFile; a null context returns at once without
     * saving.
     */
    public static void saveBitmapToCache(Bitmap bitmap, String path, Context applicationContext, int quality, boolean fromCache){

        if (applicationContext == null) {
            return;
        }

        try {
            // The passed bitmap is not compressed directly; a copy in the same config is written
            // instead.
            bitmap = bitmap.copy(bitmap.getConfig(), false);

            File f = FileUtils.createTemporaryFile(path, "", applicationContext, fromCache);
            FileOutputStream out = new FileOutputStream(f);
            // Zero or negative quality means full quality, 100.
            if(quality <= 0)
                quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();

            ExceptionHandler handler = new ExceptionHandler();
            handler.handleException(e, applicationContext);
        }
    }

    /**
     * Saves at quality 100.
     */
    public static void saveBitmapToCache(Bitmap bitmap, String path, Context applicationContext, boolean fromCache){

        saveBitmapToCache(bitmap, path, applicationContext, 100, fromCache);
    }

    /**
     * path is first checked as a path of its own; only if that file exists is it deleted and the
     * target switched to the same name under the context's files directory, otherwise path is
     * written as given.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String path, Context applicationContext) {

        String dir = applicationContext.getFilesDir().toString();
        File f = new File(path);
        if (f.exists()) {
            f.delete();
            f = new File(dir, path);
            Log.e("file exist", f + ",Bitmap= " + path);
        }

        try {
            OutputStream fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("file", "" + f);

        // The File is returned even when writing failed, since the exception is only printed.
        return f;
    }


    public static Bitmap scaleDown(Bitmap realImage, int width, int height,
                                   boolean filter) {
        // filter selects bilinear filtering; the target size can be larger as well as smaller.
        Bitmap bitmap = Bitmap.createScaledBitmap(realImage, width, height,
                filter);
        return bitmap;
    }

    /**
     * Works on a mutable ARGB_8888 copy, so the original is unchanged; DST_IN multiplies each
     * pixel's alpha by value/255, e.g. value 128 turns alpha 255 into about 128.
     */
    public static Bitmap setAlpha(Bitmap original, int value) {
        Bitmap mutateBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(mutateBitmap);
        // Only the low 8 bits of value are used, placed in the alpha byte of the drawn colour.
        c.drawColor((value & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return mutateBitmap;
    }

    public static Bitmap setBitmap(Activity applicationContext, String path,
                                   LineType lineType, float scaleFactor, float shiftY, float cropFactor,
                                   float hFactor, float vFactor,
                                   boolean all, boolean saved) {

        Bitmap bitmap = null;
        try {

            File dir = null;
            // Same directory choice as getBitmap when not reading from cache.
            if(FileUtils.getFilesDir() != null){
                dir = FileUtils.getFilesDir();
            }else{
                dir = applicationContext.getFilesDir();
            }

            File f = new File(dir, path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            options.inMutable = true;

            FileInputStream fis = new FileInputStream(f.getAbsolutePath());
            bitmap = BitmapFactory.decodeStream(fis, null, options);

            fis.close();

            Matrix m = new Matrix();
            // Rotating 90 degrees swaps width and height; stored points are painted in the rotated
            // coordinates.
            m.postRotate(90);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

            Map<String, Set<Point>> pointsList = new HashMap<String, Set<Point>>();

            // The margins set the pixel block painted for each point, starting from the whole
            // parts of the scale factors, e.g. hFactor 2.7 gives 2 columns.
            int marginX = (int) hFactor, marginY = (int) vFactor;
            // Saved points use this prefix and FileUtils.getSavedPoints; current points use
            // "current_" and FileUtils.getPoints.
            String suffx = "saved_";
            // With "all" set, the cases fall through to load every following line too
            switch (lineType) {
                // With all true, starting at LIFE_LINE loads all four lines, while starting at
                // HEART_LINE loads only heart and head lines.
                case LIFE_LINE:

                    File lifelineFile = new File(dir, (saved? suffx : "current_") + LineType.LIFE_LINE.name());
                    Set<Point> lifeline = saved ? FileUtils.getSavedPoints(lifelineFile, applicationContext) : FileUtils.getPoints(lifelineFile, applicationContext
                    );
                    pointsList.put(LineType.LIFE_LINE.name(), lifeline);

                    if (!all) {
                        break;
                    }

                case FATE_LINE:
                    File fatelineFile = new File(dir, (saved? suffx : "current_") + LineType.FATE_LINE.name());
                    Set<Point> fateline = saved ? FileUtils.getSavedPoints(fatelineFile, applicationContext) : FileUtils.getPoints(fatelineFile, applicationContext);
                    pointsList.put(LineType.FATE_LINE.name(), fateline);

                    if (!all) {
                        break;
                    }

                case HEART_LINE:

                    File heartlineFile = new File(dir, (saved? suffx : "current_") + LineType.HEART_LINE.name());
                    Set<Point> heartline = saved ? FileUtils.getSavedPoints(heartlineFile, applicationContext) : FileUtils.getPoints(heartlineFile, applicationContext);
                    pointsList.put(LineType.HEART_LINE.name(), heartline);

                    if (!all) {
                        break;
                    }

                case HEAD_LINE:

                    File headlineFile = new File(dir, (saved? suffx : "current_") + LineType.HEAD_LINE.name());
                    Set<Point> headline = saved ? FileUtils.getSavedPoints(headlineFile, applicationContext) : FileUtils.getPoints(headlineFile, applicationContext);
                    pointsList.put(LineType.HEAD_LINE.name(), headline);
                    break;

            }

            int x, y, color;
            // ex is never cleared, so once a setPixel fails the handler runs again after every
            // later point.
            Exception ex = null;
            for (String mType : pointsList.keySet()) {

                for (Point point : pointsList.get(mType)) {
                    // Example: x 3 with hFactor 1.25 gives fx 3.75, so x is 3 and the 0.75
                    // fraction sets marginX to 2 below.
                    Float fx = point.getX() * hFactor;
                    Float fy = point.getY() * vFactor;

                    x = fx.intValue();
                    y = fy.intValue();

                    // Each line type gets its own colour; LIFE_LINE takes the final else.
                    if (mType.equals(LineType.HEAD_LINE.name()))
                        color = Color.parseColor("#00C853");
                    else if (mType.equals(LineType.HEART_LINE.name()))
                        color = Color.parseColor("#F44336");
                    else if (mType.equals(LineType.FATE_LINE.name()))
                        color = Color.parseColor("#fc50b8");
                    else
                        color = Color.parseColor("#4db6ac");

                    // Once set to 2, the margin stays 2 for every later point and line type.
                    if (fx - x > 0.6f) {
                        marginX = 2;
                    }
                    for (int i = 0; i < marginX; i++) {

                        // Blocks that reach the right or bottom edge are cut short rather than
                        // shifted inside.
                        if (x + i >= bitmap.getWidth()) {
                            break;
                        }

                        if (fy - y > 0.6f) {
                            marginY = 2;
                        }
                        for (int j = 0; j < marginY; j++) {

                            if (y + j >= bitmap.getHeight()) {
                                break;
                            }

                            // Negative coordinates throw here; the failure is recorded in ex and
                            // painting goes on.
                            try {
                                bitmap.setPixel(x + i, y + j, color);

                            } catch (Exception e) {
                                e.printStackTrace();
                                ex = e;
                            }
                        }
                    }

                    if (ex != null) {

                        ExceptionHandler handler = new ExceptionHandler();
                        handler.handleException(ex, applicationContext);
                    }
                }

            }


            // Crops scaleFactor of the width from the left, shiftY of the height from the top and
            // cropFactor from the bottom. Example: 1000x2000 with 0.1, 0.05, 0.1 keeps x 100, y
            // 100, 900x1700; cropFactor alone does not trigger a crop.
            if (scaleFactor > 0 || shiftY > 0) {
                bitmap = Bitmap.createBitmap(bitmap,
                        (int) (bitmap.getWidth() * scaleFactor),
                        (int) (bitmap.getHeight() * shiftY),
                        (int) (bitmap.getWidth() * (1 - scaleFactor)),
                        (int) (bitmap.getHeight() * (1 - shiftY - cropFactor)));
            }



        } catch (Exception e) {
            // On any failure the last assigned bitmap is returned, which may be null or painted
            // but uncropped.
            e.printStackTrace();

            ExceptionHandler handler = new ExceptionHandler();
            handler.handleException(e, applicationContext);
        }

        return bitmap;
    }

    /**
     * Draws text on the given bitmap in place, so it must be mutable, and returns that same
     * bitmap.
     */
    public static Bitmap writeOverBitmap(Bitmap bitmap, String text, Context context, Point shift) {

        float dpi = context.getResources().getDisplayMetrics().scaledDensity;

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(true);
        paint.setColor(Color.parseColor("#6D4C41"));
        // Ten scaled pixels, e.g. scaledDensity 2.0 gives a 20 px text size.
        int textSize = (int) (10 * dpi);
        paint.setTextSize(textSize);
        paint.setShadowLayer(.7f, 0, .5f, Color.WHITE);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres the text from its measured bounds before the optional shift is added.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        if (shift != null) {
            x += shift.getX();
            y += shift.getY();
        }

        canvas.save();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The 270-degree turn about the centre makes the text read bottom to top; save and restore
        // keep the rotation from affecting later drawing.
        canvas.rotate(270, width / 2, height / 2);

        canvas.drawText(text, x, y, paint);
        canvas.restore();

        return bitmap;
    }

    /**
     * Returns the file's lines joined by '\n' with no trailing newline, or "" when the file is
     * missing; the platform default charset is used.
     */
    public String readFromFile(File file) {

        String txtmessage = "";

        try {
            FileInputStream fImgIn = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fImgIn);

            try {

                BufferedReader br = new BufferedReader(reader, 8192);

                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    line = br.readLine();
                    if (line != null) {
                        sb.append('\n');
                    }
                }
                txtmessage = sb.toString();

                reader.close();
                fImgIn.close();
                br.close();

            } catch (IOException e) {

                e.printStackTrace();
            }

        } catch (FileNotFoundException e1) {

            e1.printStackTrace();
        }

        return txtmessage;

    }

    /**
     * Returns true only when opening, printing and closing all finish without an exception.
     */
    public boolean writeToFile(File file, String message) {
        boolean isSaved = false;
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fOut);
            pw.print(message);
            pw.flush();
            pw.close();
            fOut.close();
            isSaved = true;
        } catch (Exception e) {

            e.printStackTrace();
            Log.i("Saving text", e.getMessage());
        }

        return isSaved;
    }

}
