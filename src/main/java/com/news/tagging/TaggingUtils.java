/*
 * Counts tags from user events in an in-memory map that is loaded lazily from preferences and
 * capped at 250 entries. addTag does its work on a new thread: it filters and counts the given
 * tags and picks those that crossed an upload threshold. It posts those tags with uploadTags, then
 * writes the whole map to preferences under a prefix plus the current user id. An eviction queue
 * mirrors the map's entries and supplies the one to drop when the map is full.
 */
package com.news.tagging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.news.utils.NewsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggingUtils {

    /**
     * Keys of batches already taken. The set is read and written outside the class lock, and
     * nothing in this class removes a key, so a repeated pendingKey is ignored.
     */
    private static Set<String> pendingTags =  new HashSet<String>();
    private static Map<String, TagAttributes> tagsMap;
    private static PriorityBlockingQueue<TagAttributes> evictionQueue;
    private static String tagsMapKeyPrefix = "TAGS_MAP_KEY";

    public static void addTag(final SharedPreferences prefs, final String pendingKey,final List<String> tags, final String type,final Context context) throws JSONException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(tags==null || tags.size()==0){
                    return;
                }
                if(TextUtils.isEmpty(type)){
                    return;
                }
                if(prefs == null){
                    return;
                }
                if(pendingTags.contains(pendingKey)){
                    return;
                }
                pendingTags.add(pendingKey);
                try {
                    Thread.sleep(50);
                }catch (InterruptedException e){
                    // interruption only shortens the delay
                }
                synchronized(TaggingUtils.class){
            // The map is loaded on first use. Empty or undecodable stored data starts an empty map
            // and queue, and a decode failure is also reported.
            if(tagsMap == null){
                String serializedObject = prefs.getString(tagsMapKeyPrefix + homeActivity.userID, null);
                if(TextUtils.isEmpty(serializedObject)){
                    resetTags();
                }else{
                    try {
                        tagsMap = (Map<String, TagAttributes>) NewsUtils.decodeObject(serializedObject);
                        // The queue is recreated before being refilled from the decoded map, since
                        // it is still null on first load.
                        initEvictionQueue();
                        restoreEvictionQueue(tagsMap);
                    } catch (Exception e) {
                        resetTags();
                        ExceptionHandler.handleException(e, context);
                        e.printStackTrace();
                    }
                }
            }
            List<String> sendTags = new ArrayList<>();
            for (String rawTag : tags){
                // Quotes are stripped before filtering, so the length check counts only the
                // remaining characters. Tags shorter than five characters or containing getty or
                // image are dropped.
                String tag = rawTag.replace("\"", "");
                if (tag.length() < 5) {
                    continue;
                }
                if(tag.contains("getty") || tag.contains("image")){
                    continue;
                }
                if (tagsMap.containsKey(tag)) {
                    TagAttributes tagAttributes = tagsMap.get(tag);
                    tagAttributes.count++;
                    // A tag is queued for upload when its count reaches exactly 2 if this event or
                    // an earlier one was a like or share, or exactly 3 otherwise. For example,
                    // view, view, view sends it on the third call, while view then like sends it
                    // on the second.
                    if((type.equals("share") || type.equals("like") || tagsMap.get(tag).types.contains("like") || tagsMap.get(tag).types.contains("share")) && tagsMap.get(tag).count == 2){
                        sendTags.add(tag);
                    }else{
                        if (tagsMap.get(tag).count == 3 && !tagsMap.get(tag).types.contains("like") && !tagsMap.get(tag).types.contains("share")) {
                            sendTags.add(tag);
                        }
                    }
                    tagsMap.get(tag).types.add(type);
                } else {
                    // At 250 entries, the queue head is removed from both the queue and the map
                    // before the new tag goes in, keeping the size at 250.
                    if (evictionQueue.size() == 250) {
                        TagAttributes oldItem = evictionQueue.remove();
                        tagsMap.remove(oldItem.tag);
                    }
                    Date now = new Date();
                    // Clears the hour, minute and second fields so tags recorded on the same day
                    // get near-equal dates; milliseconds are kept.
                    now.setHours(0);
                    now.setSeconds(0);
                    now.setMinutes(0);
                    TagAttributes tagAttributes = new TagAttributes(1, now, tag, type);
                    tagsMap.put(tag, tagAttributes);
                    evictionQueue.add(tagAttributes);
                    if(type != "view"){
                        sendTags.add(tag);
                    }
                }
            }
            if(sendTags.size() > 0){
                uploadTags(sendTags,context);
            }
            // The whole map is serialized and committed synchronously on this worker thread after
            // every accepted batch, even when nothing was uploaded.
            SharedPreferences.Editor editor = prefs.edit();
            try {
                editor.putString(tagsMapKeyPrefix + homeActivity.userID, NewsUtils.encodeObject(tagsMap));
                editor.commit();
            } catch (IOException e) {
                ExceptionHandler.handleException(e, context);
                e.printStackTrace();
            }
        }
            }
        }).start();
    }

    /**
     * Posts the selected tags with the numeric current user id without waiting for the reply; a
     * JSON error is only logged.
     */
    private static void uploadTags(List<String> sendTags, Context context) {
        String url =  "https://www.api-host.example"+ "/tags/user/add";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",homeActivity.userID);
            JSONArray sendTagsJSONArray = new JSONArray(sendTags);
            jsonObject.put("tags",sendTagsJSONArray);
            HttpTasksExecutor.executeAsyncTask(url, JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void resetTags() {
        resetTagMap();
    }

    static void initEvictionQueue() {
         createEvictionQueue();
    }

    private static void resetTagMap() {
        createEvictionQueue();
        tagsMap = new HashMap<>();
    }

    private static void createEvictionQueue(){
        // Orders by ascending count, then by descending date, so by the comparator the head has
        // the lowest count and, among those, the latest date. For two count-1 entries from Monday
        // and Tuesday, Tuesday's sits at the head.
        evictionQueue = new PriorityBlockingQueue<>(250, new Comparator<TagAttributes>() {
            @Override
            public int compare(TagAttributes o1, TagAttributes o2) {
                if(Objects.equals(o1.count, o2.count)){
                    return o1.date.compareTo(o2.date)*-1;
                }else {
                    return o1.count.compareTo(o2.count);
                }
            }
        });
    }
    private static void restoreEvictionQueue(Map<String, TagAttributes> tagsMap) {
        evictionQueue.addAll(tagsMap.values());
    }
}
