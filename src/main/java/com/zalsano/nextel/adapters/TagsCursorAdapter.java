package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Tag rows with a check box that shows whether the tag is saved (SavedTags) for this action type
 * and event. The cursor needs the columns _id and localizedTagsTitle. An eventId of -1 means the
 * tags are saved outside any event.
 */
public class TagsCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int actionType;
    private int eventId;
    private TagsListener listener;

    public TagsCursorAdapter(Context context, Cursor c, int actionType, int eventId) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.actionType = actionType;
        this.eventId = eventId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.tags_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxTags);
        holder.title = (TextView) v.findViewById(R.id.textViewTags);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int tagId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedTagsTitle")));

        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            holder.checkBox.setChecked(dataHelper.getPreparedQueries().isTagSaved(tagId, actionType, eventId, eventId != -1));
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Saves the tag if it was not saved and removes it otherwise, ticks the row's check box to
     * match and then tells the listener. view must be the row of tagId.
     */
    public void clickOnItem(View view, int tagId) {
        boolean saved;
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            saved = dataHelper.getPreparedQueries().isTagSaved(tagId, actionType, eventId, eventId != -1);
            dataHelper.getPreparedQueries().createOrDeleteSavedTag(tagId, actionType, eventId, eventId != -1, !saved);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        ((ViewHolder) view.getTag()).checkBox.setChecked(!saved);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setListener(TagsListener listener) {
        this.listener = listener;
    }

    private class ViewHolder {
        CheckBox checkBox;
        TextView title;
    }

    public interface TagsListener {
        void onChanged();
    }
}
