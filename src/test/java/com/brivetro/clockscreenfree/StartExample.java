/*
 * Runs the app's three entry points in turn under Robolectric and saves two PNG pictures to look
 * at instead of asserting anything. The launcher's intent and preselected component are printed.
 * The wallpaper is hosted with no extra rows and run for 200 ms so its frames draw. The settings
 * screen is opened from the launcher's context, and its window's decor view is drawn into a bitmap
 * of the same size. Paths are relative to the working directory, under target, which must already
 * exist.
 */
package com.brivetro.clockscreenfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as Android would: the launcher, the wallpaper it asks for,
 * and the wallpaper's settings screen. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        ComponentName preselected = sent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        System.out.println("Launcher sent " + sent.getAction() + " preselecting "
                + preselected.flattenToShortString() + "; launcher closed: " + launcher.isFinishing());

        WallpaperHost wallpaper = new WallpaperHost(0);
        // 200 ms spans several 40 ms frames.
        WallpaperHost.run(200);
        System.out.println("Wallpaper frame: " + save(wallpaper.frame(), "target/wallpaper.png"));

        // The launcher serves only as a context for resolving the settings activity.
        ClassicWatchRSettings settings = WallpaperHost.openSettings(launcher);
        View screen = settings.getWindow().getDecorView();
        // setup in openSettings has laid the window out, which gives the decor view its size.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        System.out.println("Settings screen: " + save(shot, "target/settings.png"));
    }

    private static String save(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The absolute path is returned so the printed line shows where the file went.
        return file.getAbsolutePath();
    }
}
