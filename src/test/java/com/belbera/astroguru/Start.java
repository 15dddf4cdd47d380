package com.belbera.astroguru;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device would: launches the manifest's LAUNCHER activity,
 * follows the activities it starts, delivers the input given in -Dastroguru.input
 * ("type <id> <text>; tap <id>; date <yyyy-MM-dd>", separated by ';'), then prints the texts on
 * the screen and writes a picture of it to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The activity started last. Input is looked up in it, or in a dialog it shows.
     */
    private Activity current;

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A fixed device id keeps every run the same.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Without input, the single empty action matches no command, so only the start screen is
        // shown.
        for (String action : System.getProperty("astroguru.input", "").split(";")) {
            // A limit of 3 keeps spaces in typed text. "type name Asha Rao" gives "type", "name",
            // "Asha Rao".
            String[] words = action.trim().split(" ", 3);
            if (words[0].equals("type")) {
                ((TextView) find(words[1])).setText(words[2]);
            } else if (words[0].equals("tap")) {
                StartTest.tap(find(words[1]));
            } else if (words[0].equals("date")) {
                String[] date = words[1].split("-");
                DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // DatePicker months start at 0. "1990-03-05" gives 1990, 2, 5.
                picker.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null) {
                show(next);
            }
        }
        View screen = current.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog covers the activity, so the dialog is printed and drawn instead.
        if (dialog != null && dialog.isShowing()) {
            screen = dialog.getWindow().getDecorView();
        }
        System.out.println("== " + current.getClass().getName());
        printTexts(screen);
        // Bitmap.createBitmap refuses a width or height of 0. A view never laid out still yields a
        // 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /**
     * Follows the chain of started activities until one starts nothing. On a fresh install the
     * launcher screen goes on to sign-up.
     */
    private void show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(current).getNextStartedActivity();
        if (next != null) {
            show(next);
        }
    }

    private View find(String idName) {
        // Views are named as in the layout, for example "continuebutton1".
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        return current.findViewById(id);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with all its children, as a user would not see them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
