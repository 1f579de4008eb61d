/*
 * Feeds an expandable list in which each group is one day and each child is a program session on
 * that day. The constructor passes a null group cursor, so no groups show until one is supplied
 * through changeCursor. For each group row, the first ten characters of the first column select
 * the sessions to query, and the header shows that column parsed as a date. Child rows show a
 * title, an "HH:mm - HH:mm" range and a speakers line. Speaker text is loaded per program id and
 * kept in mSpeakers, and the database helper is taken in the constructor and reused by every
 * query.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProgramSessionAdapter extends CursorTreeAdapter {

	/**
	 * Holds the localized speakers label followed by a %s placeholder for the names.
	 */
	private final String SPEAKERS_FORMAT;
	/**
	 * Caches formatted speaker text by program id, filled on the first bind of each id and reused
	 * afterwards.
	 */
	private final Map<Integer, String> mSpeakers;

	private LayoutInflater mInflater;
	private SQLiteDataHelper mHelper;

	public ProgramSessionAdapter(Context context) {
		super(null, context);

		mInflater = LayoutInflater.from(context);
		mHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		SPEAKERS_FORMAT = context.getString(R.string.program_speakers) + " %s";
		mSpeakers = new HashMap<Integer, String>();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are simply their positions.
		return groupPosition;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Keeps the first ten characters of the group's first column as the day key. A value
		// shorter than ten characters throws StringIndexOutOfBoundsException.
		String group = groupCursor.getString(0).substring(0, 10);
		// The trailing arguments name the columns bindChildView reads: _id, startTime, endTime and
		// localizedProgramsTitle.
		return mHelper.getPreparedQueries().programsForDay(Global.currentLanguage, -1, false, group, false, true, null, "_id",
				"startTime", "endTime", "localizedProgramsTitle");
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup viewGroup) {
		// The header layout's root is itself the TextView that bindGroupView fills.
		return mInflater.inflate(R.layout.list_header, viewGroup, false);
	}

	@Override
	public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.details_sessions_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.time = (TextView) v.findViewById(R.id.date);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.speakers = (TextView) v.findViewById(R.id.speakers);
		return v;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		String text = "";
		try {
			text = DateUtils.PROGRAMS_TO_DATE.format(DateUtils.parseSqlDate(cursor.getString(0)));
		} catch (ParseException e) {
			// do nothing, left text empty
		}

		((TextView) view).setText(text);
	}

	@Override
	public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));

		String speakers;
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		speakers = mSpeakers.get(id);
		if (speakers == null) {
			// A cache miss costs one DAO lookup by id, and a non-null result is then reused for
			// later binds of the same id.
			speakers = mHelper.getProgramsDAO().queryForId(id).formatForeignSpeakers();
			mSpeakers.put(id, speakers);
		}
		// Empty or null speaker text hides the line, though the formatted text is still set on it.
		holder.speakers.setVisibility(TextUtils.isEmpty(speakers) ? View.GONE : View.VISIBLE);
		holder.speakers.setText(String.format(SPEAKERS_FORMAT, speakers));

		String dirtyStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
		String dirtyEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
		try {
			Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
			Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
			// %1$tH:%1$tM formats the start's hour and minute, and %2$ does the same for the end.
			// For example, this gives "09:05 - 10:30".
			holder.time.setText(String.format("%1$tH:%1$tM - %2$tH:%2$tM", pureStartTime, pureEndTime));
		} catch (Exception e) {
			e.printStackTrace();
			holder.time.setText("");
		}
	}

	private class ViewHolder {
		TextView time;
		TextView title;
		TextView speakers;
	}

}
