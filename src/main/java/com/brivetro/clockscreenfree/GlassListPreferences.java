/*
 * Shows the glass list preference as a dialog of rows with an icon, a label and a radio button.
 * The constructor reads the labels and decodes a single icon; onPrepareDialogBuilder finds the row
 * of the stored value and gives the builder a GlassListAdapter built with it. Tapping a row sends
 * its position to setResult, which saves it as a string under the preference key, sets the value
 * and closes the dialog.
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

public class GlassListPreferences extends ListPreference {

	public final String[] entries;
	/**
	 * Only slot 0 is decoded, so every row after the first gets a null bitmap and shows no image.
	 */
	public final Bitmap[] b_icons;

	public GlassListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();
		//get entries array from XML to count
		this.entries = res.getStringArray(R.array.pref_glass_array_names);
		// One icon slot per label; an empty label array would make the store below throw
		// ArrayIndexOutOfBoundsException.
		this.b_icons = new Bitmap[entries.length];
		//load icons
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_gl_1);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		//get current value
		SharedPreferences sp = getSharedPreferences();
		// The missing-key default is "0"; findIndexOfValue gives -1 for a string absent from the
		// entry values, and then no row is checked.
		int index = findIndexOfValue(sp.getString(getKey(), "0"));

		//init adapter and set in to this listview
		ListAdapter adapter = new GlassListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder); 
	}

	/**
	 * Receives the tapped row's position, e.g. 0 for the first row, which is saved as "0". A
	 * vetoing change listener stops the save but not the dismissal.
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
	public class GlassListAdapter extends BaseAdapter {
		GlassListPreferences glp;
		Context mContext;
		int index;

		public GlassListAdapter(Context c, GlassListPreferences glp, int i) {
			this.mContext = c;
			this.glp = glp;
			this.index = i;
		}

		@Override
		public int getCount() {
			return glp.entries.length;
		}

		@Override
		public Object getItem(int position) {
			return glp.entries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Needs an Activity as context for the cast; no convertView recycling, so each row is
			// freshly inflated.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			View row = inflater.inflate(R.layout.my_list_item, parent, false);
			// The position kept as the view id is what the click handler passes to setResult.
			row.setId(position);
			//set clicked listener
			row.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							glp.setResult(v.getId());   
						}
					}
					);


			ImageView icon = row.findViewById(R.id.ivIcon);
			icon.setImageBitmap(glp.b_icons[position]);
			TextView text = row.findViewById(R.id.tvNamesValue);
			text.setText(glp.entries[position]);
			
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
