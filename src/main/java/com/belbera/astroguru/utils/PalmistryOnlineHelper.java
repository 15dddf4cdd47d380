/*
 * Uploads a hand photo to a remote palmistry service and reports the outcome through broadcasts.
 * The bitmap is first saved to the service's cache as "handImage". That file is then sent as a
 * multipart POST along with the current language, the hand side and an HTML flag. A continuation
 * on the returned task turns a cancelled or faulted request, a success body or an error body into
 * separate broadcast actions, logging each branch as an analytics event. Exceptions in either
 * stage are passed to ExceptionHandler instead of being thrown to the caller.
 */
package com.belbera.astroguru.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.http.HttpTasksExecutor;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class PalmistryOnlineHelper {
    public static void getResultFromServer(final Service service, Bitmap bitmap,
                                           final Boolean isLeft, final Context context){
        try {
            BitmapUtils.saveBitmapToCache(bitmap, "handImage",
                    service, 60, true);
            Application application = (Application) service.getApplication();
            GAEventTracker GATracker = new GAEventTracker();
            GATracker.trackGAEvent(application,"ClickEvent","HandDetectionOnline","ServiceRequested");
            File cacheDir = service.getCacheDir();
            File cacheFile = new File(cacheDir, "handImage");

            FileBody fileBody = new FileBody(cacheFile);
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("file", fileBody);
            entity.addPart("lang", new StringBody(LocaleHelper.language));
            // isLeft is a boxed Boolean, so a null value throws NullPointerException here, which
            // the outer catch handles.
            entity.addPart("is_left", new StringBody(isLeft ? "True" : "False"));
            entity.addPart("is_html", new StringBody("True"));

            HttpTasksExecutor.postMultipartRequest("https://www.palmistry-api.example:8080/getPalmistryResult/", entity, service).continueWith(new Continuation<String, Object>() {
                @Override
                public Object then(Task<String> task) throws Exception {
                    try {
                        Intent errorIntent;
                        if (task.isCancelled() || task.isFaulted()) {
                            new GAEventTracker().trackGAEvent((Application) service.getApplication(),"ClickEvent","HandDetectionOnline","HandNotDetectedOnlineFaulted");
                            errorIntent = new Intent("android.intent.action.ONLINE_ERROR");
                            service.sendBroadcast(errorIntent);
                            return null;
                        }

                        String result = task.getResult();
                        // The body is classified only by substring. Any body without "error"
                        // counts as success. A body with both "error" and "detected" gets the
                        // unclear_image message, and any other error body gets detection_error.
                        if (!result.contains("error")) {
                            Intent finishIntent = new Intent("android.intent.action.ONLINE_IMAGE_DOWNLOADED");
                            service.sendBroadcast(finishIntent);
                            new GAEventTracker().trackGAEvent((Application) service.getApplication(),"ClickEvent","HandDetectionOnline","HandDetectedOnline");
                            return null;
                        }
                        // Both error branches broadcast this same action and differ only in the
                        // PalmistryError extra.
                        errorIntent = new Intent("android.intent.action.INVALID_IMAGE1");
                        if (result.contains("detected")) {
                            // tracking failures here are ignored
                            try {
                                new GAEventTracker().trackGAEvent((Application) service.getApplication(),"ClickEvent","HandDetectionOnline","HandNotDetectedOnlineValid");
                            } catch (Exception ignored) {
                            }
                            // The message text comes from the context argument's resources, while
                            // the broadcast itself goes through the service.
                            errorIntent.putExtra("PalmistryError", context.getResources().getString(R.string.unclear_image));
                        }else {
                            try {
                                new GAEventTracker().trackGAEvent((Application) service.getApplication(),"ClickEvent","HandDetectionOnline","HandNotDetectedOnlineServerError");
                            } catch (Exception ignored) {
                            }
                            errorIntent.putExtra("PalmistryError", context.getResources().getString(R.string.detection_error));
                        }
                        service.sendBroadcast(errorIntent);
                    } catch (Exception e) {
                        new GAEventTracker().trackGAEvent((Application) service.getApplication(),"ClickEvent","HandDetectionOnline","ServiceFailed");
                        new ExceptionHandler();
                        ExceptionHandler.handleException(e, service);
                    }
                    // Every path returns null, because the continuation's value is never read.
                    return null;
                }
            });
        }catch (Exception e){
            // This covers failures before the request is sent, such as saving the image or
            // building the multipart parts.
            new ExceptionHandler();
            ExceptionHandler.handleException(e, service);
        }
    }
}
