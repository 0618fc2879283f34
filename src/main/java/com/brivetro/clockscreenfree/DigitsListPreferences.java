/*
 * Shows the clock-digits list preference as a dialog of rows with an icon, a label and a radio
 * button. The constructor loads the labels and two icons, onPrepareDialogBuilder marks the row
 * matching the stored value and installs a DigitsListAdapter, and a tap on a row passes its
 * position to setResult. setResult writes that position as a string under the preference key,
 * updates the preference value and dismisses the dialog.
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

public class DigitsListPreferences extends ListPreference {

	public final String[] entries;
	/**
	 * Icons indexed like entries; slots from 2 on are never filled and stay null, which leaves
	 * those rows without an image.
	 */
	public final Bitmap[] b_icons;

	public DigitsListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();
		//get entries array from XML to count
		this.entries = res.getStringArray(R.array.pref_clock_digits_array_names);
		// Sized from the label count, which must be at least two for the stores below to stay in
		// bounds.
		this.b_icons = new Bitmap[entries.length];
		//load icons
		this.b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_di_1);
		this.b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_di_2);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		//get current value
		SharedPreferences sp = getSharedPreferences();
		// With no saved value "0" is looked up; a result of -1 (string not among the entry values)
		// leaves every radio button unchecked.
		int index = findIndexOfValue(sp.getString(getKey(), "0"));

		//init adapter and set in to this listview
		ListAdapter adapter = new DigitsListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder); 
	}

	/**
	 * A false answer from the change listener skips both the commit and setValue, yet the dialog
	 * closes either way; the stored string is the row position, e.g. "1" for the second row.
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
	public class DigitsListAdapter extends BaseAdapter {
		private DigitsListPreferences dlp;
		private Context mContext;
		private int index;

		public DigitsListAdapter(Context context, DigitsListPreferences d, int i) {
			this.mContext = context;
			this.dlp = d;
			this.index = i;
		}

		@Override
		public int getCount() {
			return dlp.entries.length;
		}

		@Override
		public Object getItem(int position) {
			return dlp.entries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Throws ClassCastException unless the context given to the preference is an Activity;
			// each call inflates a new row.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// Stores the position as the view id so the shared click handler can recover which row
			// was tapped.
			row.setId(position);
			//set clicked listener
			row.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Calls the enclosing preference's setResult, which is the same
							// instance passed in as dlp.
							setResult(v.getId());   
						}
					} 
					);
			TextView text = row.findViewById(R.id.tvNamesValue);
			text.setText(dlp.entries[position]);

			ImageView icon = row.findViewById(R.id.ivIcon);
			icon.setImageBitmap(dlp.b_icons[position]);

			RadioButton rb = row.findViewById(R.id.rbCheck);
			//set checked on current val
			if( index == position){
				rb.setChecked(true);
			}else{
				rb.setChecked(false);
			}


			return row;
		}

	}

}
