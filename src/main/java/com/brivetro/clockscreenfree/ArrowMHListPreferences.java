/*
 * Shows a list preference whose dialog draws each choice as a row with an icon, a name and a radio
 * button; the icons are decoded once in the constructor. When the dialog is built, the stored
 * value is looked up to pick the checked row, and the inner adapter inflates one row per name.
 * Tapping a row sends its position to setResult, which asks the change listener, saves the
 * position as text under the preference key and closes the dialog.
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

public class ArrowMHListPreferences extends ListPreference {
    /**
     * Display names from a string array resource; their count sets both the row count and the size
     * of the icon array.
     */
    public final String[] entries;
    public final Bitmap[] b_icons;

    public ArrowMHListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = context.getResources();

        entries = res.getStringArray(R.array.pref_clock_arrow_mh_array_names);
        b_icons = new Bitmap[entries.length];

        // Only the first two slots are filled, so the name array must hold at least two entries;
        // any name past the second would get a null icon.
        b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_ar_mh_1);
        b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_ar_mh_2);
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // The stored string, or "0" if nothing is stored yet, is matched against the entry values;
        // with no match the index is -1 and no radio button is checked.
        int index = findIndexOfValue(getSharedPreferences().getString(getKey(),"0"));
        ListAdapter adapter = new ArrowMHListAdapter(getContext(),this,index);

        // The preference itself is passed as the dialog's click listener, while each row also sets
        // its own click handler in getView.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }
    public class ArrowMHListAdapter extends BaseAdapter{
        Context mContext;
        int index;
        ArrowMHListPreferences alp;

        public ArrowMHListAdapter(Context context, ArrowMHListPreferences alp, int index){
            mContext =context;
            this.alp = alp;
            this.index = index;
        }
        @Override
        public int getCount() {
            return alp.entries.length;
        }
        @Override
        public Object getItem(int position) {
            return alp.entries[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The cast requires the context to be an Activity; any other context throws
            // ClassCastException when a row is built.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // A fresh row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.my_list_item, parent, false);
            // the row id carries the position to the click handler
            row.setId(position);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alp.setResult(v.getId());

                }
            });


            ImageView iv = row.findViewById(R.id.ivIcon);
            iv.setImageBitmap(alp.b_icons[position]);

            TextView tv = row.findViewById(R.id.tvNamesValue);
            tv.setText(alp.entries[position]);

            RadioButton rb = row.findViewById(R.id.rbCheck);
            // If the stored value maps to index 1, only the second row shows as checked.
            if (position == index) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }

            return row;
        }
    }
    /**
     * Called from a row tap with that row's position. If the change listener vetoes, nothing is
     * stored, but the dialog is closed either way; getDialog() must return the showing dialog, so
     * this only works while it is open.
     */
    public void setResult(int index) {
        if (callChangeListener(String.valueOf(index))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The position is stored as text, so tapping the second row writes "1"; commit writes
            // synchronously before setValue updates the preference's own value.
            editor.putString(getKey(), String.valueOf(index));
            editor.commit();
            setValue(String.valueOf(index));

        }
        getDialog().dismiss();
    }
}
