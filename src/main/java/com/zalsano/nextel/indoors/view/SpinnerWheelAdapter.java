/*
 * Wheel adapter that shows one string per row from a fixed array, writing the text straight into
 * the row's title view in getItem.
 */
package com.zalsano.nextel.indoors.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.widgets.spinnerwheel.AbstractWheelTextAdapter;

public class SpinnerWheelAdapter extends AbstractWheelTextAdapter {

	
	private String[] data;
	
	
	public SpinnerWheelAdapter(Context context, String[] data) {
		super(context, R.layout.spinner_wheel_item, 0);
		this.data = data;
		setItemTextResource(R.id.title);
	}
	
	
	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);
		TextView vText = (TextView) view.findViewById(R.id.title);
		vText.setText(data[index]);
		return view;
	}
	
	
	@Override
	public int getItemsCount() {
		// A null array gives an empty wheel rather than an exception.
		return data != null ? data.length : 0;
	}

	
	@Override
	protected CharSequence getItemText(int index) {
		// Row text is set in getItem instead, so the base class's text path receives an empty
		// string.
		return "";
	}

}
