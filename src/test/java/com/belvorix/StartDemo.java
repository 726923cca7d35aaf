package com.belvorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvorix.im.activity.RoomListActivity;
import com.belvorix.im.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start, as the README runs it: `mvn -q test -Dtest=StartDemo`. Robolectric plays the
 * device (it creates MyApplication from the manifest); the stand-in server plays the outside
 * services. Prints what the room list shows and saves it as target/roomlist.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDemo {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        System.setProperty("telteria.rtc.url", "ws://localhost:8087/ws");
        System.setProperty("telteria.config.url", "http://localhost:8086/rtc/config");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "demo-device");

        // The launcher screen logs in and asks for the room list; start that as Android would.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity shown = Robolectric.buildActivity(RoomListActivity.class, next).setup().get();
        ViewGroup list = shown.findViewById(R.id.listview);
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            idle();
        }

        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView(), "");
        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/roomlist.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the texts of the visible views, one line per row of the screen. */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + " ");
            }
        }
    }
}
