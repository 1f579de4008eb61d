/*
 * Binds invitation rows from a database cursor to list rows that show a photo, a name, an optional
 * score and a date with a time range. newView inflates a row and stores a holder with its child
 * views as the row tag. bindView reads that holder and fills it from the cursor's current row,
 * looking each column up by name. Whether the score is shown is fixed for the adapter's whole
 * life.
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
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;

import java.util.Date;

/**
 * Invitations list cursor adapter.
 */
public class InvitationsCursorAdapter extends CursorAdapter {

    /** View inflater */ private LayoutInflater inflater;
    /** TRUE for viewing score, FALSE otherwise */ private boolean scoreEnabled;
    /** String pattern for score */ private String scorePattern;

    /**
     * Constructor
     * @param context        context
     * @param c              invitations cursor
     * @param scoreEnabled   TRUE for viewing score, FALSE otherwise
     */
    public InvitationsCursorAdapter(Context context, Cursor c, boolean scoreEnabled) {
        // Passing true asks CursorAdapter to requery the cursor when its content changes.
        super(context, c, true);
        this.scoreEnabled = scoreEnabled;
        inflater = LayoutInflater.from(context);
        scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.invitations_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        v.setTag(holder);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.date = (TextView) v.findViewById(R.id.sub_title);
        holder.score = (TextView) v.findViewById(R.id.score);
        holder.image = (ImageView) v.findViewById(R.id.image);
        return v;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final int startDateIndex = cursor.getColumnIndex("startTime");
        final int endDateIndex = cursor.getColumnIndex("endTime");
        final int ratingIndex = cursor.getColumnIndex("rating");
        final int imageIndex = cursor.getColumnIndex("image");

        // Display the image
        holder.image.setImageBitmap(null);
        // Clearing the bitmap first keeps a recycled row from showing the previous row's photo
        // while the new one loads.
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(imageIndex));

        // Fill the name
        final String firstName = cursor.getString(cursor.getColumnIndex("first_name")),
                lastName = cursor.getString(cursor.getColumnIndex("last_name")),
                insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
        // Without a last name, the stored full name is used. Otherwise the title is the last name
        // and a comma, followed by the insertion and the first name when present: Smith with
        // insertion de and first name Ann gives Smith, de Ann, and Smith alone gives Smith.
        if (TextUtils.isEmpty(lastName))
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        else {
            StringBuilder title = new StringBuilder();
            title.append(lastName);
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) title.append(", ");
            if (!TextUtils.isEmpty(insertion)) title.append(insertion).append(' ');
            if (!TextUtils.isEmpty(firstName)) title.append(firstName);
            holder.title.setText(title.toString());
        }

        // Fill the score
        if (scoreEnabled) {
            // The rating is formatted into the string resource pattern. In this method the score
            // view is only ever made visible, never hidden.
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingIndex)));
            holder.score.setVisibility(View.VISIBLE);
        }

        // Fill the timetable
        final String dirtyStartTime = cursor.getString(startDateIndex), dirtyEndTime = cursor.getString(endDateIndex);
        try {
            // Start and end arrive as SQL date strings, and the text reads date | start time - end
            // time. If either string fails to parse, the error is printed and the date text is
            // cleared.
            Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime), pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
            holder.date.setText(String.format("%s | %s - %s",
                    DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                    DateUtils.PROGRAMS_TO_TIME.format(pureStartTime),
                    DateUtils.PROGRAMS_TO_TIME.format(pureEndTime)));
        } catch (Exception e) { e.printStackTrace(); holder.date.setText(null); }
    }

    /** Holder class for the list items */
    private class ViewHolder {
        TextView title;
        TextView date;
        TextView score;
        ImageView image;
    }

}
