/*
 * After seeding settings and building the activity, each step is resolved to a view and acted on,
 * then followed by a fixed wait for network answers. The output lists the screen's visible texts
 * and spinner rows, then those of an open dialog. It also prints the latest toast and any started
 * intent. Finally it writes a PNG of the screen, with the dialog drawn over it.
 */
package com.project.xenotictracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the app under Robolectric as a person would: signs in with stubs/account.json, opens
 * MainActivity, performs -Dsteps ("id" taps that view, "id=N" picks row N of that spinner) and
 * prints what shows. Run: mvn -q test -Dtest=Launch -Dsteps=btn_direct [-Dlang=fa]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so the run must start where
        // stubs/account.json is found.
        JsonObject account = JsonParser.parseString(Files.readString(Path.of("stubs/account.json"))).getAsJsonObject();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", account.get("user").toString())
                .putString("devices", account.get("devices").toString())
                .putString("language", System.getProperty("lang", "en")).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no steps the property is empty, split gives one empty string, and the next line
        // skips it.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            // For sp_namePrice=1 this gives the id name and the row index 1.
            String[] parts = step.split("=");
            View view = find(activity, parts[0]);
            // A disabled view is reported and left untouched.
            if (!view.isEnabled()) System.out.println("== " + parts[0] + " is disabled");
            else if (parts.length > 1) ((AdapterView<?>) view).setSelection(Integer.parseInt(parts[1]));
            else view.performClick();
            waitForServer();
        }
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns; null means none was started.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("== started: " + (intent == null ? null : intent + " " + intent.getData()));
        save(activity, dialog);
    }

    static void waitForServer() throws InterruptedException {
        // A fixed 30 rounds of 50 ms, about 1.5 seconds, with no condition, so answers arriving
        // later are not waited for.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then closed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static View find(Activity activity, String name) {
        // Names are tried as app ids first, then as platform ids such as button1, an AlertDialog's
        // positive button.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = openDialog();
        // An open dialog is searched before the activity, so its views win when ids clash.
        View view = dialog == null ? null : dialog.findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    static void print(View view) {
        // Skips GONE and INVISIBLE views together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Checked before ViewGroup because an AdapterView is one; its rows are printed instead of
        // its child views, with > marking the selected row.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                System.out.println((i == list.getSelectedItemPosition() ? "> " : "  ") + list.getItemAtPosition(i));
        } else if (view instanceof TextView) {
            System.out.println("[" + ((TextView) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static void save(Activity activity, Dialog dialog) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Drawing gives real pixels only under the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog: a 1080-wide screen and a 960-wide dialog shift it right by 60.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The target directory must already exist for this stream to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
