package com.zalsano.nextel.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.SendInviteActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Collection;
import java.util.List;

/**
 * Lists users for networking chats. Each row has an image, a name, a subtitle and an unread count,
 * plus an optional invite button and score.
 */
public class NetworkingChatListAdapter extends BaseAdapter {

	private Context context;
    private List<MMUserModel> mData;
    private LayoutInflater mInflater;
    private String currentUserId;
    private boolean inviteEnabled;
    private boolean scoreEnabled;
    private String scorePattern;

    public NetworkingChatListAdapter(Context context, List<MMUserModel> data,String currentUserId,
                                     boolean inviteEnabled, boolean scoreEnabled) {
        this.mData = data;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.currentUserId = currentUserId;
        this.inviteEnabled = inviteEnabled;
        this.scoreEnabled = scoreEnabled;
        scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.networking_user_row, parent, false);
            // The chats area is made visible once, at inflation, and recycled rows keep it.
            view.findViewById(R.id.user_chats).setVisibility(View.VISIBLE);
        }
        MMUserModel model = (MMUserModel) getItem(position);

        // User image
        ImageView userLogo = (ImageView) view.findViewById(R.id.image);
        userLogo.setImageBitmap(null);
        // The image is cleared first so a recycled row does not show the previous user's image
        // during loading.
        AsyncImageLoader.displayImage(userLogo, model.getImage());

        // User title
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(model.getFullName());

        // User invite sign
        if (inviteEnabled) {
            // The user id travels in the view tag and is read back as an Integer by the shared
            // click listener.
            ImageView invite = (ImageView) view.findViewById(R.id.invite);
            invite.setOnClickListener(inviteClickListener);
            invite.setTag(model.getId());
            invite.setVisibility(View.VISIBLE);
        }

        // User score
        if (scoreEnabled) {
            TextView score = (TextView) view.findViewById(R.id.score);
            score.setText(String.format(scorePattern, model.getScore()));
            score.setVisibility(View.VISIBLE);
        }

        // User subtitle
        TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
        StringBuilder subTitle = new StringBuilder();
        // The subtitle has the form "position, company". The comma is added only when a position
        // came first, so a missing position leaves just the company.
        if (!TextUtils.isEmpty(model.getPosition()))
            subTitle.append(model.getPosition());
        String company = model.getCompany();
        if (!TextUtils.isEmpty(company))
            subTitle.append(subTitle.length() == 0 ? "" : ", ").append(company);
        // The subtitle is hidden entirely when both parts are empty.
        if (!TextUtils.isEmpty(subTitle.toString())) {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(View.VISIBLE);
        } else
            subTitleView.setVisibility(View.GONE);

        // Unseen chat messages
        TextView chatCount = (TextView) view.findViewById(R.id.user_chats_count);
        // The count is shown only when it is above zero.
        if (model.getChatCount() > 0) {
            chatCount.setVisibility(View.VISIBLE);
            chatCount.setText(String.valueOf(model.getChatCount()));
        } else
            chatCount.setVisibility(View.GONE);

        return view;
    }

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The helper is released in finally, so each acquire is balanced even if starting the
            // activity throws.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // authorId is sent as a String and invitedId as an Integer extra. The receiving
                // activity must read them with matching types.
                context.startActivity(new Intent(context, SendInviteActivity.class)
                    .putExtra("authorId", String.valueOf(currentUserId))
                    .putExtra("invitedId", (Integer) view.getTag()));
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    };

    public void clear() {
        // This is the list passed to the constructor, so clear and addAll also change the caller's
        // list.
        mData.clear();
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends MMUserModel> collection) {
        mData.addAll(collection);
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public MMUserModel getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when items move.
		return position;
	}

}
