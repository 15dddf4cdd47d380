/*
 * Captures a snapshot of device and app details when constructed: maker, model, SDK level, OS
 * release, the app's current language from LocaleHelper, and the installed app version name.
 */
package com.belbera.astroguru.entities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belbera.astroguru.utils.LocaleHelper;

public class DeviceAttributes {
    public String manufacturer;
    public String model;
    public String language;
    public String version;
    public String os;
    public String appversion;

    public DeviceAttributes(Activity activity) {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        language = LocaleHelper.language;
        // The SDK level is stored as a decimal string, so API level 33 becomes "33".
        version = String.valueOf(Build.VERSION.SDK_INT);
        os = Build.VERSION.RELEASE;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appversion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, appversion becomes an empty string rather than staying
            // null.
            appversion = "";
        }
    }
}
