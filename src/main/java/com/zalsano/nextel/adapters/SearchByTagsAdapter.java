/*
 * Binds a mixed list of search results (programs, exhibitors, sponsors, news, speakers and
 * networking messages) into one row layout whose six sections are shown or hidden by the item's
 * runtime type. getView reuses rows through SearchWrapper, which looks up each section's child
 * views on first use and keeps them. Exhibitor and sponsor locations are read from the database on
 * a background thread for each uncached id. The result comes back through a Handler, which fills
 * the row only if it still shows that id, and is stored in a per-type cache. Clicking the star on
 * a program, exhibitor or speaker reloads that record by the id stored on the star, flips and
 * saves its favorite flag, and tells the hosting context through UpdateListener.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseDBModel;
import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.models.mainmodels.NewsModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;
import java.util.List;

/**
 * Rows are only drawn for elements that are BaseLocalizableModel or MMmodel instances. The
 * ArrayAdapter base is given the same list object as the list field, so the base count and getView
 * read the same data.
 */
public class SearchByTagsAdapter extends ArrayAdapter<Object> {

	/**
	 * Location text per exhibitor id, filled by exhibitorsHandler. A missing key means the
	 * location is not resolved yet. An empty string means the exhibitor has no locations, and its
	 * subtitle is hidden.
	 */
	private final SparseArrayCompat<String> exhibitorsLocationCache = new SparseArrayCompat<String>();
	/**
	 * Same scheme as exhibitorsLocationCache, keyed by sponsor id and filled by sponsorsHandler.
	 */
	private final SparseArrayCompat<String> sponsorsLocationCache = new SparseArrayCompat<String>();

	/**
	 * The hosting context, called after each favorite toggle made from a star in this list.
	 */
	private UpdateListener updateListener;
	private LayoutInflater inflater = null;
	/**
	 * Time zone used only to format networking message dates.
	 */
	private String timeZoneID;
	/**
	 * Read once in the constructor. When true, the program star is hidden and its click listener
	 * is not attached.
	 */
	private boolean isExternalFavoritesEnabled;

	/**
	 * Star colors for favorite and non-favorite items. They are resolved once in the constructor,
	 * so binding a row needs no database access for them.
	 */
	private int favoriteActive;
	private int favoriteInactive;

	/**
	 * Last record loaded by any of the three favorite click listeners; each click overwrites it
	 * before use.
	 */
	private BaseDBModel model;

	private final List<Object> list;

	public interface UpdateListener {
		void update();
	}

	/**
	 * The context must implement UpdateListener, or an IllegalArgumentException is thrown before
	 * any database access. The config record with id 0 and both star colors are then read through
	 * a borrowed helper, which is released in finally even if a query throws.
	 */
	public SearchByTagsAdapter(Context context, List<Object> list, String timeZoneID) {
		super(context, R.layout.search_by_tag_list_row, list);
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.timeZoneID = timeZoneID;

		if (context instanceof UpdateListener) {
			updateListener = (UpdateListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
			isExternalFavoritesEnabled = config.isExternalFavoritesEnabled();

			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);

		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Standard holder reuse: a new row stores its SearchWrapper as tag, and a recycled row gets it
	 * back. The same row may earlier have shown any item type, so each branch first hides the
	 * sections and then turns on only the one that matches the item. An element of any other type
	 * gets the row back untouched.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		SearchWrapper wrapper;

		if (row == null) {
			row = inflater.inflate(R.layout.search_by_tag_list_row, parent, false);

			wrapper = new SearchWrapper(row);
			row.setTag(wrapper);

		} else {
			wrapper = (SearchWrapper) row.getTag();
		}

		if (list.get(position) instanceof BaseLocalizableModel) {

			// Hide first
			wrapper.getExhibitorView().setVisibility(View.GONE);
			wrapper.getProgramsView().setVisibility(View.GONE);
			wrapper.getNewsView().setVisibility(View.GONE);
			wrapper.getSponsorsView().setVisibility(View.GONE);
			wrapper.getSpeakersView().setVisibility(View.GONE);
			// The connect section is only shown by the message branch below, so it is hidden here
			// as well.
			wrapper.getConnectView().setVisibility(View.GONE);

			int id;
			BaseLocalizableModel model = (BaseLocalizableModel) list.get(position);

			if (model instanceof ProgramModel) {
				id = model.getId();
				ProgramModel tempModel = (ProgramModel) model;

				// Only the date part is lowercased; the two times are inserted as formatted,
				// giving date | start - end.
				wrapper.getProgramTitle().setText(String.format("%s | %s - %s",
						DateUtils.PROGRAMS_TO_DATE_FULL_MONTH.format(tempModel.getStartTime()).toLowerCase(),
						DateUtils.PROGRAMS_TO_TIME.format(tempModel.getStartTime()), DateUtils.PROGRAMS_TO_TIME.format(tempModel.getEndTime())));

				wrapper.getProgramSubTitle().setText(tempModel.getTitle());
				wrapper.getProgramsView().setVisibility(View.VISIBLE);

				// With external favorites the star is hidden. Otherwise it carries the wrapper as
				// tag and the program id as its view id, and programFavoriteClickListener reads
				// both back.
				if (isExternalFavoritesEnabled) {
					wrapper.getProgramFavorite().setVisibility(View.GONE);
				} else {
					wrapper.getProgramFavorite().setTag(wrapper);
					wrapper.getProgramFavorite().setId(id);
					wrapper.getProgramFavorite().setOnClickListener(programFavoriteClickListener);
					wrapper.getProgramFavorite().setColor((tempModel.isFavorite()) ? favoriteActive : favoriteInactive);
				}

				// Clearing first keeps a recycled row from showing the previous item's image while
				// the new one loads.
				wrapper.getProgramImage().setImageBitmap(null);
				AsyncImageLoader.displayImage(wrapper.getProgramImage(), model.getImage());
			}

			if (model instanceof ExhibitorModel) {
				id = model.getId();
				wrapper.getExhibitorTitle().setText(model.getTitle());
				wrapper.getExhibitorFavorite().setTag(wrapper);
				wrapper.getExhibitorFavorite().setId(id);
				wrapper.getExhibitorFavorite().setOnClickListener(exhibitorFavoriteClickListener);
				wrapper.getExhibitorFavorite().setColor((((ExhibitorModel) model).isFavorite()) ? favoriteActive : favoriteInactive);

				wrapper.getExhibitorImage().setImageBitmap(null);
				AsyncImageLoader.displayImage(wrapper.getExhibitorImage(), model.getImage());

				// The subtitle is tagged with the exhibitor id, so a late resolver result can tell
				// whether this row still shows the same exhibitor.
				String cachedLocation = exhibitorsLocationCache.get(id);
				wrapper.getExhibitorSubTitle().setTag(id);

				// if the location was already cached it will be written in, otherwise a new thread will be started for the search.
				if (cachedLocation != null) {
					if (TextUtils.isEmpty(cachedLocation)) {
						wrapper.getExhibitorSubTitle().setVisibility(View.GONE);
					} else {
						wrapper.getExhibitorSubTitle().setVisibility(View.VISIBLE);
						wrapper.getExhibitorSubTitle().setText(cachedLocation);
					}
				} else {
					// Cache miss: a thread queries the locations off this thread and posts the
					// result to exhibitorsHandler. The handler caches it and fills this subtitle
					// if the subtitle's tag still matches.
					new ExhibitorsLocationResolver(wrapper.getExhibitorSubTitle(), id).start();
				}

				wrapper.getExhibitorView().setVisibility(View.VISIBLE);
			}

			if (model instanceof SponsorModel) {
				id = model.getId();
				wrapper.getSponsorsTitle().setText(model.getTitle());
				wrapper.getSponsorsImage().setImageBitmap(null);
				AsyncImageLoader.displayImage(wrapper.getSponsorsImage(), model.getImage());
				// Same cache-or-resolve flow as exhibitors, using sponsorsLocationCache and
				// SponsorsLocationResolver; sponsor rows have no favorite star.
				String cachedLocation = sponsorsLocationCache.get(id);
				wrapper.getSponsorsSubTitle().setTag(id);

				// if the location was already cached it will be written in, otherwise a new thread will be started for the search.
				if (cachedLocation != null) {
					if (TextUtils.isEmpty(cachedLocation)) {
						wrapper.getSponsorsSubTitle().setVisibility(View.GONE);
					} else {
						wrapper.getSponsorsSubTitle().setVisibility(View.VISIBLE);
						wrapper.getSponsorsSubTitle().setText(cachedLocation);
					}
				} else {
					new SponsorsLocationResolver(wrapper.getSponsorsSubTitle(), id).start();
				}

				wrapper.getSponsorsView().setVisibility(View.VISIBLE);
			}

			if (model instanceof NewsModel) {
				model.getId();
				NewsModel tempModel = (NewsModel) model;

				wrapper.getNewsTitle().setText(tempModel.getTitle());
				// The date is formatted with NEWS_TO_DATE, lowercased and stripped of every
				// period. replaceAll takes a regular expression, which is why the dot is escaped.
				wrapper.getNewsSubTitle().setText(DateUtils.NEWS_TO_DATE.format(Long.valueOf(tempModel.getDate())).toLowerCase().replaceAll("\\.", ""));
				wrapper.getNewsImage().setImageBitmap(null);
				AsyncImageLoader.displayImage(wrapper.getNewsImage(), model.getImage());

				wrapper.getNewsView().setVisibility(View.VISIBLE);
			}

			if (model instanceof SpeakerModel) {
				SpeakerModel tempModel = (SpeakerModel) model;
				id = tempModel.getId();

				// Built as last name, comma, optional insertion, first name. For example, last
				// Berg, insertion van, first Anna gives "Berg, van Anna", and without an insertion
				// "Berg, Anna".
				StringBuilder title = new StringBuilder();
				title.append(tempModel.getLastName()).append(", ");

				String insertion = tempModel.getInsertion();
				if (!TextUtils.isEmpty(insertion)) {
					title.append(insertion).append(' ');
				}
				title.append(tempModel.getFirstName());
				wrapper.getSpeakerTitle().setText(title.toString());

				// Position and company are joined with ", " only when both are present. If both
				// are empty, the subtitle is hidden rather than left blank.
				StringBuilder subTitle = new StringBuilder();
				if (!TextUtils.isEmpty(tempModel.getPosition())) {
					subTitle.append(tempModel.getPosition());
				}

				String company = ((SpeakerModel) model).getCompanyName();
				if (!TextUtils.isEmpty(company)) {
					subTitle.append((subTitle.length() == 0) ? "" : ", ").append(company);
				}

				if (!TextUtils.isEmpty(subTitle.toString())) {
					wrapper.getSpeakerSubTitle().setText(subTitle);
					wrapper.getSpeakerSubTitle().setVisibility(View.VISIBLE);
				} else {
					wrapper.getSpeakerSubTitle().setVisibility(View.GONE);
				}

				// As with programs and exhibitors, the star's view id carries the speaker id and
				// its tag the wrapper, for speakerFavoriteClickListener.
				wrapper.getSpeakerFavorite().setTag(wrapper);
				wrapper.getSpeakerFavorite().setId(id);
				wrapper.getSpeakerFavorite().setOnClickListener(speakerFavoriteClickListener);
				wrapper.getSpeakerFavorite().setColor((((SpeakerModel) model).isFavorite()) ? favoriteActive : favoriteInactive);

				wrapper.getSpeakerImage().setImageBitmap(null);
				AsyncImageLoader.displayImage(wrapper.getSpeakerImage(), tempModel.getImage());

				wrapper.getSpeakersView().setVisibility(View.VISIBLE);
			}

		} else {
			if (list.get(position) instanceof MMmodel) {
				MMBasemodel model = (MMBasemodel) list.get(position);

				// A recycled row may still show another item type
				wrapper.getExhibitorView().setVisibility(View.GONE);
				wrapper.getProgramsView().setVisibility(View.GONE);
				wrapper.getNewsView().setVisibility(View.GONE);
				wrapper.getSponsorsView().setVisibility(View.GONE);
				wrapper.getSpeakersView().setVisibility(View.GONE);

				wrapper.getConnectLogo().setTag(model);
				wrapper.getConnectLogo().setImageBitmap(null);
				// For message type 2, or when there is no image, the logo stays cleared; otherwise
				// it is loaded by the image's id.
				if (model.getMessageType() != 2 && model.getImage() != null) {
					AsyncImageLoader.displayImage(wrapper.getConnectLogo(), model.getImage().getId());
				}

				wrapper.getConnectAuthor().setText(
						!TextUtils.isEmpty(model.getAuthorname()) ? model.getAuthorname() : model.getForeignauthor());
				// The creation time is formatted in the adapter's time zone, lowercased, and has
				// its periods removed, as in news rows.
				wrapper.getConnectDate().setText(
						DateUtils.getNetworkingWithTimeZone(timeZoneID).format(new Date(model.getCreated())).toLowerCase()
								.replaceAll("\\.", ""));
				wrapper.getConnectText().setText(model.getText());

				// One array is shared by both buttons, so either click handler can find the list
				// position and record id. Both tags are refreshed on each bind because the row may
				// have been recycled.
				int[] tag = { position, model.getId() };
				wrapper.getConnectAdd().setTag(tag);
				wrapper.getConnectRemove().setTag(tag);

				// Exactly one of add or remove is visible, chosen by the current favorite flag.
				wrapper.getConnectAdd().setVisibility((model.isFavorite()) ? View.GONE : View.VISIBLE);
				wrapper.getConnectRemove().setVisibility((model.isFavorite()) ? View.VISIBLE : View.GONE);

				wrapper.getConnectView().setVisibility(View.VISIBLE);
			}
		}

		return row;
	}

	/**
	 * Runs on a resolver thread. It joins the localized location title of every result row with ",
	 * ", so rows Hall A and Hall B give "Hall A, Hall B". No rows give the empty string. On an
	 * exception the stack trace is printed and whatever was built so far is returned.
	 */
	private String getLocationsForExhibitor(int id) {
		int locationTitleIndex = 0;
		StringBuilder builder = new StringBuilder();

		// Column names are qualified by the aliases ELOC, L, LLOC and FLOC, and the result is read
		// back by the bare name localizedLocationTitle.
		String[] EXHIBITORS_COLUMNS = new String[] { String.format("ELOC.%s", "title"),
				String.format("L.%s", "_id"), String.format("LLOC.%s", "localizedLocationTitle"),
				String.format("FLOC.%s", "localizedFloorTitle") };

		Cursor cr = null;
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			// Queried in Global.currentLanguage, so location titles follow the current app
			// language.
			cr = dbHelper.getPreparedQueries().getLocationsForExhibitor(Global.currentLanguage, id, -1, false, EXHIBITORS_COLUMNS);

			if (cr.moveToFirst()) {
				locationTitleIndex = cr.getColumnIndex("localizedLocationTitle");

				do {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(cr.getString(locationTitleIndex));
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cursor and helper are released in finally, so a failing query still gives both back.
			if (cr != null && !cr.isClosed()) {
				cr.close();
			}
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return builder.toString();
	}

	/**
	 * Same as getLocationsForExhibitor but for sponsors, selecting the localized sponsor title
	 * column in place of the exhibitor title.
	 */
	private String getLocationsForSponsor(int id) {
		int locationTitleIndex = 0;
		StringBuilder builder = new StringBuilder();

		String[] SPONSORS_COLUMNS = new String[] { String.format("SLOC.%s", "localizedSponsorTitle"),
				String.format("L.%s", "_id"), String.format("LLOC.%s", "localizedLocationTitle"),
				String.format("FLOC.%s", "localizedFloorTitle") };

		Cursor cr = null;
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			cr = dbHelper.getPreparedQueries().getLocationsForSponsor(Global.currentLanguage, id, -1, false, SPONSORS_COLUMNS);

			if (cr.moveToFirst()) {
				locationTitleIndex = cr.getColumnIndex("localizedLocationTitle");

				do {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(cr.getString(locationTitleIndex));
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null && !cr.isClosed()) {
				cr.close();
			}

			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return builder.toString();
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the adapter, and handleMessage runs there. Message.what is the exhibitor id, and
	 * obj holds the target TextView and the location string.
	 */
	private final Handler exhibitorsHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			Object[] obj = (Object[]) inputMessage.obj;
			TextView tv = (TextView) obj[0];
			String s = (String) obj[1];

			// The tag was set to the id when the row was bound. If the row has since been rebound,
			// for example to exhibitor 9 while this result is for 7, the view is left alone.
			if (!Integer.valueOf(inputMessage.what).equals(tv.getTag())) {
				// The row now shows another item, so only the cache is updated.
			} else if (TextUtils.isEmpty(s)) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(s);
			}

			// Cached in every case, so the next bind of this id skips the query.
			exhibitorsLocationCache.put(inputMessage.what, s);
		}
	};

	/**
	 * Same as exhibitorsHandler, for sponsor ids and sponsorsLocationCache.
	 */
	private final Handler sponsorsHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			Object[] obj = (Object[]) inputMessage.obj;
			TextView tv = (TextView) obj[0];
			String s = (String) obj[1];

			if (!Integer.valueOf(inputMessage.what).equals(tv.getTag())) {
				// The row now shows another item, so only the cache is updated.
			} else if (TextUtils.isEmpty(s)) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(s);
			}

			sponsorsLocationCache.put(inputMessage.what, s);
		}
	};

	/**
	 * One-shot thread per uncached exhibitor bind. It holds the TextView only to hand it back
	 * through the handler, which alone touches the view.
	 */
	private class ExhibitorsLocationResolver extends Thread {
		private TextView tv;
		private int id;

		private ExhibitorsLocationResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}

		public void run() {
			// obtainMessage(what, obj) puts the id in what, which the handler compares with the
			// view's tag.
			exhibitorsHandler.sendMessage(exhibitorsHandler.obtainMessage(id, new Object[] { tv, getLocationsForExhibitor(id) }));
		}
	};

	/**
	 * Sponsor counterpart of ExhibitorsLocationResolver, posting to sponsorsHandler.
	 */
	private class SponsorsLocationResolver extends Thread {
		private TextView tv;
		private int id;

		private SponsorsLocationResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}

		public void run() {
			sponsorsHandler.sendMessage(sponsorsHandler.obtainMessage(id, new Object[] { tv, getLocationsForSponsor(id) }));
		}
	};

	/**
	 * The clicked star's view id is the exhibitor id set in getView, and its tag is the row's
	 * wrapper. The record is reloaded from the DAO rather than taken from the list. Its flag is
	 * flipped, the star is recolored at once, and the record is saved before the host is notified.
	 * For example, a non-favorite exhibitor gets the active color and is stored as a favorite.
	 */
	private View.OnClickListener exhibitorFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SQLiteDataHelper databaseHelper = (SQLiteDataHelper) OpenHelperManager.getHelper(getContext(),
					SQLiteDataHelper.class);
			try {
				model = (BaseDBModel) databaseHelper.getExhibitorsDAO().queryForId(view.getId());
				boolean isFavorite = ((ExhibitorModel) model).isFavorite();

				((SearchWrapper) view.getTag()).getExhibitorFavorite().setColor((!isFavorite) ? favoriteActive : favoriteInactive);

				((ExhibitorModel) model).setFavorite(!isFavorite);
				databaseHelper.getExhibitorsDAO().update((ExhibitorModel) model);

				updateListener.update();
			} finally {
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}

		}
	};

	/**
	 * Same toggle flow for programs, except that general programs are left untouched: no color
	 * change, no save and no update call.
	 */
	private View.OnClickListener programFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SQLiteDataHelper databaseHelper = (SQLiteDataHelper) OpenHelperManager.getHelper(getContext(),
					SQLiteDataHelper.class);

			try {
				model = (BaseDBModel) databaseHelper.getProgramsDAO().queryForId(view.getId());

				if (!((ProgramModel) model).isGeneral()) {

					boolean isFavorite = ((ProgramModel) model).isFavorite();
					((SearchWrapper) view.getTag()).getProgramFavorite().setColor(
							(!isFavorite) ? favoriteActive : favoriteInactive);

					((ProgramModel) model).setFavorite(!isFavorite);
					databaseHelper.getProgramsDAO().update((ProgramModel) model);

					updateListener.update();
				}
			} finally {
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};

	/**
	 * Same toggle flow as exhibitors, for speakers; the helper is released in finally whether or
	 * not the update succeeds.
	 */
	private View.OnClickListener speakerFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SQLiteDataHelper databaseHelper = (SQLiteDataHelper) OpenHelperManager.getHelper(getContext(),
					SQLiteDataHelper.class);
			try {
				model = (BaseDBModel) databaseHelper.getSpeakersDAO().queryForId(view.getId());
				boolean isFavorite = ((SpeakerModel) model).isFavorite();

				((SearchWrapper) view.getTag()).getSpeakerFavorite().setColor(
						(!isFavorite) ? favoriteActive : favoriteInactive);

				((SpeakerModel) model).setFavorite(!isFavorite);

				databaseHelper.getSpeakersDAO().update((SpeakerModel) model);
				updateListener.update();
			} finally {
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}

		}
	};

	/**
	 * View holder for one row. Each getter looks its view up once and keeps it. Child views are
	 * searched inside their own section container because the sections share ids such as title,
	 * sub_title, image and favorite, and a search from the row root would return the first match,
	 * possibly in another section.
	 */
	public class SearchWrapper {
		private View base;
		private LinearLayout programView;
		private ImageView programImage;
		private StarView programFavorite;
		private TextView programTitle;
		private TextView programSubTitle;

		private TextView exhibitorTitle;
		private TextView exhibitorSubTitle;
		private StarView exhibitorFavorite;
		private LinearLayout exhibitorView;
		private ImageView exhibitorImage;

		private LinearLayout newsView;
		private TextView newsTitle;
		private TextView newsSubTitle;
		private ImageView newsImage;

		private TextView sponsorsTitle;
		private TextView sponsorsSubTitle;
		private LinearLayout sponsorsView;
		private ImageView sponsorsImage;

		private LinearLayout speakerView;
		private TextView speakerTitle;
		private TextView speakerSubTitle;
		private ImageView speakerImage;
		private StarView speakerFavorite;

		private LinearLayout connectView;
		private ImageView connectLogo;
		private TextView connectAuthor;
		private TextView connectDate;
		private TextView connectText;
		private ImageView connectAdd;
		private ImageView connectRemove;

		/**
		 * Only stores the row; no lookups happen until a getter is first called.
		 */
		public SearchWrapper(View base) {
			this.base = base;
		}

		public TextView getConnectText() {
			if (connectText == null) {
				connectText = (TextView) getConnectView().findViewById(R.id.networking_row_text);
			}
			return connectText;
		}

		public LinearLayout getConnectView() {
			if (connectView == null) {
				connectView = (LinearLayout) base.findViewById(R.id.connect_row);
			}
			return connectView;
		}

		public LinearLayout getProgramsView() {
			if (programView == null) {
				programView = (LinearLayout) base.findViewById(R.id.program_row);
			}
			return programView;
		}

		public TextView getProgramTitle() {
			if (programTitle == null) {
				programTitle = (TextView) getProgramsView().findViewById(R.id.title);
			}
			return programTitle;
		}

		public TextView getProgramSubTitle() {
			if (programSubTitle == null) {
				programSubTitle = (TextView) getProgramsView().findViewById(R.id.sub_title);
			}
			return programSubTitle;
		}

		public ImageView getProgramImage() {
			if (programImage == null) {
				programImage = (ImageView) getProgramsView().findViewById(R.id.image);
			}
			return programImage;
		}

		/**
		 * Found once here. getView later replaces the star's view id with the program id, so this
		 * kept reference is how the star is reached afterwards.
		 */
		public StarView getProgramFavorite() {
			if (programFavorite == null) {
				programFavorite = (StarView) getProgramsView().findViewById(R.id.favorite);
			}
			return programFavorite;
		}

		public LinearLayout getExhibitorView() {
			if (exhibitorView == null) {
				exhibitorView = (LinearLayout) base.findViewById(R.id.exhibitor_row);
			}
			return exhibitorView;
		}

		public TextView getExhibitorTitle() {
			if (exhibitorTitle == null) {
				exhibitorTitle = (TextView) getExhibitorView().findViewById(R.id.title);
			}
			return exhibitorTitle;
		}

		/**
		 * Its tag is the exhibitor id set in getView, which exhibitorsHandler compares with the
		 * message id.
		 */
		public TextView getExhibitorSubTitle() {
			if (exhibitorSubTitle == null) {
				exhibitorSubTitle = (TextView) getExhibitorView().findViewById(R.id.sub_title);
			}
			return exhibitorSubTitle;
		}

		public StarView getExhibitorFavorite() {
			if (exhibitorFavorite == null) {
				exhibitorFavorite = (StarView) getExhibitorView().findViewById(R.id.favorite);
			}
			return exhibitorFavorite;
		}

		public ImageView getExhibitorImage() {
			if (exhibitorImage == null) {
				exhibitorImage = (ImageView) getExhibitorView().findViewById(R.id.image);
			}
			return exhibitorImage;
		}

		public LinearLayout getNewsView() {
			if (newsView == null) {
				newsView = (LinearLayout) base.findViewById(R.id.news_row);
			}
			return newsView;
		}

		public TextView getNewsTitle() {
			if (newsTitle == null) {
				newsTitle = (TextView) getNewsView().findViewById(R.id.title);
			}
			return newsTitle;
		}

		public TextView getNewsSubTitle() {
			if (newsSubTitle == null) {
				newsSubTitle = (TextView) getNewsView().findViewById(R.id.sub_title);
			}
			return newsSubTitle;
		}

		public ImageView getNewsImage() {
			if (newsImage == null) {
				newsImage = (ImageView) getNewsView().findViewById(R.id.image);
			}
			return newsImage;
		}

		public LinearLayout getSponsorsView() {
			if (sponsorsView == null) {
				sponsorsView = (LinearLayout) base.findViewById(R.id.sponsors_row);
			}
			return sponsorsView;
		}

		public TextView getSponsorsTitle() {
			if (sponsorsTitle == null) {
				sponsorsTitle = (TextView) getSponsorsView().findViewById(R.id.title);
			}
			return sponsorsTitle;
		}

		/**
		 * Its tag is the sponsor id set in getView, which sponsorsHandler compares with the
		 * message id.
		 */
		public TextView getSponsorsSubTitle() {
			if (sponsorsSubTitle == null) {
				sponsorsSubTitle = (TextView) getSponsorsView().findViewById(R.id.sub_title);
			}
			return sponsorsSubTitle;
		}

		public ImageView getSponsorsImage() {
			if (sponsorsImage == null) {
				sponsorsImage = (ImageView) getSponsorsView().findViewById(R.id.image);
			}
			return sponsorsImage;
		}

		public LinearLayout getSpeakersView() {
			if (speakerView == null) {
				speakerView = (LinearLayout) base.findViewById(R.id.speakers_row);
			}
			return speakerView;
		}

		public TextView getSpeakerTitle() {
			if (speakerTitle == null) {
				speakerTitle = (TextView) getSpeakersView().findViewById(R.id.title);
			}
			return speakerTitle;
		}

		public TextView getSpeakerSubTitle() {
			if (speakerSubTitle == null) {
				speakerSubTitle = (TextView) getSpeakersView().findViewById(R.id.sub_title);
			}
			return speakerSubTitle;
		}

		/**
		 * Like the other stars, its view id is overwritten with a record id on bind, so later
		 * calls rely on the kept reference.
		 */
		public StarView getSpeakerFavorite() {
			if (speakerFavorite == null) {
				speakerFavorite = (StarView) getSpeakersView().findViewById(R.id.favorite);
			}
			return speakerFavorite;
		}

		public ImageView getSpeakerImage() {
			if (speakerImage == null) {
				speakerImage = (ImageView) getSpeakersView().findViewById(R.id.image);
			}
			return speakerImage;
		}

		/**
		 * Returns the image view inside connect that is used to show the item's image.
		 * */
		public ImageView getConnectLogo() {
			if (connectLogo == null) {
				connectLogo = (ImageView) getConnectView().findViewById(R.id.image);
			}
			return connectLogo;
		}

		/**
		 * Shows the author name, or the foreign author when no author name is set.
		 * */
		public TextView getConnectAuthor() {
			if (connectAuthor == null) {
				connectAuthor = (TextView) getConnectView().findViewById(R.id.networking_row_author);
			}
			return connectAuthor;
		}

		public TextView getConnectDate() {
			if (connectDate == null) {
				connectDate = (TextView) getConnectView().findViewById(R.id.networking_row_date);
			}
			return connectDate;
		}

		/**
		 * Holds a tag in array form that consists of two integers.<br>
		 * The first item represents the position of the element in the list and the second represents the element's id inside the database.
		 * */
		public ImageView getConnectAdd() {
			if (connectAdd == null) {
				connectAdd = (ImageView) getConnectView().findViewById(R.id.networking_row_favorite_add);
			}
			return connectAdd;
		}

		/**
		 * Holds a tag in array form that consists of two integers.<br>
		 * The first item represents the position of the element in the list and the second represents the element's id inside the database.
		 * */
		public ImageView getConnectRemove() {
			if (connectRemove == null) {
				connectRemove = (ImageView) getConnectView().findViewById(R.id.networking_row_favorite_remove);
			}
			return connectRemove;
		}

	}	
}
