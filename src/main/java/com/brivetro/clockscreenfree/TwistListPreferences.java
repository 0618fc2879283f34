/*
 * Shows the twist list preference as a dialog of rows with an icon, a label and a radio button.
 * The constructor reads the labels and decodes two icons, and onPrepareDialogBuilder marks the row
 * of the stored value before giving the builder a TwistListAdapter. Each row's click handler sends
 * the row's position to setResult, which writes it as a string under the preference key, calls
 * setValue and closes the dialog.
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

public class TwistListPreferences extends ListPreference {

	public final String[] entries;
	/**
	 * Indexed like entries; only the first two slots receive bitmaps, later ones stay null and
	 * their rows show no image.
	 */
	public final Bitmap[] b_icons;
	
	public TwistListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = context.getResources();
		//get entries array from XML to count
		this.entries = res.getStringArray(R.array.pref_twist_names_array);
		// One slot per label; fewer than two labels would make the second store below go out of
		// bounds.
		this.b_icons = new Bitmap[entries.length];
		//load icons
		this.b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_tw_1);
		this.b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_tw_2);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		//get current value
		SharedPreferences sp = getSharedPreferences();
		// Falls back to "0" when nothing is saved; if the string is not one of the entry values
		// findIndexOfValue returns -1 and no radio button gets checked.
		int index = findIndexOfValue(sp.getString(getKey(), "0"));

		//init adapter and set in to this listview
		ListAdapter adapter = new TwistListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);

		super.onPrepareDialogBuilder(builder); 
	}

	/**
	 * The row position arrives as index and is stored as text, so tapping the second row saves
	 * "1". A veto from the change listener prevents the commit and setValue, while the dialog
	 * still closes.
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
	public class TwistListAdapter extends BaseAdapter {
        Context mContext;
        TwistListPreferences tlp;
        int index;
        
        public TwistListAdapter(Context c, TwistListPreferences t, int i) {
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
            // The context must be an Activity for this cast to succeed; rows are inflated anew
            // each time instead of reusing convertView.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            View row = inflater.inflate(R.layout.my_list_item, parent, false);
            // The id set here is the position the click handler later reads back with v.getId().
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
            icon.setImageBitmap(tlp.b_icons[position]);

            TextView text = row.findViewById(R.id.tvNamesValue);
            text.setText(tlp.entries[position]);
            
			RadioButton rb = row.findViewById(R.id.rbCheck);
			// Only the row whose position equals the index found when the dialog opened is
			// checked; the index does not change while the dialog is shown.
			if(position == index){
				rb.setChecked(true);
			}else{
				rb.setChecked(false);
			}
			
            return row;
        }
	}
}
