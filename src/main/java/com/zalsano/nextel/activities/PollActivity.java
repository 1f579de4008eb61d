/*
 * Shows the first stored poll, asks the server whether the user has already voted, and then lets
 * the user vote on one answer. onCreate reads the poll and title synchronously and starts
 * CheckIfVotedTask. That task loads the poll's answers into an adapter off the UI thread and
 * reports the server's voted flag. Its onPostExecute attaches the adapter and enables voting only
 * within the poll's time window. The vote button sends the checked answer with SendVoteTask. On a
 * 201 reply, that task marks the answer checked locally and replaces the poll text with thanks
 * text.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.PollAnswersAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.PollAnswerModel;
import com.zalsano.nextel.models.mainmodels.PollModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.tasks.BaseAsyncTask;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PollActivity extends BaseActivity {
    private TextView vTitle;
    private TextView vDescription;
    private ListView vAnswers;
    private Button vVote;
    /**
     * First row of the poll table; both tasks read its id, and the time window check reads its
     * start and end dates.
     */
    private PollModel pollModel;
    private String title;
    /**
     * Assigned only in CheckIfVotedTask's background step. The vote button is made visible only
     * after this adapter is attached.
     */
    private PollAnswersAdapter mAnswersAdapter;

    @Override
    public int getContentViewId() {
        return R.layout.poll_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // An empty poll table makes get(0) throw, and the finally block still releases the
            // helper.
            pollModel = helper.getPollDao().queryForAll().get(0);

            title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(39, helper);
            }
            setTitle(title);
            int interactiveTextColor = LFUtils.getInteractiveTextColor(helper);

            vTitle = (TextView) findViewById(R.id.poll_title);
            vDescription = (TextView) findViewById(R.id.poll_description);
            vDescription.setLinkTextColor(interactiveTextColor);
            vAnswers = (ListView) findViewById(R.id.poll_answers);
            vVote = (Button) findViewById(R.id.poll_vote);
            vVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = mAnswersAdapter.getCheckedPosition();
                    // The vote is ignored unless the adapter reports a checked position inside its
                    // range; with 3 answers, positions 0 to 2 are accepted and -1 means none is
                    // checked.
                    if (position > -1 && position < mAnswersAdapter.getCount()) {
                        new SendVoteTask(((PollAnswerModel) mAnswersAdapter.getItem(position)).getId())
                                .execute();
                    }
                }
            });

            vTitle.setText(pollModel.getTitle());
            vDescription.setText(pollModel.getDescription());
            ViewUtils.setVisible(vTitle, pollModel.getTitle());
            ViewUtils.setVisible(vDescription, pollModel.getDescription());
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Started after this method's helper is released; the task opens its own helper.
        new CheckIfVotedTask().execute();
    }

    private class CheckIfVotedTask extends BaseAsyncTask<Boolean> {
        /**
         * Sent with the is-voted GET; SendVoteTask builds the same pair.
         */
        private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

        public CheckIfVotedTask() {
            super(PollActivity.this, true);
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", "860");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A separate helper obtained through OpenHelperManager and paired with releaseHelper
            // in finally, because this runs on a background thread.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // Config and user are read as the row with id 0.
                ConfigModel mConfig = helper.getConfigDAO().queryForId(0);
                UserModel mUser = helper.getUsersDAO().queryForId(0);
                // Fills the URL template's placeholders; for example, user id "u1" and poll id 5
                // turn "{id}/{pollId}" into "u1/5".
                final String url = mConfig.getPollIsVotedUrl()
                        .replace("{id}", mUser.getUserID())
                        .replace("{pollId}", String.valueOf(pollModel.getId()));

                NetworkRequest request = new NetworkRequest(
                        url, null,
                        NetworkRequest.Method.GET, httpHeaders);

                try {
                    // Answers of this poll only, in ascending sequence order, so the list shows
                    // them in stored sequence.
                    List<PollAnswerModel> answers = helper.getPollAnswerDao().queryBuilder()
                            .orderBy("sequence", true).where().eq("poll", pollModel.getId()).query();

                    // Built here but attached to the ListView only in onPostExecute, on the UI
                    // thread.
                    mAnswersAdapter = new PollAnswersAdapter(PollActivity.this, answers, title);
                    String str = Network.doRequest(request).readResponse();
                    JSONObject json = new JSONObject(str);
                    // Any failure in the query, the request, JSON parsing or a missing "voted" key
                    // falls through to return null.
                    return json.getBoolean("voted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean voted) {
            super.onPostExecute(voted);
            // A null result shows the error toast and leaves the screen instead of showing the
            // answers.
            if (voted == null) {
                Toast.makeText(PollActivity.this, R.string.networking_login_error, Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                vAnswers.setVisibility(View.VISIBLE);
                vAnswers.setAdapter(mAnswersAdapter);
                vVote.setVisibility(View.VISIBLE);
                final long now = System.currentTimeMillis();
                // Voting is allowed only if not yet voted and start <= now < end; the end is
                // exclusive. With start 1000 and end 2000, now = 2000 disables it.
                final boolean enabled = !voted && now >= pollModel.getStartDate() && now < pollModel.getEndDate();
                mAnswersAdapter.setEnabled(enabled);
                vVote.setEnabled(enabled);
            }
        }
    }

    private class SendVoteTask extends BaseAsyncTask<Boolean> {
        private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
        private int answerId;
        /**
         * Held as a field so that onPostExecute can update the answer row after the background
         * step ends.
         */
        private SQLiteDataHelper helper;

        public SendVoteTask(int answerId) {
            super(PollActivity.this, true);
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", "860");
            this.answerId = answerId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

            ConfigModel mConfig = helper.getConfigDAO().queryForId(0);
            UserModel mUser = helper.getUsersDAO().queryForId(0);
            final String url = mConfig.getPollVoteUrl()
                    .replace("{id}", mUser.getUserID())
                    .replace("{pollId}", String.valueOf(pollModel.getId()));

            NetworkRequest request = new NetworkRequest(
                    url, null,
                    NetworkRequest.Method.POST, httpHeaders);
            // The JSON body is formatted by hand; answerId 7 gives {"answerId": 7}.
            String data = String.format("{\"answerId\": %d}", answerId);
            request.setData(data);

            try {
                NetworkResponse response = Network.doRequest(request);
                // 201 Created means the vote was accepted
                return response.getResponseCode() == 201;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exceptions give null, while other response codes give false; onPostExecute shows the
            // same toast for both.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean voted) {
            super.onPostExecute(voted);
            if (voted == null || !voted) {
                Toast.makeText(PollActivity.this, R.string.networking_login_error, Toast.LENGTH_SHORT).show();
            } else {
                // The answer is marked checked in the local database only after the server
                // accepted the vote.
                PollAnswerModel answer = helper.getPollAnswerDao().queryForId(answerId);
                answer.setChecked(true);
                helper.getPollAnswerDao().update(answer);

                // Replaces the poll texts with the thanks texts and hides the answers and the
                // button, so this screen offers no second vote.
                vTitle.setText(pollModel.getThanksTitle());
                vDescription.setText(pollModel.getThanksDescription());
                ViewUtils.setVisible(vTitle, pollModel.getThanksTitle());
                ViewUtils.setVisible(vDescription, pollModel.getThanksDescription());
                vAnswers.setVisibility(View.GONE);
                vVote.setVisibility(View.GONE);
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }
}
