/*
 * Shows a list preference for the case style whose dialog draws rows of icon, name and radio
 * button from icons decoded once at construction. When the dialog is built the stored value is
 * mapped to the row to check, and the inner adapter creates the rows. Tapping a row calls
 * setResult with its position, which asks the change listener, saves the position as text and
 * closes the dialog.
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

public class CaseListPreferences extends ListPreference {
    /**
     * Case names from the string array resource; rows and icons are indexed by the same positions.
     */
    public final String[] entries;
    public final Bitmap[] b_icons;

    public CaseListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources res = context.getResources();

        entries = res.getStringArray(R.array.pref_case_array_names);
        b_icons = new Bitmap[entries.length];

        // Two icon slots are filled, so the name array must hold at least two entries; a third or
        // later row would have a null icon.
        b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_ca_1);
        b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_ca_2);

 };
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The stored string, defaulting to "0", is looked up among the entry values; if absent the
        // index is -1 and no row is checked.
        int index = findIndexOfValue(getSharedPreferences().getString(getKey(),"0"));
        ListAdapter adapter = new CaseListAdapter(getContext(),this,index);

        // The preference is the dialog's listener; row taps are routed through the handlers set in
        // getView.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }
    public class CaseListAdapter extends BaseAdapter{
        Context mContext;
        int index;
        CaseListPreferences clp;

        public CaseListAdapter(Context context, CaseListPreferences clp, int index){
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
            // This cast only works when the context is an Activity.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Inflates a new row every time rather than reusing convertView.
            View row = inflater.inflate(R.layout.my_list_item, parent, false);
            // the row id carries the position to the click handler
            row.setId(position);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An unqualified call here resolves to the enclosing preference's setResult,
                    // which is the same object as clp because the adapter is built with this.
                    setResult(v.getId());

                }
            });

            TextView tv = row.findViewById(R.id.tvNamesValue);
            tv.setText(clp.entries[position]);
            ImageView iv = row.findViewById(R.id.ivIcon);
            iv.setImageBitmap(clp.b_icons[position]);

            RadioButton rb = row.findViewById(R.id.rbCheck);
            // For stored index 0 the first row is checked and all others are cleared.
            if (index == position) {
                rb.setChecked(true);
            }else{
                rb.setChecked(false);
            }

            return row;
        }
    }

    /**
     * Gets the tapped row's position. A vetoed change is not stored, but the dialog is still
     * dismissed, so the dialog must be open when this runs.
     */
    public void setResult(int index) {
        if (callChangeListener(String.valueOf(index))) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The position is written as a string, so the second row stores "1", and commit
            // persists it before setValue.
            editor.putString(getKey(), String.valueOf(index));
            editor.commit();
            setValue(String.valueOf(index));
        }
        getDialog().dismiss();
    }
}
