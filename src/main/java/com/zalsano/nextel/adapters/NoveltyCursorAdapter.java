/*
 * Shows novelties with a title, an image and a favorite star, and toggles the favorite flag
 * directly in the database when the star is tapped. bindView stores the row `_id` as the star's
 * view id and the holder as its tag. The click handler loads the NoveltiesModel for that id,
 * recolors the star, flips and saves the flag, then asks the hosting activity to refresh through
 * UpdateFragmentListener. The context must implement that interface, or the constructor throws.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NoveltyCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private Context context;
    /**
     * Holds the novelty most recently toggled; it is replaced on every star click.
     */
    private NoveltiesModel model;

    private int favoriteActive;
    private int favoriteInactive;

    // For the star
    private android.view.View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // Uses the view id as the database key, which only works because bindView sets the
                // star's id to the row `_id`.
                model = dbHelper.getNoveltiesDAO().queryForId(view.getId());
                boolean favorite = model.isFavorite();

                ViewHolder holder = (ViewHolder) view.getTag();
                // The new color is the opposite of the stored state: a star that was favorite
                // turns inactive, and vice versa.
                holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);

                model.setFavorite(!favorite);
                dbHelper.getNoveltiesDAO().update(model);

                // Called after the update is saved, so refreshed fragments read the new flag.
                updateFragmentListener.updateFragments();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * The three-argument support CursorAdapter constructor with autoRequery is deprecated, which
     * this suppression covers.
     */
    @SuppressWarnings("deprecation")
    public NoveltyCursorAdapter(Context context, Cursor c) {
        super(context, c, true);

        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Checking before the cast makes a host that does not implement the interface fail at
        // construction rather than on the first star tap.
        if(!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        this.updateFragmentListener = (UpdateFragmentListener)context;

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
        View v = inflater.inflate(R.layout.novelty_list_row, vg, false);

        ViewHolder vh = new ViewHolder();
        vh.title = (TextView) v.findViewById(R.id.title);
        vh.image = (ImageView) v.findViewById(R.id.image);
        vh.favorite = (StarView) v.findViewById(R.id.favorite);
        vh.favorite.setOnClickListener(onClickListener);
        v.setTag(vh);

        return v;
    }

    @Override
    public void bindView(View v, Context ctx, Cursor c) {
        ViewHolder vh = (ViewHolder) v.getTag();

        int titleIndex = c.getColumnIndex("title");
        int idIndex = c.getColumnIndex("_id");
        int favoriteIndex = c.getColumnIndex("favorite");
        int imageIndex = c.getColumnIndex("image");

        vh.title.setText(c.getString(titleIndex));
        vh.favorite.setTag(vh);
        // Replacing the id means findViewById(R.id.favorite) no longer finds this star once the
        // row has been bound.
        vh.favorite.setId(c.getInt(idIndex));
        // Any value above zero counts as favorite here.
        vh.favorite.setColor(c.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);

        vh.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(vh.image, c.getInt(imageIndex));
    }

    public interface UpdateFragmentListener {
        void updateFragments();
    }

    /**
     * Also stored as the star's tag so the click handler can reach the star without a lookup.
     */
    private class ViewHolder {
        private StarView favorite;
        private TextView title;
        private ImageView image;
    }
}
