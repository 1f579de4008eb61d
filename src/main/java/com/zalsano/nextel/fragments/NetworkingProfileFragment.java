/*
 * Shows a networking user's profile from the local database: photo, name, company, position,
 * sector, expertise, contact rows, score and social links. On the signed-in user's own profile it
 * also lets them edit it, link or unlink social accounts, or reset linked accounts. The host calls
 * setUserId or setMessage, and optionally setData, before onActivityCreated runs.
 * onActivityCreated either loads that user or resolves the author of a message, then getUserData
 * picks the user and updateFields fills the views. Link, unlink, reset and edit all finish in a
 * LinkAccountTask or an activity result that calls getUserData again to redraw.
 */
package com.zalsano.nextel.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.activities.NetworkingChatActivity;
import com.zalsano.nextel.activities.NetworkingRegisterActivity;
import com.zalsano.nextel.activities.NetworkingRegisterPrivateActivity;
import com.zalsano.nextel.activities.SendInviteActivity;
import com.zalsano.nextel.activities.WebViewOauthActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.googlelogin.GoogleRestLoginActivity;
import com.zalsano.nextel.googlelogin.model.GoogleAccountCredentials;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMOtherModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.tasks.LinkAccountTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.CircularImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Also used as the intent extra key that carries the account request code to
     * WebViewOauthActivity in attachAccount.
     */
    public static final String TAG = "user_info";

    /**
     * Request codes for startActivityForResult. The four social codes also select the account in
     * attachAccount and detachAccount, and onActivityResult maps them to LinkAccountTask types.
     */
    public static final int REQUEST_EDIT = 100;
    public static final int REQUEST_LINKEDIN = 111;
    public static final int REQUEST_TWITTER = 222;
    public static final int REQUEST_FACEBOOK = 333;
    public static final int REQUEST_GOOGLE = 444;

    /**
     * Bundle keys for onSaveInstanceState and its restore in onActivityCreated; USER_ID_KEY is
     * also the extra name passed to the chat activity.
     */
    private static final String USER_ID_KEY = "user_id"; // user id to show
    private static final String MSG_ID_KEY = "message_id"; // message id for show ur message and user data
    private static final String MSG_TYPE_KEY = "message_type";

    /**
     * -1 means the fragment was not opened from a message, so onActivityCreated loads userId
     * directly; a messageType of 2 selects the "other" message table.
     */
    private int messageId = -1;
    private int messageType = -1;

    /**
     * Names of the device's "com.google" accounts, filled in onActivityCreated and offered as
     * choices in googleLoginWithREST; stays null if reading accounts throws.
     */
    private String[] mExistedAccounts;

    /**
     * Id of the signed-in user, parsed from ensureSelfUserExist; -1 means no such user. Comparing
     * it with the shown user's id switches between own-profile and other-profile mode.
     */
    private int myUserId = -1;
    /**
     * Read from the database in onActivityCreated and applied to the clickable detail rows
     * (location, website, phone).
     */
    private int interactiveTextColor;

    /**
     * Refresh of networking users, created only when the shown profile is the signed-in user's
     * own.
     */
    private DiffUpdateTask task;

    /**
     * User row last loaded by updateFields; the location click and editAcc read from it.
     */
    private MMUserModel model;

    private TextView tvReactOp;

    private Button btEditAcc;
    private Button btResetAcc;

    /**
     * Social profile URLs copied from the model; an empty value means that account is not linked.
     * They decide which logos, link buttons and unlink buttons are shown, and socialClick opens
     * them.
     */
    private String googleUrl;
    private String twitterUrl;
    private String linkedinUrl;
    private String facebookUrl;

    private ImageView ivGoogleLogo;
    private ImageView ivTwitterLogo;
    private ImageView ivLinkedinLogo;
    private ImageView ivFacebookLogo;

    /**
     * Rows for company, position, sector and expertise; onCreateView hides their arrow and sets
     * their icon.
     */
    private View companyView;
    private View positionView;
    private View sectorView;
    private View expertiseView;
    private View headerDivider;

    /**
     * Buttons that start linking an account; updateFields shows each one only while its URL is
     * empty.
     */
    private ImageView linkedin;
    private ImageView twitter;
    private ImageView facebook;
    private ImageView google;

    private Button mChat;
    private Button invite;

    private LinearLayout header;
    private LayoutInflater inflater;
    private CircularImageView image;
    private LinearLayout socialsContainer;
    private LinearLayout connectedSocials;

    private TextView name;
    private TextView scoreView;
    private TextView company;
    private TextView position;
    private TextView sector;
    private TextView expertise;
    /**
     * Contact values copied from the model. They become detail rows, and the click handlers use
     * them to dial or open a site.
     */
    private String address;
    private String phone;
    private String email;
    private ViewGroup itemsContainer;
    private String webSite;
    private String location;
    private String locationInteractive;

    /**
     * Score of the shown user relative to myUserId, formatted into scoreView with scorePattern.
     */
    private int score = -1;
    /**
     * Guards the DiffUpdateTask callback. onDestroy clears it so a result arriving after
     * destruction does not touch the views.
     */
    private boolean isTaskRun = false;
    private boolean isScoreEnabled = false;
    private boolean hideHeaderDivider = false;

    /**
     * Set by the answer to the dialog in attachAccount and forwarded to LinkAccountTask.setRewrite
     * when the login activity returns.
     */
    private boolean rewriteAccount;
    /**
     * -1 means no user was given; getUserData does nothing in that case.
     */
    private int userId = -1;

    /**
     * Format string from R.string.invite_score, filled with the integer score in updateFields.
     */
    private String scorePattern;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the fragment for options-menu callbacks from its host.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters.
        View rootView = inflater.inflate(R.layout.networking_profile, container, false);
        header = (LinearLayout) rootView.findViewById(R.id.header);
        headerDivider = rootView.findViewById(R.id.header_divider);
        image = (CircularImageView) rootView.findViewById(R.id.image);
        name = (TextView) rootView.findViewById(R.id.title);
        scoreView = (TextView) rootView.findViewById(R.id.score);
        // The four detail rows share inner ids (arrow, text, icon), so each lookup runs on the row
        // view rather than on the root. The arrow is hidden because these rows take no clicks.
        companyView = rootView.findViewById(R.id.company);
        companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
        company = (TextView) companyView.findViewById(R.id.text);
        ((ImageView) companyView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_company_white));
        positionView = rootView.findViewById(R.id.position);
        positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
        position = (TextView) positionView.findViewById(R.id.text);
        ((ImageView) positionView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_position_white));
        sectorView = rootView.findViewById(R.id.sector);
        sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
        sector = (TextView) sectorView.findViewById(R.id.text);
        ((ImageView) sectorView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_sector_white));
        expertiseView = rootView.findViewById(R.id.expertise);
        expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
        expertise = (TextView) expertiseView.findViewById(R.id.text);
        ((ImageView) expertiseView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_expertise_white));
        tvReactOp = (TextView) rootView.findViewById(R.id.user_react_op);
        socialsContainer = (LinearLayout) rootView.findViewById(R.id.user_socials_container);
        // The logos inside user_socials open profile URLs through socialClick, while the separate
        // button_* views link accounts through this fragment's onClick.
        View socialView = rootView.findViewById(R.id.user_socials);
        ivTwitterLogo = (ImageView) socialView.findViewById(R.id.twitter);
        ivLinkedinLogo = (ImageView) socialView.findViewById(R.id.linkedin);
        ivFacebookLogo = (ImageView) socialView.findViewById(R.id.facebook);
        ivGoogleLogo = (ImageView) socialView.findViewById(R.id.google);
        btEditAcc = (Button) rootView.findViewById(R.id.button_edit_acc);
        linkedin = (ImageView) rootView.findViewById(R.id.button_linkedin);
        twitter = (ImageView) rootView.findViewById(R.id.button_twitter);
        facebook = (ImageView) rootView.findViewById(R.id.button_facebook);
        google = (ImageView) rootView.findViewById(R.id.button_google);
        connectedSocials = (LinearLayout) rootView.findViewById(R.id.connected_socials);
        mChat = (Button) rootView.findViewById(R.id.networking_profile_chat);
        // onClickListener is a field initialised at construction, so it is already set when the
        // view is created.
        mChat.setOnClickListener(onClickListener);
        invite = (Button) rootView.findViewById(R.id.invite);
        invite.setOnClickListener(onClickListener);
        btEditAcc.setTextColor(getResources().getColor(R.color.black));
        btResetAcc = (Button) rootView.findViewById(R.id.button_reset_acc);
        itemsContainer = (ViewGroup) rootView.findViewById(R.id.items_container);
        ivTwitterLogo.setOnClickListener(socialClick);
        ivLinkedinLogo.setOnClickListener(socialClick);
        ivFacebookLogo.setOnClickListener(socialClick);
        ivGoogleLogo.setOnClickListener(socialClick);
        linkedin.setOnClickListener(this);
        twitter.setOnClickListener(this);
        facebook.setOnClickListener(this);
        google.setOnClickListener(this);
        // The unlink buttons are not kept in fields; updateFields looks them up by id again to set
        // their visibility.
        for (int unlink : new int[]{R.id.button_unlinkedin, R.id.button_untwitter, R.id.button_unfacebook, R.id.button_ungoogle}) {
            rootView.findViewById(unlink).setOnClickListener(this);
        }
        btResetAcc.setOnClickListener(this);
        btEditAcc.setOnClickListener(this);

        return rootView;
    }

    /**
     * Returns this so it can be chained after construction. It only affects the next getUserData
     * run, which reads the flag to drop the header divider and padding.
     */
    public NetworkingProfileFragment setData(boolean hideHeaderDivider) {
        this.hideHeaderDivider = hideHeaderDivider;

        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initDetailsButton needs inflater and updateFields needs scorePattern. Both must be set
        // before getUserData runs further down in this method.
        inflater = LayoutInflater.from(getActivity());

        scorePattern = getString(R.string.invite_score);

        ViewUtils.setDetailsHeaderImage(getActivity(), header);
        image.setBorderColor(Color.WHITE);
        image.setBorderWidth(LFUtils.getPixelsFromDp(getActivity(), 2));
        SQLiteDataHelper dbHelper = getHelperInternal();

        try {
            // The app configuration is stored as the row with id 0; it gives the score switch and
            // the interactive text color.
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            isScoreEnabled = config.isScoreEnabled();
            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);

            // Restored values take precedence over those set earlier through setUserId or
            // setMessage.
            if (savedInstanceState != null) {
                userId = savedInstanceState.getInt(USER_ID_KEY);
                messageId = savedInstanceState.getInt(MSG_ID_KEY);
                messageType = savedInstanceState.getInt(MSG_TYPE_KEY);
            }
            if (messageId == -1) {
                getUserData();
            } else {
                // Type 2 messages come from the "other" table, and only their foreign author name
                // is shown. No user row is loaded, so the details and buttons keep their layout
                // state.
                if (messageType == 2) {
                    MMOtherModel twitterMessage = dbHelper.getMessageOtherDAO().queryForId(messageId);
                    name.setText(twitterMessage.getForeignauthor());
                } else {
                    MMmodel mbMessage = dbHelper.getMessageMbDAO().queryForId(messageId);
                    int authorId = mbMessage.getAuthorId();
                    // An author id of 0 means the message has no local user, so the foreign author
                    // name and the message image are shown. Otherwise the author becomes userId
                    // and the full profile is loaded.
                    if (authorId == 0) {
                        name.setText(mbMessage.getForeignauthor());
                        if (mbMessage.getImage() != null) {
                            AsyncImageLoader.displayImage(image, mbMessage.getImage().getId());
                        }
                    } else {
                        userId = authorId;
                        getUserData();
                    }
                }
            }
        } finally {
            // Releases the helper taken above, even when a query throws.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        try {
            // Any exception while reading accounts is only logged and leaves mExistedAccounts
            // null. googleLoginWithREST then starts the Google login without offering a choice of
            // accounts.
            Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
            mExistedAccounts = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                mExistedAccounts[i] = accounts[i].name;
            }
        } catch (Exception e) {
            Log.i("Exception", "Exception:" + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is not cancelled; clearing the flag only makes its onPostExecute skip the UI
        // work.
        if (task != null) {
            isTaskRun = false;
        }
    }

    /**
     * Returns 0 before the view exists or after it is released.
     */
    public int getHeaderHeight() {
        return header != null ? header.getHeight() : 0;
    }

    /**
     * Does nothing without a user id or an attached activity. For another user it fills the views
     * at once from cached rows. For the signed-in user it first runs a networking-users refresh
     * and fills the views when that finishes.
     */
    private void getUserData() {
        if (userId != -1 && getActivity() != null) {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
                // ensureSelfUserExist returns the id as a string; Integer.valueOf throws if that
                // string is not numeric.
                myUserId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));

                score = dbHelper.getPreparedQueries().getScoreForOneUser(userId, myUserId);

                // Invite shows only when invitations are enabled, a signed-in user exists and the
                // profile belongs to someone else. With myUserId 5, userId 9 shows it; userId 5 or
                // myUserId -1 hides it.
                invite.setVisibility((config.isNetworkingInvitationsEnabled() && myUserId != -1 && myUserId != userId) ? View.VISIBLE : View.GONE);

                if (hideHeaderDivider) {
                    headerDivider.setVisibility(View.GONE);
                    header.setPadding(0, 0, 0, 0);
                }

                // Own profile: the progress bar stays visible until the refresh completes, and the
                // fields are then read from the refreshed row.
                if (myUserId == userId) {
                    isTaskRun = true;
                    ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
                    task = new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NETWORKING_USERS) {
                        @Override
                        protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
                            super.onPostExecute(result);
                            // Skips the UI work if onDestroy cleared the flag or the fragment has
                            // no activity any more.
                            if (isTaskRun && NetworkingProfileFragment.this.getActivity() != null) {
                                ((BaseActivity) NetworkingProfileFragment.this.getActivity()).updateProgressBarVisibility(false);

                                updateFields(myUserId);
                            }
                        }
                    };
                    task.execute();
                } else {
                    updateFields(userId);
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    private void updateFields(int userId) {
        // initDetailsButton appends rows, so the container is cleared first; otherwise each
        // refresh would add the same rows again.
        itemsContainer.removeAllViews();
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            model = dbHelper.getMMUserDAO().queryForId(userId);
            // For an unknown id it returns here, leaving the container empty and the other views
            // as they were.
            if (model == null) return;

            // The linked location entity's title becomes the clickable location row; it is empty
            // when there is no entity, and then that row is not added.
            locationInteractive = model.getLocationId() != null ? model.getLocationId().getTitle() : "";
            location = model.getLocation();
            webSite = model.getWebSite().replaceAll("https?://", "");
            phone = model.getPhone();
            address = model.getAddress();

            AsyncImageLoader.displayImage(image, model.getImage());
            name.setText(model.getCurrentName());
            email = model.getEmail();
            company.setText(model.getCompany());
            position.setText(model.getPosition());
            sector.setText(model.getSector());
            expertise.setText(model.getExpertise());

            //socials accounts
            linkedinUrl = model.getLinkedInUrl();
            twitterUrl = model.getTwitterUrl();
            facebookUrl = model.getFacebookUrl();
            googleUrl = model.getGooglePlusUrl();

            // ViewUtils.setVisible receives each row's text, or a fixed non-empty string when
            // userId is -1.
            ViewUtils.setVisible(companyView, userId != -1 ? company.getText().toString() : "setVisible");
            ViewUtils.setVisible(positionView, userId != -1 ? position.getText().toString() : "setVisible");
            ViewUtils.setVisible(sectorView, userId != -1 ? sector.getText().toString() : "setVisible");
            ViewUtils.setVisible(expertiseView, userId != -1 ? expertise.getText().toString() : "setVisible");

            // When opened from a message whose parent is above 0, the parent message is shown as
            // the post being reacted to, with its author name falling back to the foreign author.
            // An author "guest" with text "Hi" gives "@guest\nHi".
            if (messageId != -1) {
                MMmodel current = dbHelper.getMessageMbDAO().queryForId(messageId);
                int parentMsgId = current.getParentMessageId();
                if (parentMsgId > 0) {
                    MMmodel parentMsg = dbHelper.getMessageMbDAO().queryForId(parentMsgId);
                    String s = !TextUtils.isEmpty(parentMsg.getAuthorname()) ? parentMsg.getAuthorname() : parentMsg.getForeignauthor();
                    tvReactOp.setText(String.format("@%s\n%s", s, parentMsg.getText()));
                }
                // The quote block's parent shows only when tvReactOp holds text; with no parent
                // message the text is left unchanged.
                ViewUtils.setVisible((View) tvReactOp.getParent(), tvReactOp.getText().toString());
            }

            // The logo row is hidden when all four URLs are empty; otherwise each logo shows only
            // if its own URL is set.
            if (TextUtils.isEmpty(twitterUrl)
                    && TextUtils.isEmpty(linkedinUrl)
                    && TextUtils.isEmpty(facebookUrl)
                    && TextUtils.isEmpty(googleUrl)) {
                socialsContainer.setVisibility(View.GONE);
            } else {
                socialsContainer.setVisibility(View.VISIBLE);
                ivTwitterLogo.setVisibility(!TextUtils.isEmpty(twitterUrl) ? View.VISIBLE : View.GONE);
                ivLinkedinLogo.setVisibility(!TextUtils.isEmpty(linkedinUrl) ? View.VISIBLE : View.GONE);
                ivFacebookLogo.setVisibility(!TextUtils.isEmpty(facebookUrl) ? View.VISIBLE : View.GONE);
                ivGoogleLogo.setVisibility(!TextUtils.isEmpty(googleUrl) ? View.VISIBLE : View.GONE);
            }

            // connect social accounts
            if (userId == myUserId && myUserId != -1) {
                btEditAcc.setVisibility(View.VISIBLE);
                mChat.setVisibility(View.GONE);
                invite.setVisibility(View.GONE);

                // The link/unlink form appears only when not opened from a message, and it
                // replaces the logo row.
                if (messageId == -1) { // connect/disconnect social account form
                    socialsContainer.setVisibility(View.GONE);
                    // connectedSocials stays visible while at least one of the four accounts is
                    // unlinked and hides once all four are linked.
                    connectedSocials.setVisibility((TextUtils.isEmpty(twitterUrl) || TextUtils.isEmpty(linkedinUrl) || TextUtils.isEmpty(facebookUrl) || TextUtils.isEmpty(googleUrl)) ?
                            View.VISIBLE : View.GONE);

                    // The local user row with id 0 holds the user code. An empty code or "0" adds
                    // no key row; otherwise the key row gets a divider if any later detail row
                    // will be non-empty.
                    String code = dbHelper.getUsersDAO().queryForId(0).getUserCode();
                    if (!TextUtils.isEmpty(code) && !code.equals("0")) {
                        initDetailsButton(code, -1, false, R.drawable.ic_key, null, isVisible(locationInteractive) || isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(location));
                    }
                    btEditAcc.setVisibility(View.VISIBLE);

                    // Each link button shows only while its account is unlinked, the reverse of
                    // the unlink buttons below.
                    if (TextUtils.isEmpty(linkedinUrl)) {
                        linkedin.setVisibility(View.VISIBLE);
                    } else {
                        linkedin.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(twitterUrl)) {
                        twitter.setVisibility(View.VISIBLE);
                    } else {
                        twitter.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(facebookUrl)) {
                        facebook.setVisibility(View.VISIBLE);
                    } else {
                        facebook.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(googleUrl)) {
                        google.setVisibility(View.VISIBLE);
                    } else {
                        google.setVisibility(View.GONE);
                    }
                    // An unlink button shows for each linked account.
                    getView().findViewById(R.id.button_unlinkedin).setVisibility(TextUtils.isEmpty(linkedinUrl) ? View.GONE : View.VISIBLE);
                    getView().findViewById(R.id.button_untwitter).setVisibility(TextUtils.isEmpty(twitterUrl) ? View.GONE : View.VISIBLE);
                    getView().findViewById(R.id.button_unfacebook).setVisibility(TextUtils.isEmpty(facebookUrl) ? View.GONE : View.VISIBLE);
                    getView().findViewById(R.id.button_ungoogle).setVisibility(TextUtils.isEmpty(googleUrl) ? View.GONE : View.VISIBLE);

                    // Copies the LinkedIn id and name from the networking user record into local
                    // user row 0, so that row follows the latest data on every refresh.
                    String linkedInId = model.getLinkedInId();
                    String linkedInFullname = model.getLinkedInFullName();
                    UserModel me = dbHelper.getUsersDAO().queryForId(0);
                    me.setLinkedInId(linkedInId);
                    me.setLinkedInName(linkedInFullname);
                    dbHelper.getUsersDAO().createOrUpdate(me);

                } else {
                    // From a message, the logo row uses the same rule as above, with each logo
                    // shown only if its URL is set.
                    if (TextUtils.isEmpty(twitterUrl)
                            && TextUtils.isEmpty(linkedinUrl)
                            && TextUtils.isEmpty(facebookUrl)
                            && TextUtils.isEmpty(googleUrl)) {
                        socialsContainer.setVisibility(View.GONE);
                    } else {
                        socialsContainer.setVisibility(View.VISIBLE);
                        ivTwitterLogo.setVisibility(!TextUtils.isEmpty(twitterUrl) ? View.VISIBLE : View.GONE);
                        ivLinkedinLogo.setVisibility(!TextUtils.isEmpty(linkedinUrl) ? View.VISIBLE : View.GONE);
                        ivFacebookLogo.setVisibility(!TextUtils.isEmpty(facebookUrl) ? View.VISIBLE : View.GONE);
                        ivGoogleLogo.setVisibility(!TextUtils.isEmpty(googleUrl) ? View.VISIBLE : View.GONE);
                    }
                }
            } else {
                // Another user: chat shows only when a signed-in user exists (the id is not "-1")
                // and the shown userId is not 0.
                mChat.setVisibility(!"-1".equals(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO())) && userId != 0 ? View.VISIBLE : View.GONE);
            }

            // Rows are appended in a fixed order: location, website, phone, address, plain
            // location. Each gets a divider only if a later row will be non-empty. With only
            // website and address set, website gets a divider and address does not.
            initDetailsButton(locationInteractive, R.id.location, true, R.drawable.ic_map, onClickListener, isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(location));
            initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address) || isVisible(location));
            initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address) || isVisible(location));
            initDetailsButton(address, -1, false, R.drawable.ic_address, null, isVisible(location));
            initDetailsButton(location, -1, false, R.drawable.ic_map, null, false);

            // The text is formatted even when hidden. It shows only with scores enabled, a
            // signed-in user, and a profile belonging to someone else.
            scoreView.setText(String.format(scorePattern, score));
            scoreView.setVisibility(isScoreEnabled && myUserId != userId && myUserId != -1 ? View.VISIBLE : View.GONE);

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Detail rows receive these ids from initDetailsButton's setId, so their clicks land here. The
     * location row exists only when the location entity is non-null, and that keeps the
     * getLocationId call below from seeing null.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;

                case R.id.location:
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocationId().getId());
                    break;

                case R.id.networking_profile_chat:
                    Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
                    // The chat receives the shown userId and the title extra from the host
                    // activity's intent.
                    intent.putExtra(USER_ID_KEY, userId);
                    intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
                    startActivity(intent);
                    break;

                case R.id.invite:
                    // The author id is sent as a string and the invited id as an int.
                    startActivity(new Intent(getActivity(), SendInviteActivity.class).putExtra("authorId", String.valueOf(myUserId)).putExtra("invitedId", userId));
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three ids survive recreation; hideHeaderDivider and the loaded model are
        // rebuilt from them.
        outState.putInt(USER_ID_KEY, userId);
        outState.putInt(MSG_ID_KEY, messageId);
        outState.putInt(MSG_TYPE_KEY, messageType);
    }

    /**
     * Asks whether the account should overwrite profile data. Both answers start the login; they
     * differ only in rewriteAccount. The intent carries the account code under TAG.
     */
    private void attachAccount(final int account) {
        final Intent i = new Intent(getActivity(), WebViewOauthActivity.class);
        i.putExtra(TAG, account);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mb_rewrite_acc_dialog_title);
        builder.setMessage(R.string.mb_rewrite_profile_dialog_text);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rewriteAccount = true;
                startLoginActivity(i, account);
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rewriteAccount = false;
                startLoginActivity(i, account);
            }
        });
        builder.show();
    }

    private void startLoginActivity(Intent intent, int account) {
        // Without a network only a toast is shown. Google goes through a REST login with an
        // account picker; the others go through the WebView OAuth activity, whose request code is
        // the account code.
        if (!Network.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            if (account == REQUEST_GOOGLE) {
                googleLoginWithREST();
            } else {
                startActivityForResult(intent, account);
            }
        }
    }

    private void googleLoginWithREST() {
        // With known device accounts, a picker lets the user take one of them or choose another.
        // Otherwise the login starts with no preset email.
        if (mExistedAccounts != null && mExistedAccounts.length > 0) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.googlelogin_title_peek_account)
                    .setItems(mExistedAccounts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startGoogleLogin(mExistedAccounts[which]);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.googlelogin_choose_other_account, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startGoogleLogin(null);
                        }
                    })
                    .create();
            dialog.show();
        } else {
            startGoogleLogin(null);
        }
    }

    /**
     * A non-null email is passed as "prompt_email" to preset the login. The action bar color comes
     * from the host, which must be a BaseActivity for the cast. The result returns under
     * REQUEST_GOOGLE.
     */
    private void startGoogleLogin(@Nullable String optEsmail) {
        Intent i = new Intent(getActivity(), GoogleRestLoginActivity.class);
        if (optEsmail != null) {
            i.putExtra("prompt_email", optEsmail);
        }
        i.putExtra("title"
                , getResources().getString(R.string.googlelogin_activity_title));
        i.putExtra("ab_color"
                , ((BaseActivity) getActivity()).getActionBarBgColor());
        i.putExtra("top_bar_color", 0x2D);
        startActivityForResult(i, REQUEST_GOOGLE);
    }

    private void detachAccount(final int account) {
        // The display name is used only in the confirmation text; an unknown code leaves it empty.
        String socialName = "";
        switch (account) {
            case REQUEST_TWITTER:
                socialName = getString(R.string.share_twitter);
                break;
            case REQUEST_LINKEDIN:
                socialName = getString(R.string.share_linkedin);
                break;
            case REQUEST_FACEBOOK:
                socialName = getString(R.string.share_facebook);
                break;
            case REQUEST_GOOGLE:
                socialName = getString(R.string.share_google);
                break;

            default:
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mb_delete_social_acc_dialog_text, socialName));
        builder.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, an unlink task (linkTo false) runs for the chosen account, and the
                // profile is reloaded when it finishes. Cancel only closes the dialog.
                LinkAccountTask task = new LinkAccountTask(getActivity()) {
                    @Override
                    protected void onPostExecute(RequestResult requestResult) {
                        super.onPostExecute(requestResult);
                        getUserData();
                    }
                };
                task.setLinkTo(false);
                switch (account) {
                    case REQUEST_TWITTER:
                        task.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;

                    case REQUEST_LINKEDIN:
                        task.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;

                    case REQUEST_FACEBOOK:
                        task.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;
                    case REQUEST_GOOGLE:
                        task.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                        break;

                    default:
                        break;
                }
                task.execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Runs the RESET task with no confirmation and reloads the profile when it completes.
     */
    private void resetAcc() {
        LinkAccountTask task = new LinkAccountTask(getActivity()) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                getUserData();
            }
        };
        task.setTaskType(LinkAccountTask.TaskType.RESET);
        task.execute();
    }

    private void editAcc() {
        // Uses the first config row. An empty external login URL opens the standard registration
        // screen; otherwise the private one opens. Either opens in update mode, prefilled from the
        // values on screen.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            ConfigModel config = dbHelper.getConfigDAO().queryForAll().get(0);
            Intent i;
            if (TextUtils.isEmpty(config.getExternalLoginUrl())) {
                i = new Intent(getActivity(), NetworkingRegisterActivity.class);
            } else {
                i = new Intent(getActivity(), NetworkingRegisterPrivateActivity.class);
            }
            i.putExtra("update", true);
            i.putExtra("name", name.getText());
            i.putExtra("email", email);
            i.putExtra("company", company.getText());
            i.putExtra("position", position.getText());
            // Reads the loaded model, so it needs a successful updateFields before the edit button
            // is pressed.
            i.putExtra("logo_id", model.getImageId());
            i.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivityForResult(i, REQUEST_EDIT);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, edits included, only shows the cancelled toast.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EDIT) {
                getUserData();
            } else {
                LinkAccountTask task = new LinkAccountTask(getActivity()) {
                    @Override
                    protected void onPostExecute(RequestResult result) {
                        super.onPostExecute(result);
                        getUserData();
                    }
                };
                String token = data.getStringExtra("token");

                task.setLinkTo(true);
                task.setAccessString(token);
                task.setRewrite(rewriteAccount);
                switch (requestCode) {
                    case REQUEST_TWITTER:
                        task.setTaskType(LinkAccountTask.TaskType.TWITTER);
                        break;

                    case REQUEST_LINKEDIN:
                        task.setTaskType(LinkAccountTask.TaskType.LINKEDIN);
                        break;

                    case REQUEST_FACEBOOK:
                        task.setTaskType(LinkAccountTask.TaskType.FACEBOOK);
                        break;

                    case REQUEST_GOOGLE:
                        // For Google the credentials arrive in the "google_creeds" extra. When
                        // they hold API tokens, their access token replaces the "token" extra.
                        GoogleAccountCredentials creeds = new GoogleAccountCredentials(data.getStringExtra("google_creeds"));
                        if (creeds != null && creeds.getApiTokens() != null) {
                            token = creeds.getApiTokens().getAccessToken();
                            task.setAccessString(token);
                        }

                        task.setTaskType(LinkAccountTask.TaskType.GOOGLE);
                        break;
                }
                task.execute();
            }
        } else {
            Toast.makeText(getActivity(), R.string.operation_canceled, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must be called before onActivityCreated; a saved instance state replaces this value on
     * recreation.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Switches the fragment to message mode; messageType 2 reads the "other" message table, and
     * any other value reads the main one.
     */
    public void setMessage(int messageId, int messageType) {
        this.messageId = messageId;
        this.messageType = messageType;
    }

    @Override
    public void onClick(View v) {
        // Each account has a link button and an unlink button, both passing the same request code
        // so the attach and detach flows stay paired.
        switch (v.getId()) {
            case R.id.button_edit_acc:
                editAcc();
                break;

            case R.id.button_linkedin:
                attachAccount(REQUEST_LINKEDIN);
                break;
            case R.id.button_unlinkedin:
                detachAccount(REQUEST_LINKEDIN);
                break;

            case R.id.button_twitter:
                attachAccount(REQUEST_TWITTER);
                break;
            case R.id.button_untwitter:
                detachAccount(REQUEST_TWITTER);
                break;
            case R.id.button_facebook:
                attachAccount(REQUEST_FACEBOOK);
                break;
            case R.id.button_unfacebook:
                detachAccount(REQUEST_FACEBOOK);
                break;
            case R.id.button_google:
                attachAccount(REQUEST_GOOGLE);
                break;
            case R.id.button_ungoogle:
                detachAccount(REQUEST_GOOGLE);
                break;
            case R.id.button_reset_acc:
                resetAcc();
                break;
        }

    }

    /**
     * Opens the chosen profile URL in whatever app handles it. Logos are visible only when their
     * URL is non-empty.
     */
    View.OnClickListener socialClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            switch (v.getId()) {
                case R.id.twitter:
                    i.setData(Uri.parse(twitterUrl));
                    break;
                case R.id.linkedin:
                    i.setData(Uri.parse(linkedinUrl));
                    break;
                case R.id.facebook:
                    i.setData(Uri.parse(facebookUrl));
                    break;
                case R.id.google:
                    i.setData(Uri.parse(googleUrl));
                    break;
            }

            startActivity(i);

        }
    };

    /**
     * Adds nothing for empty text. An id other than -1 replaces the text view's layout id, so a
     * shared listener can tell the rows apart. Interactive rows use the configured color, the
     * others black, and the divider goes after the row.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveTextColor, int imageResource, View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);
            TextView textView = ((TextView) view.findViewById(R.id.text));
            textView.setText(text);
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (useInteractiveTextColor) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(view);
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * Uses the full-width divider layout when full is true and the inset one otherwise; this
     * fragment passes false.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * True when the text is non-empty, which is the same test initDetailsButton uses to decide
     * whether to add a row.
     */
    private boolean isVisible(String s) {
        return !TextUtils.isEmpty(s);
    }
}
