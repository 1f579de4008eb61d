/*
 * Drives a like-or-dislike loop over one batch of suggestions. loadSuggestions runs a fetch task,
 * keeps only the entries still NOT_CHOSEN in mSuggestions, and showCurrentSuggestion renders the
 * head of that list. Each click removes the head, records the choice in the database, and either
 * shows the next entry or calls commitSuggestions. commitSuggestions tells the listener and
 * reloads when something was committed, so the cycle starts again. Loads are gated by
 * readyForDataLoading and mSelectDataTask, and every database access pairs getHelperInternal with
 * releaseHelperInternal.
 */
package com.zalsano.nextel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.MMUserRatingsModel;
import com.zalsano.nextel.service.UploadSuggestAndSwipeService;
import com.zalsano.nextel.tasks.FetchMMUserRatingsTask;
import com.zalsano.nextel.utils.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the users suggested to argUserId one at a time, best rated first, to be liked or
 * disliked. A batch holds at most argMaxItems suggestions; when every suggestion of the batch has
 * a choice, the choices are committed, UploadSuggestAndSwipeService is started to send them and
 * the next batch is loaded. The host activity must implement OnCommitSuggestionsListener.
 */
public class SuggestAndSwipeFragment extends BaseFragment {

    /**
     * Bundle keys for the arguments set by newInstance and read back in onCreate.
     */
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_MAX_ITEMS = "max_items";

    /**
     * Called by commitSuggestions once per commit attempt: onCommitted on success (even with a
     * count of 0), onCommitFailed when the commit query throws.
     */
    public interface OnCommitSuggestionsListener {
        /**
         * @param nItemsCommitted number of likes and dislikes committed for upload
         */
        void onCommitted(int nItemsCommitted);

        void onCommitFailed();
    }

    /**
     * Filled from the arguments in onCreate, so they survive the fragment being recreated by the
     * system.
     */
    private int argUserId;
    private int argMaxItems;

    private View vContent;
    private View vSuggestion;
    private View vUpdateProgress;
    private View vNoSuggestions;
    private ImageView vImage;
    private TextView vTitle;
    private TextView vSubTitle;
    private TextView vScore;

    private OnCommitSuggestionsListener mListener;
    private FetchMMUserRatingsTask mSelectDataTask;
    /**
     * True only from the end of onActivityCreated until onDestroyView, the span in which the views
     * exist; loadSuggestions does nothing outside it.
     */
    private boolean readyForDataLoading = false;
    /**
     * Read once from the config row in onActivityCreated; it decides only whether vScore is
     * visible, not whether its text is set.
     */
    private boolean scoreEnabled;
    private String scorePattern;

    /**
     * Suggestions of the current batch that still wait for a choice; the first one is shown.
     */
    private List<MMUserRatingsModel> mSuggestions = new ArrayList<>();

    /**
     * Arguments go through a Bundle rather than a constructor so the system can recreate the
     * fragment with them.
     */
    public static SuggestAndSwipeFragment newInstance(final int currentUserId, final int maxItems) {
        final SuggestAndSwipeFragment f = new SuggestAndSwipeFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, currentUserId);
        args.putInt(ARG_MAX_ITEMS, maxItems);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time when the host activity does not implement
        // OnCommitSuggestionsListener.
        mListener = (OnCommitSuggestionsListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        argUserId = getArguments().getInt(ARG_USER_ID);
        argMaxItems = getArguments().getInt(ARG_MAX_ITEMS);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        vContent = inflater.inflate(R.layout.fragment_suggest_and_swipe, container, false);

        vSuggestion = vContent.findViewById(R.id.suggestion);
        vUpdateProgress = vContent.findViewById(R.id.progress);
        vNoSuggestions = vContent.findViewById(R.id.no_data);
        vImage = (ImageView) vContent.findViewById(R.id.image);
        vTitle = (TextView) vContent.findViewById(R.id.title);
        vSubTitle = (TextView) vContent.findViewById(R.id.sub_title);
        vScore = (TextView) vContent.findViewById(R.id.score);

        vContent.findViewById(R.id.like).setOnClickListener(onChoiceClickListener);
        vContent.findViewById(R.id.dislike).setOnClickListener(onChoiceClickListener);

        // All three panels start hidden; loadSuggestions shows the progress and
        // showCurrentSuggestion later picks between the suggestion and the no-data panel.
        vSuggestion.setVisibility(View.GONE);
        vNoSuggestions.setVisibility(View.GONE);
        vUpdateProgress.setVisibility(View.GONE);

        return vContent;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The configuration is stored as the single row with id 0.
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            scoreEnabled = config.isScoreEnabled();
        } finally {
            // The helper is released only when one was obtained, so acquire and release stay
            // balanced.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        scorePattern = getString(R.string.invite_score);

        // Must be set before the call below, or loadSuggestions would return at once and nothing
        // would load.
        readyForDataLoading = true;
        loadSuggestions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared first so a fetch finishing late cannot start another load. Dropping the task
        // reference lets the next view start a new fetch.
        readyForDataLoading = false;
        if (mSelectDataTask != null) {
            mSelectDataTask.cancel(true);
            mSelectDataTask = null;
        }
    }

    @Override
    public void update() {
        // A refresh asked for while a fetch is running is ignored, not queued.
        loadSuggestions();
    }

    /**
     * Fetches the ratings from the server into the database, then shows the uncommitted ones.
     * Only one fetch runs at a time; calls made meanwhile are dropped.
     */
    private void loadSuggestions() {
        if (mSelectDataTask != null || !readyForDataLoading) {
            return;
        }

        vUpdateProgress.setVisibility(View.VISIBLE);
        vSuggestion.setVisibility(View.GONE);
        vNoSuggestions.setVisibility(View.GONE);

        mSelectDataTask = new FetchMMUserRatingsTask(getActivity(), argMaxItems, false) {
            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                // Cleared before anything else, because commitSuggestions below may call
                // loadSuggestions, which would return early while the field is still set.
                mSelectDataTask = null;

                // A new list replaces the old one, so entries left from an earlier batch never mix
                // with this one.
                mSuggestions = new ArrayList<>();
                List<MMUserRatingsModel> suggestions =
                        (List<MMUserRatingsModel>) result.get(FetchMMUserRatingsTask.RESULT_SUGGESTIONS);
                // Uncommitted suggestions that already have a choice stay out of view; they go out
                // with the next commit.
                for (MMUserRatingsModel suggestion : suggestions) {
                    if (suggestion.getLikeStatus() == MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN) {
                        mSuggestions.add(suggestion);
                    }
                }

                // For example, if a batch of 3 was fully chosen earlier, mSuggestions is empty but
                // the batch size is 3, so the batch is committed. If the batch itself is empty,
                // showCurrentSuggestion shows the no-data panel instead.
                if (mSuggestions.isEmpty() && suggestions.size() > 0) {
                    // The whole batch was chosen in an earlier visit but never committed.
                    commitSuggestions();
                } else {
                    showCurrentSuggestion();
                }
            }

            @Override
            protected void onCancelled(Map<String, Object> result) {
                super.onCancelled(result);
                // Clearing the reference lets a later loadSuggestions start a fresh fetch.
                mSelectDataTask = null;
            }
        };
        mSelectDataTask.safeExecute();
    }

    private void showCurrentSuggestion() {
        // Called both after a fetch and after each choice, so it has to hide the progress and pick
        // between the suggestion and no-data panels every time.
        vUpdateProgress.setVisibility(View.GONE);

        if (mSuggestions.isEmpty()) {
            vSuggestion.setVisibility(View.GONE);
            vNoSuggestions.setVisibility(View.VISIBLE);
            return;
        }

        // The head of the list is always the one on screen, and a click removes exactly this
        // entry.
        MMUserRatingsModel suggestion = mSuggestions.get(0);
        MMUserModel user = null;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            user = dbHelper.getMMUserDAO().queryForId(suggestion.getOtherUserId().getId());
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // The old picture is cleared first so the previous user's image does not stay up while the
        // new one loads asynchronously, or when no profile exists.
        vImage.setImageBitmap(null);
        if (user != null) {
            vTitle.setText(user.getCurrentName());
            AsyncImageLoader.displayImage(vImage, user.getImageId());

            // Joins the non-empty parts with a comma: position "Manager" and company "Acme" give
            // "Manager, Acme", and a company alone gives "Acme". If both are empty, the subtitle
            // is hidden.
            StringBuilder subTitle = new StringBuilder();
            if (!TextUtils.isEmpty(user.getPosition())) {
                subTitle.append(user.getPosition());
            }
            if (!TextUtils.isEmpty(user.getCompany())) {
                subTitle.append(subTitle.length() != 0 ? ", " : "").append(user.getCompany());
            }
            vSubTitle.setText(subTitle);
            vSubTitle.setVisibility(subTitle.length() != 0 ? View.VISIBLE : View.GONE);
        } else {
            // The user's profile has not arrived with the networking users yet.
            vTitle.setText(null);
            vSubTitle.setVisibility(View.GONE);
        }

        // The rating is formatted even when the score is disabled; scoreEnabled only controls
        // visibility.
        vScore.setText(String.format(scorePattern, suggestion.getRating()));
        vScore.setVisibility(scoreEnabled ? View.VISIBLE : View.GONE);

        vNoSuggestions.setVisibility(View.GONE);
        vSuggestion.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener onChoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guards against a click arriving after the batch has run out, for example a second
            // tap before the view changes.
            if (mSuggestions.isEmpty()) {
                return;
            }
            // Any view other than the like button counts as a dislike.
            MMUserRatingsModel.LikeDislikeStatus status = v.getId() == R.id.like ?
                    MMUserRatingsModel.LikeDislikeStatus.LIKED : MMUserRatingsModel.LikeDislikeStatus.DISLIKED;

            // Removed before the database write, so the list advances even if storing the choice
            // throws.
            MMUserRatingsModel suggestion = mSuggestions.remove(0);
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                dbHelper.getPreparedQueries().updateLikeStatusForSuggestion(argUserId,
                        suggestion.getOtherUserId().getId(), status);
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }

            // The last choice of the batch commits it.
            if (mSuggestions.isEmpty()) {
                commitSuggestions();
            } else {
                showCurrentSuggestion();
            }
        }
    };

    /**
     * Commits every prepared choice of the user, starts the upload and loads the next batch when
     * anything was committed.
     */
    private void commitSuggestions() {
        // The commit covers every prepared choice stored for argUserId, including ones from
        // earlier visits, not just the current batch.
        int nCommitted;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            nCommitted = dbHelper.getPreparedQueries().commitAllPreparedSuggestion(argUserId);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the listener is told and the current list is shown again; after a
            // finished batch it is empty, so the no-data panel appears.
            mListener.onCommitFailed();
            showCurrentSuggestion();
            return;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // The upload service is started even when nothing was committed.
        getActivity().startService(new Intent(getActivity(), UploadSuggestAndSwipeService.class)
                .putExtra(UploadSuggestAndSwipeService.ARG_START_SOURCE, UploadSuggestAndSwipeService.START_SOURCE_MANUAL));
        mListener.onCommitted(nCommitted);

        // A zero count shows the current (empty) state instead of reloading, which ends the loop a
        // reload would start when every fetched entry was already chosen but nothing was
        // committed.
        if (nCommitted > 0) {
            loadSuggestions();
        } else {
            showCurrentSuggestion();
        }
    }
}
