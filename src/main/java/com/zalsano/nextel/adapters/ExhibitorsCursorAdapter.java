/*
 * Binds exhibitor cursor rows to list rows showing title, logo, a favourite star and a location
 * line. The location line is filled in two steps: bindView reads locationCache, and on a miss a
 * SmoothLocationResolver thread runs getLocations and posts the text to handler, which caches it
 * and writes it only if the row still shows that exhibitor. A star tap flips the exhibitor's
 * favourite flag in the database, recolours the star and asks the context, as
 * UpdateFragmentListener, to refresh its fragments. Both star colours are read once in the
 * constructor.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Exhibitor rows with a favourite star. Location text is fetched on a background thread and
 * cached per exhibitor id. The context must implement UpdateFragmentListener, or construction
 * throws.
 */
public class ExhibitorsCursorAdapter extends CursorAdapter {

    /**
     * Also used to take the database helper in the star listener and in getLocations, which runs
     * on resolver threads.
     */
    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    /**
     * Written only by the star listener, holding the exhibitor last toggled.
     */
    private ExhibitorModel model;

    /**
     * Chosen per row by the favourite flag, in bindView from column 2 and in the listener from the
     * database.
     */
    private int favoriteActive;
    private int favoriteInactive;

    /**
     * Maps exhibitor id to its joined location text; null from get means no lookup has finished
     * for that id yet.
     */
    private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<String>();
    /**
     * Created with the adapter's thread looper; row views are only touched here. msg.what is the
     * exhibitor id, and obj is {TextView, text}. Empty results are cached too, so later binds skip
     * the query.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] obj = (Object[]) msg.obj;
            TextView tv = (TextView) obj[0];
            String s = (String) obj[1];

            // bindView retags the view on every bind, so a late result is dropped from the view
            // but still cached. Example: a view bound to 7, then rebound to 12, gets the result
            // for 7 with what 7 and tag 12, and its text is left alone.
            if (Integer.valueOf(msg.what).equals(tv.getTag())) {
                if (TextUtils.isEmpty(s)) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(s);
                }
            }

            locationCache.put(msg.what, s);
        }
    };

    // For the star
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // bindView replaces the star's view id with the row's _id, so getId() is the
                // exhibitor id here. The tag holds the row's ViewHolder.
                model = dbHelper.getExhibitorsDAO().queryForId(view.getId());
                boolean favorite = model.isFavorite();

                ViewHolder holder = (ViewHolder) view.getTag();
                // The colour shows the new state, so a favourite turns inactive and a
                // non-favourite active.
                holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);

                model.setFavorite(!favorite);
                dbHelper.getExhibitorsDAO().update(model);

                // Called after the update so the refreshed lists read the new flag.
                updateFragmentListener.updateFragments();
            } finally {
                // Each getHelper here and in the constructor and getLocations is paired with one
                // releaseHelper.
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    public ExhibitorsCursorAdapter(Context context, Cursor c) {
        super(context, c, true);

        this.context = context;
        this.inflater = LayoutInflater.from(context);

        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        this.updateFragmentListener = (UpdateFragmentListener) context;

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
    public View newView(Context ctx, Cursor c, ViewGroup vg) {
        View v = inflater.inflate(R.layout.exhibitors_list_row, vg, false);

        ViewHolder vh = new ViewHolder();
        vh.title = (TextView) v.findViewById(R.id.title);
        vh.locations = (TextView) v.findViewById(R.id.sub_title);
        vh.image = (ImageView) v.findViewById(R.id.image);
        vh.favorite = (StarView) v.findViewById(R.id.favorite);
        // One listener serves every star; it finds its row through the tag and id that bindView
        // sets on the star.
        vh.favorite.setOnClickListener(onClickListener);
        v.setTag(vh);

        return v;
    }

    @Override
    public void bindView(View v, Context ctx, Cursor c) {
        ViewHolder vh = (ViewHolder) v.getTag();

        // Columns are read by position: 0 title, 1 id, 2 favorite, 3 image. Both projections of
        // ExhibitorListFragment keep that order, so rows of a merged cursor bind the same way.
        vh.title.setText(c.getString(0));
        int id = c.getInt(1);
        vh.favorite.setTag(vh);
        // The star's view id is replaced by the exhibitor id on each bind; the click listener
        // reads it back with getId().
        vh.favorite.setId(id);
        // Read by the handler to check that a posted result still belongs to this row.
        vh.locations.setTag(id);
        // Any value above zero counts as favourite.
        vh.favorite.setColor(c.getInt(2) > 0 ? favoriteActive : favoriteInactive);

        // Cleared so a recycled row does not show the previous logo while the new one loads.
        vh.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(vh.image, c.getInt(3));

        String cachedLocation = locationCache.get(id);
        if (cachedLocation != null) {
            if (TextUtils.isEmpty(cachedLocation)) {
                vh.locations.setVisibility(View.GONE);
            } else {
                vh.locations.setVisibility(View.VISIBLE);
                vh.locations.setText(cachedLocation);
            }
        } else {
            // One thread per uncached bind; binds of the same id before its first result arrives
            // each start their own lookup.
            new SmoothLocationResolver(vh.locations, id).start();
        }
    }

    private String getLocations(int exhibitorId) {
        StringBuilder builder = new StringBuilder();
        // Only localizedLocationTitle is read below; the other columns only shape the query.
        String[] EXHIBITORS_COLUMNS = new String[] { String.format("ELOC.%s", "title"),
                String.format("L.%s", "_id"),
                String.format("LLOC.%s", "localizedLocationTitle"),
                String.format("FLOC.%s", "localizedFloorTitle") };

        Cursor cursor = null;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

        try {
            cursor = dbHelper.getPreparedQueries().getLocationsForExhibitor(Global.currentLanguage, exhibitorId, -1, false, EXHIBITORS_COLUMNS);

            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("localizedLocationTitle");

                do {
                    // The separator goes only between entries: titles A, B and C give "A, B, C",
                    // and no rows give "".
                    if (builder.length() > 0) builder.append(", ");

                    builder.append(cursor.getString(index));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // After any failure the text built so far, possibly empty, is returned and cached like
            // a normal result.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return builder.toString();
    }

    private class SmoothLocationResolver extends Thread {

        private TextView tv;
        private int id;

        private SmoothLocationResolver(TextView tv, int id) {
            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {
            String locations = getLocations(id);
            // Message what carries the id and obj the view with its text, so the view is touched
            // only on the handler's looper.
            handler.sendMessage(handler.obtainMessage(id, new Object[] {tv, locations}));
        }
    }

    /**
     * Implemented by the context given to the constructor; called after each star toggle.
     */
    public interface UpdateFragmentListener {
        void updateFragments();
    }

    private class ViewHolder {
        private StarView favorite;
        private TextView title;
        private TextView locations;
        private ImageView image;
    }
}
