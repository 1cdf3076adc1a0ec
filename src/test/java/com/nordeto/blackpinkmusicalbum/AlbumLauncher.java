/*
 * Opens an album screen the way a user would and reports what it shows. open finds the screen
 * among the app's launcher entries by the end of its class name, builds it under Robolectric and
 * runs the ServiceRunner before returning it; AlbumScreensTest calls it the same way. launch
 * prints the title and each track row, lays the window out twice at 480 by 800, and draws it into
 * a PNG under target/. When the track property is set, it taps that row and waits while dialog 3
 * is up. It then advances the main looper by the track-info timeout and prints dialog 2's message,
 * or the latest toast if that dialog is absent.
 */
package com.nordeto.blackpinkmusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Opens an album screen from its launcher entry, as a user would, prints what it shows and saves a
 * picture of it in target/. With -Dtrack=N it then taps track N and prints what comes of it:
 * mvn -q test -Dtest=AlbumLauncher -Dalbum=Audio471013 [-Dtrack=1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumLauncher {
    /**
     * The match is on a dot plus the screen name, so "Audio471013" only matches a class whose
     * simple name is exactly that, not one that merely ends in those characters. The launcher
     * intent is copied and given the class name, so the activity starts with the same action and
     * category. An AssertionError follows when nothing matches, and a ClassCastException if the
     * match is not an AlbumActivity.
     */
    static AlbumActivity open(ServiceRunner runner, String screen) throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(runner.app.getPackageName());
        for (ResolveInfo entry : runner.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(runner.app, entry.activityInfo.name)).setup().get();
                // The ServiceRunner runs only after setup() has created, started and resumed the
                // activity, so work the screen began in those steps gets driven before the screen
                // is handed back.
                runner.run();
                return (AlbumActivity) activity;
            }
        }
        throw new AssertionError("No launcher entry for " + screen);
    }

    @Test
    public void launch() throws Exception {
        // Defaults to Audio471013 when -Dalbum is not given; the same name is used for the PNG
        // file.
        String screen = System.getProperty("album", "Audio471013");
        ServiceRunner runner = new ServiceRunner();
        AlbumActivity activity = open(runner, screen);
        System.out.println(activity.getTitle());
        ListView tracks = activity.findViewById(R.id.tracks);
        // The printed rows are numbered from 1, while adapter positions start at 0.
        for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + tracks.getAdapter().getItem(i));
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the exact 480 by 800 specs used below, so the drawn window fills it.
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The window is measured twice, so on the second pass the cover's cap is taken from the
        // album view's size set by the first.
        for (int pass = 0; pass < 2; pass++) {
            // The cover's cap is a share of the album view's size as last measured.
            activity.findViewById(R.id.cover).requestLayout();
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
        }
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so target/ must already exist, as it does
        // under a Maven build. Try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/" + screen + ".png");

        String track = System.getProperty("track");
        if (track != null) {
            // Turns the 1-based -Dtrack number into a list position, and a non-number throws
            // NumberFormatException. performItemClick still reaches the list's click listener with
            // a null view.
            tracks.performItemClick(null, Integer.parseInt(track) - 1, 0);
            // Polls up to 500 times with 10 ms sleeps, about 5 seconds of wall time, while
            // progress dialog 3 is still present. The runner is idled after each sleep so that
            // replies can reach the screen.
            for (int wait = 0; wait < 500 && shadowOf(activity).getDialogById(3) != null; wait++) {
                Thread.sleep(10);
                runner.idle();
            }
            // No answer in time: the timeout shows the item's own details.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlbumActivity.TRACK_INFO_TIMEOUT_MILLIS));
            // Dialog 2 holds the details. Without it, the latest toast's text is printed instead,
            // which prints as null if no toast was shown.
            Dialog info = shadowOf(activity).getDialogById(2);
            System.out.println(info != null ? shadowOf((AlertDialog) info).getMessage() : ShadowToast.getTextOfLatestToast());
        }
    }
}
