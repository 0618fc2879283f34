/*
 * Tests drive ClassicWatchR through a WallpaperHost with 60 extra rows below the display and read
 * pixels from the bitmap it draws into. The local time is set by swapping the default time zone,
 * which is restored after each test. Colours are checked against the first opaque pixel of each
 * placeholder drawable, within 6 per channel, at points found from the wallpaper's own centre,
 * scale and align offset. Preference changes are committed and then the looper runs 40 ms, one
 * frame's period, so the next frame shows them.
 */
package com.brivetro.clockscreenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The wallpaper as the system drives it, on the default 320 x 470 display. Placeholder art is
 * made for an 800 px side: rings of the twist, case, clock background and dial at radii 393, 360,
 * 330 and 300, and hands of lengths 150, 250 and 300 from the centre towards 12.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class ClassicWatchRTest {
    /**
     * Captured when the test object is built, before any setTime, so restoreTime can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private WallpaperHost host;
    private ClassicWatchR s;

    @After
    public void restoreTime() {
        TimeZone.setDefault(zone);
    }

    /** Starts the wallpaper, then lets it draw a frame at this local time. */
    private void start(int hour, int minute, int second) {
        // Set before the host exists, so the service starts at this time.
        WallpaperHost.setTime(hour, minute, second);
        // The 60 extra rows hold the black bar that the wallpaper draws below the display.
        host = new WallpaperHost(60);
        s = host.service;
        // Recomputed just before the checked frame, because the offset is fixed from the clock's
        // reading at the call and the host's start-up comes in between.
        WallpaperHost.setTime(hour, minute, second);
        WallpaperHost.run(40);
    }

    private SharedPreferences prefs() {
        // The file the wallpaper listens to; a commit here sets its pref_engine_reinit at once.
        return s.getSharedPreferences(ClassicWatchR.PREFERENCES, 0);
    }

    /** Colour of the placeholder's shape: its first pixel that is not transparent. */
    private static int art(int drawable) {
        Bitmap b = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : pixels) {
            if (Color.alpha(p) != 0) {
                // Alpha is forced to full; near compares only red, green and blue.
                return p | 0xFF000000;
            }
        }
        throw new AssertionError("empty placeholder");
    }

    /**
     * Allows a difference of up to 6 in each of red, green and blue; alpha is not compared.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 6
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 6
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 6;
    }

    private static void assertColour(String what, int expected, int actual) {
        assertTrue(what + ": expected " + Integer.toHexString(expected) + " but was "
                + Integer.toHexString(actual), near(expected, actual));
    }

    private float centreX() {
        return s.width_canvas / 2;
    }

    private float centreY() {
        // The centre moves down by the status bar's height and by the offset of the
        // clock-alignment setting.
        return s.height_canvas / 2 + s.mStatBarHeight + s.mAlignOffset;
    }

    /** The frame's pixel at a distance given in art pixels, at an angle clockwise from 12. */
    private int onRadius(float degrees, float artRadius) {
        double a = Math.toRadians(degrees);
        float r = artRadius * s.mScale;
        return host.pixel(centreX() + (float) Math.sin(a) * r, centreY() - (float) Math.cos(a) * r);
    }

    /**
     * Counts pixels whose red is below the threshold in a band 60 px wide, centred horizontally,
     * from top up to but not including bottom.
     */
    private int darkPixels(float top, float bottom, int brighterThan) {
        int n = 0;
        for (int y = (int) top; y < bottom; y++) {
            for (int x = (int) centreX() - 30; x < centreX() + 30; x++) {
                n += Color.red(host.pixel(x, y)) < brighterThan ? 1 : 0;
            }
        }
        return n;
    }

    private void change(String key, String value) {
        prefs().edit().putString(key, value).commit();
        WallpaperHost.run(40);
    }

    private void change(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
        WallpaperHost.run(40);
    }

    @Test
    public void frameWithDefaultSettingsShowsTheClock() {
        // Worked angles: hour 10 × 30 + 8 × 0.5 = 304, minute 8 × 6 = 48, second 40 × 6 = 240.
        start(10, 8, 40);

        // Backdrop: the base beside the narrow strip, the strip's tile inside it, both under
        // the perspective shade, which darkens the top.
        int base = host.pixel(20, 60);
        int tile = host.pixel(160, 60);
        assertTrue(Color.blue(base) > Color.red(base));
        assertTrue(Color.red(tile) > Color.blue(tile));
        // The base at the top is darker than its art because of the shade.
        assertTrue(Color.blue(base) < Color.blue(art(R.drawable.b_1)));
        // Face layers, on a radius clear of hands, windows and text.
        assertColour("twist", art(R.drawable.twist_1_d), onRadius(135, 393));
        assertColour("case", art(R.drawable.ca_l_d_1), onRadius(135, 360));
        assertColour("clock background", art(R.drawable.cl_b_l_d_1), onRadius(135, 330));
        // 135 degrees keeps the sample clear of the hands, the windows and the text.
        assertColour("dial", art(R.drawable.di_l_d_1), onRadius(135, 300));
        // Stepped seconds by default: 10:08:40 gives 304, 48 and 240 degrees.
        assertEquals(304, s.angle_hour, 0);
        assertEquals(48, s.angle_min, 0);
        // The range allows the second hand up to five 6-degree steps past 40 s.
        assertTrue(s.angle_sec >= 240 && s.angle_sec < 270);
        // Each radius falls inside its hand's length, 150, 250 and 300 art px.
        assertColour("hour hand", art(R.drawable.ar_h_l_d_1), onRadius(s.angle_hour, 100));
        assertColour("minute hand", art(R.drawable.ar_m_l_d_1), onRadius(s.angle_min, 200));
        assertColour("second hand", art(R.drawable.ar_s_l_d_1), onRadius(s.angle_sec, 280));
        // Date right of the centre, weekday left, each a digit cell in its window.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), s.mDate);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), s.mWeek);
        assertColour("date", art(R.drawable.da_di_d_1), host.pixel(centreX() + 110 * s.mScale, centreY()));
        // One pixel inside the window's corner.
        assertColour("date window", art(R.drawable.da_ca_d_1), host.pixel(s.x_d_date + 1, s.y_d_date + 1));
        assertColour("weekday", art(R.drawable.we_di_d_1), host.pixel(centreX() - 110 * s.mScale, centreY()));
        // The two text lines, black above the centre and grey below.
        assertTrue(darkPixels(s.y_text_up - s.text_size, s.y_text_up, 120) > 20);
        assertTrue(darkPixels(s.y_text_down - s.text_size, s.y_text_down, 200) > 20);
        // The black bar below the display.
        assertEquals(Color.BLACK, host.pixel(5, s.height_canvas_o + 30));
    }

    @Test
    public void aStoredChoiceChangesThePictureOnTheNextFrame() {
        start(10, 8, 40);
        int dial = onRadius(135, 300);

        prefs().edit().putBoolean(ClassicWatchR.PREF_GLASS_ENABLE, true).commit();
        // The commit alone flags a reinit but leaves the picture unchanged until a frame runs.
        assertTrue(s.pref_engine_reinit);
        assertEquals(dial, onRadius(135, 300));

        WallpaperHost.run(40);
        // The next frame clears the flag.
        assertFalse(s.pref_engine_reinit);
        // The translucent glass now lies over the dark dial.
        assertTrue(Color.red(onRadius(135, 300)) > Color.red(dial) + 20);
    }

    @Test
    public void choosingAThemeWritesItsTenChoices() {
        start(10, 8, 40);

        change(ClassicWatchR.PREF_THEME, "1");

        String[] keys = {ClassicWatchR.PREF_BACKGROUND, ClassicWatchR.PREF_CLOCK_ARROW_MH,
                ClassicWatchR.PREF_CLOCK_ARROW_S, ClassicWatchR.PREF_CLOCK_BACKGROUND,
                ClassicWatchR.PREF_CLOCK_DIGITS, ClassicWatchR.PREF_CASE, ClassicWatchR.PREF_TWIST,
                ClassicWatchR.PREF_DATE, ClassicWatchR.PREF_TEXT_UP_COLOR, ClassicWatchR.PREF_TEXT_DOWN_COLOR};
        // Theme "1" stores these values, in the same order as keys.
        String[] theme1 = {"2", "1", "1", "1", "1", "1", "1", "1", "3", "0"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], theme1[i], prefs().getString(keys[i], null));
        }
        assertColour("case", art(R.drawable.ca_l_d_2), onRadius(135, 360));
        assertColour("hour hand", art(R.drawable.ar_h_d_2), onRadius(s.angle_hour, 100));
    }

    @Test
    public void autoNightShowsTheNightPictureBetweenTheNightAndDayHours() {
        // 23 o'clock counts as night under the default night hours.
        start(23, 8, 40);

        change(ClassicWatchR.PREF_NIGHT, true);
        assertTrue(s.night_enable);
        assertColour("clock background", art(R.drawable.cl_b_l_n_1), onRadius(135, 330));
        assertColour("hour hand", art(R.drawable.ar_h_l_n_1), onRadius(s.angle_hour, 100));
        // The night text is scaled as the day text, and the weekday keeps its language.
        assertEquals(s.p_text_up.getTextSize(), s.p_text_up_night.getTextSize(), 0);
        assertEquals(s.p_text_down.getTextSize(), s.p_text_down_night.getTextSize(), 0);
        change(ClassicWatchR.PREF_DATE_ALIGN, "1");
        change(ClassicWatchR.PREF_DATE_LANGUAGE, "0");
        float step = (110 - 5.5f) * s.mScale;
        assertColour("Russian weekday", art(R.drawable.we_di_d_1_ru), host.pixel(centreX(), centreY() - step));

        // Night from midnight on: 23 o'clock is day again.
        change(ClassicWatchR.PREF_NIGHT_PIC_NIGHT, "24");
        assertFalse(s.night_enable);
        assertColour("clock background", art(R.drawable.cl_b_l_d_1), onRadius(135, 330));
        assertColour("hour hand", art(R.drawable.ar_h_l_d_1), onRadius(s.angle_hour, 100));
    }

    @Test
    public void nightThemeDarkensTheDayPicture() {
        start(10, 8, 40);
        int base = host.pixel(20, 60);

        // The night theme swaps in night art even at 10 o'clock.
        change(ClassicWatchR.PREF_THEME_NIGHT, true);
        assertTrue(Color.blue(host.pixel(20, 60)) < Color.blue(base));
        assertColour("clock background", art(R.drawable.cl_b_l_n_1), onRadius(135, 330));
    }

    @Test
    public void nightHoursCountMidnightAs24AndWrapPastMidnight() {
        start(12, 0, 0);
        change(ClassicWatchR.PREF_NIGHT, true);
        // Every row fits one rule: night when the hour is at or past the night start, or before
        // the day start; with 12, 6 and 4, 12 ≥ 4 gives night, and with 0, 6 and 24, 0 < 6 gives
        // night.
        int[][] cases = { // hour, day starts, night starts, night?
                {22, 6, 22, 1}, {21, 6, 22, 0}, {0, 6, 22, 1}, {5, 6, 22, 1}, {6, 6, 22, 0},
                {0, 6, 24, 1}, {23, 6, 24, 0}, {12, 6, 4, 1}};
        for (int[] c : cases) {
            prefs().edit().putString(ClassicWatchR.PREF_NIGHT_PIC_DAY, "" + c[1])
                    .putString(ClassicWatchR.PREF_NIGHT_PIC_NIGHT, "" + c[2]).commit();
            // Half past keeps each hour clear of its boundary.
            WallpaperHost.setTime(c[0], 30, 0);
            WallpaperHost.run(40);
            assertEquals(c[0] + "h, day " + c[1] + ", night " + c[2], c[3] == 1, s.night_enable);
        }
        // The night theme replaces auto-night.
        change(ClassicWatchR.PREF_THEME_NIGHT, true);
        assertFalse(s.night_enable);
    }

    @Test
    @Config(qualifiers = "land")
    public void backdropFollowsOrientationRotationStripAndShade() {
        start(10, 8, 40);
        // The land qualifier gives a display wider than it is tall.
        assertFalse(s.mPortret);
        // Landscape: the horizontal strip leaves the base visible above it.
        assertColour("landscape base", art(R.drawable.b_1_l), host.pixel(centreX(), 10));

        // Rotation: the portrait backdrop's vertical strip leaves the base visible beside it.
        change(ClassicWatchR.PREF_BACKGROUND_ROTATION_ENABLE, true);
        assertColour("portrait base", art(R.drawable.b_1), host.pixel(20, 160));

        // Without the narrow strip the tiles cover the width.
        change(ClassicWatchR.PREF_BACKGROUND_NARROW_ENABLE, false);
        assertColour("tile", art(R.drawable.bn_1), host.pixel(20, 160));

        // The perspective shade darkens the top; without it the tile shows there as it is.
        assertTrue(Color.red(host.pixel(20, 5)) < 40);
        change(ClassicWatchR.PREF_BACKGROUND_PERSPECTIVE_ENABLE, false);
        assertColour("tile", art(R.drawable.bn_1), host.pixel(20, 5));
    }

    @Test
    public void clockAlignmentAndScaleMoveAndSizeTheClock() {
        start(10, 8, 40);

        // Up: the clock's top meets the top of the area below the status bar.
        change(ClassicWatchR.PREF_CLOCK_ALIGN, "1");
        // 445 / 2 − 320 / 2 = 62.5: half the gap between the 445 px area below the status bar and
        // the 320 px clock, or 800 art px at scale 0.4; the negative sign moves the centre up.
        assertEquals(-(445 / 2f - 320 / 2f), s.mAlignOffset, 0.01);
        assertColour("twist at the top", art(R.drawable.twist_1_d), host.pixel(centreX(), s.mStatBarHeight + 3));
        assertColour("case", art(R.drawable.ca_l_d_1), onRadius(135, 360));

        // Down: its bottom meets the display's bottom.
        change(ClassicWatchR.PREF_CLOCK_ALIGN, "2");
        assertEquals(445 / 2f - 320 / 2f, s.mAlignOffset, 0.01);
        // The offset is now positive, so the clock moves down; 4 px above the display's bottom is
        // still on the twist.
        assertColour("twist at the bottom", art(R.drawable.twist_1_d), host.pixel(centreX(), s.height_canvas_o - 4));

        // Scale 3 halves the clock.
        change(ClassicWatchR.PREF_CLOCK_ALIGN, "0");
        change(ClassicWatchR.PREF_CLOCK_SCALE, "3");
        // Scale 3 gives half the default 0.4.
        assertEquals(0.4f * 0.5f, s.mScale, 0.0001);
        // onRadius scales with mScale, so the same art radii still hit each ring.
        assertColour("case", art(R.drawable.ca_l_d_1), onRadius(135, 360));
        assertColour("twist", art(R.drawable.twist_1_d), onRadius(135, 393));
        // Art radius 420 is outside the twist's 393, so no twist colour shows there.
        assertFalse(near(art(R.drawable.twist_1_d), onRadius(135, 420)));
    }

    @Test
    public void secondsStepByDefaultAndSweepWhenSmooth() {
        start(10, 9, 15);
        // Stepped seconds move in 6-degree steps.
        assertEquals(0, s.angle_sec % 6, 0);
        assertEquals(54, s.angle_min, 0);
        // As the asserts expect, stepped mode gives the hour whole degrees: 300 + 9 × 0.5 = 304.5
        // reads 304.
        assertEquals(304, s.angle_hour, 0);

        change(ClassicWatchR.PREF_ARROW_SEC_MOVE, "0");
        assertNotEquals(0, s.angle_min % 1, 0);
        // Smooth mode adds 0.1 degree per second: 54 + 15 × 0.1 = 55.5, plus the little time that
        // has passed.
        assertTrue(s.angle_min > 55.4 && s.angle_min < 56);
        // Smooth mode keeps the half degree.
        assertEquals(304.5, s.angle_hour, 0);
    }

    @Test
    public void dateWindowsFollowAlignmentAndLanguage() {
        start(10, 8, 40);

        change(ClassicWatchR.PREF_DATE_ALIGN, "1");
        // 110 art px less half of 11; the same step in the opposite direction places each window.
        float step = (110 - 5.5f) * s.mScale;
        assertColour("date below", art(R.drawable.da_di_d_1), host.pixel(centreX(), centreY() + step));
        assertColour("weekday above", art(R.drawable.we_di_d_1), host.pixel(centreX(), centreY() - step));

        change(ClassicWatchR.PREF_DATE_LANGUAGE, "0");
        assertColour("Russian weekday", art(R.drawable.we_di_d_1_ru), host.pixel(centreX(), centreY() - step));
    }

    @Test
    public void aNewDayRebuildsTheDateWindowsOnTheNextFrame() {
        start(10, 8, 40);
        Bitmap date = s.b_date;
        int today = s.mDate;

        // today % 28 + 1 always differs from today, for example 28 gives 1 and 31 gives 4, so the
        // next frame sees a changed day.
        s.mDate = today % 28 + 1;
        WallpaperHost.run(40);
        // The frame puts back the real day and builds a new date bitmap.
        assertEquals(today, s.mDate);
        assertNotSame(date, s.b_date);

        date = s.b_date;
        WallpaperHost.run(40);
        // With the day unchanged, the bitmap is reused.
        assertSame(date, s.b_date);
    }

    @Test
    public void framesRunEvery40msWhileVisibleAndStopWhenHiddenOrDestroyed() {
        start(10, 8, 40);
        int posted = host.surface.posted;
        WallpaperHost.run(400);
        // 400 ms at one frame each 40 ms gives ten posts.
        assertEquals(posted + 10, host.surface.posted);

        host.engine.onVisibilityChanged(false);
        posted = host.surface.posted;
        WallpaperHost.run(400);
        // While hidden, nothing is posted.
        assertEquals(posted, host.surface.posted);

        host.engine.onVisibilityChanged(true);
        WallpaperHost.run(400);
        // Eleven: one more than 400 ms alone gives.
        assertEquals(posted + 11, host.surface.posted);

        host.engine.onSurfaceDestroyed(host.holder);
        posted = host.surface.posted;
        WallpaperHost.run(400);
        // Once the surface is destroyed, nothing is posted.
        assertEquals(posted, host.surface.posted);

        host.engine.onVisibilityChanged(true);
        host.engine.onDestroy();
        posted = host.surface.posted;
        WallpaperHost.run(400);
        // Becoming visible just before onDestroy still posts nothing once onDestroy has run.
        assertEquals(posted, host.surface.posted);
    }

    @Test
    public void textColoursFollowTheirIndexAndTheNightTheme() {
        start(10, 8, 40);
        change(ClassicWatchR.PREF_TEXT_UP_COLOR, "1");
        // Each colour index maps to its own ARGB value, here with partial alpha.
        assertEquals(0xDDD71010, s.p_text_up.getColor());
        change(ClassicWatchR.PREF_TEXT_UP_COLOR, "7");
        assertEquals(0xBB04D32B, s.p_text_up.getColor());
        change(ClassicWatchR.PREF_THEME_NIGHT, true);
        // The night theme replaces the chosen colour with a darker one, and the lower text becomes
        // dark grey.
        assertEquals(0xBB05711A, s.p_text_up.getColor());
        assertEquals(0xFF222222, s.p_text_down.getColor());
    }
}
