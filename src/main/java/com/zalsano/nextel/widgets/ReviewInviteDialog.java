/*
 * Dialog that loads one networking invitation from the local database and lets the current user
 * accept or decline it. Construction checks that the context is a listener, then shows the dialog.
 * Because show calls onCreate the first time, the query runs inside the constructor, using the
 * invitation id set just before. onCreate fills the name, photo, detail rows, score and date from
 * a single cursor row and wires the yes and no buttons. A button starts a background task after a
 * network check. On success the task notifies the hosting activity and closes the dialog.
 */
package com.zalsano.nextel.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.ReviewInviteTask;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ReviewInviteDialog extends ProgressDialog {


    /**
     * Projection passed to the invitations query; the code reads its fields back by these column
     * names, so renaming one here breaks the matching getColumnIndex lookup.
     */
    private final String COLUMNS[] = {
            "I._id",
            "M.title",
            "startTime",
            "endTime",
            "rating",
            "position",
            "company",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "U._id",
            "image",
            "sector",
            "expertise"
    };

    private CircularImageView image;

    private TextView titleView;
    private TextView score;

    private LinearLayout companyView;
    private LinearLayout positionView;
    private LinearLayout sectorView;
    private LinearLayout expertiseView;


    /**
     * Both patterns are read from resources in onCreate before any text is formatted.
     */
    private String scorePattern;
    private String datePattern;

    /**
     * The hosting context itself, cast in init; it is told to refresh after a successful review.
     */
    private UpdateInvitationsListener reviewListener;

    private int invitationId;
    /**
     * Resolved in onCreate and passed to the review task, so it is set before either button can be
     * pressed.
     */
    private int currentUserId;

    /**
     * The context must implement UpdateInvitationsListener and must also be an Activity, because
     * init casts it to Activity to measure the window.
     */
    public ReviewInviteDialog(Context context, int invitationId) {
        super(context);
        init(context, invitationId);
    }

    private void init(final Context context, int invitationId) {
        if (!(context instanceof UpdateInvitationsListener)) {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        this.reviewListener = (UpdateInvitationsListener) context;

        // Assigned before show(), because show triggers onCreate, which queries by this id.
        this.invitationId = invitationId;
        show();

        // Window attributes are changed after show so they apply to the window that now exists.
        final Window window = getWindow();
        final WindowManager.LayoutParams WMLP = window.getAttributes();
        WMLP.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
        final int margin = (int) (context.getResources().getDimension(R.dimen.base_margin));
        // Screen width minus one margin on each side; for example 1080 px with a 16 px margin
        // gives a 1048 px wide dialog.
        WMLP.width = (int) ImageUtils.getXWindowSize((Activity) context) - (margin * 2);
        WMLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        WMLP.y = margin;
        window.setAttributes(WMLP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_invite_dialog);
        scorePattern = getContext().getString(R.string.invite_score);
        // The resource pattern is filled with a second pattern, giving one that takes three values
        // later: date, start time, end time.
        datePattern = String.format(getContext().getString(R.string.invite_for), "%s | %s - %s");

        ViewUtils.setDetailsHeaderImage(getContext(), findViewById(R.id.header));
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        sectorView = (LinearLayout) findViewById(R.id.sector);
        expertiseView = (LinearLayout) findViewById(R.id.expertise);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        Cursor cursor = null;

        try {
            // The config row with id 0 decides later whether the score is shown.
            final ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);
            // The self-user lookup returns a string id, which is parsed to an int here.
            currentUserId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
            cursor = dbHelper.getPreparedQueries().getInvitations(invitationId, currentUserId, COLUMNS);

            // With no matching row the views keep their layout defaults and the buttons get no
            // listener, so the dialog cannot send a reply.
            if (cursor.moveToFirst()) {
                final int dateIndex = cursor.getColumnIndex("startTime");
                final int endDateIndex = cursor.getColumnIndex("endTime");
                final int scoreIndex = cursor.getColumnIndex("rating");
                final int imageIndex = cursor.getColumnIndex("image");
                final int positionIndex = cursor.getColumnIndex("position");
                final int companyIndex = cursor.getColumnIndex("company");
                final int sectorIndex = cursor.getColumnIndex("sector");
                final int expertiseIndex = cursor.getColumnIndex("expertise");

                String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                final String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

                // Without a last name the stored full name is shown. Otherwise the name is built
                // as last name, comma, insertion, first name: "Berg", "van den", "Anna" gives
                // "Berg, van den Anna", and "Berg" alone gives "Berg".
                if (TextUtils.isEmpty(lastName)) {
                    titleView.setText(cursor.getString(cursor.getColumnIndex("full_name")));
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(lastName);
                    // The comma is added only when something follows it, so a lone last name has
                    // no trailing comma.
                    if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                        builder.append(", ");
                    }
                    if (!TextUtils.isEmpty(insertion)) {
                        builder.append(insertion).append(' ');
                    }
                    if (!TextUtils.isEmpty(firstName)) {
                        builder.append(firstName);
                    }

                    titleView.setText(builder.toString());
                }

                image.setBorderColor(Color.WHITE);
                image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
                // The image column holds an integer id, which is passed to the loader rather than
                // a path or URL.
                AsyncImageLoader.displayImage(image, cursor.getInt(imageIndex));

                final String company = cursor.getString(companyIndex);
                // Each detail row is shown only when its value is non-empty; the arrow is hidden
                // because these rows are display-only here.
                if (isVisible(company)) {
                    ((TextView) companyView.findViewById(R.id.text)).setText(company);
                    ((ImageView) companyView
                            .findViewById(R.id.icon))
                            .setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_company_white));
                    companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    companyView.setVisibility(View.VISIBLE);
                } else {
                    companyView.setVisibility(View.GONE);
                }

                final String position = cursor.getString(positionIndex);
                if (isVisible(position)) {
                    ((TextView) positionView.findViewById(R.id.text)).setText(position);
                    ((ImageView) positionView
                            .findViewById(R.id.icon))
                            .setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_position_white));
                    positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    positionView.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.GONE);
                }

                final String sector = cursor.getString(sectorIndex);
                if (isVisible(sector)) {
                    ((TextView) sectorView.findViewById(R.id.text)).setText(sector);
                    ((ImageView) sectorView
                            .findViewById(R.id.icon))
                            .setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_sector_white));
                    sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    sectorView.setVisibility(View.VISIBLE);
                } else {
                    sectorView.setVisibility(View.GONE);
                }

                final String expertise = cursor.getString(expertiseIndex);
                if (isVisible(expertise)) {
                    ((TextView) expertiseView.findViewById(R.id.text)).setText(expertise);
                    ((ImageView) expertiseView
                            .findViewById(R.id.icon))
                            .setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_expertise_white));
                    expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    expertiseView.setVisibility(View.VISIBLE);
                } else {
                    expertiseView.setVisibility(View.GONE);
                }

                score = (TextView) findViewById(R.id.score);
                // The rating is always written into the text, but config alone decides whether the
                // score is visible.
                score.setText(String.format(scorePattern, cursor.getInt(scoreIndex)));
                score.setVisibility(configModel.isScoreEnabled() ? View.VISIBLE : View.GONE);

                final String dirtyStartTime = cursor.getString(dateIndex);
                final String dirtyEndTime = cursor.getString(endDateIndex);


                Date pureStartTime, pureEndTime;
                // A parse or format failure is caught here, so the date text keeps its layout
                // default and the buttons below are still wired.
                try {
                    pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                    pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                    ((TextView) findViewById(R.id.date))
                            .setText(String.format(datePattern, DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                                    DateUtils.PROGRAMS_TO_TIME.format(pureStartTime),
                                    DateUtils.PROGRAMS_TO_TIME.format(pureEndTime)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                findViewById(R.id.yes).setOnClickListener(onClickListener);
                findViewById(R.id.no).setOnClickListener(onClickListener);
            }
        } finally {
            // Runs even when a query throws, so the cursor is closed and the helper released on
            // every path.
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share one listener; the view id decides between accept and decline.
            switch (v.getId()) {
                case R.id.yes:
                    reviewInvite(true);
                    break;
                case R.id.no:
                    reviewInvite(false);
                    break;
            }
        }
    };

    private void reviewInvite(boolean isAccepted) {
        // Without a network only a short toast appears, and the dialog stays open so the user can
        // try again.
        if (!Network.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getContext().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            final CustomProgressDialog progress = new CustomProgressDialog(getContext());
            // The progress dialog cannot be cancelled, so it stays up until onPostExecute
            // dismisses it.
            progress.setCancelable(false);
            new ReviewInviteTask(getContext(), invitationId, currentUserId, isAccepted) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // On success the host is told to refresh and this dialog closes. On failure it
                    // stays open, and either way a toast reports the result.
                    if (result) {
                        reviewListener.invitationsUpdated();
                        ReviewInviteDialog.this.dismiss();
                    }
                    Toast.makeText(getContext(),
                            getContext().getString(result ? R.string.send_review_invite_success : R.string.send_review_invite_error),
                            Toast.LENGTH_LONG).show();
                    progress.dismiss();
                }
            }.execute();
        }
    }

    /**
     * A detail row counts as visible when its value is neither null nor empty.
     */
    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * The host activity implements this to reload its invitation data after a review succeeds.
     */
    public interface UpdateInvitationsListener {
        void invitationsUpdated();
    }
}
