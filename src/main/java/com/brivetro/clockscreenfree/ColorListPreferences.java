/*
 * Shows a list preference for text color whose dialog lists six or more choices as rows of color
 * swatch, name and radio button. Swatches are decoded once in the constructor and share positions
 * with the names. Building the dialog maps the stored value, defaulting to "1", to the row to
 * check; a row tap passes its position to setResult, which asks the change listener, saves the
 * position as text and closes the dialog.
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

public class ColorListPreferences extends ListPreference{
    /**
     * Color names from the string array resource; the array length sets the row count and the size
     * of the icon array.
     */
    public final String[] entries;
    public final Bitmap[] b_icons;

    public ColorListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);


        final Resources res = context.getResources();

        entries = res.getStringArray(R.array.pref_text_color_array_names);

        b_icons = new Bitmap[entries.length];

        // Six slots are filled, so the name array needs at least six entries, and the positions of
        // names and swatches must match.
        b_icons[0] = BitmapFactory.decodeResource(res,R.drawable.ic_p_text_color_gray );
        b_icons[1] = BitmapFactory.decodeResource(res,R.drawable.ic_p_text_color_red );
        b_icons[2] = BitmapFactory.decodeResource(res,R.drawable.ic_p_text_color_black );
        b_icons[3] = BitmapFactory.decodeResource(res,R.drawable.ic_p_text_color_white );
        b_icons[4] = BitmapFactory.decodeResource(res,R.drawable.ic_p_text_color_blue );
        b_icons[5] = BitmapFactory.decodeResource(res,R.drawable.ic_p_text_color_green );

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Unlike the other list preferences here, the default is "1", so with nothing stored the
        // row whose entry value is "1" is checked; an unmatched value gives -1 and no check.
        int index = findIndexOfValue(getSharedPreferences().getString(getKey(),"1"));
        ListAdapter adapter = new ColorListAdapter(getContext(),this,index);

        // The preference is set as the dialog listener; each row's own click handler calls
        // setResult.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    public class ColorListAdapter extends BaseAdapter{
        Context mContext;
        int index;
        ColorListPreferences clp;

        public ColorListAdapter(Context context,ColorListPreferences clp, int index){

            mContext = context;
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
            // The context must be an Activity for the cast to succeed.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // A new row is inflated per call; convertView is ignored.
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
            // This reads the enclosing preference's icons, which are clp's, because the adapter is
            // built with this.
            iv.setImageBitmap(b_icons[position]);

            TextView tv = row.findViewById(R.id.tvNamesValue);
            tv.setText(clp.entries[position]);

            RadioButton rb = row.findViewById(R.id.rbCheck);
            // A stored index of 4 checks only the fifth row and unchecks the other rows.
            if (index ==position){
                rb.setChecked(true);
            }else {
                rb.setChecked(false);
            }

            return row;
        }
    }

    /**
     * Receives the tapped position. A vetoed change is not saved, but the dialog closes either
     * way, which needs getDialog() to return the open dialog.
     */
    public void setResult(int index) {
        if (callChangeListener(String.valueOf(index))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // Saved as a string, so the fourth row stores "3"; commit finishes before setValue
            // updates the preference.
            editor.putString(getKey(), String.valueOf(index));
            editor.commit();
            setValue(String.valueOf(index));
        }
        getDialog().dismiss();
    }
}
