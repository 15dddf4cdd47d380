/*
 * Records how often a tag was seen, the date it was created with, and the set of event types it
 * appeared with. Instances are serializable and can also be written to a JSON string and read back
 * from one.
 */
package com.news.tagging;

import com.news.utils.NewsUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagAttributes implements Serializable {
    public Integer count;
    public final Date date;
    public final String tag;
    public Set<String> types;

    /**
     * A new instance carries a single type; callers add further types to the public set.
     */
    public TagAttributes(Integer count, Date date, String tag, String type) {
        this.count = count;
        this.date = date;
        this.tag = tag;
        this.types = new HashSet<String>();
        this.types.add(type);
    }

    /**
     * Equality and hashCode both cover count and types, which are mutable. An instance changed
     * after being put in a hash-based collection will no longer be found there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TagAttributes.class != o.getClass()) return false;

        TagAttributes that = (TagAttributes) o;

        if (count != null ? !count.equals(that.count) : that.count != null) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        return types != null ? types.equals(that.types) : that.types == null;

    }

    @Override
    public int hashCode() {
        int result = count != null ? count.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (types != null ? types.hashCode() : 0);
        return result;
    }
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("count",count);
            jsonObject.put("date",date);
            jsonObject.put("tag",tag);
            jsonObject.put("types",new JSONArray(types));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
    /**
     * Reads the JSON shape toString writes: count as an int, the date parsed from its string form
     * with Date.parse, and types rebuilt as a set.
     */
    public TagAttributes(String attributeString) throws JSONException {
        JSONObject jsonObject = new JSONObject(attributeString);
        count = jsonObject.getInt("count");
        date = new Date(Date.parse(jsonObject.getString("date")));
        tag = jsonObject.getString("tag");
        JSONArray typesJSON = jsonObject.getJSONArray("types");
        types = NewsUtils.getSetFromJSONArray(typesJSON);
    }
}
