/*
 * Supplies the item views of a wheel widget by position, reports the item count, gives a separate
 * empty-item view, and lets observers register for data changes.
 */
package com.zalsano.nextel.widgets.spinnerwheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface wheel adapter.
 */
public interface WheelViewAdapter {
    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    View getItem(int position, View convertView, ViewGroup parent);

    int getItemsCount();

    View getEmptyItem(View convertView, ViewGroup parent);
}
