package com.zalsano.nextel.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ShareActivity;
import com.zalsano.nextel.models.mainmodels.TwitterModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.utils.TwitterUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Tweet rows: the author's picture, a line "author | age | @account", the message with its
 * hashtags coloured, and a retweet action. The list is the caller's and is read as it is at each
 * notifyDataSetChanged.
 */
public class TwitterAdapter extends BaseAdapter {

	private ArrayList<TwitterModel> tweets;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Ages are counted from midnight of the day the adapter is built.
	 */
	private TwitterUtils twitterUtils;

	public TwitterAdapter(ArrayList<TwitterModel> tweets, Context context) {
		this.tweets = tweets;
		this.context = context;
		inflater = LayoutInflater.from(context);
		twitterUtils = new TwitterUtils(context,
				context.getResources().getColor(R.color.twitter_author),
				context.getResources().getColor(R.color.twitter_date),
				context.getResources().getColor(R.color.twitter_account),
				context.getResources().getColor(R.color.twitter_separator));
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	@Override
	public TwitterModel getItem(int position) {
		return tweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.twitter_list_row, parent, false);
			holder = new ViewHolder();
			holder.picture = (ImageView) convertView.findViewById(R.id.image);
			holder.info = (TextView) convertView.findViewById(R.id.title);
			holder.message = (TextView) convertView.findViewById(R.id.sub_title);
			holder.retweet = convertView.findViewById(R.id.retweet);
			holder.retweet.setOnClickListener(onRetweetClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TwitterModel tweet = tweets.get(position);
		holder.picture.setImageBitmap(null);
		ImageLoader.getInstance().displayImage(tweet.getPictureUrl(), holder.picture);
		holder.info.setText(tweet.getPreparedTweetInfo(twitterUtils));
		// The prepared message wraps hashtags in font tags.
		holder.message.setText(Html.fromHtml(tweet.getPreparedMessage()));
		holder.retweet.setTag(tweet);

		return convertView;
	}

	/**
	 * Opens the Twitter share straight away (no channel dialog) to retweet the row's status.
	 */
	private View.OnClickListener onRetweetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TwitterModel tweet = (TwitterModel) view.getTag();
			ObjectToShare message = new ObjectToShare(tweet.getUsername(), tweet.getMessage(), null, null, "");
			message.setTwitterAction(com.zalsano.nextel.sharing.TwitterModel.TwitterAction.RETWEET);
			message.setTwitterStatusId(tweet.getStatusId());
			context.startActivity(new Intent(context, ShareActivity.class)
					.putExtra("message_object", message)
					.putExtra(ShareActivity.RE_TWEET, true));
		}
	};

	private class ViewHolder {
		ImageView picture;
		TextView info;
		TextView message;
		View retweet;
	}
}
