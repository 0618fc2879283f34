package com.brivetro.clockscreenfree;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the live wallpaper: creates the service and its engine, gives the
 * engine a surface of the display's size (plus extra rows below it, where a navigation bar would
 * be), and shows it. Needs BitmapSurface among the test's shadows.
 */
class WallpaperHost {
    final ClassicWatchR service = Robolectric.setupService(ClassicWatchR.class);
    final WallpaperService.Engine engine = service.onCreateEngine();
    final SurfaceHolder holder = engine.getSurfaceHolder();
    final BitmapSurface surface = Shadow.extract(holder.getSurface());

    WallpaperHost(int extraRows) {
        DisplayMetrics display = new DisplayMetrics();
        service.getSystemService(WindowManager.class).getDefaultDisplay().getMetrics(display);
        surface.bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels + extraRows,
                Bitmap.Config.ARGB_8888);
        // The system allows drawing once the surface exists.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, surface.bitmap.getWidth(),
                surface.bitmap.getHeight());
        engine.onVisibilityChanged(true);
    }

    Bitmap frame() {
        return surface.bitmap;
    }

    int pixel(float x, float y) {
        return surface.bitmap.getPixel((int) x, (int) y);
    }

    /** Opens the wallpaper's settings as the picker's Settings button does. */
    static ClassicWatchRSettings openSettings(Context context) throws Exception {
        Intent service = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        WallpaperInfo info = new WallpaperInfo(context,
                context.getPackageManager().resolveService(service, PackageManager.GET_META_DATA));
        Intent open = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
        return Robolectric.buildActivity(ClassicWatchRSettings.class, open).setup().get();
    }

    /** Moves the local clock, through the default time zone, so that it now reads this time. */
    static void setTime(int hour, int minute, int second) {
        long day = 86_400_000L;
        long wanted = ((hour * 60L + minute) * 60 + second) * 1000;
        long offset = Math.floorMod(wanted - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** Lets the main looper run what is due in the next millis milliseconds. */
    static void run(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
