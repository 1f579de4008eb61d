/*
 * Binds participant rows from a cursor into list rows with a name, an optional company line, an
 * image loaded in the background and a star that toggles the participant's favorite flag. The
 * constructor requires the context to implement UpdateFragmentListener and reads both star colors
 * from the database once. bindView stores the row's _id as the star's view id and the holder as
 * its tag. The shared click listener reads these to load the participant, flip its flag, save it
 * and ask the host to refresh fragments. Each database access borrows the OpenHelperManager helper
 * and releases it in a finally block.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ParticipantModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ParticipantsCursorAdapter extends CursorAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the participant most recently loaded by the star listener, and is overwritten on each
	 * click.
	 */
	private ParticipantModel model;
	private UpdateFragmentListener updateFragmentListener;
	/**
	 * These colors are resolved once in the constructor, so binding rows never touches the
	 * database.
	 */
	private int favoriteActive;
	private int favoriteInactive;
	
	public ParticipantsCursorAdapter(Context context, Cursor c) {
		// The third argument true turns on auto-requery for this CursorAdapter.
		super(context, c, true);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Refresh callbacks go to the hosting context, so construction fails with
		// IllegalArgumentException if the context does not implement UpdateFragmentListener.
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		// OpenHelperManager counts helper references, and releasing in finally pairs each
		// getHelper with one releaseHelper even if the color lookup throws.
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
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			SQLiteDataHelper h = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// bindView set the star's view id to the row's _id, so here it serves as the
				// participant's primary key.
				model = h.getParticipantsDAO().queryForId(view.getId());
				boolean favorite = model.isFavorite();
				ViewHolder holder = (ViewHolder) view.getTag();
				// The star is recolored to the new state before the update is saved. For example,
				// a participant with favorite true gets favoriteInactive and is stored as false.
				holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!favorite);
				h.getParticipantsDAO().update(model);
				// Lets the host redraw whatever shows favorites once the change is stored.
				updateFragmentListener.updateFragments();
			} finally {
				if (h != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.participant_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		// One listener instance serves every row and tells rows apart by the id and tag that
		// bindView sets on the star.
		holder.favorite.setOnClickListener(onClickListener);
		v.setTag(holder);
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		
		// Indexes are looked up again on every bind, and getColumnIndex gives -1 for a missing
		// column.
		int fistNameIndex = cursor.getColumnIndex("localizedParticipantFirstName");
		int lastNameIndex = cursor.getColumnIndex("localizedParticipantFullName");
		int insertionIndex = cursor.getColumnIndex("insertion");
		int idIndex = cursor.getColumnIndex("_id");
		int favoriteIndex = cursor.getColumnIndex("favorite");
		int imageIndex = cursor.getColumnIndex("image");
		int companyIndex = cursor.getColumnIndex("company");
		
		StringBuilder title = new StringBuilder();
		// The title reads as "last, insertion first". For example, values A, B and C give "A, B
		// C", and an empty insertion drops both B and its trailing space, giving "A, C".
		title.append(cursor.getString(lastNameIndex)).append(", ");
		String insertion = cursor.getString(insertionIndex);
		if (!TextUtils.isEmpty(insertion)) {
			title.append(insertion).append(' ');
		}
		title.append(cursor.getString(fistNameIndex));
		holder.title.setText(title);
		
		// Tag and id are reset on every bind because a recycled row view may now show a different
		// participant.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(idIndex));
		// Any positive favorite value counts as active.
		holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
		
		// Clearing first stops a recycled row from showing the previous row's picture while the
		// new one loads.
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(imageIndex));
		
		String company = cursor.getString(companyIndex);
        // Without a company the subtitle uses GONE, so it takes no space in the row.
        if (!TextUtils.isEmpty(company)) {
            holder.subTitle.setText(company);
            holder.subTitle.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Caches the child views of one row, and newView stores it as the row's tag.
	 */
	private class ViewHolder {
		ImageView image;
		TextView title;
		TextView subTitle;
		StarView favorite;
	}

	/**
	 * Implemented by the hosting context and called after a favorite change is saved.
	 */
	public interface UpdateFragmentListener {
		
		void updateFragments();

	}

}
