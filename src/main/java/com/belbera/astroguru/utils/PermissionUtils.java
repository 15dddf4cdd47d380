/*
 * Wraps Android runtime-permission checks and requests, and grants URI access to the apps that can
 * handle an intent. Failures while granting or requesting are passed to ExceptionHandler instead
 * of propagating.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belbera.astroguru.ExceptionHandler;

import java.util.List;

public class PermissionUtils {
    /**
     * True only when the permission is currently granted to this app.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void grantURIPermissions(Intent intent, Uri uri, Context context) {
        try {
            // Each matching package gets both read and write access to the URI.
            int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Only activities matching with the default category are included, so an empty list
            // grants nothing.
            List<ResolveInfo> resInfoList =
                    context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, flag);
            }
        }catch (Exception e){
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }
    }

    /**
     * The user's answer arrives later in the activity's permission result callback, carrying
     * permissionCode.
     */
    public static void requestPermission(Activity activity, String[] permissions, int permissionCode) {
        try {
            ActivityCompat.requestPermissions(activity, permissions, permissionCode);
        }catch (Exception e){
            new ExceptionHandler();
            ExceptionHandler.handleException(e,activity);
        }
    }
}
