/*
 * Shows a dialog with a program's title and a row of ten stars, loads the program's stored rating,
 * and lets the user pick a value from 1 to 10. Send runs SendScheduleRatingTask with the chosen
 * value. Only when the response status is OK does it save the rating to the local program record
 * and call the listener. The rating field is shared by the star taps, the initial load and the
 * send path. The program id comes from the arguments, while the listener is supplied through
 * setListener.
 */
package com.zalsano.nextel.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.tasks.SendScheduleRatingTask;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ScheduleRatingDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreate, which runs before onCreateDialog queries the program.
     */
    private int scheduleId;

    private LinearLayout ratingContainer;

    /**
     * The current selection, from 0 to 10. It starts as the stored rating, changes on each star
     * tap, and is the value that gets sent.
     */
    private int rating = 0;

    /**
     * Not kept in the arguments, so a fragment re-created from saved state has no listener until
     * setListener is called again.
     */
    private OnRatingSentListener listener;

    private int ratingActiveColor;

    private int ratingInActiveColor;

    public static ScheduleRatingDialogFragment newInstance(int scheduleId) {
        final ScheduleRatingDialogFragment fragment = new ScheduleRatingDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("scheduleId", scheduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduleId = getArguments().getInt("scheduleId");
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public ScheduleRatingDialogFragment setListener(OnRatingSentListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ratingActiveColor = getResources().getColor(R.color.rating_active);
        ratingInActiveColor = getResources().getColor(R.color.rating_inactive);
        // This helper is released in the finally once the dialog is built. The send callback
        // therefore acquires its own.
        final SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);

        try {
            final ProgramModel program = helper.getProgramsDAO().queryForId(scheduleId);

            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rating, null);
            ((TextView) view.findViewById(R.id.rating_item_title)).setText(program.getTitle());

            ratingContainer = (LinearLayout) view.findViewById(R.id.rating_container);

            ratingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int childCount = ratingContainer.getChildCount();
                    if (childCount > 0) {
                        // Makes each star square by splitting the inner width evenly. With a 500
                        // px container, 20 px padding on each side and 10 stars, each star is 46 ×
                        // 46. This runs on every layout pass; it lays out again only when a size
                        // changes.
                        final int childSize = (ratingContainer.getWidth() - ratingContainer.getPaddingLeft() - ratingContainer.getPaddingRight()) / childCount;
                        boolean changed = false;
                        for (int i = 0; i < childCount; i++) {
                            final ViewGroup.LayoutParams params = ratingContainer.getChildAt(i).getLayoutParams();
                            changed |= params.width != childSize || params.height != childSize;
                            params.width = childSize;
                            params.height = childSize;
                        }
                        if (changed) ratingContainer.requestLayout();
                    }
                }
            });


            // One LayoutParams object with weight 1 is shared by all ten stars. When the layout
            // listener resizes one child's params, the new size applies to every star.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            for (int i = 0; i < 10; i++) {
                final StarView ratingView = new StarView(getActivity());
                // The tag holds a 1-based value, from 1 to 10, which the click listener reads back
                // as the rating.
                ratingView.setTag(i + 1);
                ratingView.setOnClickListener(mOnStarClickListener);
                ratingContainer.addView(ratingView, params);
            }

            // Colours the stars from the stored rating and sets the rating field to it.
            setRating(program.getRating());

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.rating_dialog_title)
                    .setView(view)
                    .setPositiveButton(R.string.rating_dialog_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The rating passed in is the field's value at the moment Send is
                            // tapped.
                            new SendScheduleRatingTask(getActivity(), rating, scheduleId) {
                                @Override
                                protected void onPostExecute(RequestResult result) {
                                    super.onPostExecute(result);

                                    // Any status other than OK leaves the stored rating unchanged
                                    // and does not call the listener.
                                    if (result.getStatus() == RequestResult.Status.OK) {
                                        // Gets a fresh helper, because the one used to build the
                                        // dialog was released long before the task finished.
                                        final SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                        try {
                                            final ProgramModel program = helper.getProgramsDAO().queryForId(ScheduleRatingDialogFragment.this.scheduleId);
                                            program.setRating(ScheduleRatingDialogFragment.this.rating);
                                            helper.getProgramsDAO().update(program);
                                            if (listener != null) listener.onSuccess(ScheduleRatingDialogFragment.this.rating);
                                        } finally {
                                            if (helper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                    }

                                }
                            }.execute();
                        }
                    })
                    .setNegativeButton(R.string.rating_dialog_cancel, null)
                    .create();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Stars whose index is below rating use the active colour. For example, rating 3 makes
     * children 0, 1 and 2 active and 3 through 9 inactive, and rating 0 makes all of them
     * inactive.
     */
    private void setRating(int rating) {
        this.rating = rating;
        final int childCount = ratingContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((StarView) ratingContainer.getChildAt(i)).setColor(rating > i ? ratingActiveColor : ratingInActiveColor);
        }
        ratingContainer.requestLayout();
    }

    private View.OnClickListener mOnStarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is 1-based, so tapping the first star sets the rating to 1.
            final int index = (Integer) view.getTag();
            setRating(index);
        }
    };

    /**
     * Called with the sent value only after the server reports OK and the local record has been
     * updated.
     */
    public interface OnRatingSentListener {
        void onSuccess(int rating);
    }
}
