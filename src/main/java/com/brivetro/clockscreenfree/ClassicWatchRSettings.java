/*
 * Settings screen that loads the preference XML into a named shared preferences file and shows a
 * banner ad under it. Its one custom handler opens a dialog for two text lines: their current
 * values, or string-resource defaults, fill two edit fields, and the OK button writes both back in
 * one commit. The activity registers as a shared preference listener in onCreate and unregisters
 * in onDestroy.
 */
package com.brivetro.clockscreenfree;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class ClassicWatchRSettings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate and destroyed in onDestroy, so onDestroy depends on onCreate having found
     * the view.
     */
    AdView adView =null;

    /**
     * Reassigned each time the text dialog opens and read by its OK handler, so they always point
     * at the fields of the latest dialog.
     */
    EditText etTextUp = null;
    EditText etTextDown = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts the Mobile Ads SDK before any ad is requested below.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        setContentView(R.layout.activity_settings);

        // The file name must be set before addPreferencesFromResource so that every inflated
        // preference reads and writes that file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(ClassicWatchR.PREFERENCES);
        addPreferencesFromResource(R.xml.settings);
        // Registration here is paired with the unregister call in onDestroy.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        // The key must exist in the settings XML; otherwise findPreference returns null and the
        // next line throws.
        Preference pref_text_dialog = this.findPreference("pref_text_dialog");
                pref_text_dialog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The dialog uses the app theme rather than a dialog theme.
                        final Dialog dialog = new Dialog(ClassicWatchRSettings.this,R.style.AppTheme);
                        dialog.setTitle(R.string.dialog_text_title);
                        LayoutInflater inflater = getLayoutInflater();
                        View view = inflater.inflate(R.layout.text_dialog,null,false);

                        etTextUp = view.findViewById(R.id.editTextUp);
                        etTextDown = view.findViewById(R.id.editTextDown);

                        SharedPreferences pref = getPreferenceManager().getSharedPreferences();

                        // With nothing stored yet, the edit fields show the logo title and summary
                        // strings from resources.
                        String text_up = pref.getString(ClassicWatchR.PREF_TEXT_UP,getResources().getString(R.string.pref_logo_title));
                        String text_down = pref.getString(ClassicWatchR.PREF_TEXT_DOWN,getResources().getString(R.string.pref_logo_summury));

                        etTextUp.setText(text_up);
                        etTextDown.setText(text_down);

                        RelativeLayout btnOk = view.findViewById(R.id.rlOk);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both fields are read and saved together, so editing one line
                                // still rewrites the other with its current text.
                                String text_up = etTextUp.getText().toString();
                                String text_down = etTextDown.getText().toString();
                                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                                edit.putString(ClassicWatchR.PREF_TEXT_UP,text_up);
                                edit.putString(ClassicWatchR.PREF_TEXT_DOWN,text_down);
                                edit.commit();
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(view);
                        Drawable d = new ColorDrawable(Color.WHITE);
                        // Alpha 250 of 255 leaves the white background almost fully opaque.
                        d.setAlpha(250);
                        dialog.getWindow().setBackgroundDrawable(d);
                        dialog.show();
                        // Returning false marks the click as not consumed, so default preference
                        // click handling still runs.
                        return false;
                    }
                });

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }
    @Override
    public void onDestroy() {

        // Unregistered before super.onDestroy so the preferences file no longer refers to this
        // finished activity.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        adView.destroy();
        super.onDestroy();
    }
}
