/*
 * Binds user rows into networking_user_row views showing a built display name, a "position,
 * company" subtitle, an image, an optional score, and chat and invite icons. Chat and invite
 * appear only when a current user is known (not -1) and the row belongs to someone else. Chat taps
 * go to a caller-supplied listener with the row id as the view tag. Invite taps start
 * SendInviteActivity with the current user id as a String and the tapped row id as an Integer.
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
import com.zalsano.nextel.activities.SendInviteActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingUsersCursorAdapter extends CursorAdapter {
    /**
     * bindView reads exactly these nine columns by name, so a cursor projected with this array has
     * everything the adapter needs.
     */
    public static final String[] COLUMNS = {"_id", "full_name", "first_name", "last_name", "name_insertion", "position", "company", "image", "rating"};
    private LayoutInflater mInflater;
    /**
     * -1 means no current user; every row then hides chat and invite.
     */
    private int mCurrentUser;
    private View.OnClickListener mChatClickListener;
    private boolean inviteEnabled;
    private boolean scoreEnabled;
    private String scorePattern;
    private Context context;
    /**
     * The invitee comes from the tag bindView sets on the invite icon; that tag is only set while
     * the icon is made visible.
     */
    private android.view.View.OnClickListener inviteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                context.startActivity(new Intent(context, SendInviteActivity.class).
                        putExtra("authorId", String.valueOf(mCurrentUser)).
                        putExtra("invitedId", (Integer) view.getTag()));
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    public NetworkingUsersCursorAdapter(Context context, Cursor c, int currentUser, android.view.View.OnClickListener chatClickListener, boolean inviteEnabled, boolean scoreEnabled) {
        super(context, c, true);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mCurrentUser = currentUser;
        this.mChatClickListener = chatClickListener;
        this.inviteEnabled = inviteEnabled;
        this.scoreEnabled = scoreEnabled;
        // Formatted in bindView with the row's integer rating.
        this.scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.networking_user_row, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.score = (TextView) v.findViewById(R.id.score);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.chat = (ImageView) v.findViewById(R.id.user_new_chat);
        holder.invite = (ImageView) v.findViewById(R.id.invite);
        // The invite listener is attached once per inflated row, while the chat listener is
        // attached on every bind.
        holder.invite.setOnClickListener(inviteClickListener);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));

        int positionIndex = cursor.getColumnIndex("position");
        int companyIndex = cursor.getColumnIndex("company");
        int imageIndex = cursor.getColumnIndex("image");
        int ratingIndex = cursor.getColumnIndex("rating");

        // Clearing first keeps a recycled row from showing the previous user's picture until the
        // async load finishes.
        holder.image.setImageBitmap(null);

        AsyncImageLoader.displayImage(holder.image, cursor.getInt(imageIndex));

        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

        // With no last name, the row falls back to full_name. Otherwise the name is built as
        // "Last, ins First": "Last, First" without an insertion, and just "Last" when both
        // insertion and first name are empty.
        if (TextUtils.isEmpty(lastName))
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        else {
            StringBuilder name = new StringBuilder();
            name.append(lastName);

            // The comma is added only when something follows it, so a lone last name has no
            // trailing ", ".
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName))
                name.append(", ");
            if (!TextUtils.isEmpty(insertion))
                name.append(insertion).append(' ');

            if (!TextUtils.isEmpty(firstName))
                name.append(firstName);
            holder.title.setText(name.toString());
        }

        // Position and company are joined with ", " only when both are present. When neither is
        // present, the subtitle line is hidden rather than left blank.
        StringBuilder subTitle = new StringBuilder();
        String position = cursor.getString(positionIndex);
        if (!TextUtils.isEmpty(position))
            subTitle.append(position);
        String company = cursor.getString(companyIndex);
        if (!TextUtils.isEmpty(company))
            subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);

        if (!TextUtils.isEmpty(subTitle.toString())) {
            holder.subTitle.setText(subTitle);
            holder.subTitle.setVisibility(View.VISIBLE);
        } else
            holder.subTitle.setVisibility(View.GONE);

        // Only other users get chat and invite, and only when a current user is known.
        if(mCurrentUser != -1 && id != mCurrentUser) {
            holder.chat.setOnClickListener(mChatClickListener);
            holder.chat.setTag(id);
            holder.chat.setVisibility(View.VISIBLE);
            if(inviteEnabled) {
                holder.invite.setTag(id);
                holder.invite.setVisibility(View.VISIBLE);
            }
            else
                holder.invite.setVisibility(View.GONE);
        } else {
            holder.chat.setVisibility(View.GONE);
            holder.invite.setVisibility(View.GONE);
            // Hiding the score here is undone by the block below whenever scoreEnabled is true, so
            // the user's own row still shows a score in that case.
            holder.score.setVisibility(View.GONE);
        }

        if(scoreEnabled) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingIndex)));
            holder.score.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the row's child views so bindView can skip findViewById.
     */
    private class ViewHolder  {
        TextView title, subTitle, score;
        ImageView image;
        ImageView chat, invite;
    }
}
