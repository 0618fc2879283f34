/*
 * Checks that starting MainActivity sends the live-wallpaper change intent with ClassicWatchR as
 * the preselected component and then finishes itself.
 */
package com.brivetro.clockscreenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensThePickerWithTheWallpaperPreselectedAndCloses() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Returns the intent the activity passed to startActivity; nothing is launched.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", sent.getAction());
        ComponentName wallpaper = sent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(new ComponentName(activity, ClassicWatchR.class), wallpaper);
        assertTrue(activity.isFinishing());
    }
}
