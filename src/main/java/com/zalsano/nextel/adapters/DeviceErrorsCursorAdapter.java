package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.nextel.R;

/**
 * Error rows of one device: the error's title. The cursor is getDeviceErrors with "_id" (the
 * error id, opened on click), "title" and "name" (the device name, used by the fragment only).
 */
public class DeviceErrorsCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    @SuppressWarnings("deprecation")
    public DeviceErrorsCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.device_errors_cursor_adapter, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("title")));
    }
}
