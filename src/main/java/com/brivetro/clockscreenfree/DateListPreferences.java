/*
 * Shows a list preference as a dialog whose rows each carry an icon, a label and a radio button.
 * The constructor reads the label array and decodes a fixed set of icons. When the dialog opens,
 * onPrepareDialogBuilder finds the row for the stored value and hands a DateListAdapter to the
 * builder. Each row's click listener calls setResult with the row position, which saves that
 * position as a string under the preference key and closes the dialog.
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

public class DateListPreferences extends ListPreference {

	/**
	 * Decoded icons in the same order as entries; only slots 0 and 1 are filled, so any later slot
	 * stays null and its row shows no image.
	 */
	public final Bitmap[] b_icons;
	public final String[] entries;

	public DateListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();
		//get entries array from XML to count
		this.entries = res.getStringArray(R.array.pref_date_array_names);
		// The label array needs at least two items, or the two stores below throw
		// ArrayIndexOutOfBoundsException.
		this.b_icons = new Bitmap[entries.length];
		//load icons
		this.b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_da_1);
		this.b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_da_2);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		//get current value
		SharedPreferences sp = getSharedPreferences();
		// findIndexOfValue returns -1 when the stored string is not among the declared entry
		// values; no row position is -1, so then no radio button is checked.
		int index = findIndexOfValue(sp.getString(getKey(), "0"));

		//init adapter and set in to this listview
		ListAdapter adapter = new DateListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder); 
	}

	/**
	 * Called from a row click with that row's position, so tapping the third row passes 2 and
	 * stores "2". If the change listener returns false the save is skipped, but the dialog is
	 * still dismissed.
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
	public class DateListAdapter extends BaseAdapter {
		DateListPreferences dlp;
		Context mContext;
		int index;

		public DateListAdapter(Context c, DateListPreferences dlp, int i) {
			this.mContext = c;
			this.dlp = dlp;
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
			// The preference's context must be an Activity, or this cast throws
			// ClassCastException; a fresh row is inflated on every call rather than recycling
			// convertView.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// The view id carries the position into the click listener, which reads it back with
			// v.getId().
			row.setId(position);
			//set clicked listener
			row.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlp.setResult(v.getId());   
						}
					}
					);


			ImageView icon = row.findViewById(R.id.ivIcon);
			icon.setImageBitmap(dlp.b_icons[position]);
			TextView text = row.findViewById(R.id.tvNamesValue);
			text.setText(dlp.entries[position]);
			
			RadioButton rb = row.findViewById(R.id.rbCheck);
			//set checked on current val
			if(position == index){
				rb.setChecked(true);
			}else{
				rb.setChecked(false);
			}

			return row;
		}
	}

}
