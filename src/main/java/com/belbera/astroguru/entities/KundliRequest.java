/*
 * Carries one person's birth details (name, email, gender, date, time, place and coordinates) plus
 * a language code, and turns them into a JSON string. Name, email, gender and the date and time
 * fields can be changed through setters. Place, language and coordinates are final and are fixed
 * at construction.
 */
package com.belbera.astroguru.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class KundliRequest {
    String firstName;
    String email;
    String gender;
    int day;
    int month;
    int year;
    int hour;
    int minute;
    final String placeOfBirth;
    final String language;
    final double latitude;
    final double longitude;

    public KundliRequest(
        String fn,
        String eId,
        String g,
        int d,
        int m,
        int y,
        int h,
        int min,
        String pob,
        String lang,
        double lat,
        double lon
    ) {
        firstName = fn;
        email = eId;
        gender = g;
        day = d;
        month = m;
        year = y;
        hour = h;
        minute = min;
        placeOfBirth = pob;
        language = lang;
        latitude = lat;
        longitude = lon;
    }

    /**
     * JSON keys differ from the field names ("mailid", "min", "place", "lat", "lon"). The date and
     * time ints are written as strings, so day 5 becomes "5", while the coordinates stay JSON
     * numbers. org.json's put removes the key when the value is null, so a null name, email,
     * gender or place is left out of the output.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("firstname", firstName);
        object.put("mailid", email);
        object.put("gender", gender);
        object.put("day", String.valueOf(day));
        object.put("month", String.valueOf(month));
        object.put("year", String.valueOf(year));
        object.put("hour", String.valueOf(hour));
        object.put("min", String.valueOf(minute));
        object.put("place", placeOfBirth);
        // org.json rejects NaN or infinite doubles with a JSONException, which toJson passes on to
        // its caller.
        object.put("lat", latitude);
        object.put("lon", longitude);
        // String.valueOf turns a null language into the text "null" instead of dropping the key.
        object.put("language", String.valueOf(language));
        return object.toString();
    }

    /**
     * The short accessor names map onto full-named fields: D, M, Y, H and Min to day, month, year,
     * hour and minute, eI to email, Fn to firstName and G to gender. No setter checks ranges.
     */
    public int getD() {
        return day;
    }

    public void setD(int d) {
        this.day = d;
    }

    public int getM() {
        return month;
    }

    public void setM(int m) {
        this.month = m;
    }

    public int getY() {
        return year;
    }

    public void setY(int y) {
        this.year = y;
    }

    public int getH() {
        return hour;
    }

    public void setH(int h) {
        this.hour = h;
    }

    public int getMin() {
        return minute;
    }

    public void setMin(int min) {
        this.minute = min;
    }

    public String geteI() {
        return email;
    }

    public void seteI(String final_eId) {
        this.email = final_eId;
    }

    public String getFn() {
        return firstName;
    }

    public void setFn(String fn) {
        this.firstName = fn;
    }

    public String getG() {
        return gender;
    }

    public void setG(String g) {
        this.gender = g;
    }

    /**
     * Language, coordinates and place have getters only, since their fields are final.
     */
    public String getLang() {
        return language;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }
}
