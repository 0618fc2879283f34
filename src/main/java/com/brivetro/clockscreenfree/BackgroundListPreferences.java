/*
 * Shows a list preference whose dialog renders three or more choices as rows of icon, name and
 * radio button, using icons decoded once when the preference is created. Building the dialog finds
 * the stored choice's index and hands it to the inner adapter, which checks that row. Each row's
 * click handler calls setResult with its position; setResult consults the change listener, saves
 * the position as text, and closes the dialog.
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

public class BackgroundListPreferences extends ListPreference {
    /**
     * Names loaded from the background name array; the icon array is sized to match so icons and
     * names share positions.
     */
    public final String[] entries;
    public final Bitmap[] b_icons;

    public BackgroundListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = context.getResources();
        entries = res.getStringArray(R.array.pref_background_array_names);

        b_icons = new Bitmap[entries.length];
        // Three icon slots are filled, so the name array must have at least three entries; entries
        // past the third would keep a null icon.
        b_icons[0] = BitmapFactory.decodeResource(res,R.drawable.ic_p_b_cl);
        b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_b_1);
        b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_b_2);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Looks up the stored string, defaulting to "0", among the entry values; an unknown value
        // gives -1 and leaves every row unchecked.
        int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
        ListAdapter adapter = new BackgroundListAdapter(getContext(), this, index);

        // This preference is set as the dialog listener; clicks on rows are also handled by the
        // listeners attached in getView.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    public class BackgroundListAdapter extends BaseAdapter {
        Context mContext;
        int index;
        BackgroundListPreferences blp;

        public BackgroundListAdapter(Context context, BackgroundListPreferences blp, int index) {
            mContext = context;
            this.blp = blp;
            this.index = index;
        }

        @Override
        public int getCount() {
            return blp.entries.length;
        }

        @Override
        public Object getItem(int position) {
            return blp.entries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Requires an Activity context for the cast; a non-Activity context fails here with
            // ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Rows are inflated anew for each position instead of reusing convertView.
            View row = inflater.inflate(R.layout.my_list_item, parent, false);
            // the row id carries the position to the click handler
            row.setId(position);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blp.setResult(v.getId());
                }
            });

            ImageView iv = row.findViewById(R.id.ivIcon);
            iv.setImageBitmap(blp.b_icons[position]);

            TextView tv = row.findViewById(R.id.tvNamesValue);
            tv.setText(blp.entries[position]);

            RadioButton rb = row.findViewById(R.id.rbCheck);
            // With a stored value at index 2, the third row is checked and the first two are
            // cleared.
            if (position == index) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }

            return row;
        }
    }


    /**
     * Takes the position of the tapped row. A veto from the change listener skips saving, but the
     * dialog still closes, so this relies on getDialog() returning the open dialog.
     */
    public void setResult(int index) {
        if (callChangeListener(String.valueOf(index))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The index is written as text, such as "2" for the third row, and commit persists it
            // synchronously before setValue updates the in-memory value.
            editor.putString(getKey(), String.valueOf(index));
            editor.commit();
            setValue(String.valueOf(index));
        }
        getDialog().dismiss();
    }
}
