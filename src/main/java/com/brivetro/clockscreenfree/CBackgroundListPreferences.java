/*
 * Shows a list preference for the clock background whose dialog lists choices as icon, name and
 * radio-button rows from an inner adapter. Icons are decoded once in the constructor and share
 * positions with the names. Opening the dialog maps the stored value to a row index to check; a
 * row tap calls setResult with its position, which asks the change listener, stores the position
 * as text and dismisses the dialog.
 */
package com.brivetro.clockscreenfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class CBackgroundListPreferences extends ListPreference {
    /**
     * Clock background names from the string array resource; the array length fixes the row count
     * and icon count.
     */
    public final String[] entries;
    public final Bitmap[] b_icons;

    public CBackgroundListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = context.getResources();
        entries = res.getStringArray(R.array.pref_clock_background_array_names);

        b_icons = new Bitmap[entries.length];
        // Two slots are filled, so the name array needs at least two entries; any later rows would
        // show no image.
        b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_cl_b_1);
        b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_cl_b_2);
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Unset preferences default to "0"; if the value matches no entry value the index is -1
        // and no radio button is checked.
        int index = findIndexOfValue(getSharedPreferences().getString(getKey(),"0"));
        ListAdapter adapter = new CBackgroundListAdapter(getContext(),this,index);

        // The preference is registered as the dialog listener, while row clicks are wired
        // separately in getView.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }
    public class CBackgroundListAdapter extends BaseAdapter{
        Context mContext;
        int index;
        CBackgroundListPreferences clp;

        public CBackgroundListAdapter(Context context, CBackgroundListPreferences clp, int index){

            mContext =context;
            this.clp = clp;
            this.index = index;
        }
        @Override
        public int getCount() {
            return clp.entries.length;
        }
        @Override
        public Object getItem(int position) {
            return clp.entries[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The adapter context must be an Activity or this cast throws.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // A new row view is inflated each call; convertView goes unused.
            View row = inflater.inflate(R.layout.my_list_item, parent, false);
            // the row id carries the position to the click handler
            row.setId(position);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clp.setResult(v.getId());
                }
            });


            ImageView iv = row.findViewById(R.id.ivIcon);
            iv.setImageBitmap(clp.b_icons[position]);

            TextView tv = row.findViewById(R.id.tvNamesValue);
            tv.setText(clp.entries[position]);

            RadioButton rb = row.findViewById(R.id.rbCheck);
            // Stored index 1 checks only the second row; every other row is explicitly unchecked.
            if (position == index) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }

            return row;
        }
    }
    /**
     * Invoked with the tapped position. Only an accepted change is saved, but dismissal happens
     * unconditionally and requires the dialog to be showing.
     */
    public void setResult(int index) {
        if (callChangeListener(String.valueOf(index))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // Saved as text, so the first row stores "0"; commit completes before setValue records
            // the value on the preference.
            editor.putString(getKey(), String.valueOf(index));
            editor.commit();
            setValue(String.valueOf(index));
        }
        getDialog().dismiss();
    }
}
