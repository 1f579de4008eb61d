/*
 * Feeds a fixed array of strings to a spinner wheel, inflating rows from the spinner item layout
 * and writing each string into its title view; a null array gives zero items.
 */
package com.zalsano.nextel.adapters;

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
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = super.getItem(index, cachedView, parent);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(data[index]);
        return view;
	}
	
	@Override
	public int getItemsCount() {
		return data != null ? data.length : 0;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Returns empty text because getItem writes the string itself after the base class has
		// produced the view.
		return "";
	}

}
