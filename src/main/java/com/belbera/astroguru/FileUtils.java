/*
 * Reads and writes files in app storage, mostly sets of Point for drawn lines. File locations come
 * from a static directory override when setFilesDir has set one, and otherwise from the context's
 * internal files directory. savePoints writes point sets with Java serialization. They are read
 * back either through NonSerializedPointUtil or by deserializing, depending on a shared preference
 * flag. The methods that touch files catch their own failures, report them through
 * ExceptionHandler and return a fallback value instead of throwing.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.util.Log;

import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.LineUtils;
import com.belbera.astroguru.detection.utils.NonSerializedPointUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class FileUtils {

    /**
     * Optional override of the storage directory, shared by all callers because it is static; null
     * means each caller falls back to its context's files directory.
     */
    private static File filesDir;

    /**
     * Returns an empty file named part followed by ext, e.g. part "photo" and ext ".jpg" give
     * photo.jpg. It goes in the cache directory when isCache is true, otherwise in the override or
     * the internal files directory. Despite the throws clause, failures are reported rather than
     * thrown, and null comes back only if the failure happens before the File object is built.
     */
    public static File createTemporaryFile(String part, String ext, Context context, boolean isCache) throws Exception {
        File tempFile = null;
        try {
            File tempDir;
            if (isCache) {
                tempDir = context.getCacheDir();
            } else {
                if (getFilesDir() != null) tempDir = getFilesDir();
                else tempDir = context.getFilesDir();
            }
            tempFile = new File(tempDir, part.concat(ext));
            if (!tempFile.exists())
                Log.d("Creating file: ", "" + tempFile.createNewFile());
            else {
                // An existing file is deleted and recreated so the caller gets it empty.
                tempFile.delete();
                tempFile.createNewFile();
            }
            Log.d("LOCAL_STORAGE", tempFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler eh = new ExceptionHandler();
            eh.handleException(e, context);
        }
        return tempFile;
    }

    public static File getFilesDir() {
        return filesDir;
    }

    /**
     * Builds a Line from the file named saved_ or current_ followed by the enum constant's name,
     * e.g. a saved line whose type has name() A reads saved_A. Saved files go through
     * getSavedPoints, which honours the format flag; current files are read only through
     * NonSerializedPointUtil. On failure the freshly built Line is returned with no points added.
     */
    public static Line getLine(LineUtils.LineType lineType, Context applicationContext, boolean isSaved) {
        Line line = new Line();
        try {
            File file = new File(getFilesDir() != null ? getFilesDir() : applicationContext.getFilesDir(), (isSaved ? "saved_" : "current_") + lineType.name());
            line.addPoints(isSaved ? getSavedPoints(file, applicationContext) : getPoints(file, applicationContext));
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler eh = new ExceptionHandler();
            eh.handleException(e, applicationContext);
        }
        return line;
    }

    /**
     * Never returns null: a missing line or point set yields a new empty set that is not tied to
     * the line.
     */
    public static Set<Point> getPoints(Line line) {
        return line != null && line.getPoints() != null ? line.getPoints() : new HashSet<>();
    }

    @SuppressWarnings("unchecked")
    public static Set<Point> getSavedPoints(File file, Context context) {
        Set<Point> existingPoints = new HashSet<>();
        // Preference file Mydata, key newSaveFormat, default false. When it is set, points are
        // read in the newer format; otherwise the file is deserialized as a Java object holding
        // the set.
        if (context.getSharedPreferences("Mydata", 0).getBoolean("newSaveFormat", false)) {
            try {
                existingPoints = NonSerializedPointUtil.getPoints(file, context);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler eh = new ExceptionHandler();
                eh.handleException(e, context);
            }
        } else {
            try {
                FileInputStream fi = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fi);
                // Only the Set part of this cast is checked at runtime; element types are not
                // checked here and must match what savePoints wrote.
                existingPoints = (Set<Point>) ois.readObject();
                ois.close();
                fi.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ExceptionHandler eh = new ExceptionHandler();
                eh.handleException(e, context);

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler eh = new ExceptionHandler();
                eh.handleException(e, context);
            }
        }
        // Returns an empty set when the file is missing or cannot be read.
        return existingPoints;
    }

    /**
     * Reads a file from the app's private files by name as UTF-8 and parses it as a JSON array.
     * Returns null for a null context, a missing file or text that is not a JSON array.
     */
    public static JSONArray loadJSONData(String fileName, Context activityContext) {
        if (activityContext == null)
            return null;
        try {
            FileInputStream inputStream = activityContext.openFileInput(fileName);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                // A read error partway through is reported as fatal but not rethrown, so whatever
                // was read so far is still handed to the parser below.
                ExceptionHandler eh = new ExceptionHandler();
                eh.handleException(e, activityContext);
            } finally {
                inputStream.close();
            }

            String jsonString = writer.toString();
            return new JSONArray(jsonString);
        } catch (Exception e) {
            ExceptionHandler eh = new ExceptionHandler();
            // Open and parse failures are reported as non-fatal.
            eh.handleException(e, activityContext, false);
        }
        return null;
    }

    //Read text from file
    public static String readFromFile(File fileName, Context activityContext) {

        // Lines are joined with no separator, so a file with lines "a" and "b" reads as "ab". A
        // missing or unreadable file yields an empty string.
        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(fileName);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();

        } catch (FileNotFoundException e) {
            // A missing file is only logged, not sent to the reporting services.
            Log.e("login activity", "File not found: " + e.toString());
        } catch (Exception e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            ExceptionHandler eh = new ExceptionHandler();
            eh.handleException(e, activityContext);
        }

        return ret;
    }

    /**
     * Writes the line's points with Java serialization, the format getSavedPoints reads when the
     * newSaveFormat flag is off; a null line or point set writes an empty set. Returns the set
     * written, or null if writing failed.
     */
    public static Set<Point> savePoints(File file, Line l, Context cxt) {
        try {
            FileOutputStream fo = new FileOutputStream(file);

            ObjectOutputStream oos = new ObjectOutputStream(fo);
            Set<Point> points = l != null && l.getPoints() != null ? l.getPoints() : new HashSet<Point>();

            oos.writeObject(points);

            oos.flush();
            oos.close();
            return points;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler eh = new ExceptionHandler();
            eh.handleException(e, cxt);
        }
        return null;
    }

    /**
     * Call this before the other methods to redirect their files; passing null restores the
     * per-context default.
     */
    public static void setFilesDir(File filesDir) {
        FileUtils.filesDir = filesDir;
    }

    /**
     * Reads points in the newer format regardless of the preference flag, and returns an empty set
     * on failure.
     */
    public static Set<Point> getPoints(File file, Context context) {
        Set<Point> existingPoints = new HashSet<Point>();

        try {
            existingPoints = NonSerializedPointUtil.getPoints(file, context);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler eh = new ExceptionHandler();
            eh.handleException(e, context);
        }

        return existingPoints;
    }
}
