/*
 * Shows a one-to-one chat between the current user and the user whose id arrives in the
 * ARG_USER_ID extra. Messages are read from the local database and refreshed through
 * FetchNetworkingMessagesTask. Fetches come from three places: pull-to-refresh, a successful send,
 * and a poll that runs every 8000 ms between onResume and onPause. Each fetch ends in
 * updateMessageList, which reloads the rows through getMessages, marking them read, and then keeps
 * or moves the scroll position. getUserData puts the other user's name, and their cropped image
 * when there is one, in the action bar.
 */
package com.zalsano.nextel.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.NetworkingChatAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.MMChatModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.tasks.SendPrivateMessageTask;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkingChatActivity extends BaseActivity {

    /**
     * Text that is empty or longer than this hides the send button; the text is not cut down.
     */
    private static final int MAX_CHARS = 500;

    public static final String ARG_USER_ID = "user_id";

    private EditText mEdit;
    /**
     * Id of the other user, 0 when the extra is missing. It serves both as the recipient of sent
     * messages and as the filter for stored messages.
     */
    private int mSubscriberId;

    /**
     * Scroll state saved by updateMessageList just before the adapter reloads. It restores the
     * view when the row count is unchanged.
     */
    private int mStateRowCount = 0;
    private int mStateScrollPosition = 0;
    private int mStateScrollOffset = 0;

    private ListView mList;
    private NetworkingChatAdapter mAdapter;

    private ImageButton mSend;

    /**
     * Poll period in milliseconds for mStatusChecker, which mHandler posts on the thread that
     * created it in onCreate.
     */
    private final int mInterval = 8000;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        mSubscriberId  = getIntent().getIntExtra(ARG_USER_ID, 0);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                // 12 is the content type used for the networking screens' title
                title = LFUtils.getTitle(12, helper);
            }
            setTitle(title);

            mHandler = new Handler();

            mList = (ListView) findViewById(android.R.id.list);
            mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            // Stacking from the bottom with normal transcript mode keeps the newest message in
            // view while the list is already at its end.
            mList.setStackFromBottom(true);

            SwipeRefreshLayout mRefresh = (SwipeRefreshLayout) findViewById(R.id.networking_list_refresh);
            mRefresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light, R.color.holo_blue_light, R.color.holo_orange_light);
            final SwipeRefreshLayout refresh = mRefresh;
            mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new FetchNetworkingMessagesTask(NetworkingChatActivity.this, false) {
                        @Override
                        protected void onPostExecute(Boolean isSuccess) {
                            super.onPostExecute(isSuccess);
                            getUserData();
                            updateMessageList();
                            refresh.setRefreshing(false);
                        }

                        @Override
                        protected void onCancelled() {
                            refresh.setRefreshing(false);
                        }
                    }.execute();

                    // Stops the spinner after 3000 ms even if the fetch has not finished, so a
                    // slow request does not keep it spinning.
                    refresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh.setRefreshing(false);
                        }
                    }, 3000);
                }
            });

            mSend = (ImageButton) findViewById(R.id.networking_chat_send);
            mSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Network.isNetworkAvailable(NetworkingChatActivity.this)) {
                        Toast.makeText(NetworkingChatActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                    } else {
                        // The text is read at click time. The button is only visible for 1 to 500
                        // characters, so empty or too long text cannot be sent from here.
                        SendPrivateMessageTask task = new SendPrivateMessageTask(NetworkingChatActivity.this,
                                mEdit.getText().toString(), mSubscriberId){

                            @Override
                            protected void onPostExecute(RequestResult requestResult) {
                                super.onPostExecute(requestResult);
                                if (requestResult.getStatus() == RequestResult.Status.OK) {
                                    // A successful send starts a fetch before the list is redrawn.
                                    // The input is cleared right away, without waiting for that
                                    // fetch.
                                    new FetchNetworkingMessagesTask(NetworkingChatActivity.this,true) {
                                        @Override
                                        protected void onPostExecute(Boolean isSuccess) {
                                            super.onPostExecute(isSuccess);
                                            getUserData();
                                            updateMessageList();
                                        }
                                    }.execute();

                                    mEdit.getText().clear();
                                } else {
                                    // On failure the text stays in the field and the result's
                                    // error_string value is shown.
                                    Toast.makeText(NetworkingChatActivity.this,
                                            requestResult.getValue("error_string"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        task.execute();
                    }
                }
            });

            // The cast requires the send button's background to be a GradientDrawable; its fill is
            // set to the action bar color.
            GradientDrawable bg = (GradientDrawable) mSend.getBackground();
            bg.setColor(LFUtils.getActionBarColor(helper));

            mAdapter = new NetworkingChatAdapter(this, mSubscriberId,
                    LFUtils.getInteractiveTextColor(helper) ,getConfig().getEventsTimeZone());
            mList.setAdapter(mAdapter);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // mEdit is assigned only after the send listener is set. That works because the listener
        // reads it at click time, after onCreate returns.
        mEdit = (EditText) findViewById(R.id.messageText);
        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int chars = mEdit.getText().length();
                // For example, 0 characters hides the button, 500 shows it and 501 hides it again.
                if ((chars == 0) || (chars > MAX_CHARS)) {
                    mSend.setVisibility(View.GONE);
                } else {
                    mSend.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEdit.setText(""); // call the text change initially so widget will hide or show accordingly

        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // When the keyboard is taking input, jumps to the last row so the newest message
                // is shown while typing.
                if (im.isAcceptingText()) {
                    if (mList != null && mList.getCount() != 0) {
                        mList.setSelection(mList.getCount() - 1);
                    }
                }
            }
        });

        // Initial load from the database; the first fetch starts later, in onResume.
        getUserData();
        updateMessageList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the first poll at once; each run posts the next one.
        startRepeatingTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further polls while the screen is not in front. A fetch that has already started
        // still finishes and updates the list.
        stopRepeatingTask();
    }

    /**
     * Rebuilds the adapter from the database while keeping the reader's place. It records the row
     * count and scroll position first, because clear and addAll reset them.
     */
    public void updateMessageList() {

        mStateRowCount = mAdapter.getCount();
        mStateScrollPosition = mList.getFirstVisiblePosition();
        View v = mList.getChildAt(0);
        // Offset of the top child from the list's top padding, or 0 when no rows are shown, so
        // setSelectionFromTop can put that row back at the same pixel position.
        mStateScrollOffset = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();

        mAdapter.clear();
        mAdapter.addAll(getMessages());
        mAdapter.notifyDataSetChanged();

        // A changed count jumps to the last row: for example, 20 rows becoming 21 selects index
        // 20. An unchanged count restores the saved row and offset, so a reader who has scrolled
        // up stays where they were.
        if (mStateRowCount != mAdapter.getCount()) {
            mList.setSelection(mAdapter.getCount() - 1);
        } else {
            mList.setSelectionFromTop(mStateScrollPosition, mStateScrollOffset);
        }

    }

    /**
     * Loads the other user's record. A missing record leaves the title and logo unchanged;
     * otherwise the title becomes the current name, and an image id other than -1 also sets the
     * logo.
     */
    private void getUserData() {
        MMUserModel model = null;

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            model = helper.getMMUserDAO().queryForId(mSubscriberId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        if (model != null) {
            int imageId = model.getImageId();
            setTitleWithoutChanges(model.getCurrentName());
            if (imageId != -1) {
                try {
                    TypedValue tv = new TypedValue();
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

                        int margin = (int) getResources().getDimension(R.dimen.base_margin_half);
                        // Fits the logo inside the action bar with a half margin above and below:
                        // for example, a height of 56 px with an 8 px margin gives 40 px.
                        int imageSize = actionBarHeight - margin * 2;

                        Bitmap b = ImageUtils.getResizeBitmapFromUrl(ImageUtils.getImageFile(imageId).getAbsolutePath(), imageSize);

                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setHomeButtonEnabled(true);
                            actionBar.setDisplayShowHomeEnabled(true);
                            actionBar.setDisplayUseLogoEnabled(true);
                            actionBar.setLogo(new BitmapDrawable(getResources(), ImageUtils.getCroppedBitmap(b)));
                            actionBar.setDisplayShowTitleEnabled(true);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Collects the messages in both directions between the current user and mSubscriberId, marks
     * each one read and sorts them.
     */
    private List<MMChatModel> getMessages() {
        List<MMChatModel> result = new ArrayList<MMChatModel>();

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            try {
                // ensureSelfUserExist gives the id as a string, so it is parsed here. A
                // non-numeric value throws, is caught below, and leaves the list empty.
                int currentUser = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO()));
                List<MMChatModel> toFriendMessages = helper.getMessageChatDAO().queryBuilder().orderBy("created", true)
                        .where().eq("author_id", currentUser).and().eq("recipient_id", mSubscriberId).query();
                List<MMChatModel> fromFriendMessages = helper.getMessageChatDAO().queryBuilder().orderBy("created", true)
                        .where().eq("author_id", mSubscriberId).and().eq("recipient_id", currentUser).query();
                result.addAll(toFriendMessages);
                result.addAll(fromFriendMessages);
                // Every loaded message, whether sent or received, is marked read and written back
                // on each reload, including reloads made by the poll.
                for (MMChatModel mmChatModel : result) {
                    mmChatModel.setAlreadyRead(true);
                    helper.getMessageChatDAO().update(mmChatModel);
                }

                // Each query is ordered by created, but after concatenation the list's order comes
                // only from this sort, which uses MMChatModel's natural ordering.
                Collections.sort(result);
            } catch (Exception e) {
                // Any failure is logged, and the list gathered so far is returned; it can be
                // empty, or filled but unsorted.
                e.printStackTrace();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return result;
    }

    /**
     * Each run starts a fetch and posts itself again after mInterval. The chain goes on until
     * stopRepeatingTask removes the pending post.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            new FetchNetworkingMessagesTask(NetworkingChatActivity.this,false) {
                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                   updateMessageList();
                }
            }.execute();

            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    void startRepeatingTask() {
        // Runs the first poll directly on the calling thread, without going through mHandler.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }

    @Override
    public int getContentViewId() {
        // This layout and the settings below are what the screen reports to BaseActivity: a
        // visible action bar, not a details screen, a top image height of 0 and cross navigation
        // prohibited.
        return R.layout.networking_chat;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
