/*
 * Shows speakers from a database cursor, one row per speaker with a composed name, a role line, an
 * image and a star that toggles the favorite flag. The hosting context must implement
 * UpdateFragmentListener. After a star tap writes the new flag through the speakers DAO,
 * updateFragments is called so other screens can refresh. The two star colors are read once in the
 * constructor and reused for every row.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SpeakersCursorAdapter extends CursorAdapter {

    private Context				context;
    private LayoutInflater			inflater;
    private UpdateFragmentListener	updateFragmentListener;
    private int					favoriteActive;
    private int					favoriteInactive;
    private SpeakerModel			model;

    public SpeakersCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Fails at construction rather than at the first star tap if the context cannot be told to
        // refresh.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener)context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // Each getHelper is paired with releaseHelper in finally, so the helper's reference count
        // stays balanced even if reading a color throws.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dataHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dataHelper, context);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.speakers_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.subTitle = (TextView)v.findViewById(R.id.sub_title);
        holder.image = (ImageView)v.findViewById(R.id.image);
        holder.favorite = (StarView)v.findViewById(R.id.favorite);
        // One shared listener serves every star; it learns which speaker to change from the star's
        // view id and tag, both set in bindView.
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // Columns are found by name, so the cursor's query must expose columns under exactly these
        // names.
        int firstNameIndex = cursor.getColumnIndex("localizedSpeakerFirstName");
        int fullNameIndex = cursor.getColumnIndex("localizedSpeakerFullName");
        int insertionIndex = cursor.getColumnIndex("insertion");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int imageIndex = cursor.getColumnIndex("image");
        int companyIndex = cursor.getColumnIndex("company");
        int positionIndex = cursor.getColumnIndex("position");

        // The name reads as full name, a comma, an optional insertion, then the first name: full
        // "Doe", insertion "de" and first "Jan" give "Doe, de Jan". An empty insertion adds
        // nothing, not even a space.
        StringBuilder name = new StringBuilder();
        name.append(cursor.getString(fullNameIndex)).append(", ");
        String insertion = cursor.getString(insertionIndex);

        if (!TextUtils.isEmpty(insertion))
        	name.append(insertion).append(' ');

        name.append(cursor.getString(firstNameIndex));

        holder.title.setText(name);
        holder.favorite.setTag(holder);
        // The speaker's _id is stored as the star's view id, which the click listener passes to
        // queryForId.
        holder.favorite.setId(cursor.getInt(idIndex));
        // A favorite value above zero picks the active color; any other value picks the inactive
        // one.
        holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
        // Cleared first so a recycled row does not show the previous speaker's picture while the
        // new one loads.
        holder.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(imageIndex));
        // The role is position then company joined by a comma, with either part dropped when
        // missing. A company "X" with no position gives "X", and when both are missing the
        // subtitle is hidden.
        StringBuilder role = new StringBuilder();
        if (!cursor.isNull(positionIndex))
            role.append(cursor.getString(positionIndex));

        String company = cursor.getString(companyIndex);
        if (!TextUtils.isEmpty(company))
            role.append(role.length() != 0 ? ", " : "").append(company);

        if (!TextUtils.isEmpty(role.toString())) {
            holder.subTitle.setText(role);
            holder.subTitle.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView	title;
        TextView	subTitle;
        StarView	favorite;
        ImageView	image;
    }

    public static interface UpdateFragmentListener {
        public void updateFragments();
    }

    /**
     * Reads the stored favorite flag and paints the star with the color for the flipped state
     * before saving. It then writes the flipped flag back and asks the host to refresh. The helper
     * is released in finally, as in the constructor.
     */
    private View.OnClickListener	onClickListener	= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                model = dataHelper.getSpeakersDAO().queryForId(v.getId());
                boolean favoriteValue = model.isFavorite();
                ((ViewHolder)v.getTag()).favorite.setColor((favoriteValue ? favoriteInactive : favoriteActive));
                model.setFavorite(!favoriteValue);
                dataHelper.getSpeakersDAO().update(model);
                updateFragmentListener.updateFragments();
            } finally {
                if (dataHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

}
