/*
 * Builds and launches share actions: plain-text intents, intents carrying an ImageView's bitmap or
 * a rendered view as a PNG file, and direct shares pinned to a chosen app after an install check.
 * The image paths write the PNG first, then turn it into a content URI under the authority
 * "<package>.provider" and grant the receiver read access. When a target app is absent or cannot
 * be started, appNotInstalled shows a short toast. updateSharesData separately sends the user and
 * article ids to a server as an async POST.
 */
package com.belbera.astroguru;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.news.RemoteImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ShareUtils {

    /**
     * With customToast true, builds a toast whose view is a centered white-on-dark-gray TextView
     * with 16sp text and a horizontal margin of 0.2; otherwise shows a standard short toast.
     * Exceptions are printed, so failures never reach the caller.
     */
    public static void appNotInstalled(boolean customToast, Context context) {
        try {
            if (customToast) {
                Toast toast = new Toast(context);
                TextView toastText = new TextView(context, null);

                toastText.setText("Application not installed...");
                toastText.setTextColor(Color.WHITE);
                toastText.setBackgroundColor(Color.DKGRAY);
                toastText.setGravity(Gravity.CENTER);
                toastText.setPadding(10, 10, 10, 10);
                toastText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                toast.setView(toastText);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setMargin(0.2f, 0);
                toast.show();
            } else {
                Toast.makeText(context, "Application not installed", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a File rather than a Uri: the bitmap of a BitmapDrawable is written as a PNG to the
     * app's external Downloads directory under a timestamped name. It returns null for any other
     * drawable, for a bitmap under 5 bytes, or on any exception, which is also reported to
     * ExceptionHandler.
     */
    public static File getLocalBitmapUri(ImageView imageView) {
        try {
            Drawable drawable = imageView.getDrawable();
            Bitmap bmp = null;
            if (drawable instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (bmp.getByteCount() < 5) return null;
                // The millisecond timestamp gives each call its own file, so repeated shares do
                // not overwrite one another.
                File file = new File(imageView.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "share_image_" + System.currentTimeMillis() + ".png");
                file.getParentFile().mkdirs();

                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so compress ignores the quality value 90.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                return file;
            } else return null;
        } catch (Exception e) {
            ExceptionHandler.handleException(e, imageView.getContext());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Text is url, a blank line, then the app's store link, typed as plain text with no flags set.
     */
    public static Intent getShareIntent(String str, String url){
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, url.concat("\n\n").concat("https://play.google.com/store/apps/details?id=com.belbera.astroguru"));
        i.setType("text/plain");
        return i;
    }

    /**
     * Builds the text as str, a newline, then the news article link with articleId appended after
     * "id=" (id "42" ends the link in "?id=42"), and passes it to the image overload.
     */
    public static Intent getShareIntent(String str, String articleId, RemoteImageView imageView, Context context){
        return getShareIntent(str.concat("\n").concat("http://news.example/astronews?id=").concat(articleId), imageView, context);
    }

    /**
     * Sets FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET below Lollipop and FLAG_ACTIVITY_NEW_DOCUMENT from
     * Lollipop on. Because setFlags replaces any existing flags, the read-grant flag is added
     * afterward with addFlags. When the image cannot be saved, the intent falls back to text/plain
     * with the same text.
     */
    public static Intent getShareIntent(String str, ImageView imageView, Context context){
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        File shareFile = getLocalBitmapUri(imageView);
        if(shareFile != null){
            // The authority must match a FileProvider declared for this package with a path
            // covering the external Downloads files directory, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(imageView.getContext(), imageView.getContext().getApplicationContext().getPackageName() + ".provider", shareFile);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.setType("image/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i.setType("text/plain");
        }
        i.putExtra(Intent.EXTRA_TEXT, str);
        return i;
    }

    /**
     * Joins str and url with a newline and delegates to the text-only overload.
     */
    public static Intent getShareIntent(String str, String url, Context context){
        return getShareIntent(str.concat("\n").concat(url), context);
    }

    public static Intent getShareIntent(String str, Context context){
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        i.putExtra(Intent.EXTRA_TEXT, str);
        i.setType("text/plain");
        return i;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. That case
     * is reported with the extra false argument and yields false, as does any other exception.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, context, false);
            return false;
        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
            return false;
        }
    }

    public static void shareUrl(String str, String url, View sview, Context context, String app, boolean customToast){
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra(Intent.EXTRA_SUBJECT, "AstroGuru!\n");
        // A non-empty url leads the text, followed by a blank line, a download prompt and then
        // str; an empty or null url leaves just str.
        if (!TextUtils.isEmpty(url)) {
            url = url.concat("\n\nDownload AstroGuru now: ").concat(str);
        } else {
            url = str;
        }
        i.putExtra(Intent.EXTRA_TEXT, url);
        // Each of the three recognised app keys pins the intent to one package; a null app leaves
        // the system to pick a handler.
        if(app != null) {
            if (app.equals("facebook")) {
                i.setPackage("com.facebook.katana");
            } else if (app.equals("whatsapp")) {
                i.setPackage("com.whatsapp");
            } else if (app.equals("twitter")) {
                i.setPackage("com.twitter.android");
            }
        }
        // A null app starts the intent directly; otherwise the pinned package must be installed
        // first. A failed start is reported with the same not-installed toast.
        if(app==null||isPackageInstalled(i.getPackage(), context)){
            try {
                context.startActivity(i);
            } catch (Exception e){
                appNotInstalled(customToast, context);
            }
        }else {
            appNotInstalled(customToast, context);
        }
    }

    public static void shareUrl(String str, View sview, Context context, String app, boolean customToast){
        // Passes the share_email_native string resource as the url argument, so it leads the text
        // and str follows the download prompt.
        shareUrl(str, context.getResources().getString(R.string.share_email_native), sview, context, app, customToast);
    }

    /**
     * Sends user_id from homeActivity.userID and article_id as a JSON POST through
     * HttpTasksExecutor. Any exception while building the parameters or queuing the task is
     * printed and passed to ExceptionHandler, not thrown.
     */
    public static void updateSharesData(String article_id, Context context) {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", homeActivity.userID);
            params.put("article_id", article_id);
            try {
                HttpTasksExecutor.executeAsyncTask("https://news.example/shares/update/article", JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, params, false);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler.handleException(e, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler.handleException(e, context);
        }
    }

    /**
     * Renders sview at its current width and height into a bitmap, saves it as <code>.png in a
     * Screenshots folder on external storage, and shares it through a chooser with the
     * share_whatsapp text. The same code names the file and serves as the tracking event, which is
     * sent only after the chooser starts.
     */
    public static void shareScreen(View sview, Context context, Application application, String code)
    {
        Bitmap image = BitmapUtils.loadBitmapFromView(sview, sview.getWidth(), sview.getHeight());
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(filepath);
        // mkdirs also creates any missing parent folders.
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(filepath,code+".png");
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            // A failed write is only printed; the share intent is still built for the same file
            // path.
            e.printStackTrace();
        }
        final Intent emailIntent = new Intent();
        // The file must sit under a path declared by this package's FileProvider, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("image/png");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_whatsapp));
        // the attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            context.startActivity(Intent.createChooser(emailIntent, "Share Image"));
            new GAEventTracker().trackGAEvent(application, code);
        }
        catch (ActivityNotFoundException e)
        {
            // ActivityNotFoundException here means no activity could take the chooser; the
            // tracking event is then skipped.
            Toast.makeText(context, "No App Available", Toast.LENGTH_SHORT).show();
        }
    }
}
