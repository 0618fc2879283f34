package com.brivetro.clockscreenfree;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The display's side of a wallpaper surface: a surface that is given a bitmap hands out a canvas
 * on it at every lock and counts a frame at every post. Other surfaces, such as the activities'
 * windows, keep Robolectric's native behaviour.
 */
@Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class BitmapSurface extends ShadowNativeSurface {
    @RealObject
    private Surface surface;
    Bitmap bitmap;
    int posted;

    @Implementation
    protected boolean isValid() {
        return bitmap != null || reflector(Real.class, surface).isValid();
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        return bitmap != null ? new Canvas(bitmap) : reflector(Real.class, surface).lockCanvas(dirty);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (bitmap == null) {
            super.unlockCanvasAndPost(canvas);
        } else {
            posted++;
        }
    }

    @ForType(Surface.class)
    interface Real {
        @Direct
        boolean isValid();

        @Direct
        Canvas lockCanvas(Rect dirty);
    }
}
