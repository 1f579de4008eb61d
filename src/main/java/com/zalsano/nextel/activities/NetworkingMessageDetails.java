/*
 * Shows one networking message from the local database, chosen by id and type, with its author,
 * date, text, favorite star and the replies beneath it. onCreate loads the message and wires the
 * favorite toggles, which save through the DAO matching the message's class. It then starts a
 * FetchAndUpdateContentTask, which syncs messages, queries the replies whose parent_msg_id equals
 * this message's id, and hands them to populateComments. The reply button either routes to a login
 * flow or opens NetworkingNewMessageActivity for a result; RESULT_OK triggers a second task that
 * only re-queries the database. The shared field mFetchAndUpdateContentTask is cleared when a task
 * ends, and onActivityResult starts a refresh only while it is null.
 */
package com.zalsano.nextel.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ExternalLoginDialogFragment;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.models.mainmodels.MMOtherModel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.widgets.CustomProgressDialog;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NetworkingMessageDetails extends BaseActivity{
	//Bundle args
	public static final String	ARG_MESSAGE_ID		= "message_id";
	/**
	 * A value of 2 selects the MMOtherModel table; any other value, including the default 0 for a
	 * missing extra, selects the MMmodel table.
	 */
	public static final String	ARG_MESSAGE_TYPE	= "message_type";
	public static final String	ARG_USER_ID			= "user_id";

	private ImageView					vLogo;
	private TextView					vText;
	private TextView					vAuthor;
	private TextView					vDate;
	private LinearLayout				vCommentsContainer;
	private StarView					vFavoriteAdd, vFavoriteRemove;
	private Button						vReply;

	/**
	 * Holds either an MMmodel or an MMOtherModel, so the favorite handlers test both classes to
	 * pick the DAO.
	 */
	private MMBasemodel					mMessage;
	private String						timeZoneID;
	/**
	 * The reply handler treats -1 as "no logged-in user"; a successful external login overwrites
	 * it.
	 */
	private int							mCurrentUserId;

	private static final int			REQUEST_REPLY		= 376;

	/**
	 * Non-null while a fetch task is running; onPostExecute and onCancelled reset it to null.
	 */
	private FetchAndUpdateContentTask	mFetchAndUpdateContentTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One helper serves every read in this method and is released in the finally block, after
		// the views are filled.
		SQLiteDataHelper mOrmLiteHelper = getHelperInternal( this );
		try{
			String title = getIntent().getStringExtra("title");
			if(TextUtils.isEmpty(title)){
				title = LFUtils.getTitle(12, mOrmLiteHelper);
			}
			setTitle(title);
			// This zone formats the header date and every reply date.
			timeZoneID = getConfig().getEventsTimeZone();

			vLogo = (ImageView) findViewById(R.id.networking_message_logo);
			vLogo.setOnClickListener(mProfileClickListener);
			vText = (TextView) findViewById(R.id.networking_message_text);
			vAuthor = (TextView) findViewById(R.id.networking_message_author);
			vDate = (TextView) findViewById(R.id.networking_message_date);
			vFavoriteAdd = (StarView) findViewById(R.id.networking_message_favorite_add);
			vFavoriteRemove = (StarView) findViewById(R.id.networking_message_favorite_remove);
			vCommentsContainer = (LinearLayout) findViewById(R.id.networking_message_replies);
			vReply = (Button) findViewById(R.id.networking_message_reply);
			
			vReply.setTextColor(getResources().getColor(R.color.black));
			
			final int normalStar = LFUtils.getFavoriteListColor(false, mOrmLiteHelper, this);
			final int activeStar = LFUtils.getFavoriteListColor(true, mOrmLiteHelper, this);
			vFavoriteAdd.setColor(normalStar);
			vFavoriteRemove.setColor(activeStar);

			vFavoriteAdd.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// The flag is changed in memory first, then the whole row is written with
					// createOrUpdate, and only then are the two stars swapped.
					mMessage.setFavorite(true);
					SQLiteDataHelper dbHelper = getHelperInternal( NetworkingMessageDetails.this );
					try{
						if (mMessage instanceof MMmodel) {
							dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) mMessage);
						}
						if (mMessage instanceof MMOtherModel) {
							dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) mMessage);
						}
					}finally{
						if (dbHelper != null){
							releaseHelperInternal();
						}
					}
					vFavoriteAdd.setVisibility(View.GONE);
					vFavoriteRemove.setVisibility(View.VISIBLE);
				}
			});

			vFavoriteRemove.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					mMessage.setFavorite(false);
					SQLiteDataHelper dbHelper = getHelperInternal( NetworkingMessageDetails.this );
					try{
						if (mMessage instanceof MMmodel) {
							dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) mMessage);
						}
						if (mMessage instanceof MMOtherModel) {
							dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) mMessage);
						}
					}finally{
						if (dbHelper != null){
							releaseHelperInternal();
						}
					}
					vFavoriteAdd.setVisibility(View.VISIBLE);
					vFavoriteRemove.setVisibility(View.GONE);
				}
			});

			vReply.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// A value of -1 sends the user to log in before replying; any other id opens
					// the composer directly.
					if(mCurrentUserId == -1){
						SQLiteDataHelper dbHelper = getHelperInternal( NetworkingMessageDetails.this );
						try{
							// Reads the first config row; with an empty config table, get(0)
							// throws.
							ConfigModel config = dbHelper.getConfigDAO().queryForAll().get(0);
							// Without an external login URL, the in-app login screen opens and
							// this screen closes.
							if(TextUtils.isEmpty(config.getExternalLoginUrl())){
								startActivity(new Intent(NetworkingMessageDetails.this, NetworkingLoginActivity.class)
										.putExtra("title", NetworkingMessageDetails.this.getIntent().getStringExtra("title")));
								finish();
							}else{
								// On success, the dialog's user id replaces mCurrentUserId, a
								// shared-preference flag is stored and the composer opens;
								// cancelling does nothing.
								final ExternalLoginDialogFragment extLogin = ExternalLoginDialogFragment.newInstance(true);
								extLogin.setListener(new ExternalLoginDialogFragment.OnLoginListener() {

									@Override
									public void onSuccess(int currentUserId) {
										mCurrentUserId = currentUserId;
										getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("externallyLoggedIn2", true).commit();
										startNewMessageActivity();
									}

									@Override
									public void onCancel() {
									}
								});
								extLogin.show(getSupportFragmentManager(), "LOGIN_DIALOG");
							}
						}finally{
							if (dbHelper != null){
								releaseHelperInternal();
							}
						}
					}else{
						startNewMessageActivity();
					}
				}
			});

			mCurrentUserId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(mOrmLiteHelper.getUsersDAO()));

			// Missing extras default to 0.
			int messageId = getIntent().getIntExtra(ARG_MESSAGE_ID, 0);
			int messageType = getIntent().getIntExtra(ARG_MESSAGE_TYPE, 0);

			if (messageType == 2) {
				mMessage = (MMBasemodel) mOrmLiteHelper.getMessageOtherDAO().queryForId(messageId);
			} else {
				mMessage = (MMBasemodel) mOrmLiteHelper.getMessageMbDAO().queryForId(messageId);
			}

			// The logo loads asynchronously, and only when the message has an image.
			if (mMessage.getImage() != null) {
				AsyncImageLoader.displayImage(vLogo, mMessage.getImage().getId());
			}

			String author;
			// Falls back to the foreign author when the author name is null or empty.
			if (!TextUtils.isEmpty(mMessage.getAuthorname())) {
				author = mMessage.getAuthorname();
			}else{
				author = mMessage.getForeignauthor();
			}
			Date date = new Date(mMessage.getCreated());
			// The date uses the event time zone, is lower-cased, and has its periods stripped, so
			// a formatted "P.M." shows as "pm".
			vDate.setText(DateUtils.getNetworkingWithTimeZone(timeZoneID).format(date).toLowerCase().replaceAll("\\.", ""));

			vText.setText(mMessage.getText());
			vAuthor.setText(author);

			vFavoriteAdd.setVisibility(mMessage.isFavorite() ? View.GONE : View.VISIBLE);
			vFavoriteRemove.setVisibility(mMessage.isFavorite() ? View.VISIBLE : View.GONE);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if (mOrmLiteHelper != null){
				releaseHelperInternal();
			}
		}

		// If no row matched the id, the screen closes instead of starting a fetch for a missing
		// message.
		if (mMessage == null) {
			finish();
			return;
		}

		//start fetch comments to all
		mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(this, mMessage.getId(), true, true);
		// The first task syncs from the network, and cancelling its progress dialog closes this
		// screen.
		mFetchAndUpdateContentTask.safeExecute();
	}
	
	/**
	 * Opens the profile screen with a copy of every extra this activity received, so the message
	 * id and type travel along.
	 */
	private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(NetworkingMessageDetails.this, NetworkingProfileActivity.class);
			i.putExtras(getIntent());
			i.putExtra("title", getIntent().getStringExtra("title"));
			startActivity(i);
		}
	};
	/**
	 * Passes this message's id as the parent of the new message and waits for the result under
	 * REQUEST_REPLY.
	 */
	private void startNewMessageActivity() {
		Intent intent = new Intent(this, NetworkingNewMessageActivity.class);
		intent.putExtra(NetworkingNewMessageActivity.ARG_PARENT_MESSAGE_ID, mMessage.getId());
		intent.putExtra("title", getIntent().getStringExtra("title"));
		startActivityForResult(intent, REQUEST_REPLY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_REPLY) {
			// Only a successful send refreshes, and only when no fetch task is already running.
			if (resultCode == RESULT_OK) {
				//after replie back we need to update messages list, fetch comments
				if(mFetchAndUpdateContentTask == null){
					// Both flags are false: the composer already fetched messages before
					// returning, and cancelling here leaves the screen open.
					mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(this, mMessage.getId(), false, false);
					mFetchAndUpdateContentTask.safeExecute();
				}
			}
		}
	}

	/**
	 * Rebuilds the container from scratch on each call, adding one row and a 1-pixel grey divider
	 * per reply; an empty list leaves the container empty.
	 */
	private void populateComments(List<MMBasemodel> mCommentsList) {
		vCommentsContainer.removeAllViews();
		for (MMBasemodel msg : mCommentsList) {
			View view = getLayoutInflater().inflate(R.layout.networking_message_row, vCommentsContainer, false);
			final ImageView logo = (ImageView) view.findViewById(R.id.image);
			final TextView author = (TextView) view.findViewById(R.id.networking_row_author);
			final TextView date = (TextView) view.findViewById(R.id.networking_row_date);
			final TextView text = (TextView) view.findViewById(R.id.networking_row_text);
			final View vFavoriteAdd = view.findViewById(R.id.networking_row_favorite_add);
			final View vFavoriteRemove = view.findViewById(R.id.networking_row_favorite_remove);

			//Hide favorite stars
			vFavoriteAdd.setVisibility(View.GONE);
	    	vFavoriteRemove.setVisibility(View.GONE);

			// Type-2 replies never show an image, even when one is set.
			if(msg.getMessageType() != 2 && msg.getImage() != null){
				AsyncImageLoader.displayImage(logo, msg.getImage().getId());
			}
			
			author.setText(!TextUtils.isEmpty(msg.getAuthorname()) ? msg.getAuthorname() : msg.getForeignauthor());
			date.setText(DateUtils.getNetworkingWithTimeZone(timeZoneID).format(Long.valueOf(msg.getCreated())).toLowerCase().replaceAll("\\.", ""));
			text.setText(msg.getText());

			// The row is tagged with its message, so the click handler can send that reply's id
			// and type to the profile screen.
			view.setTag(msg);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MMBasemodel current = (MMBasemodel) v.getTag();
					Intent i = new Intent(NetworkingMessageDetails.this, NetworkingProfileActivity.class);
					i.putExtra(ARG_MESSAGE_ID, current.getId());
					i.putExtra(ARG_MESSAGE_TYPE, current.getMessageType());
					i.putExtra("title", getIntent().getStringExtra("title"));
					startActivity(i);
				}
			});
			vCommentsContainer.addView(view);

			View divider = new View(this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			divider.setBackgroundColor(getResources().getColor(R.color.grey));
			vCommentsContainer.addView(divider);
		}
	}

	/**
	 * Runs off the UI thread: it optionally syncs messages, queries replies to messageId from both
	 * tables, and delivers the sorted list to populateComments; cancelling can close the activity.
	 */
	private class FetchAndUpdateContentTask extends AsyncTaskCompat<Void, Void, List<MMBasemodel>> {
		private Context					mContext;
		private CustomProgressDialog	progress;
		private boolean					needFetchMessages;
		private int						messageId;
		/**
		 * True only for the initial load, so cancelling the first load leaves no half-filled
		 * screen.
		 */
		private boolean finishActivityOnCancel;

		public FetchAndUpdateContentTask(Context context, int messageId, boolean needFetchMessages, boolean finishActivityOnCancel) {
			mContext = context;
			this.messageId = messageId;
			this.needFetchMessages = needFetchMessages;
			this.finishActivityOnCancel = finishActivityOnCancel;
		}

		@Override
		protected void onPreExecute() {
			progress = new CustomProgressDialog(mContext);
			// Cancelling the dialog cancels the task, drops the dialog, and closes the activity
			// when finishActivityOnCancel is set and the activity is not already finishing.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					progress = null;
					if(finishActivityOnCancel && !isFinishing()){
						finish();
					}
				}
			});
		}

		@Override
		protected List<MMBasemodel> doInBackground(Void... unused) {
			// Gets its own helper through OpenHelperManager on the worker thread and releases it
			// in the finally block.
			SQLiteDataHelper helper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
			try {

				if(needFetchMessages){
					FetchNetworkingMessagesTask.fetchMessagesSync(mContext, helper);
				}

				try {
					// A 300 ms pause runs before the query; an interrupt, such as cancel(true) can
					// cause, is swallowed and the query still runs.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}

				List<MMBasemodel> comments = new ArrayList<MMBasemodel>();
				try {
					// Replies from the two tables are merged into one list and sorted by the
					// models' natural order.
					List<MMmodel> mbComments = helper.getMessageMbDAO().queryBuilder().where().eq("parent_msg_id", messageId).query();
					List<MMOtherModel> otherComments = helper.getMessageOtherDAO().queryBuilder().where().eq("parent_msg_id", messageId).query();
					comments.addAll(mbComments);
					comments.addAll(otherComments);
					Collections.sort(comments);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return comments;
			} finally {
				if (helper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}

		@Override
		protected void onPostExecute(List<MMBasemodel> comments) {
			populateComments(comments);
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			// Clearing the field lets onActivityResult start a later refresh.
			mFetchAndUpdateContentTask = null;
		}
		
		@Override
		protected void onCancelled(List<MMBasemodel> comments) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			mFetchAndUpdateContentTask = null;
			// A cancel from either path closes the screen only for the initial load.
			if(finishActivityOnCancel && !isFinishing()){
				finish();
			}
		}
	}

	/**
	 * BaseActivity hooks: a details screen with a visible action bar, no top-image animation
	 * height, and this layout.
	 */
	@Override
	public boolean isSomeDetailsActivity() {
		return true;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.networking_message_details;
	}
}
