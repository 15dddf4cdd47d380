package com.belbera.astroguru.detection.utils;

import android.content.Context;
import android.util.Log;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.FileUtils;
import com.belbera.astroguru.detection.impl.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes and Reads Cluster Points from json file
 *
 */
public class NonSerializedPointUtil {

    /**
     * Failures are logged and passed to the ExceptionHandler but not rethrown, so callers of
     * writeToFile always get the file back even when nothing was written.
     */
    private static void writeStringToFile(String data, File file, Context context){
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // Uses the platform default charset, so files must be read back with the same
            // encoding.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(data);
            outputStreamWriter.flush();
            // The writer is closed before the stream it wraps; closing the writer closes the
            // stream too, and the second close has no further effect.
            outputStreamWriter.close();
            outputStream.close();
        }
        catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
            new ExceptionHandler().handleException(e,context);
        }
    }

    /**
     * Create point from json
     *
     * @param object json
     * @return Point
     * @throws JSONException if json is invalid
     */
    public static Point getPointFromObject(JSONObject object) throws JSONException{
        // All three keys are required; a missing or non-integer key throws JSONException and
        // aborts the whole read in getPoints.
        int x = object.getInt("x");
        int y = object.getInt("y");
        int pixel = object.getInt("pixel");
        Point point = new Point (x,y,pixel);
        return point;
    }

    /**
     * Reads points from json
     *
     * @param filePath json file path to read from
     * @return Returns an unordered set of points
     */
    public static Set<Point> getPoints(File filePath, Context context) throws Exception{
        try{
            // A HashSet drops any points that compare equal, so duplicate entries in the file
            // collapse into one.
            Set<Point> points = new HashSet<>();
            String PointsString = FileUtils.readFromFile(filePath,context);
            JSONArray pointsArray = new JSONArray(PointsString);
            for (int i = 0; i < pointsArray.length(); i++) {
                JSONObject row = pointsArray.getJSONObject(i);
                Point point = getPointFromObject(row);
                points.add(point);
            }
            return points;
        }
        catch (Exception e){
            // The stack trace is printed and the same exception is rethrown, so a bad file
            // surfaces to the caller as an error rather than an empty set.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes points to json file
     *
     * @param points Points to write in the json file
     * @param filePath Cache File path to write to
     * @param context application context
     * @return Returns the cache json file
     * @throws JSONException if points are invalid
     */
    public static File writeToFile(Set<Point> points, File filePath,Context context) throws JSONException {
        // Each point becomes an object with keys x, y and pixel, the same keys getPointFromObject
        // reads back.
        JSONArray json = new JSONArray();
        for (Point point: points) {
            JSONObject pointJson = new JSONObject();
            pointJson.put("x",point.x);
            pointJson.put("y",point.y);
            pointJson.put("pixel",point.pixel);
            json.put(pointJson);
        }
        // An empty set writes "[]", which getPoints reads back as an empty set.
        writeStringToFile(json.toString(),filePath, context);
        return filePath;
    }
}
