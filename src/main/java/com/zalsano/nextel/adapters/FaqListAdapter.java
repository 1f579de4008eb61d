package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.SectionModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Flat list of the FAQ sections of one category. A row shows the question and, while the
 * section's is_open flag is set, its answer. A tap on a row flips is_open in the database and asks
 * the hosting activity to keep the scroll position and reload.
 */
public class FaqListAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                SectionModel model = dbHelper.getSectionsDAO().queryForId(holder.id);
                model.setOpen(!model.isOpen());
                dbHelper.getSectionsDAO().update(model);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            // The position is saved before the reload, which rebuilds the list from a new cursor.
            updateFragmentListener.updateCurrentScrollPosition();
            updateFragmentListener.updateFragments();
        }
    };

    @SuppressWarnings("deprecation")
    public FaqListAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The context must be the activity itself, implementing UpdateFragmentListener.
        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        this.updateFragmentListener = (UpdateFragmentListener) context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.faq_list_adapter, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.description = (TextView) v.findViewById(R.id.description);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.arrow = (ImageView) v.findViewById(R.id.arrow);
        v.setTag(holder);
        v.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));

        boolean isOpen = cursor.getInt(cursor.getColumnIndex("is_open")) == 1;
        // The answer is HTML; it is set only while shown.
        holder.description.setText(isOpen ? Html.fromHtml(cursor.getString(cursor.getColumnIndex("localizedSectionDescription"))) : null);
        holder.description.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        holder.arrow.setImageResource(isOpen ? R.drawable.ic_arrow_up_black : R.drawable.ic_arrow_down_black);

        holder.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
    }

    public interface UpdateFragmentListener {
        void updateFragments();

        void updateCurrentScrollPosition();
    }

    private class ViewHolder {
        int id;
        TextView title;
        TextView description;
        ImageView image;
        ImageView arrow;
    }
}
