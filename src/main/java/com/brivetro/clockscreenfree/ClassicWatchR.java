/*
 * Runs a live wallpaper that draws an analogue watch face. The service hands out one engine. The
 * engine bakes the static layers (tiled backdrop, gradient, dial, digits, case) into one
 * full-screen bitmap. Each frame then draws that bitmap, the date and weekday tiles, two text
 * lines, the rotated hands and an optional glass layer. A settings change sets a flag, and the
 * next frame reruns the whole init chain: preferences, display metrics, paints, bitmaps, pivots.
 * When night mode is on and the night theme is off, a second, dimmed set of background, hands and
 * date tiles is built, and the current hour picks between the two sets.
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
import java.util.Locale;

/**
 * The wallpaper service: its static fields hold the preference keys, and its instance fields hold
 * the layout, scale, bitmaps and paints that the inner engine computes and draws from.
 */
public class ClassicWatchR extends WallpaperService {
	public static final String PREFERENCES = "com.brivetro.clockscreenfree";
	public static final String PREF_RATEIT = "pref_rateit";
	public static final String PREF_VERSION_CODE = "pref_version_code";

	/**
	 * Keys under which the settings screen stores its choices. Most are stored as strings and
	 * parsed to small integer indexes, and some are booleans.
	 */
	public static final String PREF_CLOCK_BACKGROUND = "pref_clock_background";
	public static final String PREF_CLOCK_DIGITS = "pref_clock_digits";
	public static final String PREF_CLOCK_ARROW_MH = "pref_clock_arrow_mh";
	public static final String PREF_CLOCK_ARROW_S = "pref_clock_arrow_s";
	public static final String PREF_CLOCK_ALIGN = "pref_clock_align";
	public static final String PREF_CLOCK_SCALE = "pref_clock_scale";
	public static final String PREF_ARROW_SEC_MOVE = "pref_arrow_sec_move";
		
	public static final String PREF_CASE = "pref_case";
	public static final String PREF_GLASS = "pref_glass";
	public static final String PREF_TWIST = "pref_twist";
	
	public static final String PREF_DATE = "pref_date";
	public static final String PREF_DATE_ALIGN = "pref_date_align";
	public static final String PREF_DATE_LANGUAGE = "pref_date_language";
	public static final String PREF_DATE_ENABLE = "pref_date_enable";
	public static final String PREF_WEEK_ENABLE = "pref_week_enable";
	
	public static final String PREF_TEXT_UP = "pref_text_up";
	public static final String PREF_TEXT_DOWN = "pref_text_down";
	public static final String PREF_TEXT_UP_COLOR = "pref_text_up_color";
	public static final String PREF_TEXT_DOWN_COLOR = "pref_text_down_color";
	public static final String PREF_TEXT_ENABLE = "pref_text_enable";

	public static final String PREF_GLASS_ENABLE = "pref_glass_enable";
	public static final String PREF_TWIST_ENABLE = "pref_twist_enable";
	
	public static final String PREF_THEME = "pref_theme";
	public static final String PREF_THEME_NIGHT = "pref_theme_night";
	public static final String PREF_NIGHT = "pref_night";
	public static final String PREF_NIGHT_PIC_NIGHT = "pref_night_pic_night";
	public static final String PREF_NIGHT_PIC_DAY = "pref_night_pic_day";
		
	public static final String PREF_BACKGROUND = "pref_background";
	public static final String PREF_BACKGROUND_ROTATION_ENABLE = "pref_background_rotation_enable";
	public static final String PREF_BACKGROUND_NARROW_ENABLE = "pref_background_narrow_enable";
	public static final String PREF_BACKGROUND_PERSPECTIVE_ENABLE = "pref_background_perspective_enable";

	/**
	 * Fields named pref_* mirror stored settings and are reloaded by onPreferencesInit. The
	 * initial values here only matter until the first reload overwrites them.
	 */
	final String pref_version_code = "104";
	
	boolean pref_theme_night = true;
	boolean pref_night = false;
	int pref_night_pic_night;
	int pref_night_pic_day;
	
	boolean pref_background_perspective_enable = true;
	boolean pref_background_rotation_enable = false;
	boolean pref_background_narrow_enable = false;

	int pref_arrow_sec_move = 0;

	int pref_clock_background;
	int pref_clock_digits;
	int pref_clock_arrow_mh;
	int pref_clock_arrow_s;
	int pref_clock_align;
	int pref_clock_scale;
	
	int pref_case;
	int pref_glass;
	int pref_twist;

	int pref_date;
	int pref_date_align;
		
	boolean pref_date_enable;
	boolean pref_week_enable;
	
	boolean pref_text_enable = true;
	String pref_text_up  = "ANDROID";
	String pref_text_down  = "Watch Sq";
	int pref_text_up_color;
	int pref_text_down_color;
	
	boolean pref_glass_enable;
	boolean pref_twist_enable;
	
	/**
	 * Set by the preference listener and read at the start of every frame; a true value makes the
	 * next frame rebuild everything through onEngineInit.
	 */
	boolean pref_engine_reinit = false;

	int pref_theme;
	int pref_background;
	int pref_date_language;
	
	/**
	 * True when the default locale's language name matched the fixed string in the engine
	 * constructor. It picks the default date-language index: 0 when true, 1 otherwise.
	 */
	boolean rus = false;
	
	/**
	 * mDate and mWeek hold the day of month and day of week baked into the date tiles. mCurentDate
	 * holds today's day, so the tiles can be rebuilt when the day rolls over.
	 */
	int mWeek;
	int mDate;
	int mCurentDate;

	/**
	 * Clock scale relative to an 800 px design size. The short screen side divided by 800 gives
	 * the base, which the clock-scale setting can then shrink further.
	 */
	float mScale = 1;
	/**
	 * Vertical shift of the clock centre chosen by the align setting. Every clock layer position
	 * adds it.
	 */
	float mAlignOffset;
	
	/**
	 * Scale applied to the backdrop centre piece, its tiles and its shadow, set in onBackInit or
	 * onBackInitLand.
	 */
	float scale_backimage = 1;
	
	/**
	 * height_canvas_o is the display height as reported. height_canvas is that height minus the
	 * status-bar estimate, and the clock centre is placed within that reduced height.
	 */
	float height_canvas, height_canvas_o, width_canvas;
	int height_statusbar, height_buttons;
	int mStatBarHeight;
	
	float mMinSize;
	/**
	 * Distance in design pixels, multiplied by mScale, between the clock centre and the
	 * date/weekday tiles. onEngineInit resets it to 110.
	 */
	float date_width_offset = 100;
	
	/**
	 * Top-left draw positions of the layers (x_d_/y_d_ pairs) that make each bitmap's centre land
	 * on the clock centre.
	 */
	float x_d_sec, y_d_sec, x_d_min, y_d_min, x_d_hour ,y_d_hour, x_d_back;
	float y_d_back, x_d_digits, y_d_digits, x_d_glass, y_d_glass, x_d_cl_back;
	float y_d_cl_back, x_d_case, y_d_case, x_d_date, y_d_date, x_d_week, y_d_week;

	float x_text_up, y_text_up, x_text_down, y_text_down;
	
	/**
	 * Rotation pivots of the day hands: half the width and height of each hand bitmap, so each
	 * hand turns about its own centre.
	 */
	float x_t_sec;
	float y_t_sec;
	float x_t_min;
	float y_t_min;
	float x_t_hour;
	float y_t_hour;	
	
	/**
	 * Night-set counterparts of the hand draw positions and pivots, filled in by onPivotNight.
	 */
	float x_d_sec_night;
	float y_d_sec_night; 
	float x_d_min_night;
	float y_d_min_night;
	float x_d_hour_night;
	float y_d_hour_night;
	
	float x_t_sec_night; 
	float y_t_sec_night;
	float x_t_min_night;
	float y_t_min_night;
	float x_t_hour_night; 
	float y_t_hour_night;
	
	/**
	 * Scaled text metrics. The TEXT_* constants are design-size values that onDateLoad multiplies
	 * by mScale.
	 */
	float text_size, text_up_y_offset, text_down_y_offset;
	final float TEXT_SIZE = 33.0f;
	final float TEXT_UP_Y_OFFSET = 33.0f;
	final float TEXT_DOWN_Y_OFFSET = 55.0f;
	
	/**
	 * True when the display is narrower than its reduced height. Both the backdrop layout and the
	 * scale base depend on it.
	 */
	boolean mPortret;
	
	final String KEY_PARAMS = "com.brivetro.clockscreenfree";
	final String KEY_PARAM_THEME = "key_param_theme";
    final String KEY_PARAM_THEME_NIGHT = "key_param_theme_night";
    final String KEY_PARAM_NIGHT = "key_param_night";
	final String KEY_PARAM_PIC_NIGHT = "key_param_pic_night";
	final String KEY_PARAM_PIC_DAY = "key_param_pic_day";
    final String KEY_PARAM_BACKGROUND = "key_param_background";
    final String KEY_PARAM_BACKGROUND_PERSPECTIVE = "key_param_background_perspective";
    final String KEY_PARAM_BACKGROUND_ROTATION = "key_param_background_rotation";

	int themeParam;
	boolean themeNightParam;
	boolean nightParam;
	int nightPicParam;
	int dayPicParam;
	int backgroundParam;
	boolean perspectiveBackgroundParam;
        
	/**
	 * Chosen again on every frame by onNightInit; it selects the night bitmaps and paints instead
	 * of the day ones.
	 */
	boolean night_enable = false;
	int v_fps, v_fps_show;
	long v_fps_time_elapsed, v_fps_time_current;
	
	/**
	 * c_back draws into b_back (the baked day background). c_back_night draws into b_back_night,
	 * which exists only when night mode is on and the night theme is off.
	 */
	Canvas c_back, c_back_night;
	
	/**
	 * b_cache is reused as scratch for each layer while baking; it is recycled after each draw
	 * onto the background.
	 */
	Bitmap b_back, b_back_night, b_glass, b_cache;

	Bitmap b_arrow_sec, b_arrow_min, b_arrow_hour;
	Bitmap b_arrow_sec_night, b_arrow_min_night, b_arrow_hour_night;
	
	Bitmap b_date, b_week, b_date_night, b_week_night;
	            
	Bitmap b_backimage;
	
	Calendar mCalendar;
	
	/**
	 * Hand angles in degrees clockwise from twelve o'clock, recomputed each frame by onArrowDraw.
	 */
	float angle_sec, angle_min, angle_hour;
	
	Paint p_text, p_arrow ,p_text_down_night;
	Paint p_text_up_night, p_bars, p_text_down, p_text_up, p_glass;
	
	Rect mScreenRect;
		
	
	/**
	 * Each call builds a new engine; the engine registers itself as a preference listener and
	 * reads the shared fields above.
	 */
	@Override
	public Engine onCreateEngine() {
		return new ClassicWatchREngine();
	}

	/**
	 * The engine owns the frame loop and the preference listener, and it rebuilds the shared
	 * bitmaps and layout on surface changes and on setting changes.
	 */
	private class ClassicWatchREngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		boolean playback;
		
		Handler player;
		
		Runnable program = new Runnable() {
			public void run() {
				if (playback) {
					playback = false;
					playback();
				}
			}
		};

		private boolean mVisible = false;
		private final Handler mHandler = new Handler();
		/**
		 * Posted to mHandler after each frame to draw the next one, which keeps the redraw loop
		 * running.
		 */
		private final Runnable mUpdateDisplay = new Runnable() {
			public void run() {
				draw();
			}
		};
		
		/**
		 * Mode 0 is the private mode for the preferences file named by PREFERENCES; the settings
		 * screen writes to this same file.
		 */
		private SharedPreferences pref = getSharedPreferences(PREFERENCES, 0);
		
		SharedPreferences sharedPreferences;
		Resources resources;
		SurfaceHolder surfaceHolder;
		
		/**
		 * Locks the surface and posts the canvas straight back without drawing on it. An
		 * IllegalArgumentException from the post is swallowed.
		 */
		void playback() {
			Canvas canvas = surfaceHolder.lockCanvas();
			boolean canvasLock = canvas != null;
			if (canvasLock) {
				try {
					surfaceHolder.unlockCanvasAndPost(canvas);
				} catch (IllegalArgumentException e) {

				}
			}

		}
		
		public ClassicWatchREngine() {

			// The engine registers itself here, so any write to the file calls
			// onSharedPreferenceChanged until onDestroy unregisters it.
			pref.registerOnSharedPreferenceChangeListener(this);
			sharedPreferences = pref;

			resources = getResources();
			surfaceHolder = getSurfaceHolder();

			// p_bars paints the black strip that onDraw adds below the reported display height.
			p_bars = new Paint();
			p_bars.setColor(Color.BLACK);
			
			Locale locale = Locale.getDefault();
			
			// getDisplayLanguage returns the language name in the default locale's own language,
			// so this test only passes when the device language itself is set to that language.
			if (locale.getDisplayLanguage().equals("русский")) {
				rus = true;
			} else {
				rus = false;
			}
		}
		
		/**
		 * Rebuilds the whole engine state. Called from onSurfaceChanged and from onDraw when a
		 * setting changed. Its steps must keep this order: preferences, then display metrics, then
		 * paints, then night check, then bitmaps, then pivots, then text colours, then the night
		 * set.
		 */
		private void onEngineInit() { 	

			mScale = 1;
			scale_backimage = 1;
			date_width_offset = 110;
			
			// "zero" matches no key, so only the initall branches run. The theme branch is
			// skipped, so the theme presets are not rewritten, and reinit false leaves the rebuild
			// flag alone.
			onPreferencesInit(pref, "zero", false, true); // init all
			
			Resources res = getResources();
			WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		    Display display = windowManager.getDefaultDisplay();
		    width_canvas = display.getWidth();
		    height_canvas = display.getHeight();
		    height_canvas_o = height_canvas;
		    // Status-bar and button-bar heights are fixed dp estimates converted to pixels and
		    // rounded up. With density 2: status bar 50 px, buttons 120 px. A 720x1280 display
		    // then gives height_canvas 1230.
		    height_statusbar = (int) Math.ceil(25 * res.getDisplayMetrics().density);
		    height_buttons = (int) Math.ceil(60 * res.getDisplayMetrics().density);
		    mStatBarHeight = (int) Math.ceil(25 * res.getDisplayMetrics().density);
		    height_canvas = height_canvas - mStatBarHeight;

		    // Orientation and the short side come from the reduced height. For 720x1230, mPortret
		    // is true and mMinSize is 720. For 1280x670, mPortret is false and mMinSize is 670.
		    if (width_canvas < height_canvas) {
		    	mPortret = true;
		    	mMinSize = width_canvas;
		    }
		    else {
		    	mPortret = false;
		    	mMinSize = height_canvas;
		    }
		    		    
		    // Text sizes set here are placeholders: onDateLoad overwrites the up/down paints'
		    // sizes with mScale * TEXT_SIZE.
		    p_text = new Paint(Paint.ANTI_ALIAS_FLAG);
	        p_text.setTextSize(25);
	        p_text.setColor(0xFFFFFFFF);
	        
	        p_arrow = new Paint();
	        p_arrow.setFilterBitmap(true); 
	        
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
	        
	        // onNightInit first, so night_enable is right for the first frame. onBitmapLoad sets
	        // mScale, mAlignOffset, every layer position and the hand bitmaps, and onPivot needs
	        // those hand bitmaps and mAlignOffset.
	        onNightInit();
	        onBitmapLoad();
			onPivot();
			
			// Colour index 0-4 picks a colour pair, and any other value falls to the last branch.
			// The day paint gets the lighter colour unless the night theme is on. The night paint
			// always gets the darker one, because it is only used over the dimmed night
			// background.
			if (pref_text_up_color == 0) {
		        p_text_up.setColor(0xCC666666);
		        if (pref_theme_night) {
		        	p_text_up.setColor(0xFF222222);
		        }     
		        p_text_up_night.setColor(0xFF222222);  
			}
			else if (pref_text_up_color == 1) {
		        p_text_up.setColor(0xDDD71010);
		        if (pref_theme_night) {
		        	p_text_up.setColor(0xDD6B0808);
		        }    
		        p_text_up_night.setColor(0xDD6B0808); 
			}
			else if (pref_text_up_color == 2) {
		        p_text_up.setColor(0xCC000000);
		        if (pref_theme_night) {
		        	p_text_up.setColor(0xCC000000);
		        }    	
		        p_text_up_night.setColor(0xCC000000); 
			}
			else if (pref_text_up_color == 3) {
		        p_text_up.setColor(0xCCFFFFFF);
		        if (pref_theme_night) {
		        	p_text_up.setColor(0xCC71F691);
		        }  
		        p_text_up_night.setColor(0xCC71F691);
			}
			else if (pref_text_up_color == 4) {
		        p_text_up.setColor(0xCC206BC0);
		        if (pref_theme_night) {
		        	p_text_up.setColor(0xCC0F3968);
		        }     		
		        p_text_up_night.setColor(0xCC0F3968); 
			}
			else {
		        p_text_up.setColor(0xBB04D32B);
		        if (pref_theme_night) {
		        	p_text_up.setColor(0xBB05711A);
		        }         	
		        p_text_up_night.setColor(0xBB05711A);
			}
			if (pref_text_down_color == 0) {
		        p_text_down.setColor(0xCC666666);
		        if (pref_theme_night) {
		        	p_text_down.setColor(0xFF222222);
		        } 
				p_text_down_night.setColor(0xFF222222); 
			}
			else if (pref_text_down_color == 1) {
		        p_text_down.setColor(0xDDD71010);
		        if (pref_theme_night) {
		        	p_text_down.setColor(0xDD6B0808);
		        } 
		        p_text_down_night.setColor(0xDD6B0808);	        
			}
			else if (pref_text_down_color == 2) {
		        p_text_down.setColor(0xCC000000);
		        if (pref_theme_night) {
		        	p_text_down.setColor(0xCC000000);
		        } 
		        p_text_down_night.setColor(0xCC000000);
			}
			else if (pref_text_down_color == 3) {
		        p_text_down.setColor(0xCCFFFFFF);
		        if (pref_theme_night) {
		        	p_text_down.setColor(0xCC71F691);
		        } 		
		        p_text_down_night.setColor(0xCC71F691);
			}
			else if (pref_text_down_color == 4) {
		        p_text_down.setColor(0xCC206BC0);	
		        if (pref_theme_night) {
		        	p_text_down.setColor(0xCC0F3968);
		        } 		      
		        p_text_down_night.setColor(0xCC0F3968);
			}
			else {
		        p_text_down.setColor(0xCC04D32B);
		        if (pref_theme_night) {
		        	p_text_down.setColor(0xBB05711A);
		        } 	     
		        p_text_down_night.setColor(0xBB05711A);
			}
			
			// The separate night set is built only when automatic night mode is on and the
			// permanent night theme is off. The same test guards the b_back_night creation inside
			// onBackInit and onBackInitLand, so c_back_night exists whenever onBitmapNightLoad
			// runs.
			boolean night_back = ((pref_night) & (pref_theme_night == false));
			if (night_back) {
				onBitmapNightLoad();
			}
			
			// Cleared after the rebuild so onDraw does not rebuild again until another setting
			// change sets it.
			pref_engine_reinit = false;
			
		}
		
		/**
		 * Needs the hand bitmaps from onBitmapLoad. The pivot is each hand's centre, found by
		 * integer halving, and the draw offset places that centre at the clock centre. For a
		 * 40x600 hand on a 720-wide, 1230-high area with a 50 px status bar and no align shift,
		 * the pivot is (20, 300) and the offset is (340, 365).
		 */
		private void onPivot() {
			x_t_sec = b_arrow_sec.getWidth() / 2;
			y_t_sec = b_arrow_sec.getHeight() / 2;
			x_t_min = b_arrow_min.getWidth() / 2; 
			y_t_min = b_arrow_min.getHeight() / 2;
			x_t_hour = b_arrow_hour.getWidth() / 2; 
			y_t_hour = b_arrow_hour.getHeight() / 2;
			
			x_d_sec = width_canvas / 2 - x_t_sec;
			y_d_sec = height_canvas / 2 - y_t_sec + mStatBarHeight + mAlignOffset;
			x_d_min = (width_canvas / 2) - x_t_min;
			y_d_min = height_canvas / 2 - y_t_min + mStatBarHeight + mAlignOffset;
			x_d_hour = (width_canvas / 2) - x_t_hour; 
			y_d_hour = height_canvas / 2 - y_t_hour + mStatBarHeight + mAlignOffset;
		}
		
		/**
		 * Same computation as onPivot for the night hand bitmaps. It must run after
		 * onBitmapNightLoad has loaded and scaled them.
		 */
		private void onPivotNight() {
			
			x_t_sec_night = b_arrow_sec_night.getWidth() / 2;
			y_t_sec_night = b_arrow_sec_night.getHeight() / 2;
			x_t_min_night = b_arrow_min_night.getWidth() / 2; 
			y_t_min_night = b_arrow_min_night.getHeight() / 2;
			x_t_hour_night = b_arrow_hour_night.getWidth() / 2; 
			y_t_hour_night = b_arrow_hour_night.getHeight() / 2;
	
			x_d_sec_night = width_canvas / 2 - x_t_sec_night;
			y_d_sec_night = height_canvas / 2 - y_t_sec_night + mStatBarHeight + mAlignOffset;
			x_d_min_night = (width_canvas / 2) - x_t_min_night;
			y_d_min_night = height_canvas / 2 - y_t_min_night + mStatBarHeight + mAlignOffset;
			x_d_hour_night = (width_canvas / 2) - x_t_hour_night; 
			y_d_hour_night = height_canvas / 2 - y_t_hour_night + mStatBarHeight + mAlignOffset;
		}
		
		
		
/**
 * Builds the day background for landscape without rotation. The backdrop runs horizontally: a
 * centre piece, then tiles repeated to the right and mirrored copies repeated to the left. A
 * gradient, an optional night dimming and an optional night copy follow.
 */
private void onBackInitLand(Paint p_grad, float mAlignBack) {
			
			Resources res = getResources();
			Bitmap b_shadow;

			if (b_back != null) {
				b_back.recycle(); 
				b_back = null;
			}

			if (b_back_night != null) {
				b_back_night.recycle(); 
				b_back_night = null;
			}

			// The base image is decoded, made mutable, then stretched to the full display
			// (height_canvas_o, not the reduced height), so it covers the status-bar area too.
			b_back = BitmapFactory.decodeResource(res, R.drawable.b_1_l)
					.copy(Bitmap.Config.ARGB_8888, true);
			b_back = Bitmap.createScaledBitmap(b_back, (int) width_canvas,
					(int) height_canvas_o, true);
				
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

			// Background index 0 and 1 pick their own assets; every other value falls to the third
			// set.
			if (pref_background == 0) {
				b_backimage = BitmapFactory
						.decodeResource(res, R.drawable.bnp_l_cl).copy(
								Bitmap.Config.ARGB_8888, true);
			}

			else if (pref_background == 1) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_l_1).copy(Bitmap.Config.ARGB_8888,
						true);
			}

			else {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_l_2).copy(Bitmap.Config.ARGB_8888,
						true);
			}


			// In narrow mode the backdrop is shifted by half the status bar plus the align shift.
			// (H - s)/2 + s equals H/2 + s/2, so this matches the clock centre: for H 720 and s
			// 50, both give 385.
			float y_d_back_offset = 0;
			
			if (pref_background_narrow_enable) {
			 
				// Narrow mode scales the centre piece to half the display height, then shrinks it
				// by the same clock-scale factors as mScale. Otherwise it fills the full height
				// and stays centred on the full height.
				scale_backimage = (height_canvas_o / b_backimage.getHeight()) * 2.5f / 5;
				y_d_back_offset = mStatBarHeight / 2.0f + mAlignBack;
				
				if (pref_clock_scale == 1) {
					scale_backimage = scale_backimage * 0.9f;
				}
				else if (pref_clock_scale == 2) {
					scale_backimage = scale_backimage * 0.7f;
				}
				else if (pref_clock_scale == 3) {
					scale_backimage = scale_backimage * 0.5f;
				}
								
			}
			else {
				
				scale_backimage = height_canvas_o / b_backimage.getHeight();
			
			}
			
			// Backgrounds other than index 0 either get a shadow strip behind a narrow backdrop or
			// have the base image cleared to black. Index 0 keeps the decoded base image showing
			// around the backdrop.
			if (pref_background != 0) {
				
				if (pref_background_narrow_enable) {
					b_shadow = BitmapFactory
							.decodeResource(res, R.drawable.sha_l_1).copy(

									Bitmap.Config.ARGB_8888, true);

					// The shadow is stretched to the full width and scaled in height by the
					// backdrop scale, then centred on the same line as the backdrop.
					b_shadow = Bitmap.createScaledBitmap(b_shadow,
							(int) width_canvas,
							(int) (b_shadow.getHeight() * scale_backimage), true);

					x_d_back = 0;
					y_d_back = height_canvas_o / 2 - b_shadow.getHeight() / 2.0f
							+ y_d_back_offset;
					c_back.drawBitmap(b_shadow, x_d_back, y_d_back, null);

				} else {
					b_back.eraseColor(Color.BLACK);
				}

			}
			
			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage),
					(int) (b_backimage.getHeight() * scale_backimage), true);
			
			x_d_back = width_canvas / 2 - b_backimage.getWidth() / 2;
			y_d_back = height_canvas_o / 2 - b_backimage.getHeight() / 2.0f + y_d_back_offset;

			c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);

			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}

			if (pref_background == 0) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bn_l_cl).copy(Bitmap.Config.ARGB_8888,
						true);
			}

			else if (pref_background == 1) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bn_l_1).copy(Bitmap.Config.ARGB_8888,
						true);
			}

			else {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bn_l_2).copy(Bitmap.Config.ARGB_8888,
						true);
			}
			
			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage),
					(int) (b_backimage.getHeight() * scale_backimage), true);
			
			// Tiles step by half their own width, so each overlaps the previous one by half. The
			// count covers half the display: with a 1280 px display and 200 px tiles, ceil(640 /
			// 100) gives 7 tiles.
			int i_back = (int) Math.ceil((width_canvas / 2)
					/ (b_backimage.getWidth() / 2));
			
			for (int i = 0; i < i_back; i++) {

				// The product is integer arithmetic, so each step is floored to whole pixels. The
				// first tile starts at the centre line.
				x_d_back = width_canvas / 2 + b_backimage.getWidth() * i / 2;
				y_d_back = height_canvas_o / 2 - b_backimage.getHeight() / 2.0f + y_d_back_offset;
				
				c_back.drawBitmap(b_backimage, x_d_back,
						y_d_back, null);
						
			}

			// Flipping the tile horizontally makes the left side mirror the right side.
			Matrix matrix_flip = new Matrix();
			matrix_flip.preScale(-1f, 1f);
			
			b_backimage = Bitmap.createBitmap(b_backimage, 0, 0,
					b_backimage.getWidth(), b_backimage.getHeight(),
					matrix_flip, true);
						
			i_back = (int) Math.ceil((width_canvas / 2)
					/ (b_backimage.getWidth() / 2));

			for (int i = 0; i < i_back; i++) {

				// Left tiles end at the centre line and step leftwards by half a width, mirroring
				// the right-hand run.
				x_d_back = width_canvas / 2 - b_backimage.getWidth() * i / 2
						- b_backimage.getWidth();
				y_d_back = height_canvas_o / 2 - b_backimage.getHeight() / 2.0f + y_d_back_offset;
				
				c_back.drawBitmap(b_backimage, x_d_back,
						y_d_back, null);
						
			}

			// The gradient paint comes from onBitmapLoad; its colours run across the full display.
			if (pref_background_perspective_enable) {
				c_back.drawRect(0, 0, width_canvas, height_canvas_o, p_grad);
			}
			
			// 0x99 alpha black darkens the image. The night theme applies it to the day background
			// itself, while night mode applies it only to the separate night copy.
			Paint p_night = new Paint();
			p_night.setColor(0x99000000);
			
			if (pref_theme_night) {
				c_back.drawRect(0, 0, width_canvas,
						height_canvas_o, p_night);
			}
			
			boolean night_back = ((pref_night) & (pref_theme_night == false));
			if (night_back) {
				

				// The night copy is taken before onBitmapLoad draws the dial layers onto c_back,
				// so it holds only the backdrop. onBitmapNightLoad then draws night-style dial
				// layers onto it.
				b_back_night = Bitmap.createBitmap(b_back).copy(
						Bitmap.Config.ARGB_8888, true);

				c_back_night = new Canvas(b_back_night);

				c_back_night.drawRect(0, 0, width_canvas,
						height_canvas_o, p_night);
			}
			
			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
	
		}
			/**
			 * Builds the day background for portrait, and for landscape when rotation is on. The
			 * backdrop runs vertically: a centre piece at the clock centre, tiles stacked
			 * downward, and mirrored tiles stacked upward. Gradient, night dimming and night copy
			 * follow as in onBackInitLand.
			 */
			private void onBackInit(Paint p_grad, float mAlignBack) {
			
			Resources res = getResources();
			Bitmap b_shadow;

			if (b_back != null) {
				b_back.recycle(); 
				b_back = null;
			}

			if (b_back_night != null) {
				b_back_night.recycle(); 
				b_back_night = null;
			}

			b_back = BitmapFactory.decodeResource(res, R.drawable.b_1)
					.copy(Bitmap.Config.ARGB_8888, true);
			b_back = Bitmap.createScaledBitmap(b_back, (int) width_canvas,
					(int) height_canvas_o, true);
				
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
				b_backimage = BitmapFactory
						.decodeResource(res, R.drawable.bnp_cl).copy(
								Bitmap.Config.ARGB_8888, true);
			}

			else if (pref_background == 1) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_1).copy(Bitmap.Config.ARGB_8888,
						true);
			}

			else {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bnp_2).copy(Bitmap.Config.ARGB_8888,
						true);
			}
			
			if (pref_background_narrow_enable) {
			 
				// In narrow mode the piece takes half of the display's width, or half of its
				// height when rotation is on in landscape, then the clock-scale factor. Without
				// narrow mode it fills the width: 720 px width over a 1000 px piece gives 0.72.
				if ((pref_background_rotation_enable) & (mPortret == false)) {
					scale_backimage = (height_canvas_o / b_backimage.getWidth()) * 2.5f / 5;
				}
				else {
					scale_backimage = (width_canvas / b_backimage.getWidth()) * 2.5f / 5;	
				}

						
				if (pref_clock_scale == 1) {
					scale_backimage = scale_backimage * 0.9f;
				}
				else if (pref_clock_scale == 2) {
					scale_backimage = scale_backimage * 0.7f;
				}
				else if (pref_clock_scale == 3) {
					scale_backimage = scale_backimage * 0.5f;
				}
								
			}
			else {
				
				scale_backimage = width_canvas / b_backimage.getWidth();
			
			}
			
			if (pref_background != 0) {
				
				if (pref_background_narrow_enable) {
					b_shadow = BitmapFactory
							.decodeResource(res, R.drawable.sha_1).copy(

									Bitmap.Config.ARGB_8888, true);

					// A vertical shadow strip, as tall as the display and as wide as the scaled
					// piece, centred horizontally behind the backdrop.
					b_shadow = Bitmap.createScaledBitmap(b_shadow,
							(int) (b_shadow.getWidth() * scale_backimage),
							(int) height_canvas_o, true);
							
					x_d_back = width_canvas / 2 - b_shadow.getWidth() / 2.0f;
					y_d_back = 0;
					c_back.drawBitmap(b_shadow, x_d_back, y_d_back, null);

				} else {
					b_back.eraseColor(Color.BLACK);
				}

			}
			
			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage),
					(int) (b_backimage.getHeight() * scale_backimage), true);
			
			x_d_back = width_canvas / 2 - b_backimage.getWidth() / 2.0f;
			// Centred on the clock centre, including the status-bar offset and the align shift, so
			// backdrop and dial stay lined up.
			y_d_back = height_canvas / 2 - b_backimage.getHeight() / 2 + mStatBarHeight + mAlignBack;

			c_back.drawBitmap(b_backimage, x_d_back, y_d_back, null);

			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}

			if (pref_background == 0) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bn_cl).copy(Bitmap.Config.ARGB_8888,
						true);
			}

			else if (pref_background == 1) {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bn_1).copy(Bitmap.Config.ARGB_8888,
						true);
			}

			else {
				b_backimage = BitmapFactory.decodeResource(res,
						R.drawable.bn_2).copy(Bitmap.Config.ARGB_8888,
						true);
			}
			
			b_backimage = Bitmap.createScaledBitmap(b_backimage, (int) (b_backimage.getWidth() * scale_backimage),
					(int) (b_backimage.getHeight() * scale_backimage), true);
			
			// Downward tiles must cover from the shifted centre to the bottom edge. Half-height
			// steps overlap each tile by half. With height 1280, align 0 and 200 px tiles, the
			// count is ceil(640 / 100) = 7. With align -255 it becomes ceil(895 / 100) = 9.
			int i_back = (int) Math.ceil((height_canvas_o / 2 - mAlignBack)
					/ (b_backimage.getHeight() / 2));
					

			for (int i = 0; i < i_back; i++) {

				y_d_back = height_canvas / 2 + b_backimage.getHeight() * i / 2 + mStatBarHeight + mAlignBack;
				x_d_back = width_canvas / 2 - b_backimage.getWidth() / 2.0f;
								
				c_back.drawBitmap(b_backimage, x_d_back,
						y_d_back, null);
						
			}

			// Flipping vertically makes the upward run mirror the downward one. Its count adds the
			// align shift, because the centre moved that far from the top.
			Matrix matrix_flip = new Matrix();
			matrix_flip.preScale(1f, -1f);
			
			b_backimage = Bitmap.createBitmap(b_backimage, 0, 0,
					b_backimage.getWidth(), b_backimage.getHeight(),
					matrix_flip, true);
					
			i_back = (int) Math.ceil((height_canvas_o / 2 + mAlignBack)
					/ (b_backimage.getHeight() / 2));

			for (int i = 0; i < i_back; i++) {
				
				// Each upward tile ends at the centre line for i = 0, then steps up by half a tile
				// height (floored to whole pixels).
				y_d_back = height_canvas / 2 - b_backimage.getHeight() * i / 2
						- b_backimage.getHeight() + mStatBarHeight + mAlignBack;
				x_d_back = width_canvas / 2 - b_backimage.getWidth() / 2.0f;
				
				c_back.drawBitmap(b_backimage, x_d_back,
						y_d_back, null);
						
			}

			if (pref_background_perspective_enable) {
				c_back.drawRect(0, 0, width_canvas, height_canvas_o, p_grad);
			}
			
			Paint p_night = new Paint();
			p_night.setColor(0x99000000);
			
			if (pref_theme_night) {
				c_back.drawRect(0, 0, width_canvas,
						height_canvas_o, p_night);
			}
			
			boolean night_back = ((pref_night) & (pref_theme_night == false));
			if (night_back) {
				

				b_back_night = Bitmap.createBitmap(b_back).copy(
						Bitmap.Config.ARGB_8888, true);

				c_back_night = new Canvas(b_back_night);

				c_back_night.drawRect(0, 0, width_canvas,
						height_canvas_o, p_night);
			}
			
			if (b_backimage != null) {
				b_backimage.recycle();
				b_backimage = null;
			}
	
		}
		
		/**
		 * Draws the night versions of the twist, dial background, digits and case onto
		 * c_back_night, then loads and scales the night hands and date tiles. It uses the
		 * positions and mScale from onBitmapLoad, so it must run after it, and it needs
		 * c_back_night to exist.
		 */
		private void onBitmapNightLoad() {
			
			Resources res = getResources();

			if (b_cache != null) {
				b_cache.recycle(); 
				b_cache = null;
			}

			// Night assets are chosen by style index alone, whatever the theme flag says, because
			// this set is only shown at night.
			if (pref_twist == 0) {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.twist_1_n);
		    }
			else {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.twist_2_n);
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}

			// Reuses the layer positions computed in onBitmapLoad; the night images are expected
			// to line up with the day layers they replace.
			if (pref_twist_enable) {
				c_back_night.drawBitmap(b_cache, x_d_digits, y_d_digits, null);
			}
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}
			
			if (pref_clock_background == 0) {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.cl_b_l_n_1);
		    }
			else {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.cl_b_n_2);
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			
			c_back_night.drawBitmap(b_cache, x_d_cl_back, y_d_cl_back, null);
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}
			
			if (pref_clock_digits == 0) {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.di_l_n_1);
		    }
			else {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.di_n_2);
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			
			c_back_night.drawBitmap(b_cache, x_d_digits, y_d_digits, null);
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}
			
			if (pref_case == 0) {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.ca_l_n_1);
		    }
			else {
				b_cache = BitmapFactory.decodeResource(res,
				R.drawable.ca_l_n_2);
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			
			c_back_night.drawBitmap(b_cache, x_d_case, y_d_case, null);
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}
			
			// The three night hands are always loaded and recycled together, so the second-hand
			// check stands for all three.
			if (b_arrow_sec_night != null) {
				b_arrow_hour_night.recycle();
				b_arrow_hour_night = null;
				b_arrow_min_night.recycle();
				b_arrow_min_night = null;
				b_arrow_sec_night.recycle();
				b_arrow_sec_night = null;
			}
			
			if (pref_clock_arrow_s == 0) {
				b_arrow_sec_night = BitmapFactory.decodeResource(res,
				R.drawable.ar_s_l_n_1);
		    }
			else {
				b_arrow_sec_night = BitmapFactory.decodeResource(res,
				R.drawable.ar_s_n_2);
		    }
			
			if (pref_clock_arrow_mh == 0) {
				b_arrow_min_night = BitmapFactory.decodeResource(res,
				R.drawable.ar_m_l_n_1);
				b_arrow_hour_night = BitmapFactory.decodeResource(res,
				R.drawable.ar_h_l_n_1);
			}
			else {
				b_arrow_min_night = BitmapFactory.decodeResource(res,
				R.drawable.ar_m_n_2);
				b_arrow_hour_night = BitmapFactory.decodeResource(res,
				R.drawable.ar_h_n_2);
			}
			
			if (mScale != 1) {
				b_arrow_sec_night = Bitmap.createScaledBitmap(b_arrow_sec_night,
						(int) (b_arrow_sec_night.getWidth() * mScale), (int) (b_arrow_sec_night.getHeight() * mScale), true);
	        
				b_arrow_min_night = Bitmap.createScaledBitmap(b_arrow_min_night,
						(int) (b_arrow_min_night.getWidth() * mScale), (int) (b_arrow_min_night.getHeight() * mScale), true);
	                
				b_arrow_hour_night = Bitmap.createScaledBitmap(b_arrow_hour_night,
						(int) (b_arrow_hour_night.getWidth() * mScale), (int) (b_arrow_hour_night.getHeight() * mScale), true);
			}
			
	        // Date tiles first, then pivots: onPivotNight reads the sizes of the night hand
	        // bitmaps that were just scaled.
	        onDateNightLoad(mScale);
			onPivotNight();
						
		}
		
		/**
		 * Sets the clock scale and align shift, builds the backdrop through onBackInit or
		 * onBackInitLand, and bakes the twist, dial background, digits and case onto it, each
		 * centred on the clock centre. It then loads the glass and hand bitmaps and the date
		 * tiles. Every layer is scaled by mScale only when mScale differs from 1.
		 */
		private void onBitmapLoad() {
			
			Resources res = getResources();
			Paint p_grad = new Paint();
			
			// Short side over the 800 px design size: 720 gives 0.9. Clock scale 1, 2 or 3 then
			// multiplies by 0.9, 0.7 or 0.5 (giving 0.81, 0.63 or 0.45). Any other index leaves
			// the scale unchanged.
			if (mMinSize < 800) {
				mScale = mMinSize / 800;
			}
			else {
				mScale = mMinSize / 800;
			}

			if (pref_clock_scale == 1) {
				mScale = mScale * 0.9f;
			}
			else if (pref_clock_scale == 2) {
				mScale = mScale * 0.7f;
			}
			else if (pref_clock_scale == 3) {
				mScale = mScale * 0.5f;
			}
			
			// The align shift is based on the clock's size. In portrait that is the short side. In
			// landscape it is the scaled design size: for 1280x670 with clock scale 2, mScale is
			// 0.586 and the size is 469 instead of 670.
			float mMinSizeCache = mMinSize;
			
			if (mPortret == false) {
				mMinSizeCache = 800 * mScale;
			}
			
			// Align 1 moves the clock up until its top meets the top of the area below the status
			// bar; align 2 moves it down by the same amount. For a 1280 px display with a 50 px
			// status bar, height_canvas is 1230; with mMinSizeCache 720 the offset is ∓255. The
			// transparent band of the gradient follows the clock.
			if (pref_clock_align == 1) {
				mAlignOffset = -(height_canvas / 2 - mMinSizeCache / 2);
				p_grad.setShader(null);
				// Gradient colours with null positions are spread evenly from top to bottom of the
				// display, so the clear bands sit where the clock is after the shift.
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas_o, new int[]{0xFF000000, 0x11000000, 0x00000000, 0x55000000, 0xAA000000, 0xFF000000}, null, Shader.TileMode.CLAMP));
			}
			else if (pref_clock_align == 2) {
				mAlignOffset = (height_canvas / 2 - mMinSizeCache / 2);
				p_grad.setShader(null);
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas_o, new int[]{0xFF000000, 0xAA000000, 0x55000000, 0x00000000, 0x11000000, 0xFF000000}, null, Shader.TileMode.CLAMP));
			}
			else {
				mAlignOffset = 0;
				p_grad.setShader(null);
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas_o, new int[]{0xFF000000, 0x99000000, 0x00000000, 0x00000000, 0x33000000, 0xFF000000}, null, Shader.TileMode.CLAMP));
			}
			
			// Landscape without rotation swaps in a horizontal gradient that darkens the left and
			// right edges and leaves the middle clear.
			if ((pref_background_rotation_enable == false) & (mPortret == false)) {
				p_grad.setShader(null);
				p_grad.setShader(new LinearGradient(0, 0, width_canvas, 0, new int[]{0xFF000000, 0x55000000, 0x00000000, 0x00000000, 0x55000000, 0xFF000000}, null, Shader.TileMode.CLAMP));
			}
			
			if ((pref_background_rotation_enable == false) & (mPortret == false)) {
				onBackInitLand(p_grad, mAlignOffset);
			}
			else {
				onBackInit(p_grad, mAlignOffset);
			}
			
			if (b_cache != null) {
				b_cache.recycle(); 
				b_cache = null;
			}
			
			if (pref_twist == 0) {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.twist_1_n);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.twist_1_d);
				}
		    }
			else {
				if (pref_theme_night) {	
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.twist_2_n);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.twist_2_d);
				}
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}

			// The twist position is computed from its own size, but y_d_digits is computed again
			// below from the digits bitmap. onBitmapNightLoad uses that later value.
			x_d_digits = (width_canvas / 2) - b_cache.getWidth() / 2;
			y_d_digits = height_canvas / 2 - b_cache.getHeight() / 2 + mAlignOffset + mStatBarHeight;

			// When the twist is disabled it is still decoded and scaled, only its draw is skipped.
			if (pref_twist_enable) {
				c_back.drawBitmap(b_cache, x_d_digits, y_d_digits, null);
			}
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}
			
			if (pref_clock_background == 0) {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.cl_b_l_n_1);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.cl_b_l_d_1);	
				}
		    }
			else {
				if (pref_theme_night)	{
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.cl_b_n_2);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.cl_b_d_2);	
				}
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}

			x_d_cl_back = width_canvas / 2 - b_cache.getWidth() / 2;
			y_d_cl_back = height_canvas / 2 - b_cache.getHeight() / 2 + mAlignOffset + mStatBarHeight;

			// Baking order is twist, dial background, digits, case; each later layer is drawn over
			// the earlier ones in the single background bitmap.
			c_back.drawBitmap(b_cache, x_d_cl_back, y_d_cl_back, null);
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}		
		
			if (pref_clock_digits == 0) {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.di_l_n_1);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.di_l_d_1);
				}
		    }
			
			else {
				if (pref_theme_night) {	
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.di_n_2);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.di_d_2);
				}
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}
			
			x_d_digits = (width_canvas / 2) - b_cache.getWidth() / 2;
			y_d_digits = height_canvas / 2 - b_cache.getHeight() / 2 + mAlignOffset + mStatBarHeight;

			c_back.drawBitmap(b_cache, x_d_digits, y_d_digits, null);
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			if (pref_case == 0) {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.ca_l_n_1);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.ca_l_d_1);
				}
		    }
			
			else {
				if (pref_theme_night) {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.ca_l_n_2);
				}
				else {
					b_cache = BitmapFactory.decodeResource(res,
					R.drawable.ca_l_d_2);
				}
		    }
			
			if (mScale != 1) {
				b_cache = Bitmap.createScaledBitmap(b_cache,
						(int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			}

			x_d_case = width_canvas / 2 - b_cache.getWidth() / 2;
			y_d_case = height_canvas / 2 - b_cache.getHeight() / 2 + mAlignOffset + mStatBarHeight;
			
			c_back.drawBitmap(b_cache, x_d_case, y_d_case, null);
			
			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			// The glass is kept as its own bitmap rather than baked in, so onArrowDraw can draw it
			// over the hands on every frame.
			b_glass = BitmapFactory.decodeResource(res,
			R.drawable.gl_3);

			if (mScale != 1) {
				b_glass = Bitmap.createScaledBitmap(b_glass,
						(int) (b_glass.getWidth() * mScale), (int) (b_glass.getHeight() * mScale), true);
			}

			x_d_glass = width_canvas / 2 - b_glass.getWidth() / 2;
			y_d_glass = (height_canvas  / 2 - b_glass.getHeight() / 2) + mStatBarHeight + mAlignOffset;

			
			// The three day hands are created and recycled together, so checking one is enough.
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
				}
				else {
					b_arrow_sec = BitmapFactory.decodeResource(res,
					R.drawable.ar_s_l_d_1);
				}
		    }
			
			
			else {
				if (pref_theme_night) {
					b_arrow_sec = BitmapFactory.decodeResource(res,
					R.drawable.ar_s_n_2);
				}
				else {	
					b_arrow_sec = BitmapFactory.decodeResource(res,
					R.drawable.ar_s_d_2);
				}
		    }
			
			if (pref_clock_arrow_mh == 0) {
				if (pref_theme_night) {
					b_arrow_min = BitmapFactory.decodeResource(res,
					R.drawable.ar_m_l_n_1);	
				}
				else {
					b_arrow_min = BitmapFactory.decodeResource(res,
					R.drawable.ar_m_l_d_1);	
				}
				
				if (pref_theme_night) {
					b_arrow_hour = BitmapFactory.decodeResource(res,
					R.drawable.ar_h_l_n_1);				
				}
				else {
					b_arrow_hour = BitmapFactory.decodeResource(res,
					R.drawable.ar_h_l_d_1);				
				}
			}
			else {
				if (pref_theme_night) {
					b_arrow_min = BitmapFactory.decodeResource(res,
					R.drawable.ar_m_n_2);	
				}
				else {
					b_arrow_min = BitmapFactory.decodeResource(res,
					R.drawable.ar_m_d_2);	
				}
				
				if (pref_theme_night) {
					b_arrow_hour = BitmapFactory.decodeResource(res,
					R.drawable.ar_h_n_2);				
				}
				else {
					b_arrow_hour = BitmapFactory.decodeResource(res,
					R.drawable.ar_h_d_2);				
				}
			}
			
			if (mScale != 1) {
				b_arrow_sec = Bitmap.createScaledBitmap(b_arrow_sec,
						(int) (b_arrow_sec.getWidth() * mScale), (int) (b_arrow_sec.getHeight() * mScale), true);
		        
				b_arrow_min = Bitmap.createScaledBitmap(b_arrow_min,
						(int) (b_arrow_min.getWidth() * mScale), (int) (b_arrow_min.getHeight() * mScale), true);
		            
				b_arrow_hour =  Bitmap.createScaledBitmap(b_arrow_hour,
						(int) (b_arrow_hour.getWidth() * mScale), (int) (b_arrow_hour.getHeight() * mScale), true);
			}
		   	        
			// Date tiles last: onDateLoad positions them from mScale and mAlignOffset, both set
			// earlier in this method.
			onDateLoad(mScale);
			
		}
		
		/**
		 * Builds the night date and weekday tiles: a frame image with one 50 px digit cell copied
		 * into its middle, scaled by the given factor. It also records mDate so onDateDraw can
		 * spot a new day.
		 */
		private void onDateNightLoad(float mScaleDate) {
			
			Bitmap dateDigits;
			Bitmap weekDigits;

			if (b_date_night != null) {
				b_date_night.recycle();
				b_date_night = null;
			}
			
			if (b_week_night != null) {
				b_week_night.recycle();
				b_week_night = null;
			}
			
			if (pref_date == 0) {
				
				b_date_night = BitmapFactory
				.decodeResource(getResources(), R.drawable.da_ca_n_1)
				.copy(Bitmap.Config.ARGB_8888, true);
        
				// The weekday tile is a mutable copy of the still-empty date frame, so both tiles
				// share size and frame art.
				b_week_night = Bitmap.createBitmap(b_date_night)
				.copy(Bitmap.Config.ARGB_8888, true);
				
				dateDigits = BitmapFactory.decodeResource(
				getResources(), R.drawable.da_di_d_1);
				
				
				// Date language 0 takes the _ru weekday sheet; any other value takes the plain
				// sheet.
				weekDigits = BitmapFactory.decodeResource(
				getResources(), pref_date_language == 0 ? R.drawable.we_di_d_1_ru : R.drawable.we_di_d_1);
			}
			else {
				
				b_date_night = BitmapFactory
				.decodeResource(getResources(), R.drawable.da_ca_n_2)
				.copy(Bitmap.Config.ARGB_8888, true);
        
				b_week_night = Bitmap.createBitmap(b_date_night)
				.copy(Bitmap.Config.ARGB_8888, true);
				
				dateDigits = BitmapFactory.decodeResource(
				getResources(), R.drawable.da_di_n_2);
				
				weekDigits = BitmapFactory.decodeResource(
				getResources(), pref_date_language == 0 ? R.drawable.we_di_n_2_ru : R.drawable.we_di_n_2);
				
                }     
			   
			Canvas c_date = new Canvas(b_date_night); 	
			Canvas c_week = new Canvas(b_week_night); 	
			
			// A local Calendar that hides the mCalendar field; it is read once when the tiles are
			// built.
			Calendar mCalendar = Calendar.getInstance();
			
			mDate = mCalendar.get(Calendar.DAY_OF_MONTH);
			mWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			
			// 50px cells: day digits in rows of ten, weekdays in one row
			int mWidth = 50;
			
			// Day d sits at column (d-1)%10 and row (d - (d-1)%10)/10. Day 23 gives column 2, row
			// 2, so source (100,100)-(150,150). Day 10 gives column 9, row 0, and day 31 gives
			// column 0, row 3.
			int mLeftSrc = ((mDate - 1)%10) * mWidth;
			int mTopSrc = ((mDate - ((mDate - 1)%10))/10) * mWidth;
			int mRightSrc = mLeftSrc + mWidth;
			int mBottomSrc = mTopSrc + mWidth;
			
			
			// DAY_OF_WEEK runs 1 to 7, starting on Sunday, so Sunday takes the first cell and
			// Saturday the cell at 300 px.
			int mLeftSrcW = (mWeek - 1) * mWidth;
			int mTopSrcW = 0;
			int mRightSrcW = mLeftSrcW + mWidth;
			int mBottomSrcW = mTopSrcW + mWidth;
			
			
			// Both destination offsets come from the frame width, and the 25 px subtraction
			// centres the 50 px cell on that point.
			int mLeftDst = (b_date_night.getWidth() / 2) - 25;
			int mTopDst = (b_date_night.getWidth() / 2) - 25;
			int mRightDst = mLeftDst + mWidth;
			int mBottomDst = mTopDst + mWidth;
			
			Rect mSrc = new Rect (mLeftSrc, mTopSrc, mRightSrc, mBottomSrc);
			Rect mSrcW = new Rect (mLeftSrcW, mTopSrcW, mRightSrcW, mBottomSrcW);
			Rect mDst = new Rect (mLeftDst, mTopDst, mRightDst, mBottomDst);
			
			c_date.drawBitmap(dateDigits, mSrc, mDst, null);
			c_week.drawBitmap(weekDigits, mSrcW, mDst, null);
			
			// Scaling happens after the digit is drawn in, so the frame and the digit shrink
			// together and the 50 px cell maths stays in unscaled pixels.
			if (mScaleDate != 1) {
				b_date_night = Bitmap.createScaledBitmap(b_date_night,
						(int) (b_date_night.getWidth() * mScaleDate), (int) (b_date_night.getHeight() * mScaleDate), true);
				b_week_night = Bitmap.createScaledBitmap(b_week_night,
						(int) (b_week_night.getWidth() * mScaleDate), (int) (b_week_night.getHeight() * mScaleDate), true);
			} 
			
		}
		
		/**
		 * Day counterpart of onDateNightLoad: it also picks frame and digit sheets by the night
		 * theme flag. It then sets the tile, text size and text line positions around the clock
		 * centre.
		 */
		private void onDateLoad(float mScaleDate) {

			Bitmap dateDigits;
			Bitmap weekDigits;
			
			if (b_date != null) {
				b_date.recycle();
				b_date = null;
			}
			
			if (b_week != null) {
				b_week.recycle();
				b_week = null;
			}
			
			if (pref_date == 0) {
				
				if (pref_theme_night) {
					b_date = BitmapFactory
					.decodeResource(getResources(), R.drawable.da_ca_n_1)
					.copy(Bitmap.Config.ARGB_8888, true);
				}
				else {
					b_date = BitmapFactory
					.decodeResource(getResources(), R.drawable.da_ca_d_1)
					.copy(Bitmap.Config.ARGB_8888, true);
				}
				        
				b_week = Bitmap.createBitmap(b_date)
				.copy(Bitmap.Config.ARGB_8888, true);
				
				
				dateDigits = BitmapFactory.decodeResource(
				getResources(), R.drawable.da_di_d_1);
				
				if (pref_date_language == 0) {
					
					weekDigits = BitmapFactory.decodeResource(
					getResources(), R.drawable.we_di_d_1_ru);
				}
				
				else {
					weekDigits = BitmapFactory.decodeResource(
					getResources(), R.drawable.we_di_d_1);
				}

			}
			else {
				
				if (pref_theme_night) {
					b_date = BitmapFactory
					.decodeResource(getResources(), R.drawable.da_ca_n_2)
					.copy(Bitmap.Config.ARGB_8888, true);
				}
				else {
					b_date = BitmapFactory
					.decodeResource(getResources(), R.drawable.da_ca_d_2)
					.copy(Bitmap.Config.ARGB_8888, true);
				}
				
				b_week = Bitmap.createBitmap(b_date)
				.copy(Bitmap.Config.ARGB_8888, true);
				
				if (pref_theme_night) {
					dateDigits = BitmapFactory.decodeResource(
					getResources(), R.drawable.da_di_n_2);
				} else {
					dateDigits = BitmapFactory.decodeResource(
					getResources(), R.drawable.da_di_d_2);
				}

				if (pref_date_language == 0) {
					if (pref_theme_night) {
						weekDigits = BitmapFactory.decodeResource(
						getResources(), R.drawable.we_di_n_2_ru);
					} else {
						weekDigits = BitmapFactory.decodeResource(
						getResources(), R.drawable.we_di_d_2_ru);
					}
				}
				else {
					if (pref_theme_night) {
						weekDigits = BitmapFactory.decodeResource(
						getResources(), R.drawable.we_di_n_2);
					} else {
						weekDigits = BitmapFactory.decodeResource(
						getResources(), R.drawable.we_di_d_2);
					}
                }     
			}
			    
			Canvas c_date = new Canvas(b_date); 	
			Canvas c_week = new Canvas(b_week); 	
			
			Calendar mCalendar = Calendar.getInstance();
			
			mDate = mCalendar.get(Calendar.DAY_OF_MONTH);
			mWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			
			int mWidth = 50;
			
			int mLeftSrc = ((mDate - 1)%10) * mWidth;
			int mTopSrc = ((mDate - ((mDate - 1)%10))/10) * mWidth;
			int mRightSrc = mLeftSrc + mWidth;
			int mBottomSrc = mTopSrc + mWidth;
			
			
			int mLeftSrcW = (mWeek - 1) * mWidth;
			int mTopSrcW = 0;
			int mRightSrcW = mLeftSrcW + mWidth;
			int mBottomSrcW = mTopSrcW + mWidth;
			
			
			int mLeftDst = (b_date.getWidth() / 2) - 25;
			int mTopDst = (b_date.getWidth() / 2) - 25;
			int mRightDst = mLeftDst + mWidth;
			int mBottomDst = mTopDst + mWidth;
			
			Rect mSrc = new Rect (mLeftSrc, mTopSrc, mRightSrc, mBottomSrc);
			Rect mSrcW = new Rect (mLeftSrcW, mTopSrcW, mRightSrcW, mBottomSrcW);
			Rect mDst = new Rect (mLeftDst, mTopDst, mRightDst, mBottomDst);
			
			c_date.drawBitmap(dateDigits, mSrc, mDst, null);
			c_week.drawBitmap(weekDigits, mSrcW, mDst, null);
			
			if (mScaleDate != 1) {
				b_date = Bitmap.createScaledBitmap(b_date,
						(int) (b_date.getWidth() * mScaleDate), (int) (b_date.getHeight() * mScaleDate), true);
				b_week = Bitmap.createScaledBitmap(b_week,
						(int) (b_week.getWidth() * mScaleDate), (int) (b_week.getHeight() * mScaleDate), true);
			} 
			
			// Align 0 places the date to the right of centre and the weekday to the left, each 110
			// * mScale away. Any other value places the date below and the weekday above, each
			// 104.5 * mScale away (110 minus a twentieth). With mScale 0.9 that is 99 px sideways
			// or 94.05 px vertically.
			if (pref_date_align == 0) {
				x_d_date = width_canvas / 2 + date_width_offset * mScale - b_date.getWidth() / 2;
				y_d_date = height_canvas / 2 + mStatBarHeight - b_date.getHeight() / 2 + mAlignOffset; 
				// The weekday tile is a copy of the date frame, so using the date width keeps both
				// tiles the same size.
				x_d_week = width_canvas / 2 - date_width_offset * mScale - b_date.getWidth() / 2;
				y_d_week = height_canvas / 2 + mStatBarHeight - b_date.getHeight() / 2 + mAlignOffset;
			}
			else {
				x_d_date = width_canvas / 2 - b_date.getWidth() / 2;
				y_d_date = height_canvas / 2 + mStatBarHeight - b_date.getHeight() / 2 + mAlignOffset + date_width_offset * mScale - date_width_offset / 20 * mScale; 
				x_d_week = width_canvas / 2 - b_date.getWidth() / 2;
				y_d_week = height_canvas / 2 + mStatBarHeight - b_date.getHeight() / 2 + mAlignOffset - date_width_offset * mScale + date_width_offset / 20 * mScale;
			}	
			
			// Text size follows the clock: 33 * 0.9 gives 29.7 px.
			text_size = mScale * TEXT_SIZE;
				
			p_text_up.setTextSize(text_size);
			p_text_down.setTextSize(text_size);
			p_text_up_night.setTextSize(text_size);
			p_text_down_night.setTextSize(text_size);
			
			x_text_up = width_canvas / 2;
			x_text_down = width_canvas / 2;
			
			// With side-by-side tiles the text moves further out: the upper line sits 33 + 50 = 83
			// design px above centre and the lower 55 + 50 = 105 below (74.7 and 94.5 at mScale
			// 0.9). Otherwise it is 33 above and 55 below.
			if (pref_date_align == 0) {
				y_text_up = height_canvas / 2 + mStatBarHeight - mScale * TEXT_UP_Y_OFFSET - date_width_offset * mScale / 2.2f + mAlignOffset;
				y_text_down = height_canvas / 2 + mStatBarHeight + mScale * TEXT_DOWN_Y_OFFSET + date_width_offset * mScale / 2.2f + mAlignOffset;			
			}
			else {
				y_text_up = height_canvas / 2 + mStatBarHeight - mScale * TEXT_UP_Y_OFFSET + mAlignOffset;
				y_text_down = height_canvas / 2 + mStatBarHeight + mScale * TEXT_DOWN_Y_OFFSET + mAlignOffset;
			}
		}
		
		/**
		 * Decides per frame whether the night set is shown. The result can only be true when night
		 * mode is on and the night theme is off.
		 */
		private void onNightInit() {
		
			boolean night_back = ((pref_night) & (pref_theme_night == false));
			
			if (night_back) {

				Calendar mNightCalendar = Calendar.getInstance();
				int mCurrentHour = mNightCalendar.get(Calendar.HOUR_OF_DAY);
				
				// Midnight counts as hour 24, so it stays on the night side of any start hour up
				// to 24.
				if (mCurrentHour == 0) {
					mCurrentHour = 24;
				}
				
				int mStartDay = pref_night_pic_day;
				int mStartNight = pref_night_pic_night;
				
				// Night covers hours before the day start or from the night start on. With
				// defaults 6 and 22: 23:00 and 00:00 are night, 05:00 is night, 12:00 is day.
				night_enable = (mCurrentHour < mStartDay) | (mCurrentHour >= mStartNight);
				
			}
			else {
				night_enable = false;
			}
			
		}

		
		/**
		 * Becoming visible draws at once, and that draw starts the 40 ms loop again. Hiding
		 * removes the pending frame, and draw reposts only while mVisible is true.
		 */
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				draw();
			} else {
				mHandler.removeCallbacks(mUpdateDisplay);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// The lock rectangle follows the surface size, while layout uses the display metrics
			// read in onEngineInit.
			mScreenRect = new Rect(0, 0, width, height);
			// Every surface change, such as a rotation, rebuilds the whole state, because sizes,
			// orientation and bitmaps all depend on the display.
			onEngineInit();
			draw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}
		
		public void onDestroy() {
			super.onDestroy();
			// Unregistering stops setting changes from reaching an engine that is gone; the
			// pending frame is removed as in onSurfaceDestroyed.
			pref.unregisterOnSharedPreferenceChangeListener(this);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}
		
		/**
		 * Locks the surface, draws one frame, posts it, then schedules the next. The post runs in
		 * finally, so a frame whose drawing throws is still handed back, and an
		 * IllegalArgumentException from the post is ignored.
		 */
		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas(mScreenRect);
				if (c != null) {
					onDraw(c);
				}
			} finally {
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException e) {
						
					}
				}
			}
	
			// Removing before posting keeps a single pending frame, even when draw runs from
			// onVisibilityChanged or onSurfaceChanged while a frame is already queued. The 40 ms
			// delay gives roughly 25 frames per second.
			mHandler.removeCallbacks(mUpdateDisplay);
			if (mVisible) {
				mHandler.postDelayed(mUpdateDisplay, 40);
			}
		}
	
		
		/**
		 * Reads the time, turns it into three angles, and draws hour, minute and second hands,
		 * each rotated about its pivot and then moved onto the clock centre. The glass goes on top
		 * when enabled.
		 */
		private void onArrowDraw(Canvas c) {
			
			mCalendar = Calendar.getInstance();
		
			if (pref_arrow_sec_move == 0) {
				// Sweep mode adds the fractions: at 10:15:30.500 the second hand is 183 degrees,
				// the minute hand 93 and the hour hand 307.5. HOUR runs 0 to 11, so 12 and 0 both
				// give 0 degrees.
				angle_sec = ((mCalendar.get(Calendar.SECOND) * 6) % 360) + (6.0f * mCalendar.get(Calendar.MILLISECOND) / 1000);
				angle_min = ((mCalendar.get(Calendar.MINUTE) * 6) % 360) + (6.0f * mCalendar.get(Calendar.SECOND) / 60);
				angle_hour = ((mCalendar.get(Calendar.HOUR) * 30) % 360)  + (30.0f * mCalendar.get(Calendar.MINUTE) / 60);
			}
			else {
				// Ticking mode keeps whole steps: the same time gives 180, 90 and 307. The hour
				// fraction is cast to int, so 7.5 becomes 7.
				angle_sec = ((mCalendar.get(Calendar.SECOND) * 6) % 360);
				angle_min = ((mCalendar.get(Calendar.MINUTE) * 6) % 360);
				angle_hour = ((mCalendar.get(Calendar.HOUR) * 30) % 360)  + (int) (30.0f * mCalendar.get(Calendar.MINUTE) / 60);
			}
				
			// setRotate turns the bitmap about its own centre, and postTranslate then moves that
			// centre onto the clock centre; swapping the order would rotate about the wrong point.
			Matrix mSec = new Matrix();
			Matrix mMin = new Matrix();
			Matrix mHour = new Matrix();
				
			if (night_enable) {
				mSec.setRotate(angle_sec, x_t_sec_night, y_t_sec_night );
				mMin.setRotate(angle_min, x_t_min_night, y_t_min_night );
				mHour.setRotate(angle_hour, x_t_hour_night, y_t_hour_night );
				
				mSec.postTranslate(x_d_sec_night, y_d_sec_night);
				mMin.postTranslate(x_d_min_night, y_d_min_night);
				mHour.postTranslate(x_d_hour_night, y_d_hour_night);
			}
			else {
				mSec.setRotate(angle_sec, x_t_sec, y_t_sec );
				mMin.setRotate(angle_min, x_t_min, y_t_min );
				mHour.setRotate(angle_hour, x_t_hour, y_t_hour );
				
				mSec.postTranslate(x_d_sec, y_d_sec);
				mMin.postTranslate(x_d_min, y_d_min);
				mHour.postTranslate(x_d_hour, y_d_hour);
			}
			
			// Hour first and second last, so the second hand is drawn over the others.
			if (night_enable) {
				c.drawBitmap(b_arrow_hour_night, mHour, p_arrow);
				c.drawBitmap(b_arrow_min_night, mMin, p_arrow);
				c.drawBitmap(b_arrow_sec_night, mSec, p_arrow);
			}
			else {
				c.drawBitmap(b_arrow_hour, mHour, p_arrow);
				c.drawBitmap(b_arrow_min, mMin, p_arrow);
				c.drawBitmap(b_arrow_sec, mSec, p_arrow);
			}
			
			if (pref_glass_enable) {
				c.drawBitmap(b_glass, x_d_glass, y_d_glass, null);
			}
		
		}
			
		/**
		 * Draws the two text lines and the date/weekday tiles from the day or night set. It
		 * rebuilds the tiles when the day of month differs from the one they were built for.
		 */
		private void onDateDraw(Canvas c) {
			
			if (pref_text_enable) {
				if (night_enable) {
					c.drawText(pref_text_up, x_text_up, y_text_up, p_text_up_night);
					c.drawText(pref_text_down, x_text_down, y_text_down, p_text_down_night);
				}
				else {
					c.drawText(pref_text_up, x_text_up, y_text_up, p_text_up);
					c.drawText(pref_text_down, x_text_down, y_text_down, p_text_down);
				}
			}
			
			if ((pref_date_enable) | (pref_week_enable)) {
					
				Calendar mCalendar = Calendar.getInstance();
				mCurentDate = mCalendar.get(Calendar.DAY_OF_MONTH);
				
				// date refresh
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
				}
				else {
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
	     * One frame: a rebuild if a setting changed, the night check, the baked background, then
	     * text and date, then hands and glass, then the bottom strip.
	     */
	    private void onDraw(Canvas c) {
	    	
	    	if (pref_engine_reinit) {
	        	onEngineInit();
	        }
	    	
	    	onNightInit();

	    	if (night_enable) {
	    		
	    		c.drawBitmap(b_back_night, 0, 0, null);

			} 
			else {
				c.drawBitmap(b_back, 0, 0, null);
			}
			
			onDateDraw(c);
			onArrowDraw(c);
			// Fills a strip of height_buttons below the reported display height with black.
			c.drawRect(0, height_canvas_o, width_canvas, height_canvas_o + height_buttons,p_bars);
			
		}

	    /**
	     * Reads a subset of the settings (theme, night mode, backdrop, case, twist, dial
	     * background) with the same defaults as onPreferencesInit. A stored string that is not an
	     * integer makes parseInt throw.
	     */
	    void paramsLoading() {
	    	
	    	pref_theme_night = sharedPreferences.getBoolean(PREF_THEME_NIGHT, false);
			pref_night = sharedPreferences.getBoolean(PREF_NIGHT, false);
			pref_night_pic_night = Integer.parseInt(sharedPreferences.getString(PREF_NIGHT_PIC_NIGHT, "22"));
			pref_night_pic_day = Integer.parseInt(sharedPreferences.getString(PREF_NIGHT_PIC_DAY, "6"));
			pref_background = Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND, "1"));
			pref_background_perspective_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_PERSPECTIVE_ENABLE, true);
			pref_background_narrow_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_NARROW_ENABLE, true);
			pref_background_rotation_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_ROTATION_ENABLE, false);
			pref_case = Integer.parseInt(sharedPreferences.getString(PREF_CASE, "0"));
			pref_twist = Integer.parseInt(sharedPreferences.getString(PREF_TWIST, "0"));
			pref_clock_background = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_BACKGROUND, "0"));
	    	
	    }
	    
		/**
		 * Writes a preset of style indexes for the chosen theme: 0, 1 and 2 each have one, and any
		 * other value gets the last. Values are stored as strings because the readers parse
		 * strings.
		 */
		private void onThemeSet(int mTheme) {
			
			SharedPreferences mOptions = ClassicWatchR.this.getSharedPreferences(PREFERENCES, 0);
	        SharedPreferences.Editor e = mOptions.edit();
	        
	        if (mTheme == 0) {
				e.putString(PREF_BACKGROUND, "1");
				e.putString(PREF_CLOCK_ARROW_MH, "0");
				e.putString(PREF_CLOCK_ARROW_S, "0");
				e.putString(PREF_CLOCK_BACKGROUND, "0");
				e.putString(PREF_CLOCK_DIGITS, "0");
				e.putString(PREF_CASE, "0");
				e.putString(PREF_TWIST, "0");
				e.putString(PREF_DATE, "0");
				e.putString(PREF_TEXT_UP_COLOR, "2");
				e.putString(PREF_TEXT_DOWN_COLOR, "0");
			}
			else if (mTheme == 1) {
				e.putString(PREF_BACKGROUND, "2");
				e.putString(PREF_CLOCK_ARROW_MH, "1");
				e.putString(PREF_CLOCK_ARROW_S, "1");
				e.putString(PREF_CLOCK_BACKGROUND, "1");
				e.putString(PREF_CLOCK_DIGITS, "1");
				e.putString(PREF_CASE, "1");
				e.putString(PREF_TWIST, "1");	
				e.putString(PREF_DATE, "1");
				e.putString(PREF_TEXT_UP_COLOR, "3");
				e.putString(PREF_TEXT_DOWN_COLOR, "0");
			}
			else if (mTheme == 2) {
				e.putString(PREF_BACKGROUND, "2");
				e.putString(PREF_CLOCK_ARROW_MH, "0");
				e.putString(PREF_CLOCK_ARROW_S, "1");
				e.putString(PREF_CLOCK_BACKGROUND, "1");
				e.putString(PREF_CLOCK_DIGITS, "0");
				e.putString(PREF_CASE, "0");
				e.putString(PREF_TWIST, "1");	
				e.putString(PREF_DATE, "1");
				e.putString(PREF_TEXT_UP_COLOR, "3");
				e.putString(PREF_TEXT_DOWN_COLOR, "0");
			}
			else {
				e.putString(PREF_BACKGROUND, "1");
				e.putString(PREF_CLOCK_ARROW_MH, "1");
				e.putString(PREF_CLOCK_ARROW_S, "0");
				e.putString(PREF_CLOCK_BACKGROUND, "0");
				e.putString(PREF_CLOCK_DIGITS, "1");
				e.putString(PREF_CASE, "1");
				e.putString(PREF_TWIST, "0");
				e.putString(PREF_DATE, "1");
				e.putString(PREF_TEXT_UP_COLOR, "2");
				e.putString(PREF_TEXT_DOWN_COLOR, "2");
			}
	        // commit writes synchronously, and the listener can be called again for the keys this
	        // preset changes, so each of them also sets the rebuild flag.
	        e.commit();
	        
		}
		
		/**
		 * Copies settings into the fields. With initall it reloads every one except the theme, and
		 * otherwise only the one named by key. reinit asks for a rebuild on the next frame. A
		 * stored numeric value that is not an integer string makes parseInt throw.
		 */
		private void onPreferencesInit(SharedPreferences sharedPreferences, String key, boolean reinit, boolean initall) {
	        
			// Only a direct theme change applies a preset; initall skips it, so later per-item
			// changes are not overwritten at each rebuild.
			if (key.equals(PREF_THEME)) {
				pref_theme = Integer.parseInt(sharedPreferences.getString(PREF_THEME, "0"));
				onThemeSet(pref_theme);
				if (reinit) {
					pref_engine_reinit = true;
				}
				
			}
			
			// The non-short-circuit | gives the same result as || here, because key.equals has no
			// side effects.
			if (key.equals(PREF_THEME_NIGHT) | initall) {
				pref_theme_night = sharedPreferences.getBoolean(PREF_THEME_NIGHT, false);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_NIGHT) | initall) {
				pref_night = sharedPreferences.getBoolean(PREF_NIGHT, false);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_NIGHT_PIC_NIGHT) | initall) {
				pref_night_pic_night = Integer.parseInt(sharedPreferences.getString(PREF_NIGHT_PIC_NIGHT, "22"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_NIGHT_PIC_DAY) | initall) {
				pref_night_pic_day = Integer.parseInt(sharedPreferences.getString(PREF_NIGHT_PIC_DAY, "6"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_BACKGROUND) | initall) {
				pref_background = Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND, "1"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_BACKGROUND_PERSPECTIVE_ENABLE) | initall) {
				pref_background_perspective_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_PERSPECTIVE_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_BACKGROUND_ROTATION_ENABLE) | initall) {
				pref_background_rotation_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_ROTATION_ENABLE, false);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_BACKGROUND_NARROW_ENABLE) | initall) {
				pref_background_narrow_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_NARROW_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CASE) | initall) {
				pref_case = Integer.parseInt(sharedPreferences.getString(PREF_CASE, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TWIST) | initall) {
				pref_twist = Integer.parseInt(sharedPreferences.getString(PREF_TWIST, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CLOCK_BACKGROUND) | initall) {
				pref_clock_background = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_BACKGROUND, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_GLASS) | initall) {
				pref_glass = Integer.parseInt(sharedPreferences.getString(PREF_GLASS, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TWIST_ENABLE) | initall) {
				pref_twist_enable = sharedPreferences.getBoolean(PREF_TWIST_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}	
			if (key.equals(PREF_GLASS_ENABLE) | initall) {
				pref_glass_enable = sharedPreferences.getBoolean(PREF_GLASS_ENABLE, false);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CLOCK_DIGITS) | initall) {
				pref_clock_digits = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_DIGITS, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CLOCK_ARROW_MH) | initall) {
				pref_clock_arrow_mh = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_ARROW_MH, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CLOCK_ARROW_S) | initall) {
				pref_clock_arrow_s = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_ARROW_S, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			// The default "1" selects ticking hands; only the value 0 gives the sweeping motion.
			if (key.equals(PREF_ARROW_SEC_MOVE) | initall) {
				pref_arrow_sec_move = Integer.parseInt(sharedPreferences.getString(PREF_ARROW_SEC_MOVE, "1"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CLOCK_ALIGN) | initall) {
				pref_clock_align = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_ALIGN, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_CLOCK_SCALE) | initall) {
				pref_clock_scale = Integer.parseInt(sharedPreferences.getString(PREF_CLOCK_SCALE, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_DATE) | initall) {
				pref_date = Integer.parseInt(sharedPreferences.getString(PREF_DATE, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_DATE_ALIGN) | initall) {
				pref_date_align = Integer.parseInt(sharedPreferences.getString(PREF_DATE_ALIGN, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_DATE_LANGUAGE) | initall) {
				// With no stored value the language follows the rus flag: index 0 (the _ru weekday
				// sheets) when it is set, otherwise 1.
				pref_date_language = Integer.parseInt(sharedPreferences.getString(PREF_DATE_LANGUAGE, rus ? "0" : "1"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_DATE_ENABLE) | initall) {
				pref_date_enable = sharedPreferences.getBoolean(PREF_DATE_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_WEEK_ENABLE) | initall) {
				pref_week_enable = sharedPreferences.getBoolean(PREF_WEEK_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TEXT_ENABLE) | initall) {
				pref_text_enable = sharedPreferences.getBoolean(PREF_TEXT_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TEXT_UP_COLOR) | initall) {
				pref_text_up_color = Integer.parseInt(sharedPreferences.getString(PREF_TEXT_UP_COLOR, "2"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TEXT_DOWN_COLOR) | initall) {
				pref_text_down_color = Integer.parseInt(sharedPreferences.getString(PREF_TEXT_DOWN_COLOR, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TEXT_UP) | initall) {
				// With no stored text, the line defaults to a string resource; the field's initial
				// value is replaced on the first load.
				pref_text_up = sharedPreferences.getString(PREF_TEXT_UP, getResources().getString(R.string.pref_logo_title));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
			if (key.equals(PREF_TEXT_DOWN) | initall) {
				pref_text_down = sharedPreferences.getString(PREF_TEXT_DOWN, getResources().getString(R.string.pref_logo_summury));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
		}
	    
		/**
		 * Each setting change reloads just that key and asks for a rebuild; the rebuild itself
		 * waits for the next frame in onDraw.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) { 
				onPreferencesInit(sharedPreferences, key, true, false);    
		}

	}

}
