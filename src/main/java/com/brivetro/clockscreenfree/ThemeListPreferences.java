/*
 * Shows the theme list preference as a dialog of rows with an icon, a label and a radio button.
 * The constructor reads the labels and decodes four icons; onPrepareDialogBuilder finds the row
 * for the stored value, defaulting to "1", and passes it to a ThemeListAdapter. A tap on a row
 * hands its position to setResult, which saves it as a string under the preference key, updates
 * the value and dismisses the dialog.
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

public class ThemeListPreferences extends ListPreference {

	public final String[] entries;
	/**
	 * Icons in label order; four slots are filled, so the label array must have at least four
	 * items and any slot past index 3 stays null.
	 */
	public final Bitmap[] b_icons;
	
	public ThemeListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();
		//get entries array from XML to count
		this.entries = res.getStringArray(R.array.pref_theme_array_names);
		this.b_icons = new Bitmap[entries.length];
		//load icons
		this.b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_th_1);
		// Slots 2 and 3 take the th_9 and th_10 drawables, so array order, not the drawable
		// suffix, decides which row shows which icon.
		this.b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_th_2);
		this.b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_th_9);
		this.b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_th_10);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		//get current value
		SharedPreferences sp = getSharedPreferences();
		// Unlike the sibling preferences the fallback here is "1", so with nothing saved the row
		// whose entry value is "1" is checked; -1 from findIndexOfValue leaves all rows unchecked.
		int index = findIndexOfValue(sp.getString(getKey(), "1"));

		//init adapter and set in to this listview
		ListAdapter adapter = new ThemeListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder); 
	}

	/**
	 * The position from the tapped row becomes the saved string, e.g. the fourth row stores "3". A
	 * false return from the change listener skips saving, but the dialog is dismissed regardless.
	 */
	public void setResult(int index) { //set user selected and dismiss dialog
		//check and notify sharedpreferences
		if (callChangeListener(String.valueOf(index))) {
			//save current value
			SharedPreferences.Editor ed = getSharedPreferences().edit();
			ed.putString(getKey(), String.valueOf(index));
			ed.commit();
			setValue(String.valueOf(index));
		}
		getDialog().dismiss();
	}


	//my own adapter for making fancu list with checkbox and Bitmap
	public class ThemeListAdapter extends BaseAdapter {
		ThemeListPreferences tlp;
        Context mContext;
        int index;
        
        public ThemeListAdapter(Context c, ThemeListPreferences t, int i) {
            this.mContext = c;
            this.tlp = t;
            this.index = i;
        }

        @Override
		public int getCount() {
			return tlp.entries.length;
		}

        @Override
		public Object getItem(int position) {
			return tlp.entries[position];
		}

        @Override
		public long getItemId(int position) {
			return position;
		}

        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The cast fails with ClassCastException unless the preference lives in an Activity;
			// every call inflates a new row.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// The id holds the row position so the click handler can pass it on.
			row.setId(position);
			//set clicked listener
			row.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tlp.setResult(v.getId());   
						}
					} 
					);

			ImageView icon = row.findViewById(R.id.ivIcon);
			// Reads the enclosing preference's array directly; that preference is the same
			// instance as tlp.
			icon.setImageBitmap(b_icons[position]);
			
			TextView text = row.findViewById(R.id.tvNamesValue);
			text.setText(tlp.entries[position]);

			RadioButton rb = row.findViewById(R.id.rbCheck);
			if(index == position){
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}

			return row;
		}
	}
}
