/*
 * Builds the reading for a palm line from three string resources, picked by a length key, a
 * connectivity key from brightness and a categorical key from gradient. Callers may pass earlier
 * keys as a comma-separated string to get the same texts again; any empty or missing entry is
 * derived from the measurements through the category methods. The keys actually used are stored in
 * SharedPreferences "Mydata" under "<line>LineTmp", where a later call can read them and pass them
 * back. The measured-line and fate-line overloads both end in the core getLineContent, which joins
 * the three paragraphs with blank lines in an order set by the length.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.LineUtils;

public class LineContentUtils {

    /**
     * Returns up to three paragraphs separated by "\n\n". keys is
     * "length,connectivity,categorical", and each non-empty entry there overrides the key that
     * would be derived at that position. Any exception is logged and reported through
     * ExceptionHandler, and the text built so far is returned, which may be partial or empty.
     */
    public static String getLineContent(Context context, LineUtils.LineType lineType, int length, double gradient, double initialBrightness, double finalBrightness, String keys ){
        StringBuilder finalLineContent = new StringBuilder("");
        try {
            SharedPreferences themePref = context.getSharedPreferences("Mydata",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = themePref.edit();
            String lineName = getLineName(lineType);
            String length_category = getLengthCategory(lineType, length);
            // When true, the connectivity paragraph is placed ahead of the length paragraph;
            // otherwise it follows it.
            boolean distFirst = checkLengthAndRetrieve(lineName, lineType, length);
            String[] keysArray = null;
            if(keys != null) {
                // String.split drops trailing empty entries and keeps inner ones. So "a,,c" gives
                // an empty second entry, which is then derived, and "a,," gives a single entry.
                keysArray = keys.split(",");
            }
            String lengthKey = "";
            if(keysArray != null && keysArray.length > 0){
                lengthKey = keysArray[0];
            }
            // Derived example: a head line of length 100 is over 95 and 110 but not 125, which
            // gives category "long0" and key "head_l_long0".
            if(lengthKey == null || lengthKey.length() == 0){
                lengthKey = lineName + "_l_" + length_category; //Length key -> heart_l_long1
            }
            // keys is rebuilt from the keys actually used, so the string saved at the end always
            // holds three entries in the order length, connectivity, categorical.
            keys = "";
            keys = keys + lengthKey;

            // getIdentifier returns 0 when no string resource has that name; the paragraph is then
            // empty, but its "\n\n" separator is still added below.
            int resId = context.getResources().getIdentifier(lengthKey, "string", context.getPackageName());
            String lengthContent = resId == 0 ? "" : context.getResources().getString(resId); //length content
            finalLineContent.append(lengthContent);

            // Percent difference relative to finalBrightness, truncated toward zero. With 60 and
            // 100 it is (100-60)*100/100 = 40. A zero finalBrightness does not throw: the double
            // division gives infinity or NaN, which the int cast clamps to an int bound or turns
            // into 0.
            int connBrightnessDiff = (int) (((finalBrightness - initialBrightness) * 100) / finalBrightness);
            String conn_brightness_category = "";
            String conKey = "";
            if(keysArray != null && keysArray.length > 1){
                conKey = keysArray[1];
            }
            if(conKey == null || conKey.length() == 0){
                // FATE_LINE has no case in getBrightnessCategory, so its category is "" and its
                // key looks like "fate_con_1".
                conn_brightness_category = getBrightnessCategory(lineType, connBrightnessDiff); //clear
                conKey = lineName + "_con_"+ conn_brightness_category; //Initial conn key-> heart_con_clear
                // Picks one of three variant texts: a difference of 40 gives 40 % 3 = 1, so
                // "heart_con_clear1".
                int osc = Math.abs(connBrightnessDiff) % 3;
                conKey = conKey + osc; //heart_con_clear0
            }

            keys = keys +","+ conKey;

            String brightnessContent = "";
            resId = context.getResources().getIdentifier(conKey, "string", context.getPackageName());
            brightnessContent = resId == 0 ? "" : context.getResources().getString(resId); //clear content
            if(distFirst){
                finalLineContent = new StringBuilder(brightnessContent+"\n\n"+finalLineContent.toString());
            }else {
                finalLineContent.append("\n\n");
                finalLineContent.append(brightnessContent);
            }

            String categoricalKey = "";
            if(keysArray != null && keysArray.length > 2){
                categoricalKey = keysArray[2];
            }
            if(categoricalKey == null || categoricalKey.length() == 0){
                String gradientCategory = getGradientCategory(lineType, gradient); //down
                int oscillator = ( Math.abs((int)(gradient * 100)) ) % 3;
                categoricalKey = lineName + "_c_" + gradientCategory + oscillator; //heart_c_down0
            }

            keys = keys +","+ categoricalKey;

            String categoricalContent = "";
            resId = context.getResources().getIdentifier(categoricalKey, "string", context.getPackageName());
            categoricalContent = resId == 0 ? "" : context.getResources().getString(resId); //categorical content
            // The categorical paragraph goes first when the length is a multiple of 4. For
            // example, 100 puts it ahead of everything built so far, while 101 appends it at the
            // end.
            if(length%4 == 0){
                finalLineContent = new StringBuilder(categoricalContent+"\n\n"+finalLineContent.toString());
            } else {
                finalLineContent.append("\n\n");
                finalLineContent.append(categoricalContent);
            }

            // Saved under a name such as "headLineTmp". commit writes synchronously, so the keys
            // are stored before the text is returned.
            editor.putString(getLineName(lineType).concat("LineTmp"), keys);
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e,context);
        }
        return finalLineContent.toString();
    }

    /**
     * The reading for a measured line: head and heart lines are measured along x, the others along
     * y, and the line's brightness is compared with the palm's average. keys as in the method
     * above. The readings are the same for every user, so userName is not part of the text.
     */
    public static String getLineContent(Context context, LineUtils.LineType lineType, int lengthX, int lengthY, double gradAvg, float brightness, float avgBrightness, String userName, String keys) {
        boolean horizontal = lineType == LineUtils.LineType.HEAD_LINE || lineType == LineUtils.LineType.HEART_LINE;
        // brightness goes in as initialBrightness and avgBrightness as finalBrightness, so the
        // connectivity difference is measured relative to the palm's average.
        return getLineContent(context, lineType, horizontal ? lengthX : lengthY, gradAvg, brightness, avgBrightness, keys);
    }

    /**
     * The fate line's reading, built the same way as the others from its length along y and the
     * same weighted mean of its gradients that the other lines get.
     */
    public static String getFateLineContent(Context context, int lengthY, int minY, Point start, double gradStart, double gradMid, double gradEnd, float brightness, float avgBrightness, String userName, String prevResult) {
        // The end gradient counts four times: start 0.2, mid 0.4 and end 0.6 give (0.2 + 0.4 +
        // 2.4) / 6 = 0.5.
        double gradAvg = (gradStart + gradMid + (4 * gradEnd)) / 6;
        // lengthX is 0 because the fate line is not horizontal, so the callee uses lengthY;
        // prevResult serves as the keys string.
        return getLineContent(context, LineUtils.LineType.FATE_LINE, 0, lengthY, gradAvg, brightness, avgBrightness, userName, prevResult);
    }

    /**
     * Returns true when a head or heart line is shorter than 40, a life line is shorter than 60,
     * or the length is a multiple of 6 for any line. A heart line of 45 gives false, and one of 48
     * gives true because 48 % 6 = 0.
     */
    private static boolean checkLengthAndRetrieve(String lineName, LineUtils.LineType lineType, Integer length) {
        boolean lengthFirst = true;
        if( (lineType == LineUtils.LineType.HEAD_LINE && length < 40) ||
                (lineType == LineUtils.LineType.HEART_LINE && length < 40) ||
                (lineType == LineUtils.LineType.LIFE_LINE && length < 60) ||
                (length%6 == 0)){
            lengthFirst = true;
        } else {
            lengthFirst = false;
        }
        return lengthFirst;
    }

    /**
     * The returned prefix starts every resource key and the "LineTmp" preference name. FATE_LINE
     * maps to "fate" and LIFE_LINE to "life".
     */
    public static String getLineName(LineUtils.LineType lineType) {
        // Any type other than HEAD_LINE, HEART_LINE and FATE_LINE falls to the default branch.
        String lineName;
        switch (lineType) {
            case HEAD_LINE:
                lineName = "head";
                break;
            case HEART_LINE:
                lineName = "heart";
                break;
            case FATE_LINE:
                lineName = "fate";
                break;
            default:
                lineName = "life";
        }
        return lineName;
    }

    /**
     * Bands use strict ">", so a boundary value falls into the lower band. Head lines split at 95
     * and 53 into long, medium and short; 95 itself is over 85, so it is "medium3". Heart lines
     * split at 90 and 50, and their short band only yields 0 or 1. Every other line type has no
     * medium band and splits at 93. Inside each band, the number 0 to 3 comes from three further
     * thresholds.
     */
    private static String getLengthCategory(LineUtils.LineType lineType, int length){
        int categoryNumber = 0;
        String lengthCategory = "";
        System.out.println("LengthL: " + length +" , "+lineType.name());
        switch (lineType){
            case HEAD_LINE:
                if(length > 95){
                    if(length > 140){
                        categoryNumber = 3;
                    } else if(length > 125){
                        categoryNumber = 2;
                    } else if( length > 110 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "long" + categoryNumber;
                } else if(length > 53){
                    if(length > 85){
                        categoryNumber = 3;
                    } else if(length > 75){
                        categoryNumber = 2;
                    } else if( length > 65 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "medium" + categoryNumber;
                } else {
                    if(length > 40){
                        categoryNumber = 3;
                    } else if(length > 30){
                        categoryNumber = 2;
                    } else if( length > 20 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "short" + categoryNumber;
                }

                break;
            case HEART_LINE:
                if(length > 90){
                    if(length > 135){
                        categoryNumber = 3;
                    } else if(length > 120){
                        categoryNumber = 2;
                    } else if( length > 105 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "long" + categoryNumber;
                } else if(length > 50) {
                    if(length > 80){
                        categoryNumber = 3;
                    } else if(length > 70){
                        categoryNumber = 2;
                    } else if( length > 60 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "medium" + categoryNumber;
                } else {
                    if( length > 20 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "short" + categoryNumber;
                }
                break;
            default:
                if(length > 93){
                    if(length > 150){
                        categoryNumber = 3;
                    } else if(length > 135){
                        categoryNumber = 2;
                    } else if( length > 120 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "long" + categoryNumber;
                } else {
                    if(length > 80){
                        categoryNumber = 3;
                    } else if(length > 65){
                        categoryNumber = 2;
                    } else if( length > 45 ){// Cat 1
                        categoryNumber = 1;
                    } else {                   // Cat 0
                        categoryNumber = 0;
                    }
                    lengthCategory = "short" + categoryNumber;
                }
                break;
        }

        return lengthCategory;
    }

    /**
     * Head and heart map the same signed gradient in opposite directions: -0.3 is "up" for a head
     * line and "down" for a heart line. The life line uses the magnitude only, so above 0.5 is
     * "down", above 0.2 is "up", and the rest is "straight". Any other type gets "".
     */
    private static String getGradientCategory(LineUtils.LineType lineType, double gradient){
        String gradientCategory = "";
        System.out.println("lineType: " + lineType +", gradient: " + gradient);
        switch (lineType){
            case HEAD_LINE:
                if(gradient < -0.25){
                    gradientCategory = "up";
                } else if(gradient < 0.25){
                    gradientCategory = "straight";
                } else {
                    gradientCategory = "down";
                }
                break;
            case HEART_LINE:
                if(gradient < -0.25){
                    gradientCategory = "down";
                } else if(gradient < 0.25){
                    gradientCategory = "straight";
                } else {
                    gradientCategory = "up";
                }
                break;
            case LIFE_LINE:
                if(Math.abs(gradient) > 0.5){
                    gradientCategory = "down";
                } else if(Math.abs(gradient) > 0.2) {
                    gradientCategory = "up";
                } else {
                    gradientCategory = "straight";
                }
                break;
        }

        return gradientCategory;
    }

    /**
     * The threshold is strict: a difference of 30 is "faint" for head or heart (needs over 35) but
     * "clear" for a life line (needs over 25). Any other type gets "".
     */
    private static String getBrightnessCategory(LineUtils.LineType lineType, int brightnessDiff){
        String brightnessCat = "";
        System.out.println("lineType: " + lineType +", brightnessDiff: " + brightnessDiff);
        switch (lineType){
            case HEAD_LINE:
            case HEART_LINE:
                brightnessCat = brightnessDiff > 35 ? "clear" : "faint"; //connectivity
                break;
            case LIFE_LINE:
                brightnessCat = brightnessDiff > 25 ? "clear" : "faint";
                break;
        }

        return brightnessCat;
    }
}
