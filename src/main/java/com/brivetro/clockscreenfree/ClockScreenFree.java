/*
 * Runs an analog clock live wallpaper. Each surface change, or the first frame after a preference
 * change, rebuilds the scene. Preferences are read into fields, and one screen-sized background
 * bitmap is composed with the dial, digits and case baked in. Hand, glass and date bitmaps are
 * loaded and scaled to the screen, and the draw positions are precomputed. While the wallpaper is
 * visible, a Handler redraws every 40 ms: the background is copied, then the date and text, the
 * rotated hands and the glass are drawn over it. When a day theme has automatic night switching
 * on, a second dimmed set of bitmaps is kept, and the hour of day picks which set each frame uses.
 */
package com.brivetro.clockscreenfree;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Calendar;

/**
 * Service whose fields hold all the state its engine shares between frames: parsed preference
 * values, screen geometry, paints, cached bitmaps and draw positions that are precomputed at init
 * and read on every frame.
 */
public class ClockScreenFree extends WallpaperService {

	/**
	 * Name of the SharedPreferences file that both the engine constructor and onThemeSet open; the
	 * PREF_* constants below are the keys stored in it, and option values are stored as strings
	 * that get parsed to ints.
	 */
	public static final String PREFERENCES = "com.brivetro.clockscreenfree";
	public static final String PREF_THEME = "pref_theme";
	public static final String PREF_THEME_NIGHT = "pref_theme_night";
	public static final String PREF_NIGHT = "pref_night";
	public static final String PREF_NIGHT_PIC_NIGHT = "pref_night_pic_night";
	public static final String PREF_NIGHT_PIC_DAY = "pref_night_pic_day";
	public static final String PREF_BACKGROUND = "pref_background";
	public static final String PREF_BACKGROUND_PERSPECTIVE_ENABLE = "pref_background_perspective_enable";
	public static final String PREF_BACKGROUND_ROTATION_ENABLE = "pref_background_rotation_enable";
	public static final String PREF_CASE = "pref_case";
	public static final String PREF_CLOCK_BACKGROUND = "pref_clock_background";
	public static final String PREF_GLASS = "pref_glass";
	public static final String PREF_GLASS_ENABLE = "pref_glass_enable";
	public static final String PREF_CLOCK_DIGITS = "pref_clock_digits";
	public static final String PREF_CLOCK_ARROW_MH = "pref_clock_arrow_mh";
	public static final String PREF_CLOCK_ARROW_S = "pref_clock_arrow_s";
	public static final String PREF_ARROW_SEC_MOVE = "pref_arrow_sec_move";
	public static final String PREF_CLOCK_ALIGN = "pref_clock_align";
	public static final String PREF_CLOCK_SCALE = "pref_clock_scale";
	public static final String PREF_DATE = "pref_date";
	public static final String PREF_DATE_ALIGN = "pref_date_align";
	public static final String PREF_DATE_ENABLE = "pref_date_enable";
	public static final String PREF_WEEK_ENABLE = "pref_week_enable";
	public static final String PREF_TEXT_ENABLE = "pref_text_enable";
	public static final String PREF_TEXT_UP = "pref_text_up";
	public static final String PREF_TEXT_DOWN = "pref_text_down";
	public static final String PREF_TEXT_UP_COLOR = "pref_text_up_color";
	public static final String PREF_TEXT_DOWN_COLOR = "pref_text_down_color";
	public static final String PREF_RATEIT = "pref_rateit";
	public static final String PREF_VERSION_CODE = "pref_version_code";
	final String pref_version_code = "104";
	/**
	 * Field mirrors of the stored preferences; these initial values last only until onEngineInit
	 * loads the stored values, whose read defaults can differ (pref_theme_night starts true here
	 * but reads as false when unset).
	 */
	boolean pref_theme_night = true;
	boolean pref_night = false;
	boolean pref_background_perspective_enable = true;
	boolean pref_background_rotation_enable = false;
	int pref_theme;
	int pref_background;
	int pref_case;
	int pref_clock_background;
	int pref_glass;
	boolean pref_glass_enable;
	int pref_clock_digits;
	int pref_clock_arrow_mh;
	int pref_clock_arrow_s;
	int pref_arrow_sec_move = 0;
	int pref_clock_align;
	int pref_clock_scale;
	int pref_night_pic_day;
	int pref_night_pic_night;
	int pref_date;
	int pref_date_align;
	boolean pref_date_enable;
	boolean pref_week_enable;
	boolean pref_text_enable = true;
	String pref_text_up = "ANDROID";
	String pref_text_down = "Watch Sq";
	int pref_text_up_color;
	int pref_text_down_color;
	/**
	 * Raised by onSharedPreferenceChanged; onDraw checks it at the start of each frame and runs
	 * onEngineInit, which clears it as its last step, so a burst of changes costs a single
	 * rebuild.
	 */
	boolean pref_engine_reinit = false;

	/**
	 * Display size in pixels; onEngineInit subtracts the status-bar estimate from height_canvas,
	 * while height_canvas_o keeps the full display height for the background bitmap and the bottom
	 * bar.
	 */
	float width_canvas;
	float height_canvas;
	float height_canvas_o;
	/**
	 * Smaller of the width and the reduced height; onBitmapLoad divides it by 800 to get mScale.
	 */
	float mMinSize;
	/**
	 * Heights of the two black bars that onDraw paints last, at the top of the screen and just
	 * below height_canvas_o.
	 */
	int height_statusbar;
	int height_buttons;
	/**
	 * mDate is the day of month baked into the date bitmaps; mCurentDate is read on each frame,
	 * and a mismatch makes onDateDraw rebuild both date sets.
	 */
	int mCurentDate;
	int mDate;
	int mWeek;
	int mStatBarHeight;
	/**
	 * Vertical shift of the whole clock picked by pref_clock_align, added to every y position of
	 * the dial, hands, date and text.
	 */
	float mAlignOffset;
	boolean mPortret;
	/**
	 * Factor by which every clock bitmap is resized, computed in onBitmapLoad from mMinSize and
	 * pref_clock_scale.
	 */
	float mScale = 1.0f;
	float scale_backimage = 1.0f;
	/**
	 * Distance between the clock center and the date and weekday windows, in unscaled pixels;
	 * onEngineInit resets it to 110 before any layout uses it.
	 */
	float date_width_offset = 100;
	/**
	 * Base text size and text offsets in unscaled pixels; onDateLoad multiplies each by mScale.
	 */
	final float TEXT_SIZE = 33.0f;
	final float TEXT_UP_Y_OFFSET = 33.0f;
	final float TEXT_DOWN_Y_OFFSET = 55.0f;
	int v_fps;
	int v_fps_show;
	long v_fps_time_current;
	long v_fps_time_elapsed;
	Paint p_bars;
	Paint p_arrow;
	Paint p_glass;
	Paint p_text;
	Paint p_text_up;
	Paint p_text_down;
	/**
	 * Text paints for the automatic night set; onEngineInit always gives them the night color
	 * variant, whatever the theme.
	 */
	Paint p_text_up_night;
	Paint p_text_down_night;
	/**
	 * Region locked on the surface, taken from the size passed to onSurfaceChanged.
	 */
	Rect mScreenRect;
	/**
	 * True while the auto-night images are shown; onNightInit recomputes it at the start of every
	 * frame.
	 */
	boolean night_enable = false;

	/**
	 * Hand angles in degrees clockwise from twelve o'clock, recomputed on every frame by
	 * onArrowDraw.
	 */
	float angle_sec, angle_min, angle_hour;

	/**
	 * Night counterparts of the pivot and position fields below, filled by onPivotNight from the
	 * night hand bitmaps.
	 */
	float x_t_sec_night;
	float y_t_sec_night;
	float x_t_min_night;
	float y_t_min_night;
	float x_t_hour_night;
	float y_t_hour_night;
	float x_d_sec_night;
	float y_d_sec_night;
	float x_d_min_night;
	float y_d_min_night;
	float x_d_hour_night;
	float y_d_hour_night;

	/**
	 * x_t_/y_t_ are each hand bitmap's own center, used as its rotation pivot; x_d_/y_d_ are the
	 * top-left offsets that put that center on the clock center. For example, a 20x300 hand on a
	 * 480-px-wide screen gives x_t 10 and x_d 230.
	 */
	float x_t_sec;
	float y_t_sec;
	float x_t_min;
	float y_t_min;
	float x_t_hour;
	float y_t_hour;
	float x_d_sec;
	float y_d_sec;
	float x_d_min;
	float y_d_min;
	float x_d_hour;
	float y_d_hour;
	/**
	 * Scratch position used while tiling the background images.
	 */
	float x_d_back;
	float y_d_back;
	float x_text_up;
	float y_text_up;
	float x_text_down;
	float y_text_down;

	float text_size;
	float text_up_y_offset;
	float text_down_y_offset;
	float x_d_date;
	float y_d_date;
	float x_d_week;
	float y_d_week;
	/**
	 * Top-left positions of the dial, digits and case layers; onBitmapLoad saves them so
	 * onBitmapNightLoad can draw the night layers at exactly the same places.
	 */
	float x_d_cl_back;
	float y_d_cl_back;
	float x_d_digits;
	float y_d_digits;
	float x_d_case;
	float y_d_case;
	float x_d_glass;
	float y_d_glass;

	Bitmap b_arrow_hour;
	Bitmap b_arrow_min;
	Bitmap b_arrow_sec;
	Bitmap b_date;
	Bitmap b_week;
	/**
	 * Scratch bitmap for one layer at a time; each layer is drawn into the background and recycled
	 * before the next is decoded, so only one is held at once.
	 */
	Bitmap b_cache;
	Bitmap b_backimage;
	/**
	 * Glass overlay stays loaded because it is drawn over the hands on every frame instead of
	 * being baked into the background.
	 */
	Bitmap b_glass;

	Bitmap b_arrow_hour_night;
	Bitmap b_arrow_min_night;
	Bitmap b_arrow_sec_night;
	Bitmap b_date_night;
	Bitmap b_week_night;
	Bitmap b_back_night;

	/**
	 * Composite background (tiles, gradient, dial, digits, case) and the canvas that draws into
	 * it; b_back_night and c_back_night are the dimmed auto-night copy.
	 */
	Bitmap b_back;
	Canvas c_back;
	Canvas c_back_night;

	/**
	 * Calendar fetched fresh on every frame by onArrowDraw; the other methods use local Calendar
	 * instances instead.
	 */
	Calendar mCalendar;

	/**
	 * Each call returns a new engine, but every engine writes into the same service fields above.
	 */
	@Override
	public Engine onCreateEngine() {
		return new ClockScreenFreeEngine();
	}

	/**
	 * Wallpaper engine that builds the cached bitmaps, schedules frames and listens for preference
	 * changes so it can rebuild on the next frame.
	 */
	private class ClockScreenFreeEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Gates rescheduling in draw, so frames stop once the wallpaper is hidden or its surface
		 * is gone.
		 */
		private boolean mVisible = false;
		/**
		 * Created in the constructor, so mUpdateDisplay runs on the thread that built the engine.
		 */
		private final Handler mHandler = new Handler();
		private SharedPreferences pref;

		/**
		 * Registers for preference changes at once; the stored values themselves are first read in
		 * onEngineInit, which runs on the first surface change.
		 */
		public ClockScreenFreeEngine() {
			pref = ClockScreenFree.this.getSharedPreferences(PREFERENCES, 0);
			pref.registerOnSharedPreferenceChangeListener(this);
			p_bars = new Paint();
			p_bars.setColor(Color.BLACK);
		}

		/**
		 * Full rebuild, with steps in a fixed order: preferences first, then screen metrics and
		 * paints, then bitmaps and backgrounds (which set mScale and mAlignOffset), then hand
		 * pivots, then text colors and the optional night set.
		 */
		private void onEngineInit() {			
			// Layout constants are reset here so a rebuild starts from the same base values every
			// time.
			mScale = 1.0f;
			scale_backimage = 1.0f;
			date_width_offset = 110;

			// The key "zero" matches no preference, so initall alone loads every value except
			// PREF_THEME, whose block ignores initall; reinit false leaves pref_engine_reinit
			// untouched during the load.
			onPreferencesInit(pref, "zero", false, true);

			Resources res = getResources();
			// Screen size comes from the default display rather than from the width and height
			// given to onSurfaceChanged.
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			width_canvas = display.getWidth();
			height_canvas = display.getHeight();
			height_canvas_o = display.getHeight();
			// Estimates in density-independent units, rounded up: with density 1.5, 25 becomes
			// ceil(37.5) = 38 px and 60 becomes 90 px.
			height_statusbar = (int) Math
					.ceil(25 * res.getDisplayMetrics().density);
			height_buttons = (int) Math
					.ceil(60 * res.getDisplayMetrics().density);
			mStatBarHeight = (int) Math
					.ceil(25 * res.getDisplayMetrics().density);
			// Centers are computed in the area below the status bar; each y position then adds
			// mStatBarHeight back to return to screen coordinates.
			height_canvas -= mStatBarHeight;
			// A square screen counts as landscape, and mMinSize then becomes the reduced height.
			if (width_canvas < height_canvas) {
				mPortret = true;
				mMinSize = width_canvas;
			} else {
				mPortret = false;
				mMinSize = height_canvas;
			}
			p_text = new Paint(Paint.ANTI_ALIAS_FLAG);
			p_text.setTextSize(25);
			p_text.setColor(Color.WHITE);

			p_arrow = new Paint();
			p_arrow.setFilterBitmap(true);

			// Center alignment makes x_text_up and x_text_down the horizontal middle of each
			// string.
			p_text_up = new Paint(Paint.ANTI_ALIAS_FLAG);
			p_text_up.setTextSize(30);
			p_text_up.setTextAlign(Paint.Align.CENTER);
			p_text_down = new Paint(Paint.ANTI_ALIAS_FLAG);
			p_text_down.setTextSize(30);
			p_text_down.setTextAlign(Paint.Align.CENTER);

			p_text_up_night = new Paint(Paint.ANTI_ALIAS_FLAG);
			p_text_up_night.setTextSize(30);
			p_text_up_night.setTextAlign(Paint.Align.CENTER);
			p_text_down_night = new Paint(Paint.ANTI_ALIAS_FLAG);
			p_text_down_night.setTextSize(30);
			p_text_down_night.setTextAlign(Paint.Align.CENTER);

			// Sets night_enable from the freshly read preferences before the bitmaps are built.
			onNightInit();

			// onBitmapLoad must come before onPivot, because the pivots need the loaded hand sizes
			// and the mAlignOffset it computes.
			onBitmapLoad();
			onPivot();

			// Index 0 to 4 picks a color pair, and any other value falls to the final pair; the
			// day paint takes the pair's night value when the night theme is on, and the night
			// paint always takes it.
			if (pref_text_up_color == 0) {
				p_text_up.setColor(0xcc666666);
				if (pref_theme_night) {
					p_text_up.setColor(0xff222222);
				}
				p_text_up_night.setColor(0xff222222);
			} else if (pref_text_up_color == 1) {
				p_text_up.setColor(0xddd71010);
				if (pref_theme_night) {
					p_text_up.setColor(0xdd6b0808);
				}
				p_text_up_night.setColor(0xdd6b0808);
			} else if (pref_text_up_color == 2) {
				p_text_up.setColor(0xcc000000);
				if (pref_theme_night) {
					p_text_up.setColor(0xcc000000);
				}
				p_text_up_night.setColor(0xcc000000);
			} else if (pref_text_up_color == 3) {
				p_text_up.setColor(0xccffffff);
				if (pref_theme_night) {
					p_text_up.setColor(0xcc71f691);
				}
				p_text_up_night.setColor(0xcc71f691);
			} else if (pref_text_up_color == 4) {
				p_text_up.setColor(0xcc206bc0);
				if (pref_theme_night) {
					p_text_up.setColor(0xcc0f3968);
				}
				p_text_up_night.setColor(0xcc0f3968);
			} else {
				p_text_up.setColor(0xbb04d32b);
				if (pref_theme_night) {
					p_text_up.setColor(0xbb05711a);
				}
				p_text_up_night.setColor(0xbb05711a);
			}

			if (pref_text_down_color == 0) {
				p_text_down.setColor(0xcc666666);
				if (pref_theme_night) {
					p_text_down.setColor(0xff222222);
				}
				p_text_down_night.setColor(0xff222222);
			} else if (pref_text_down_color == 1) {
				p_text_down.setColor(0xddd71010);
				if (pref_theme_night) {
					p_text_down.setColor(0xdd6b0808);
				}
				p_text_down_night.setColor(0xdd6b0808);
			} else if (pref_text_down_color == 2) {
				p_text_down.setColor(0xcc000000);
				if (pref_theme_night) {
					p_text_down.setColor(0xcc000000);
				}
				p_text_down_night.setColor(0xcc000000);
			} else if (pref_text_down_color == 3) {
				p_text_down.setColor(0xccffffff);
				if (pref_theme_night) {
					p_text_down.setColor(0xcc71f691);
				}
				p_text_down_night.setColor(0xcc71f691);
			} else if (pref_text_down_color == 4) {
				p_text_down.setColor(0xcc206bc0);
				if (pref_theme_night) {
					p_text_down.setColor(0xcc0f3968);
				}
				p_text_down_night.setColor(0xcc0f3968);
			} else {
				p_text_down.setColor(0xcc04d32b);
				if (pref_theme_night) {
					p_text_down.setColor(0xbb05711a);
				}
				p_text_down_night.setColor(0xbb05711a);
			}
			// Only for a day theme with automatic night switching; in that case onBackInit or
			// onBackInitLand has just created c_back_night, which onBitmapNightLoad draws into.
			if (!pref_theme_night & pref_night) {
				onBitmapNightLoad();
			}

			// Cleared only after the whole rebuild has finished.
			pref_engine_reinit = false;
		}

		/**
		 * Uses integer halves of the bitmap sizes, so an odd width of 21 gives a pivot at 10.
		 */
		private void onPivot() {
			x_t_sec = b_arrow_sec.getWidth() / 2;
			y_t_sec = b_arrow_sec.getHeight() / 2;
			x_t_min = b_arrow_min.getWidth() / 2;
			y_t_min = b_arrow_min.getHeight() / 2;
			x_t_hour = b_arrow_hour.getWidth() / 2;
			y_t_hour = b_arrow_hour.getHeight() / 2;

			// Example: with a reduced height of 775, a 300-px hand, a 38-px status bar and no
			// align offset, y_d = 387.5 - 150 + 38 = 275.5.
			x_d_sec = width_canvas / 2 - x_t_sec;
			y_d_sec = (height_canvas / 2 - y_t_sec) + mStatBarHeight
					+ mAlignOffset;
			x_d_min = width_canvas / 2 - x_t_min;
			y_d_min = (height_canvas / 2 - y_t_min) + mStatBarHeight
					+ mAlignOffset;
			x_d_hour = width_canvas / 2 - x_t_hour;
			y_d_hour = (height_canvas / 2 - y_t_hour) + mStatBarHeight
					+ mAlignOffset;
		}

		/**
		 * Same layout as onPivot, applied to the night hand bitmaps loaded by onBitmapNightLoad.
		 */
		private void onPivotNight() {
			x_t_sec_night = b_arrow_sec_night.getWidth() / 2;
			y_t_sec_night = b_arrow_sec_night.getHeight() / 2;
			x_t_min_night = b_arrow_min_night.getWidth() / 2;
			y_t_min_night = b_arrow_min_night.getHeight() / 2;
			x_t_hour_night = b_arrow_hour_night.getWidth() / 2;
			y_t_hour_night = b_arrow_hour_night.getHeight() / 2;

			x_d_sec_night = width_canvas / 2 - x_t_sec_night;
			y_d_sec_night = (height_canvas / 2 - y_t_sec_night)
					+ mStatBarHeight + mAlignOffset;
			x_d_min_night = width_canvas / 2 - x_t_min_night;
			y_d_min_night = (height_canvas / 2 - y_t_min_night)
					+ mStatBarHeight + mAlignOffset;
			x_d_hour_night = width_canvas / 2 - x_t_hour_night;
			y_d_hour_night = (height_canvas / 2 - y_t_hour_night)
					+ mStatBarHeight + mAlignOffset;
		}

		/**
		 * Landscape background: the center image is fitted to the full height, side tiles spread
		 * out from the center to both edges, then the gradient and dimming layers go on top.
		 */
		private void onBackInitLand(Paint p_grad, float mAlignBack) {

			Resources res = getResources();
			int i_back = 0;

			// Old backgrounds are recycled before new ones are created, so a rebuild never holds
			// two full-screen sets at once.
			if (b_back != null) {
				b_back.recycle();
				b_back = null;
			}

			if (b_back_night != null) {
				b_back_night.recycle();
				b_back_night = null;
			}

			// Covers the full display height including the status-bar strip, starting black so any
			// area the images miss stays black.
			b_back = Bitmap.createBitmap((int) width_canvas,
					(int) height_canvas_o, Bitmap.Config.ARGB_8888);
			b_back.eraseColor(Color.BLACK);
			if (c_back != null) {
				c_back = null;
			}
			c_back = new Canvas(b_back);

			if (c_back_night != null) {
				c_back_night = null;
			}

			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
			// Any pref_background value other than 0 selects the second image set.
			if (pref_background == 0) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_l_1).copy(Bitmap.Config.ARGB_8888, true);
			} else {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_l_2).copy(Bitmap.Config.ARGB_8888, true);
			}

			// Example: a 400-px-high image on an 800-px display gives a factor of 2.0; the side
			// tiles below reuse the same factor so they match the center image.
			scale_backimage = height_canvas_o / b_backimage.getHeight();
			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage), (int) (b_backimage.getHeight() * scale_backimage), true);

			// Centered horizontally; if the scaled image is wider than the screen, its sides fall
			// off the canvas.
			x_d_back = width_canvas / 2 - b_backimage.getWidth() / 2;
			y_d_back = 0;
			c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);

			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
			if (pref_background == 0) {
				b_backimage = BitmapFactory.decodeResource(res, R.drawable.bn_l_1).copy(Bitmap.Config.ARGB_8888, true);
			} else {
				b_backimage = BitmapFactory.decodeResource(res, R.drawable.bn_l_2).copy(Bitmap.Config.ARGB_8888, true);
			}

			b_backimage = Bitmap.createScaledBitmap(b_backimage,(int) (b_backimage.getWidth() * scale_backimage), (int) (b_backimage .getHeight() * scale_backimage), true);

			// Tiles advance by half their width, so twice as many are needed as fit: a 1280-px
			// screen with 200-px tiles gives ceil(640 / 100) = 7. The divisor is an integer
			// half-width.
			i_back = (int) Math.ceil((width_canvas / 2)
					/ (b_backimage.getWidth() / 2));
			for (int i = 0; i < i_back; i++) {
				// Copy i starts i half-widths right of center, so neighboring copies overlap by
				// half.
				x_d_back = (width_canvas / 2)
						+ (b_backimage.getWidth() * i) / 2;
				y_d_back = 0;
				c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);
			}

			// Mirrors the tile horizontally so the left side is a reflection of the right.
			Matrix matrix_flip = new Matrix();
			matrix_flip.preScale(-1, 1);
			b_backimage = Bitmap.createBitmap(b_backimage, 0, 0,
					b_backimage.getWidth(), b_backimage.getHeight(),
					matrix_flip, true);

			i_back = (int) Math.ceil((width_canvas / 2)
					/ (b_backimage.getWidth() / 2));
			for (int i = 0; i < i_back; i++) {
				// Each mirrored copy ends where the matching right-hand copy begins, stepping
				// leftward by half a width.
				x_d_back = (width_canvas / 2) - (b_backimage.getWidth() * i)
						/ 2 - b_backimage.getWidth();
				y_d_back = 0;
				c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);
			}

			// The perspective shader from onBitmapLoad darkens the edges over the full height.
			if (pref_background_perspective_enable) {
				c_back.drawRect(0, 0, width_canvas, height_canvas_o, p_grad);
			}
			// Semi-transparent black, laid over the whole background when the night theme is
			// chosen.
			Paint p_night = new Paint();
			p_night.setColor(0x99000000);
			if (pref_theme_night) {
				c_back.drawRect(0, 0, width_canvas, height_canvas_o, p_night);
			}

			// Under this condition b_back was not dimmed, so the night copy gets exactly one
			// dimming layer; the clock layers are added to it later by onBitmapNightLoad.
			if (!pref_theme_night & pref_night) {
				b_back_night = Bitmap.createBitmap(b_back).copy(Bitmap.Config.ARGB_8888, true);
				c_back_night = new Canvas(b_back_night);
				c_back_night.drawRect(0, 0, width_canvas, height_canvas_o,
						p_night);
			}
			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
		}

		/**
		 * Portrait background, the vertical counterpart of onBackInitLand: the center image is
		 * fitted to the width, and its band is shifted by the status bar and the clock alignment
		 * so it follows the dial.
		 */
		private void onBackInit(Paint p_grad, float mAlignBack) {
			Resources res = getResources();
			int i_back = 0;

			if (b_back != null) {
				b_back.recycle();
				b_back = null;
			}

			if (b_back_night != null) {
				b_back_night.recycle();
				b_back_night = null;
			}

			b_back = Bitmap.createBitmap((int) width_canvas,
					(int) height_canvas_o, Bitmap.Config.ARGB_8888);
			b_back.eraseColor(Color.BLACK);
			if (c_back != null) {
				c_back = null;
			}
			if (c_back_night != null) {
				c_back_night = null;
			}
			c_back = new Canvas(b_back);

			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
			if (pref_background == 0) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_1).copy(Bitmap.Config.ARGB_8888, true);
			} else {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_2).copy(Bitmap.Config.ARGB_8888, true);
			}

			// Width-fit factor, shared by the tiles so they line up with the center image.
			scale_backimage = width_canvas / b_backimage.getWidth();
			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage), (int) (b_backimage.getHeight() * scale_backimage), true);

			x_d_back = 0;
			// Centers the image on the clock's vertical center, in screen coordinates.
			y_d_back = height_canvas / 2 - b_backimage.getHeight() / 2
					+ mStatBarHeight + mAlignBack;
			c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);

			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
			if (pref_background == 0) {
				b_backimage = BitmapFactory.decodeResource(res, R.drawable.bn_1).copy(Bitmap.Config.ARGB_8888, true);
			} else {
				b_backimage = BitmapFactory.decodeResource(res, R.drawable.bn_2).copy(Bitmap.Config.ARGB_8888, true);
			}

			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage), (int) (b_backimage.getHeight() * scale_backimage), true);

			// Downward tiles must cover from the clock center to the bottom: height 800, offset 0
			// and 100-px tiles give ceil(400 / 50) = 8 copies; a positive offset moves the center
			// down and needs fewer.
			i_back = (int) Math.ceil((height_canvas_o / 2 - mAlignBack)
					/ (b_backimage.getHeight() / 2));
			for (int i = 0; i < i_back; i++) {
				// Each copy sits a half tile-height lower than the one before, starting at the
				// clock center.
				y_d_back = (height_canvas / 2) + (b_backimage.getHeight() * i)
						/ 2 + mStatBarHeight + mAlignBack;
				x_d_back = 0;
				c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);
			}

			// Vertical mirror for the upward tiles.
			Matrix matrix_flip = new Matrix();
			matrix_flip.preScale(1, -1);
			b_backimage = Bitmap.createBitmap(b_backimage, 0, 0,
					b_backimage.getWidth(), b_backimage.getHeight(),
					matrix_flip, true);

			// The upward count adds the offset, because a lower center leaves more space above it.
			i_back = (int) Math.ceil((height_canvas_o / 2 + mAlignBack)
					/ (b_backimage.getHeight() / 2));
			for (int i = 0; i < i_back; i++) {
				// Mirrored copies end at the clock center and step upward by half a height.
				y_d_back = (height_canvas / 2)
						- (b_backimage.getHeight() * i) / 2
						- b_backimage.getHeight() + mStatBarHeight + mAlignBack;
				x_d_back = 0;
				c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);
			}

			if (pref_background_perspective_enable) {
				c_back.drawRect(0, 0, width_canvas, height_canvas_o, p_grad);
			}
			Paint p_night = new Paint();
			p_night.setColor(0x99000000);
			if (pref_theme_night) {
				c_back.drawRect(0, 0, width_canvas, height_canvas_o, p_night);
			}
			if (!pref_theme_night & pref_night) {
				b_back_night = Bitmap.createBitmap(b_back).copy(Bitmap.Config.ARGB_8888, true);
				c_back_night = new Canvas(b_back_night);
				c_back_night.drawRect(0, 0, width_canvas, height_canvas_o, p_night);
			}
			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
		}

		/**
		 * Draws the night dial, digits and case onto the dimmed copy at the positions saved by
		 * onBitmapLoad, then loads the night hands and dates and their pivots. Needs c_back_night
		 * and mScale, so it must follow onBitmapLoad.
		 */
		private void onBitmapNightLoad() {
			Resources res = getResources();

			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			// Always takes the night resource variants, since this set exists only to be shown at
			// night.
			if (pref_clock_background == 0) {
				b_cache = BitmapFactory.decodeResource(res,
						R.drawable.cl_b_l_n_1);
			} else {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cl_b_n_2);
			}
			// Same resizing as the day layers, so the night dial is exactly as large as the day
			// dial.
			if (mScale != 1.0f) {
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			c_back_night.drawBitmap(b_cache, x_d_cl_back, y_d_cl_back, null);
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			if (pref_clock_digits == 0) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_l_n_1);
			} else {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_n_2);
			}
			if (mScale != 1.0f) {
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			c_back_night.drawBitmap(b_cache, x_d_digits, y_d_digits, null);
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			// The case has a single resource, whatever pref_case holds.
			b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_l_n_1);
			if (mScale != 1.0f) {
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			c_back_night.drawBitmap(b_cache, x_d_case, y_d_case, null);
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			// The three hands are loaded together, so a non-null second hand is taken to mean all
			// three exist.
			if (b_arrow_sec_night != null) {
				b_arrow_hour_night.recycle();
				b_arrow_hour_night = null;
				b_arrow_min_night.recycle();
				b_arrow_min_night = null;
				b_arrow_sec_night.recycle();
				b_arrow_sec_night = null;
			}

			if (pref_clock_arrow_s == 0) {
				b_arrow_sec_night = BitmapFactory.decodeResource(res, R.drawable.ar_s_l_n_1);
			} else {
				b_arrow_sec_night = BitmapFactory.decodeResource(res, R.drawable.ar_s_n_2);
			}
			if (pref_clock_arrow_mh == 0) {
				b_arrow_min_night = BitmapFactory.decodeResource(res, R.drawable.ar_m_l_n_1);
				b_arrow_hour_night = BitmapFactory.decodeResource(res, R.drawable.ar_h_l_n_1);
			} else {
				b_arrow_min_night = BitmapFactory.decodeResource(res, R.drawable.ar_m_n_2);
				b_arrow_hour_night = BitmapFactory.decodeResource(res, R.drawable.ar_h_n_2);
			}

			if (mScale != 1.0f) {
				b_arrow_sec_night = Bitmap.createScaledBitmap(b_arrow_sec_night, (int) (b_arrow_sec_night.getWidth() * mScale), (int) (b_arrow_sec_night.getHeight() * mScale), true);
				b_arrow_min_night = Bitmap.createScaledBitmap(b_arrow_min_night, (int) (b_arrow_min_night.getWidth() * mScale), (int) (b_arrow_min_night.getHeight() * mScale), true);
				b_arrow_hour_night = Bitmap.createScaledBitmap(b_arrow_hour_night, (int) (b_arrow_hour_night.getWidth() * mScale), (int) (b_arrow_hour_night.getHeight() * mScale), true);
			}
			
			// The night date bitmaps are built before the pivots, which depend only on the hand
			// sizes.
			onDateNightLoad(mScale);
			onPivotNight();
		}

		/**
		 * Chooses and scales every day layer, decides the clock size and alignment, builds the
		 * background through onBackInit or onBackInitLand, and bakes the dial, digits and case
		 * into it. The hands, glass and date bitmaps are kept apart for per-frame drawing.
		 */
		private void onBitmapLoad() {

			Resources res = getResources();
			Paint p_grad = new Paint();

			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			// Each asset comes in a night and a day variant, picked by pref_theme_night; option
			// index 0 selects the first design and anything else the second.
			if (pref_clock_background == 0) {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
							R.drawable.cl_b_l_n_1);
				} else {
					b_cache = BitmapFactory.decodeResource(res,
							R.drawable.cl_b_l_d_1);
				}
			} else {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
							R.drawable.cl_b_n_2);
				} else {
					b_cache = BitmapFactory.decodeResource(res,
							R.drawable.cl_b_d_2);
				}
			}

			// Clock artwork is sized for an 800-px short side: a 480-px-wide portrait screen gives
			// mScale 0.6.
			if (mMinSize < 800) {
				mScale = mMinSize / 800;
			} else {
				mScale = mMinSize / 800;
			}
			// Size option 1, 2 or 3 shrinks the clock by 0.9, 0.7 or 0.5; with 0.6 from above,
			// option 2 gives 0.42. Other values keep the full fit.
			if (pref_clock_scale == 1) {
				mScale = mScale * 0.9f;
			} else if (pref_clock_scale == 2) {
				mScale = mScale * 0.7f;
			} else if (pref_clock_scale == 3) {
				mScale = mScale * 0.5f;
			}

			// In landscape the alignment uses the scaled dial height rather than the short side of
			// the screen.
			float mMinSizeCache = mMinSize;
			if (!mPortret) {
				mMinSizeCache = b_cache.getHeight() * mScale;
			}
			// Align 1 moves the clock up so its center sits half a clock size below the top:
			// height 775 and size 480 give an offset of -(387.5 - 240) = -147.5.
			if (pref_clock_align == 1) {
				mAlignOffset = -(height_canvas / 2 - mMinSizeCache / 2);
				p_grad.setShader(null);
				// Vertical gradient from the top to the bottom of the full display; with null
				// positions the six colors are spread evenly, and the transparent stops fall
				// around the raised clock.
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas_o,
						new int[] { 0xFF000000, 0x11000000, 0x00000000,
								0x55000000, 0xAA000000, 0xFF000000 },
						null, Shader.TileMode.CLAMP));
			} else if (pref_clock_align == 2) {
				// Align 2 is the mirror image, moving the clock down by the same amount, with the
				// gradient stops reversed.
				mAlignOffset = height_canvas / 2 - mMinSizeCache / 2;
				p_grad.setShader(null);
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas_o,
						new int[] { 0xFF000000, 0xAA000000, 0x55000000,
								0x00000000, 0x11000000, 0xFF000000 },
						null, Shader.TileMode.CLAMP));
			} else {
				// Any other align value keeps the clock centered.
				mAlignOffset = 0.f;
				p_grad.setShader(null);
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas_o,
						new int[] { 0xFF000000, 0x99000000, 0x00000000,
								0x00000000, 0x33000000, 0xFF000000 },
						null, Shader.TileMode.CLAMP));
			}
			// A fixed landscape background replaces the vertical gradient with a horizontal one
			// that darkens the left and right edges.
			if ((!pref_background_rotation_enable) & (!mPortret)) {
				p_grad.setShader(null);
				p_grad.setShader(new LinearGradient(0, 0, width_canvas, 0,
						new int[] { 0xFF000000, 0x55000000, 0x00000000,
								0x00000000, 0x55000000, 0xFF000000 },
						null, Shader.TileMode.CLAMP));
			}
			// The landscape layout is used only when the screen is landscape and rotation is off;
			// otherwise the portrait layout is used, even on a wide screen.
			if ((!pref_background_rotation_enable) & (!mPortret)) {
				onBackInitLand(p_grad, mAlignOffset);
			} else {
				onBackInit(p_grad, mAlignOffset);
			}

			if (mScale != 1.0f) {
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			// Centered horizontally; vertically it uses the same center, offset and status-bar
			// shift as the hands, so the dial and hands line up.
			x_d_cl_back = width_canvas / 2 - b_cache.getWidth() / 2;
			y_d_cl_back = height_canvas / 2 - b_cache.getHeight() / 2
					+ mAlignOffset + mStatBarHeight;
			// Baked into the background, so the per-frame draw never has to redraw the dial.
			c_back.drawBitmap(b_cache, x_d_cl_back, y_d_cl_back, null);
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			if (pref_clock_digits == 0) {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.di_l_n_1);
				} else {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.di_l_d_1);
				}
			} else {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.di_n_2);
				} else {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.di_d_2);
				}
			}

			if (mScale != 1.0f) {
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			x_d_digits = width_canvas / 2 - b_cache.getWidth() / 2;
			y_d_digits = height_canvas / 2 - b_cache.getHeight() / 2
					+ mAlignOffset + mStatBarHeight;
			c_back.drawBitmap(b_cache, x_d_digits, y_d_digits, null);
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			if (pref_theme_night) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_l_n_1);
			} else {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_l_d_1);
			}
			if (mScale != 1.0f) {
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			x_d_case = width_canvas / 2 - b_cache.getWidth() / 2;
			y_d_case = height_canvas / 2 - b_cache.getHeight() / 2
					+ mAlignOffset + mStatBarHeight;
			c_back.drawBitmap(b_cache, x_d_case, y_d_case, null);
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			// Decoded again on each rebuild and kept as a field, because onArrowDraw draws it
			// above the hands when pref_glass_enable is on.
			b_glass = BitmapFactory.decodeResource(res, R.drawable.gl_3);
			if (mScale != 1.0f) {
				b_glass = Bitmap.createScaledBitmap(b_glass, (int) (b_glass.getWidth() * mScale), (int) (b_glass.getHeight() * mScale), true);
			}
			x_d_glass = width_canvas / 2 - b_glass.getWidth() / 2;
			y_d_glass = height_canvas / 2 - b_glass.getHeight() / 2
					+ mStatBarHeight + mAlignOffset;

			// Old hands are released before new ones are decoded; the check on the second hand
			// assumes all three were loaded together.
			if (b_arrow_sec != null) {
				b_arrow_hour.recycle();
				b_arrow_hour = null;
				b_arrow_min.recycle();
				b_arrow_min = null;
				b_arrow_sec.recycle();
				b_arrow_sec = null;
			}

			if (pref_clock_arrow_s == 0) {
				if (pref_theme_night) {
					b_arrow_sec = BitmapFactory.decodeResource(res,
							R.drawable.ar_s_l_n_1);
				} else {
					b_arrow_sec = BitmapFactory.decodeResource(res,
							R.drawable.ar_s_l_d_1);
				}
			} else {
				if (pref_theme_night) {
					b_arrow_sec = BitmapFactory.decodeResource(res,
							R.drawable.ar_s_n_2);
				} else {
					b_arrow_sec = BitmapFactory.decodeResource(res,
							R.drawable.ar_s_d_2);
				}
			}
			if (pref_clock_arrow_mh == 0) {
				if (pref_theme_night) {
					b_arrow_min = BitmapFactory.decodeResource(res,
							R.drawable.ar_m_l_n_1);
				} else {
					b_arrow_min = BitmapFactory.decodeResource(res,
							R.drawable.ar_m_l_d_1);
				}
				if (pref_theme_night) {
					b_arrow_hour = BitmapFactory.decodeResource(res,
							R.drawable.ar_h_l_n_1);
				} else {
					b_arrow_hour = BitmapFactory.decodeResource(res,
							R.drawable.ar_h_l_d_1);
				}
			} else {
				if (pref_theme_night) {
					b_arrow_min = BitmapFactory.decodeResource(res,
							R.drawable.ar_m_n_2);
				} else {
					b_arrow_min = BitmapFactory.decodeResource(res,
							R.drawable.ar_m_d_2);
				}
				if (pref_theme_night) {
					b_arrow_hour = BitmapFactory.decodeResource(res,
							R.drawable.ar_h_n_2);
				} else {
					b_arrow_hour = BitmapFactory.decodeResource(res,
							R.drawable.ar_h_d_2);
				}
			}

			// Hands share the dial's factor, so their length matches the dial artwork.
			if (mScale != 1.0f) {
				b_arrow_sec = Bitmap.createScaledBitmap(b_arrow_sec, (int) (b_arrow_sec.getWidth() * mScale), (int) (b_arrow_sec.getHeight() * mScale), true);
				b_arrow_min = Bitmap.createScaledBitmap(b_arrow_min, (int) (b_arrow_min.getWidth() * mScale), (int) (b_arrow_min.getHeight() * mScale), true);
				b_arrow_hour = Bitmap.createScaledBitmap(b_arrow_hour, (int) (b_arrow_hour.getWidth() * mScale), (int) (b_arrow_hour.getHeight() * mScale), true);
			}
			
			// Built last so it can use the mScale and mAlignOffset computed above.
			onDateLoad(mScale);
		}

		/**
		 * Builds the night date and weekday bitmaps by stamping one 50-px cell from a digit sheet
		 * onto a copy of the night window face, then resizing by mScaleDate. Positions are shared
		 * with the day set from onDateLoad.
		 */
		private void onDateNightLoad(float mScaleDate) {
			Canvas c_date;
			Canvas c_week;

			if (b_date_night != null) {
				b_date_night.recycle();
				b_date_night = null;
			}
			if (b_week_night != null) {
				b_week_night.recycle();
				b_week_night = null;
			}

			Bitmap b_date_dig;
			Bitmap b_week_day;
			if (pref_date == 0) {
				b_date_night = BitmapFactory.decodeResource(getResources(),R.drawable.da_ca_n_1).copy(Bitmap.Config.ARGB_8888, true);
				// The weekday window starts as a separate mutable copy of the same face as the
				// date window.
				b_week_night = Bitmap.createBitmap(b_date_night).copy(Bitmap.Config.ARGB_8888, true);
				b_date_dig = BitmapFactory.decodeResource(getResources(),R.drawable.da_di_d_1);
				b_week_day = BitmapFactory.decodeResource(getResources(),R.drawable.we_di_d_1);
			} else {
				b_date_night = BitmapFactory.decodeResource(getResources(),R.drawable.da_ca_n_2).copy(Bitmap.Config.ARGB_8888, true);
				b_week_night = Bitmap.createBitmap(b_date_night).copy(Bitmap.Config.ARGB_8888, true);
				b_date_dig = BitmapFactory.decodeResource(getResources(),R.drawable.da_di_n_2);
				b_week_day = BitmapFactory.decodeResource(getResources(),R.drawable.we_di_n_2);
			}

			c_date = new Canvas(b_date_night);
			c_week = new Canvas(b_week_night);

			// Also updates the shared mDate and mWeek, so onDateDraw stops reloading once the new
			// day has been drawn.
			Calendar mCalendar = Calendar.getInstance();
			mDate = mCalendar.get(Calendar.DATE);
			mWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			// digit sheet: 10 cells of 50px per row; weekday sheet: one row
			int mWidth = 50;
			// Day d sits in column (d-1)%10 and row (d-(d-1)%10)/10, which equals (d-1)/10: day 23
			// gives column 2 and row 2, so the source is (100,100)-(150,150).
			int mLeftSrc = ((mDate - 1) % 10) * mWidth;
			int mTopSrc = ((mDate - ((mDate - 1) % 10)) / 10) * mWidth;
			int mRightSrc = mLeftSrc + mWidth;
			int mBottomSrc = mTopSrc + mWidth;
			// One row indexed by DAY_OF_WEEK, where Calendar counts Sunday as 1: Wednesday (4)
			// reads x from 150 to 200.
			int mLeftSrcW = (mWeek - 1) * mWidth;
			int mTopSrcW = 0;
			int mRightSrcW = mLeftSrcW + mWidth;
			int mBottomSrcW = mTopSrcW + mWidth;
			// Left and top are both half the face width minus 25: a 100-px-wide face gets the cell
			// at (25,25)-(75,75).
			int mLeftDst = (b_date_night.getWidth() / 2) - (mWidth / 2);
			int mTopDst = (b_date_night.getWidth() / 2) - (mWidth / 2);
			int mRightDst = mLeftDst + mWidth;
			int mBottomDst = mTopDst + mWidth;

			Rect mSrc = new Rect(mLeftSrc, mTopSrc, mRightSrc, mBottomSrc);
			Rect mSrcW = new Rect(mLeftSrcW, mTopSrcW, mRightSrcW, mBottomSrcW);
			Rect mDst = new Rect(mLeftDst, mTopDst, mRightDst, mBottomDst);

			// Stamped at the unscaled size, so the 50-px cell math matches the artwork before
			// resizing.
			c_date.drawBitmap(b_date_dig, mSrc, mDst, null);
			c_week.drawBitmap(b_week_day, mSrcW, mDst, null);

			// The face is resized as a whole after stamping, so the digit scales with it.
			if (mScaleDate != 1.0f) {
				b_date_night = Bitmap.createScaledBitmap(b_date_night, (int) (b_date_night.getWidth() * mScaleDate), (int) (b_date_night .getHeight() * mScaleDate), true);
				b_week_night = Bitmap.createScaledBitmap(b_week_night, (int) (b_week_night.getWidth() * mScaleDate), (int) (b_week_night .getHeight() * mScaleDate), true);
			}
		}
		
		/**
		 * Day counterpart of onDateNightLoad, which also computes the shared positions of the
		 * date, the weekday and both text lines from mScale, mAlignOffset and date_width_offset.
		 * Needs mScale and mAlignOffset from onBitmapLoad.
		 */
		private void onDateLoad(float mScaleDate) {
			Canvas c_date;
			Canvas c_week;

			if (b_date != null) {
				b_date.recycle();
				b_date = null;
			}
			if (b_week != null) {
				b_week.recycle();
				b_week = null;
			}

			Bitmap b_date_dig;
			Bitmap b_week_day;
			if (pref_date == 0) {
				if (pref_theme_night) {
					b_date = BitmapFactory.decodeResource(getResources(),
							R.drawable.da_ca_n_1).copy(Bitmap.Config.ARGB_8888,
							true);
				} else {
					b_date = BitmapFactory.decodeResource(getResources(),
							R.drawable.da_ca_d_1).copy(Bitmap.Config.ARGB_8888,
							true);
				}
				// The weekday face is a separate mutable copy, so stamping the weekday does not
				// touch the date face.
				b_week = Bitmap.createBitmap(b_date).copy(
						Bitmap.Config.ARGB_8888, true);
				b_date_dig = BitmapFactory.decodeResource(getResources(),
						R.drawable.da_di_d_1);
				b_week_day = BitmapFactory.decodeResource(getResources(),
						R.drawable.we_di_d_1);
			} else {
				if (pref_theme_night) {
					b_date = BitmapFactory.decodeResource(getResources(),
							R.drawable.da_ca_n_2).copy(Bitmap.Config.ARGB_8888,
							true);
				} else {
					b_date = BitmapFactory.decodeResource(getResources(),
							R.drawable.da_ca_d_2).copy(Bitmap.Config.ARGB_8888,
							true);
				}
				b_week = Bitmap.createBitmap(b_date).copy(
						Bitmap.Config.ARGB_8888, true);
				if (pref_theme_night) {
					b_date_dig = BitmapFactory.decodeResource(getResources(),
							R.drawable.da_di_n_2);
				} else {
					b_date_dig = BitmapFactory.decodeResource(getResources(),
							R.drawable.da_di_d_2);
				}
				if (pref_theme_night) {
					b_week_day = BitmapFactory.decodeResource(getResources(),
							R.drawable.we_di_n_2);
				} else {
					b_week_day = BitmapFactory.decodeResource(getResources(),
							R.drawable.we_di_d_2);
				}
			}

			c_date = new Canvas(b_date);
			c_week = new Canvas(b_week);

			Calendar mCalendar = Calendar.getInstance();
			mDate = mCalendar.get(Calendar.DATE);
			mWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			int mWidth = 50;
			int mLeftSrc = ((mDate - 1) % 10) * mWidth;
			int mTopSrc = ((mDate - ((mDate - 1) % 10)) / 10) * mWidth;
			int mRightSrc = mLeftSrc + mWidth;
			int mBottomSrc = mTopSrc + mWidth;
			int mLeftSrcW = (mWeek - 1) * mWidth;
			int mTopSrcW = 0;
			int mRightSrcW = mLeftSrcW + mWidth;
			int mBottomSrcW = mTopSrcW + mWidth;
			int mLeftDst = (b_date.getWidth() / 2) - (mWidth / 2);
			int mTopDst = (b_date.getWidth() / 2) - (mWidth / 2);
			int mRightDst = mLeftDst + mWidth;
			int mBottomDst = mTopDst + mWidth;

			Rect mSrc = new Rect(mLeftSrc, mTopSrc, mRightSrc, mBottomSrc);
			Rect mSrcW = new Rect(mLeftSrcW, mTopSrcW, mRightSrcW, mBottomSrcW);
			Rect mDst = new Rect(mLeftDst, mTopDst, mRightDst, mBottomDst);

			c_date.drawBitmap(b_date_dig, mSrc, mDst, null);
			c_week.drawBitmap(b_week_day, mSrcW, mDst, null);

			if (mScaleDate != 1.0f) {
				b_date = Bitmap.createScaledBitmap(b_date, (int) (b_date.getWidth() * mScaleDate), (int) (b_date.getHeight() * mScaleDate), true);
				b_week = Bitmap.createScaledBitmap(b_week, (int) (b_week.getWidth() * mScaleDate), (int) (b_week.getHeight() * mScaleDate), true);
			}

			// Align 0 places the windows left and right of center: with mScale 0.6 the offset is
			// 66 px, the date going right and the weekday left, both on the clock's center line.
			if (pref_date_align == 0) {
				x_d_date = width_canvas / 2 + date_width_offset * mScale
						- b_date.getWidth() / 2;
				y_d_date = height_canvas / 2 + mStatBarHeight
						- b_date.getHeight() / 2 + mAlignOffset;
				x_d_week = width_canvas / 2 - date_width_offset * mScale
						- b_date.getWidth() / 2;
				y_d_week = height_canvas / 2 + mStatBarHeight
						- b_date.getHeight() / 2 + mAlignOffset;
			} else {
				// Otherwise they stack vertically, 110 - 5.5 = 104.5 unscaled px from center, the
				// date below and the weekday above.
				x_d_date = width_canvas / 2 - b_date.getWidth() / 2;
				y_d_date = height_canvas / 2 + mStatBarHeight
						- b_date.getHeight() / 2 + mAlignOffset
						+ date_width_offset * mScale - (date_width_offset / 20)
						* mScale;
				x_d_week = width_canvas / 2 - b_date.getWidth() / 2;
				y_d_week = height_canvas / 2 + mStatBarHeight
						- b_date.getHeight() / 2 + mAlignOffset
						- date_width_offset * mScale + (date_width_offset / 20)
						* mScale;
			}

			// Example: mScale 0.6 gives 33 * 0.6 = 19.8-px text on all four paints.
			text_size = TEXT_SIZE * mScale;
			p_text_up.setTextSize(text_size);
			p_text_down.setTextSize(text_size);
			p_text_up_night.setTextSize(text_size);
			p_text_down_night.setTextSize(text_size);
			x_text_up = width_canvas / 2;
			x_text_down = width_canvas / 2;

			// With side-by-side windows, each text line also moves outward by the offset divided
			// by 2.2 (50 unscaled px for 110): at mScale 0.6 the upper baseline is 49.8 px above
			// center and the lower 63 px below.
			if (pref_date_align == 0) {
				y_text_up = height_canvas / 2 + mStatBarHeight - TEXT_UP_Y_OFFSET * mScale
						- (date_width_offset * mScale) / 2.2f + mAlignOffset;
				y_text_down = height_canvas / 2 + mStatBarHeight + TEXT_DOWN_Y_OFFSET * mScale
						+ (date_width_offset * mScale) / 2.2f + mAlignOffset;
			} else {
				y_text_up = height_canvas / 2 + mStatBarHeight - TEXT_UP_Y_OFFSET * mScale
						+ mAlignOffset;
				y_text_down = height_canvas / 2 + mStatBarHeight + TEXT_DOWN_Y_OFFSET * mScale
						+ mAlignOffset;
			}
		}

		/**
		 * Night mode applies only to a day theme with automatic switching on; it is active before
		 * the day start hour or from the night start hour on.
		 */
		private void onNightInit() {
			if ((!pref_theme_night) & (pref_night)) {
				Calendar mCalendar = Calendar.getInstance();
				int mCurrentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
				// Midnight counts as hour 24, so with the default night start of 22 it tests as
				// night.
				if (mCurrentHour == 0) mCurrentHour = 24;
				int mStartDay = pref_night_pic_day;
				int mStartNight = pref_night_pic_night;
				// Defaults 6 and 22: hours 0 to 5 and 22 to 23 are night, and 6 to 21 are day. The
				// test assumes the day start is earlier than the night start.
				if ((mCurrentHour < mStartDay) | (mCurrentHour >= mStartNight)) {
					night_enable = true;
				} else {
					night_enable = false;
				}
			} else {
				night_enable = false;
			}
		}

		/**
		 * Becoming visible draws at once, which restarts the 40 ms loop; hiding removes any
		 * pending frame.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				draw();
			} else {
				mHandler.removeCallbacks(mUpdateDisplay);
			}
		}

		/**
		 * Every surface change, including the first one, rebuilds all bitmaps and positions before
		 * drawing.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Sized from the reported surface, while the layout uses the display metrics read in
			// onEngineInit.
			mScreenRect = new Rect(0, 0, width, height);
			onEngineInit();
			draw();
		}

		/**
		 * Stops the loop because no surface remains to lock.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		/**
		 * Unregisters the listener so preference changes no longer reach a destroyed engine, then
		 * stops the loop.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			pref.unregisterOnSharedPreferenceChangeListener(this);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		private final Runnable mUpdateDisplay = new Runnable() {
			public void run() {
				draw();
			}
		};

		/**
		 * Renders one frame and schedules the next, so the loop keeps itself going while mVisible
		 * stays true.
		 */
		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// A null canvas (no surface available) skips this frame but still reschedules the
				// next one.
				c = holder.lockCanvas(mScreenRect);
				if (c != null) {
					onDraw(c);
				}
			} finally {
				// Posting is done in finally so a lock taken is always released; an
				// IllegalArgumentException from the post is swallowed, so the loop goes on.
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException e) {

					}
				}
			}
			// Removing first keeps at most one frame pending, even when draw is also called from
			// visibility or surface callbacks.
			mHandler.removeCallbacks(mUpdateDisplay);
			if (mVisible) {
				// 40 ms between frames, about 25 frames a second.
				mHandler.postDelayed(mUpdateDisplay, 40);
			}
		}

		/**
		 * Computes the hand angles from the current time, rotates each hand about its own center,
		 * moves it onto the clock center and draws it, then adds the glass on top.
		 */
		private void onArrowDraw(Canvas c) {

			mCalendar = Calendar.getInstance();

			// Mode 0 sweeps: 15.5 s gives a second hand at 90 + 3 = 93 degrees, and the minute
			// hand gains 0.1 degree each second.
			if (pref_arrow_sec_move == 0) {
				angle_sec = ((mCalendar.get(Calendar.SECOND) * 6) % 360)
						+ (mCalendar.get(Calendar.MILLISECOND) * 6.0f / 1000);
				angle_min = ((mCalendar.get(Calendar.MINUTE) * 6) % 360)
						+ (mCalendar.get(Calendar.SECOND) * 6.0f / 60);
				// HOUR runs from 0 to 11 and each minute adds half a degree: 3:30 gives 90 + 15 =
				// 105 degrees.
				angle_hour = ((mCalendar.get(Calendar.HOUR)) * 30) % 360
						+ (mCalendar.get(Calendar.MINUTE) * 30.0f / 60);
			} else {
				// Any other mode ticks in whole steps; the hour hand still moves each minute, but
				// by whole degrees (3:31 gives 90 + 15 = 105).
				angle_sec = ((mCalendar.get(Calendar.SECOND)) * 6) % 360;
				angle_min = ((mCalendar.get(Calendar.MINUTE)) * 6) % 360;
				angle_hour = ((mCalendar.get(Calendar.HOUR)) * 30) % 360
						+ (int) (mCalendar.get(Calendar.MINUTE) * 30.0f / 60);
			}

			// setRotate turns about the pivot in bitmap coordinates, then postTranslate moves the
			// result to its screen position.
			Matrix mSec = new Matrix();
			Matrix mMin = new Matrix();
			Matrix mHour = new Matrix();
			if (night_enable) {
				mSec.setRotate(angle_sec, x_t_sec_night, y_t_sec_night);
				mMin.setRotate(angle_min, x_t_min_night, y_t_min_night);
				mHour.setRotate(angle_hour, x_t_hour_night, y_t_hour_night);

				mSec.postTranslate(x_d_sec_night, y_d_sec_night);
				mMin.postTranslate(x_d_min_night, y_d_min_night);
				mHour.postTranslate(x_d_hour_night, y_d_hour_night);
			} else {
				mSec.setRotate(angle_sec, x_t_sec, y_t_sec);
				mMin.setRotate(angle_min, x_t_min, y_t_min);
				mHour.setRotate(angle_hour, x_t_hour, y_t_hour);

				mSec.postTranslate(x_d_sec, y_d_sec);
				mMin.postTranslate(x_d_min, y_d_min);
				mHour.postTranslate(x_d_hour, y_d_hour);
			}

			// Drawn hour, minute, second, so the second hand lies on top.
			if (night_enable) {
				c.drawBitmap(b_arrow_hour_night, mHour, p_arrow);
				c.drawBitmap(b_arrow_min_night, mMin, p_arrow);
				c.drawBitmap(b_arrow_sec_night, mSec, p_arrow);
			} else {
				c.drawBitmap(b_arrow_hour, mHour, p_arrow);
				c.drawBitmap(b_arrow_min, mMin, p_arrow);
				c.drawBitmap(b_arrow_sec, mSec, p_arrow);
			}
			// Drawn after the hands so the glass covers them.
			if (pref_glass_enable) {
				c.drawBitmap(b_glass, x_d_glass, y_d_glass, null);
			}
		}

		/**
		 * Draws the two text lines and the date and weekday windows, rebuilding both date sets
		 * when the day of month has changed since they were built.
		 */
		private void onDateDraw(Canvas c) {
			if (pref_text_enable) {
				if (night_enable) {
					c.drawText(pref_text_up, x_text_up, y_text_up,
							p_text_up_night);
					c.drawText(pref_text_down, x_text_down, y_text_down,
							p_text_down_night);
				} else {
					c.drawText(pref_text_up, x_text_up, y_text_up, p_text_up);
					c.drawText(pref_text_down, x_text_down, y_text_down,
							p_text_down);
				}
			}
			// The calendar is checked only while a window is shown; with both off, the cached
			// dates can stay stale until they are turned on again.
			if (pref_date_enable | pref_week_enable) {
				Calendar mCalendar = Calendar.getInstance();
				mCurentDate = mCalendar.get(Calendar.DATE);
				// Both sets are rebuilt, so switching to night mode after midnight still shows the
				// new date; both loads reset mDate, so this runs once per change.
				if (mCurentDate != mDate) {
					onDateLoad(mScale);
					onDateNightLoad(mScale);
				}
				if (night_enable) {
					if (pref_date_enable) {
						c.drawBitmap(b_date_night, x_d_date, y_d_date, null);
					}
					if (pref_week_enable) {
						c.drawBitmap(b_week_night, x_d_week, y_d_week, null);
					}
				} else {
					if (pref_date_enable) {
						c.drawBitmap(b_date, x_d_date, y_d_date, null);
					}
					if (pref_week_enable) {
						c.drawBitmap(b_week, x_d_week, y_d_week, null);
					}
				}
			}
		}

		/**
		 * Frame order: optional rebuild, night check, background, date and text, hands and glass,
		 * then the black bars on top of all.
		 */
		private void onDraw(Canvas c) {
			if (pref_engine_reinit) {
				onEngineInit();
			}
			// Rechecked on every frame so the switch between the day and night sets happens within
			// one frame of the hour change.
			onNightInit();
			if (night_enable) {
				c.drawBitmap(b_back_night, 0, 0, null);
			} else {
				c.drawBitmap(b_back, 0, 0, null);
			}
			onDateDraw(c);
			onArrowDraw(c);

			// Blacks out the status-bar strip and a band starting at the full display height,
			// where height_buttons reaches past it.
			c.drawRect(0, 0, width_canvas, height_statusbar, p_bars);
			c.drawRect(0, height_canvas_o, width_canvas, height_canvas_o
					+ height_buttons, p_bars);
		}

		/**
		 * Reloads only the changed key and marks the engine for a rebuild on the next frame,
		 * instead of rebuilding inside the callback.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			onPreferencesInit(sharedPreferences, key, true, false);
		}

		/**
		 * key selects one preference to reload, initall reloads all of them except the theme, and
		 * reinit decides whether a change raises pref_engine_reinit. The blocks are independent
		 * ifs, so any matching key is handled.
		 */
		private void onPreferencesInit(SharedPreferences sharedPreferences,
				String key, boolean reinit, boolean initall) {
			// The theme is read only when its own key changes; it then writes a whole preset of
			// other keys through onThemeSet.
			if (key.equals(PREF_THEME)) {
				// Stored values are strings; a value that is not a number makes Integer.parseInt
				// throw NumberFormatException.
				pref_theme = Integer.parseInt(sharedPreferences.getString(PREF_THEME, "0"));
				onThemeSet(pref_theme);
				if (reinit)
					pref_engine_reinit = true;
			}
			// The non-short-circuit | still calls key.equals when initall is true; key must not be
			// null.
			if (key.equals(PREF_THEME_NIGHT) | initall) {
				pref_theme_night = sharedPreferences.getBoolean(
						PREF_THEME_NIGHT, false);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_NIGHT) | initall) {
				pref_night = sharedPreferences.getBoolean(PREF_NIGHT, false);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_NIGHT_PIC_NIGHT) | initall) {
				pref_night_pic_night = Integer.parseInt(sharedPreferences.getString(PREF_NIGHT_PIC_NIGHT, "22"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_NIGHT_PIC_DAY) | initall) {
				pref_night_pic_day = Integer.parseInt(sharedPreferences.getString(PREF_NIGHT_PIC_DAY, "6"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_BACKGROUND) | initall) {
				pref_background = Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_BACKGROUND_PERSPECTIVE_ENABLE) | initall) {
				pref_background_perspective_enable = sharedPreferences
						.getBoolean(PREF_BACKGROUND_PERSPECTIVE_ENABLE, true);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_BACKGROUND_ROTATION_ENABLE) | initall) {
				pref_background_rotation_enable = sharedPreferences.getBoolean(
						PREF_BACKGROUND_ROTATION_ENABLE, false);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CASE) | initall) {
				pref_case = Integer.parseInt(sharedPreferences.getString(PREF_CASE, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CLOCK_BACKGROUND) | initall) {
				pref_clock_background = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_BACKGROUND, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_GLASS) | initall) {
				pref_glass = Integer.parseInt(sharedPreferences.getString(PREF_GLASS, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_GLASS_ENABLE) | initall) {
				pref_glass_enable = sharedPreferences.getBoolean(PREF_GLASS_ENABLE, false);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CLOCK_DIGITS) | initall) {
				pref_clock_digits = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_DIGITS, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CLOCK_ARROW_MH) | initall) {
				pref_clock_arrow_mh = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_ARROW_MH, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CLOCK_ARROW_S) | initall) {
				pref_clock_arrow_s = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_ARROW_S, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_ARROW_SEC_MOVE) | initall) {
				// With no stored value the hands tick, since only 0 selects the sweeping mode in
				// onArrowDraw.
				pref_arrow_sec_move = Integer.parseInt(sharedPreferences.getString(PREF_ARROW_SEC_MOVE, "1"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CLOCK_ALIGN) | initall) {
				pref_clock_align = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_ALIGN, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_CLOCK_SCALE) | initall) {
				pref_clock_scale = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_SCALE, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_DATE) | initall) {
				pref_date = Integer.parseInt(sharedPreferences.getString(PREF_DATE, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_DATE_ALIGN) | initall) {
				pref_date_align = Integer.parseInt(sharedPreferences.getString(PREF_DATE_ALIGN, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_DATE_ENABLE) | initall) {
				pref_date_enable = sharedPreferences.getBoolean(PREF_DATE_ENABLE, true);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_WEEK_ENABLE) | initall) {
				pref_week_enable = sharedPreferences.getBoolean(PREF_WEEK_ENABLE, true);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_TEXT_ENABLE) | initall) {
				pref_text_enable = sharedPreferences.getBoolean(PREF_TEXT_ENABLE, true);
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_TEXT_UP_COLOR) | initall) {
				// The defaults of 2 and 0 match the color pair written by theme 0.
				pref_text_up_color = Integer.parseInt(sharedPreferences.getString(PREF_TEXT_UP_COLOR, "2"));
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_TEXT_DOWN_COLOR) | initall) {
				pref_text_down_color = Integer.parseInt(sharedPreferences.getString(PREF_TEXT_DOWN_COLOR, "0"));
				if (reinit)
					pref_engine_reinit = true;
			}
			// With no stored value, the upper and lower lines read "Watch" and "Screen".
			if (key.equals(PREF_TEXT_UP) | initall) {
				pref_text_up = sharedPreferences.getString(PREF_TEXT_UP,
						"Watch");
				if (reinit)
					pref_engine_reinit = true;
			}
			if (key.equals(PREF_TEXT_DOWN) | initall) {
				pref_text_down = sharedPreferences.getString(PREF_TEXT_DOWN,
						"Screen");
				if (reinit)
					pref_engine_reinit = true;
			}
		}

		/**
		 * Writes a preset of background, hand, dial, digit, case, date and text-color keys for
		 * theme 0, 1 or 2, and treats any other value as a fourth preset.
		 */
		private void onThemeSet(int mTheme) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					PREFERENCES, 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (mTheme == 0) {
				editor.putString(PREF_BACKGROUND, "0");
				editor.putString(PREF_CLOCK_ARROW_MH, "0");
				editor.putString(PREF_CLOCK_ARROW_S, "0");
				editor.putString(PREF_CLOCK_BACKGROUND, "0");
				editor.putString(PREF_CLOCK_DIGITS, "0");
				editor.putString(PREF_CASE, "0");
				editor.putString(PREF_DATE, "0");
				editor.putString(PREF_TEXT_UP_COLOR, "2");
				editor.putString(PREF_TEXT_DOWN_COLOR, "0");
			} else if (mTheme == 1) {
				editor.putString(PREF_BACKGROUND, "1");
				editor.putString(PREF_CLOCK_ARROW_MH, "1");
				editor.putString(PREF_CLOCK_ARROW_S, "1");
				editor.putString(PREF_CLOCK_BACKGROUND, "1");
				editor.putString(PREF_CLOCK_DIGITS, "1");
				editor.putString(PREF_CASE, "0");
				editor.putString(PREF_DATE, "1");
				editor.putString(PREF_TEXT_UP_COLOR, "3");
				editor.putString(PREF_TEXT_DOWN_COLOR, "0");
			} else if (mTheme == 2) {
				editor.putString(PREF_BACKGROUND, "1");
				editor.putString(PREF_CLOCK_ARROW_MH, "0");
				editor.putString(PREF_CLOCK_ARROW_S, "1");
				editor.putString(PREF_CLOCK_BACKGROUND, "1");
				editor.putString(PREF_CLOCK_DIGITS, "0");
				editor.putString(PREF_CASE, "0");
				editor.putString(PREF_DATE, "1");
				editor.putString(PREF_TEXT_UP_COLOR, "3");
				editor.putString(PREF_TEXT_DOWN_COLOR, "0");
			} else {
				editor.putString(PREF_BACKGROUND, "0");
				editor.putString(PREF_CLOCK_ARROW_MH, "1");
				editor.putString(PREF_CLOCK_ARROW_S, "0");
				editor.putString(PREF_CLOCK_BACKGROUND, "0");
				editor.putString(PREF_CLOCK_DIGITS, "1");
				editor.putString(PREF_CASE, "0");
				editor.putString(PREF_DATE, "1");
				editor.putString(PREF_TEXT_UP_COLOR, "2");
				editor.putString(PREF_TEXT_DOWN_COLOR, "2");
			}
			// commit notifies registered listeners for each changed key, so this engine re-reads
			// every changed field through onPreferencesInit, and each one raises the rebuild flag.
			editor.commit();
		}
	}
}
