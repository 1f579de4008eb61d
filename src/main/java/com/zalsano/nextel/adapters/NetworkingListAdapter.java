/*
 * Binds each row of a message cursor into a networking_message_row view showing the author image,
 * the author name, a reactions-and-date line, the message text and a pair of favorite stars.
 * bindView stores the row `_id` as the tag on the image and on both stars. Star clicks pass that
 * id to an OnFavoriteListener. Image clicks look the id up in the MessageMb DAO, then in the
 * MessageOther DAO, and open NetworkingProfileActivity for the match. Star colors are read once in
 * the constructor. Each database helper taken from OpenHelperManager is released in a finally
 * block, so it is returned even when a query throws.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.NetworkingProfileActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class NetworkingListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;

    /**
     * Resource format string filled in bindView with two arguments in this order: the reactions
     * count as an int, then the formatted date string.
     */
    private final String reactionsFormat;

    /**
     * May be null; both star click handlers check before calling it, so taps are then ignored.
     */
    private OnFavoriteListener mListener;

    /**
     * Colors resolved once in the constructor and applied only in newView, so rows already
     * inflated keep the colors they were created with.
     */
    private int favoriteActive;
    private int favoriteInactive;

    /**
     * The cast relies on bindView having set this star's tag to the row's int `_id`.
     */
    private final View.OnClickListener mOnAddClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onFavoriteAdded((Integer) v.getTag());
            }
        }
    };
    private final View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onFavoriteRemoved((Integer) v.getTag());
            }
        }
    };

    private String title;
    private String timeZoneId;
    private Context context;
    /**
     * Looks the same id up in the MessageMb DAO first and falls back to the MessageOther DAO; if
     * neither table has the row, the tap does nothing.
     */
    private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                MMBasemodel current = dbHelper.getMessageMbDAO().queryForId((Integer) v.getTag());
                if (current != null)
                    showProfile(current);
                else {
                    current = dbHelper.getMessageOtherDAO().queryForId((Integer) v.getTag());
                    if (current != null)
                        showProfile(current);
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * The three-argument CursorAdapter constructor with autoRequery set to true is deprecated,
     * which is what this suppression covers.
     */
    @SuppressWarnings("deprecation")
    public NetworkingListAdapter(Context context, Cursor c, OnFavoriteListener listener, String title, String timeZoneID) {
        super(context, c, true);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        mListener = listener;
        reactionsFormat = context.getString(R.string.networking_messages_reactions);
        this.title = title;
        this.timeZoneId = timeZoneID;

        // The helper is held only long enough to read the two favorite colors.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Listeners and star colors are set once per inflated row; bindView changes only tags,
        // text and visibility, so recycled rows keep these listeners.
        View v = mInflater.inflate(R.layout.networking_message_row, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.logo = (ImageView) v.findViewById(R.id.image);
        holder.logo.setOnClickListener(mProfileClickListener);

        holder.author = (TextView) v.findViewById(R.id.networking_row_author);
        holder.date = (TextView) v.findViewById(R.id.networking_row_date);
        holder.text = (TextView) v.findViewById(R.id.networking_row_text);
        holder.add = (StarView) v.findViewById(R.id.networking_row_favorite_add);
        holder.remove = (StarView) v.findViewById(R.id.networking_row_favorite_remove);

        holder.add.setOnClickListener(mOnAddClickListener);
        holder.remove.setOnClickListener(mOnRemoveClickListener);

        // The add star always shows the inactive color and the remove star the active one;
        // bindView switches which of the two is visible instead of recoloring them.
        holder.add.setColor(favoriteInactive);
        holder.remove.setColor(favoriteActive);

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Column indices are looked up by name on every bind, so the cursor only needs these
        // columns present, in any order.
        int idIndex = cursor.getColumnIndex("_id");
        int messageTypeIndex = cursor.getColumnIndex("messageType");
        int imageIndex = cursor.getColumnIndex("image");
        int reactionsCountIndex = cursor.getColumnIndex("reactionsCount");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int authorNameIndex = cursor.getColumnIndex("authorname");
        int foreignAuthorIndex = cursor.getColumnIndex("foreignauthor");
        int createdIndex = cursor.getColumnIndex("created");
        int textIndex = cursor.getColumnIndex("text");

        int id = cursor.getInt(idIndex);
        // Only a stored value of exactly 1 counts as favorite; 0, 2 or any other value shows the
        // add star.
        boolean favorite = cursor.getInt(favoriteIndex) == 1;
        String authorName = cursor.getString(authorNameIndex);

        // The profile click listener reads this tag to find the message.
        holder.logo.setTag(id);

        // Clearing first stops a recycled row from showing the previous row's picture, both while
        // the async load runs and for type 2 rows, which start no load at all.
        holder.logo.setImageBitmap(null);

        // Messages of type 2 have no author image
        if (cursor.getInt(messageTypeIndex) != 2)
            AsyncImageLoader.displayImage(holder.logo, cursor.getInt(imageIndex));

        // Falls back to foreignauthor when authorname is null or empty.
        holder.author.setText(!TextUtils.isEmpty(authorName) ? authorName : cursor
                .getString(foreignAuthorIndex));

        // `created` is read as epoch milliseconds.
        Date date = new Date(cursor.getLong(createdIndex));

        // The date is formatted in the configured time zone, lowercased and stripped of every
        // period; for example "5 Jan. 14:00" becomes "5 jan 14:00".
        holder.date.setText(String.format(reactionsFormat, cursor.getInt(reactionsCountIndex),
                DateUtils.getNetworkingWithTimeZone(timeZoneId).format(date).toLowerCase().replaceAll("\\.", "")));

        holder.text.setText(cursor.getString(textIndex));

        holder.add.setTag(id);
        holder.remove.setTag(id);

        // Exactly one star is visible per row. It only swaps when bindView runs again with an
        // updated favorite value.
        holder.add.setVisibility(favorite ? View.GONE : View.VISIBLE);
        holder.remove.setVisibility(favorite ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the message id, type and author id, plus the adapter's title, to the profile screen.
     */
    private void showProfile(MMBasemodel current) {
        Intent i = new Intent(context, NetworkingProfileActivity.class);
        i.putExtra("message_id", current.getId());
        i.putExtra("message_type", current.getMessageType());
        i.putExtra("user_id", current.getAuthorId());
        i.putExtra("title", title);
        context.startActivity(i);
    }

    static class ViewHolder {
        public ImageView logo;
        public TextView author;
        public TextView date;
        public TextView text;
        public StarView add;
        public StarView remove;
    }

    /**
     * Implemented by the screen that owns the favorite state; both callbacks receive the row `_id`
     * taken from the tapped star's tag.
     */
    public interface OnFavoriteListener {
        void onFavoriteAdded(int id);

        void onFavoriteRemoved(int id);
    }

}
