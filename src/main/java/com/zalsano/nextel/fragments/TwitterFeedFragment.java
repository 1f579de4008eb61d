/*
 * Shows a list of tweets fetched again and again from the URL given in the fragment arguments.
 * When the network is available, onCreateView reads a colour from the database and starts a
 * repeating runnable on the main looper. That runnable launches GetTwitterTask once per configured
 * interval. onActivityCreated sets isActivityCreated and attaches the adapter over twitterList,
 * and onDestroyView stops the loop. Each task fetches JSON in the background and parses its tweets
 * array, and onPostExecute replaces the list contents or shows the empty view.
 */
package com.zalsano.nextel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.adapters.TwitterAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.TwitterModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.tasks.BaseAsyncTask;
import com.zalsano.nextel.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFeedFragment extends BaseFragment {

    private static final String ARG_TWITTER_URL = "URL";

    /**
     * The URL travels in the arguments bundle, which the run loop reads each time it starts a
     * task.
     */
    public static TwitterFeedFragment newInstance(String tweetPageUrl) {
        TwitterFeedFragment f = new TwitterFeedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TWITTER_URL, tweetPageUrl);
        f.setArguments(args);
        return f;
    }

    private TwitterAdapter adapter;
    /**
     * This list object is shared with the adapter. onPostExecute changes it in place and then
     * notifies the adapter, so it must never be reassigned.
     */
    private ArrayList<TwitterModel> twitterList = new ArrayList<>();
    private ListView tweetsListView;
    private ProgressBar progress;
    private View emptyText;
    private TextView hashTag;
    /**
     * Read once in onCreateView and handed to every task, which passes it to each TwitterModel it
     * builds.
     */
    private int hashTagColor;
    private Handler mUiHandler;
    private Runnable mGetTweetsRunnable;
    /**
     * Used only to know if activity is created
     */
    private boolean isActivityCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.twitter_feed, container, false);

        progress = (ProgressBar) content.findViewById(R.id.progress);
        emptyText = content.findViewById(R.id.empty_view);
        tweetsListView = (ListView) content.findViewById(R.id.tweets_list_view);
        hashTag = (TextView) content.findViewById(R.id.hash_tag);


        // When offline, only a toast is shown; no handler or runnable is created, so this view
        // never fetches.
        if (!Network.isNetworkAvailable(activity)) {
            Toast.makeText(activity,
                    getString(R.string.network_unavailable), Toast.LENGTH_LONG)
                    .show();
        } else {
            SQLiteDataHelper db = getHelperInternal();
            try {
                // If the lookup fails, hashTagColor keeps its default of 0.
                hashTagColor = db.getPreparedQueries().getLooknFeelColor(String.valueOf(107), 5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (db != null) {
                    releaseHelperInternal();
                }
            }
            mUiHandler = new Handler(Looper.getMainLooper());
            mGetTweetsRunnable = new Runnable() {
                @Override
                public void run() {
                    // The first fetch waits until the adapter exists. After each launch, the next
                    // run is scheduled after the configured update interval, in milliseconds.
                    if (isActivityCreated) {
                        new GetTwitterTask(getArguments().getString(ARG_TWITTER_URL), hashTagColor)
                                .execute();
                        mUiHandler.postDelayed(
                                this,
                                activity.getConfig()
                                        .getTwitterUpdateInterval());
                    } else {
                        // Checks again every 10 ms until onActivityCreated sets the flag.
                        mUiHandler.postDelayed(this, 10);
                    }
                }
            };
            mUiHandler.post(mGetTweetsRunnable);
        }
        return content;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting this lets the waiting runnable start fetching and lets onPostExecute touch the
        // views.
        isActivityCreated = true;

        adapter = new TwitterAdapter(twitterList, getActivity());

        tweetsListView.setAdapter(adapter);

        String hastTag = ((BaseActivity) getActivity()).getConfig().getHashTag();
        hashTag.setText(hastTag);
        ViewUtils.setVisible(hashTag, hastTag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so that a task finishing after this point skips all view updates in
        // onPostExecute.
        isActivityCreated = false;
        // dismiss all scheduled callbacks
        if (mUiHandler != null) {
            // Removes any pending run of the loop; a task already running is not cancelled.
            mUiHandler.removeCallbacks(mGetTweetsRunnable);
            mUiHandler = null;
        }
        mGetTweetsRunnable = null;
    }

    /**
     * Fetches and parses one batch of tweets. A null result means failure, while an empty list
     * means no tweets or an empty URL.
     */
    public class GetTwitterTask extends BaseAsyncTask<ArrayList<TwitterModel>> {

        private String tweetUrl;
        private int hashTagColor;
        private final HashMap<String, String> httpHeaders = new HashMap<>();

        public GetTwitterTask(String tweetUrl, int hashTagColor) {
            super();
            // These headers are sent with every request this task makes.
            this.httpHeaders.put("Accept", "json");
            this.httpHeaders.put("EO-Event-Code", "860");
            this.tweetUrl = tweetUrl;
            this.hashTagColor = hashTagColor;
        }

        @Override
        protected ArrayList<TwitterModel> doInBackground(Void... params) {
            ArrayList<TwitterModel> twitterList = new ArrayList<>();
            // A null or empty URL skips the request and returns an empty list, which onPostExecute
            // treats as no tweets.
            if (!(TextUtils.isEmpty(tweetUrl))) {
                try {
                    NetworkRequest request = new NetworkRequest(tweetUrl, null, NetworkRequest.Method.GET, httpHeaders);
                    String xmlResponse = Network.doRequest(request).readResponse();
                    // The body must be a JSON object holding a tweets array; if it is missing or
                    // malformed, the outer catch returns null.
                    JSONObject jObject = new JSONObject(xmlResponse);
                    JSONArray jsonInfo = jObject.getJSONArray("tweets");
                    for (int i = 0; i < jsonInfo.length(); i++) {
                        // One bad entry returns null for the whole fetch, dropping any tweets
                        // already parsed.
                        try {
                            TwitterModel model = parseJsonTweet(jsonInfo.getJSONObject(i));
                            model.getPreparedMessage();
                            twitterList.add(model);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    twitterList = null;
                }
            }
            return twitterList;
        }

        /**
         * optString returns an empty string for a missing key, so absent fields never throw here.
         * Every model gets the same status id.
         */
        public TwitterModel parseJsonTweet(JSONObject json) throws JSONException {
            TwitterModel model = new TwitterModel(hashTagColor);
            model.setAgo(json.optString("createdate"));
            model.setAtUsername(json.optString("user_name"));
            model.setMessage(json.optString("message_text"));
            model.setStatusId("620887434776211456");
            model.setUsername(json.optString("display_name"));
            model.setPictureUrl(json.optString("profile_img"));
            return model;
        }

        @Override
        protected void onPostExecute(ArrayList<TwitterModel> twitterResult) {
            // Results that arrive after onDestroyView are dropped.
            if (isActivityCreated) {
                progress.setVisibility(View.INVISIBLE);

                // On failure, the previous tweets stay in the list while the error toast and empty
                // view are shown.
                if (twitterResult == null) {
                    Toast.makeText(getActivity(), getString(R.string.info_fetch_error),
                            Toast.LENGTH_SHORT).show();
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    // check if response is empty
                    if (twitterResult.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.INVISIBLE);
                        // clear plus addAll keeps the same list instance the adapter holds. An
                        // empty result skips this step, leaving older tweets in the list behind
                        // the empty view.
                        twitterList.clear();
                        twitterList.addAll(twitterResult);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
