/*
 * Builds a QualitiesAdapter that lists a zodiac sign's qualities, each with a name, a description
 * and an icon. getQualitiesAdapter first maps quality names to drawables by reading the asset
 * qualityNames.txt, where line i holds comma-separated names that all share the icon
 * getIconForIndex(i) returns. It then takes the sign's quality list from the local database for
 * the current language, or from an HTTP request when the database has none, and hands it to
 * buildAdapter. buildAdapter refills three static parallel lists through populateQualities and
 * copies them into the adapter, so the lists only ever hold the latest sign's data. The caller
 * always gets a Bolts Task, already completed on the database path and pending on the network
 * path.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.QualitiesAdapter;
import com.belbera.astroguru.R;
import com.belbera.astroguru.http.JSONResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityUtils {

    /**
     * Parallel lists: entry k of each list describes the same quality. They start empty and are
     * cleared and refilled on each buildAdapter call.
     */
    static List<String> qualityNames;
    static List<String> qualityDescriptions;
    static List<Integer> qualityIcons;

    static {

        Integer[] qualityIconsTemp = {R.drawable.ic_ambitious,
                R.drawable.ic_broadminded,
                R.drawable.ic_communicative,
                R.drawable.ic_eloquent,
                R.drawable.ic_emotional,
                R.drawable.ic_energetic,
                R.drawable.ic_fearless};

        String[] qualityDescriptionsTemp = {"Unable to fetch data, please check internet connection",
                "", "", "", "", "", "",};

        String[] qualityNamesTemp = {"Ambitious",
                "Focused",
                "Intelligent",
                "Hard Working",
                "Loving",
                "Positive",
                "Visionary"};

        qualityNames = new ArrayList<>();
        qualityDescriptions = new ArrayList<>();
        qualityIcons = new ArrayList<>();
    }

    /**
     * Appends one name, description and icon for each key/value pair of each array element. An
     * element may be a HashMap, which is wrapped in a JSONObject, or a JSONObject. The result is
     * true once at least one element is read in full. A JSONException skips only its own element
     * after reporting it. Any other exception, such as a failed cast, is caught outside the loop
     * and ends it.
     */
    private static boolean populateQualities(JSONArray qualitiesArray, Map iconsMap, Context context) {
        boolean hasValidQualities = false;
        try {
            JSONObject currentObject;
            for (int i = 0; i < qualitiesArray.length(); i++) {
                try {
                    if (qualitiesArray.get(i) instanceof HashMap) {
                        currentObject = new JSONObject((HashMap<String, String>) qualitiesArray.get(i));
                    } else {
                        currentObject = (JSONObject) qualitiesArray.get(i);
                    }

                    Iterator<String> keys = currentObject.keys();

                    while (keys.hasNext()) {

                        String key = keys.next();
                        String value = currentObject.getString(key);
                        // Commas are removed only from the shown name. The icon lookup on the next
                        // line uses the raw key, so a key must match a name in the asset file
                        // exactly, or its icon is null.
                        qualityNames.add(key.replaceAll(",", ""));
                        qualityDescriptions.add(value);
                        qualityIcons.add((Integer) iconsMap.get(key));
                    }
                    hasValidQualities = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    ExceptionHandler.handleException(e, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler.handleException(e, context);
        }
        return hasValidQualities;

    }

    /**
     * Refills the shared lists with one sign's qualities and builds the adapter from them, under
     * the class lock that guards every use of the lists, so overlapping calls don't mix entries.
     */
    private static QualitiesAdapter buildAdapter(JSONArray qualitiesArray, Map<String, Integer> iconsMap, Activity activity) {
        synchronized (QualityUtils.class) {
            qualityNames.clear();
            qualityDescriptions.clear();
            qualityIcons.clear();
            populateQualities(qualitiesArray, iconsMap, activity);
            return new QualitiesAdapter(activity,
                    qualityDescriptions.toArray(new String[qualityDescriptions.size()]),
                    qualityIcons.toArray(new Integer[qualityIcons.size()]),
                    qualityNames.toArray(new String[qualityNames.size()]));
        }
    }


    public static Task<QualitiesAdapter> getQualitiesAdapter(String zodName, final Activity activity) {


        String result = "";
        final Map<String, Integer> iconsMap = new HashMap<>();

        try {
            zodName = zodName.toLowerCase();
            // The whole file is read as UTF-8 into one string. If opening or reading fails, result
            // stays empty, iconsMap stays empty and every icon later comes out null.
            InputStream in_s = activity.getAssets().open("qualityNames.txt");
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                result = writer.toString();
            } catch (Exception e) {
                ExceptionHandler.handleException(e, activity);
            } finally {
                // Closes the stream even when reading fails part way.
                in_s.close();
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, activity);
        }

        if (result.length() > 0) {
            String[] iconSet = result.split("\n");
            for (int i = 0; i < iconSet.length; i++) {
                int icon = getIconForIndex(i);

                if (icon != -1) {
                    String[] iconNames = iconSet[i].split(",");
                    for (String iconName : iconNames) {
                        // Removes "\r" so a file with CRLF line endings still yields keys that
                        // match exactly.
                        iconsMap.put(iconName.replaceAll("\r", ""), icon);
                    }
                }
            }
        }

        // The stored object is keyed by language. It is then indexed by the lowercased sign name,
        // so its keys must be lowercase.
        JSONObject obj = DBHelper.readQualities(LocaleHelper.language, activity);
        final String text = zodName;

        if (obj == null) {

            // Network path: the adapter is built inside the continuation once the response
            // arrives. Any exception thrown there, such as a missing sign key, makes the returned
            // task fault.
            return HttpUtils.getQualities(activity).continueWith(new Continuation<JSONResult, QualitiesAdapter>() {
                @Override
                public QualitiesAdapter then(Task<JSONResult> httpResponseAsync) throws Exception {

                    JSONObject json = httpResponseAsync.getResult().jsonObject;
                    JSONArray jsonArray;
                    // The sign's value may arrive as a JSONArray or as an ArrayList of HashMaps.
                    // The list form is wrapped in a JSONArray so that populateQualities receives
                    // one type.
                    if (json.get(text) instanceof JSONArray) {
                        jsonArray = (JSONArray) (json.get(text));
                    } else {
                        ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) (json.get(text));
                        jsonArray = new JSONArray(list);
                    }

                    return buildAdapter(jsonArray, iconsMap, activity);
                }
            });
        } else {
            try {
                JSONArray jsonArray;
                // Database path: a missing key throws JSONException, which is reported and turned
                // into a faulted task with a generic message.
                if (obj.get(zodName) instanceof JSONArray) {
                    jsonArray = (JSONArray) (obj.get(zodName));
                } else {
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) (obj.get(zodName));
                    jsonArray = new JSONArray(list);
                }

                return Task.forResult(buildAdapter(jsonArray, iconsMap, activity));

            } catch (JSONException e) {
                e.printStackTrace();
                ExceptionHandler.handleException(e, activity);
                return Task.forError(new Exception("Unable to fetch data"));
            }
        }
    }

    /**
     * Maps a line number of qualityNames.txt to a drawable. Several lines share one icon; for
     * example, 8, 19 and 33 all give ic_loving. Each index from 0 to 51 has a case; any other
     * index returns -1, which the caller skips.
     */
    private static int getIconForIndex(int i) {
        int icon;
        switch (i) {
            case 0:
                icon = R.drawable.ic_adventure;
                break;
            case 1:
            case 38:
                icon = R.drawable.ic_lively;
                break;
            case 2:
            case 47:
                icon = R.drawable.ic_funny;
                break;
            case 3:
                icon = R.drawable.ic_leader;
                break;
            case 4:
                icon = R.drawable.ic_ambitious;
                break;
            case 5:
                icon = R.drawable.ic_angry;
                break;
            case 6:
                icon = R.drawable.ic_patient;
                break;
            case 7:
                icon = R.drawable.ic_reliable;
                break;
            case 8:
            case 19:
            case 33:
                icon = R.drawable.ic_loving;
                break;
            case 9:
            case 37:
                icon = R.drawable.ic_strong;
                break;
            case 10:
                icon = R.drawable.ic_energetic;
                break;
            case 11:
                icon = R.drawable.ic_eloquent;
                break;
            case 12:
            case 25:
                icon = R.drawable.ic_flexible;
                break;
            case 13:
                icon = R.drawable.ic_communicative;
                break;
            case 14:
            case 43:
                icon = R.drawable.ic_intelligent;
                break;
            case 15:
                icon = R.drawable.ic_materialistic;
                break;
            case 16:
                icon = R.drawable.ic_youth;
                break;
            case 17:
            case 48:
                icon = R.drawable.ic_nervous;
                break;
            case 18:
                icon = R.drawable.ic_emotional;
                break;
            case 20:
                icon = R.drawable.ic_imaginative;
                break;
            case 21:
                icon = R.drawable.ic_artistic;
                break;
            case 22:
                icon = R.drawable.ic_focused;
                break;
            case 23:
                icon = R.drawable.ic_secretive;
                break;
            case 24:
            case 46:
                icon = R.drawable.ic_helpful;
                break;
            case 26:
                icon = R.drawable.ic_bossy;
                break;
            case 27:
                icon = R.drawable.ic_shy;
                break;
            case 28:
                icon = R.drawable.ic_responsible;
                break;
            case 29:
                icon = R.drawable.ic_hardworking;
                break;
            case 30:
                icon = R.drawable.ic_analytical;
                break;
            case 31:
                icon = R.drawable.ic_perfectionist;
                break;
            case 32:
                icon = R.drawable.ic_diplomatic;
                break;
            case 34:
            case 42:
                icon = R.drawable.ic_friendly;
                break;
            case 35:
            case 40:
                icon = R.drawable.ic_aggression;
                break;
            case 36:
                icon = R.drawable.ic_cool;
                break;

            case 39:
                icon = R.drawable.ic_fearless;
                break;
            case 41:
            case 44:
                icon = R.drawable.ic_positive;
                break;
            case 45:
                icon = R.drawable.ic_brave;
                break;
            case 49:
                icon = R.drawable.ic_inquisitive;
                break;
            case 50:
                icon = R.drawable.ic_cheerful;
                break;
            case 51:
                icon = R.drawable.ic_innovative;
                break;
            default:
                icon = -1;
                break;
        }
        return icon;
    }
}
