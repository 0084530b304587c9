package com.talmeza.pojo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each ringtone's display name in a row layout whose root is a TextView.
 */
public class CustomRingtoneAdapter extends ArrayAdapter<Ringtone> {

	public CustomRingtoneAdapter(Context context, int resource, ArrayList<Ringtone> ringtones)
	{
		super(context, resource, ringtones);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getDisplayName());
		return row;
	}
}
