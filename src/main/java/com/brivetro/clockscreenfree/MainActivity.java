/*
 * Launcher entry point that initializes the mobile ads SDK, asks the system to open a live
 * wallpaper screen for the ClassicWatchR component, and then finishes right away. The started
 * activity is left on screen and no result is ever handled here. When no matching screen exists, a
 * long toast reports that the wallpaper cannot be loaded.
 */
package com.brivetro.clockscreenfree;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {
    private Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // From API 16 up the change-live-wallpaper action with EXTRA_LIVE_WALLPAPER_COMPONENT
        // opens this one wallpaper directly; older versions fall back to the general chooser.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            i = new Intent();
            i.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            String p = ClassicWatchR.class.getPackage().getName();
            String c = ClassicWatchR.class.getCanonicalName();
            // The component is built from ClassicWatchR's Java package name and canonical class
            // name.
            i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(p, c));
            try {
                startActivityForResult(i, 0);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.wallpaper_cant_load, Toast.LENGTH_LONG).show();
            }
        }else{
			try {
				// API 15 and earlier
				i = new Intent();
				i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivityForResult(i, 0);
			} catch (ActivityNotFoundException e) {
				// If the standard chooser is missing, a device-specific wallpaper action is tried
				// next, and the toast appears only when that also fails.
				try {
					// Barnes & Noble Nook devices
					i = new Intent();
					i.setAction("com.bn.nook.CHANGE_WALLPAPER");
					startActivity(i);
				} catch (ActivityNotFoundException e1) {
					//no wallpaper chooser available
					Toast toast = Toast.makeText(getApplicationContext(), R.string.wallpaper_cant_load, Toast.LENGTH_LONG);
					toast.show();
				}
			}
        }
        //close this launcher activity
		finish();
    }
    
}
