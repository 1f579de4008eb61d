/*
 * Binds program rows from a cursor into list rows showing a formatted date line, a title, an image
 * and a favorite star. The constructor caches column indexes from the given cursor and requires
 * the context to implement UpdateFragmentListener. It also reads from the database whether
 * external favorites are on, and the two star colors. With external favorites on, newView hides
 * the star and attaches no listener. Otherwise tapping the star loads the program by the id
 * bindView stored on it, skips general programs, flips and saves the flag, and asks the host to
 * refresh fragments.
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
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ProgramCursorAdapter extends CursorAdapter {
	
	/**
	 * Filled with the lowercased start date, the start time and the end time, giving "date | start
	 * - end".
	 */
	private static final String DATE_PATTERN = "%s | %s - %s";
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the program most recently loaded by the star listener, and is overwritten on each
	 * click.
	 */
	private ProgramModel model;
	private UpdateFragmentListener updateFragmentListener;
	private boolean isExternalFavoritesEnabled;
	private int favoriteActive;
	private int favoriteInactive;
	
	/**
	 * Indexes are taken once from the constructor's cursor, so any cursor later bound must keep
	 * the same column layout.
	 */
	private final int titleIndex;
	private final int startDateIndex;
	private final int endDateIndex;
	private final int idIndex;
	private final int favoriteIndex;
	private final int imageIndex;
	
	public ProgramCursorAdapter(Context context, Cursor c) {
		// The third argument true turns on auto-requery for this CursorAdapter.
		super(context, c, true);
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		
		titleIndex = c.getColumnIndex("localizedProgramsTitle");
		startDateIndex = c.getColumnIndex("startTime");
		endDateIndex = c.getColumnIndex("endTime");
		idIndex = c.getColumnIndex("_id");
		favoriteIndex = c.getColumnIndex("favorite");
		imageIndex = c.getColumnIndex("image");
		
		// Construction fails with IllegalArgumentException unless the context implements
		// UpdateFragmentListener.
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			// The config is read as the row with id 0, and its flag decides in newView whether
			// stars are shown at all.
			ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
			isExternalFavoritesEnabled = config.isExternalFavoritesEnabled();
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			// Releasing in finally pairs this getHelper with one releaseHelper even if a query
			// throws.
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
				// program's primary key.
				model = h.getProgramsDAO().queryForId(view.getId());
				// general programs cannot be marked as favorite
				if (model.isGeneral()) {
					// Returning inside try still runs finally, so the helper is released and the
					// star keeps its color.
					return;
				}
				boolean favorite = model.isFavorite();
				ViewHolder holder = (ViewHolder) view.getTag();
				// The star is recolored before saving. For example, a program with favorite true
				// gets favoriteInactive and is stored as false.
				holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!favorite);
				h.getProgramsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (h != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.program_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		// The row's title view holds the date line, and sub_title holds the program title.
		holder.date = (TextView) v.findViewById(R.id.title);
		holder.title = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		
		// The flag is applied once per inflated view. bindView still sets up the star, but it
		// stays hidden.
		if (isExternalFavoritesEnabled) {
			holder.favorite.setVisibility(View.GONE);
		} else {
			holder.favorite.setOnClickListener(onClickListener);
		}
		
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		holder.title.setText(cursor.getString(titleIndex));
		
		String dirtyStartTime = cursor.getString(startDateIndex);
		String dirtyEndTime = cursor.getString(endDateIndex);
		
		// On a parse failure the error is printed, and the date text is cleared for this
		// bind.
		try {
			Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
			Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
			
			// Only the date part is lowercased, and both times are formatted as they are.
			holder.date.setText(String.format(DATE_PATTERN,
					DateUtils.PROGRAMS_TO_DATE_FULL_MONTH.format(pureStartTime).toLowerCase(),
					DateUtils.PROGRAMS_TO_TIME.format(pureStartTime),
					DateUtils.PROGRAMS_TO_TIME.format(pureEndTime)));
		} catch (Exception e) {
			e.printStackTrace();
			holder.date.setText("");
		}
		
		int id = cursor.getInt(idIndex);
		// Tag and id are reset on every bind because a recycled row may now show a different
		// program.
		holder.favorite.setTag(holder);
		holder.favorite.setId(id);
		holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
		
		// Clearing first stops a recycled row from showing the previous row's picture while the
		// new one loads.
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(imageIndex));
	}
	
	private class ViewHolder {
		ImageView image;
		TextView title;
		TextView date;
		StarView favorite;
	}
	
	public interface UpdateFragmentListener {
		
		void updateFragments();
		
	}
	
}
