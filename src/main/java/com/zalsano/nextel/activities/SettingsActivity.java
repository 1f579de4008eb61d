/*
 * Builds a settings screen on a sliding flipper. The first page is a list whose header holds the
 * user group row, a push notification switch, a QR code section and a favorite devices title, and
 * whose rows are the favorite devices; a second page is used to pick a user group. Each section is
 * filled by its own AsyncTaskCompat that does the database and file work in doInBackground and
 * updates views in onPostExecute. Tasks kept in fields are cancelled by onBackPressed before the
 * activity finishes. The QR section runs in a chain: the local user row is loaded, then refreshed
 * from the network when one is available, then the image is decoded to the laid-out width. Launch
 * extras can open the group page directly and name an activity to start once a group is picked.
 */
package com.zalsano.nextel.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.SettingsDeviceAdapter;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ShowQRDialogFragment;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.tasks.GetNetworkingUserQRCodeTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.widgets.SlidingViewFlipper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity to represent settings screen.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Boolean intent extra. When true, the screen opens on the group page, Back finishes instead
     * of returning to the first page, picking a group finishes the activity, and onDestroy skips
     * the MainActivity relaunch.
     */
    public static final String ARG_START_FROM_USER_GROUP_SELECTION =
            "start_user_group_selection";
    /**
     * Simple class name of an activity to start after a group is picked. onCreate expands it to
     * <package>.activities.<name> inside this app's package, and reads it only when the flag above
     * is set.
     */
    public static final String ARG_ACTIVITY_TO_LAUNCH_ON_USER_GROUP_SELECTION =
            "activity_to_launch";
    /**
     * Optional Bundle extra that is copied into the intent for that follow-up activity.
     */
    public static final String ARG_EXTRAS_FOR_ACTIVITY_TO_LAUNCH =
            "extras_for_activity_to_launch";
    /**
     * String extra passed to ActivityUnits.sendGoogleAnalytics just before the follow-up activity
     * is started.
     */
    public static final String ARG_ANALYTICS_SCREEN_NAME_FOR_ACTVITY_TO_LAUNCH =
            "analytics_screen_name";

    private static final String TAG = "SettingsActivity";

    /**
     * Task fields are held so onBackPressed can cancel whatever is still pending. The items,
     * description, favorites, current user and icon tasks set their own field back to null in
     * onPostExecute.
     */
    private AsyncTaskCompat<Void, Void, Map<String, Object>> mSetUGItemsTask;
    private AsyncTaskCompat<Void, Void, Map<String, Object>> mSetUGDescriptionTask;
    private AsyncTaskCompat<Void, Void, List<DeviceModel>> mSetFavDevicesTask;
    private AsyncTaskCompat<Void, Void, UserModel> mSelectCurrUserTask;
    private AsyncTaskCompat<UserModel, Void, UserModel> mCheckUserForQRCodeTask;
    /**
     * Created inside the layout callback of showQRCodeForUser, once the QR container's width is
     * known.
     */
    private ShowQRIconTask mShowQRIconTask;

    /**
     * Opens the QR dialog only when a current user with a QR code has been loaded. The tag
     * QR_CODE_DIALOG is the one onBackPressed looks up to dismiss the dialog.
     */
    private View.OnClickListener mExpandQRListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentUser != null && mCurrentUser.hasQRCode()) {
                ShowQRDialogFragment fragment = ShowQRDialogFragment.newInstance( mCurrentUser.getQrCodeId());
                fragment.show(getSupportFragmentManager().beginTransaction(), "QR_CODE_DIALOG");
            }
        }
    };

    /**
     * User documents block in the list header, plus the divider above it. Both are hidden in
     * onCreate, and showQRCodeSection and hideQRCodeSection toggle them together.
     */
    private ViewGroup vUserDocumentsTopContainer;
    private View vUserDocsDivider;

    private SlidingViewFlipper vFlipper;
    private ListView vMainPageList;
    private TextView vTxtUserGroup;
    private View vUserGroupNosel;
    private View vFavDevicesTitle;
    private SwitchCompat vNotifSwitch;

    /**
     * Built in onCreate only when the screen is started for group selection with a non-empty
     * activity name. While it is null, a group click in selection mode just finishes.
     */
    private Intent mActivityToLaunchIntent;

    /**
     * Read by onBackPressed, the group click listener and onDestroy; set only in onCreate.
     */
    private boolean wasStartedForUserGroupSelection = false;

    /**
     * Set only from local user row 0, once it has loaded and its user ID is not "-1". The QR
     * section stays hidden until this is set.
     */
    private UserModel mCurrentUser;

    /**
     * Index returned by SettingsController.chargeChangesTracker at the end of onCreate. onDestroy
     * hands it back to checkSomethingChanged.
     */
    private int settingsChangesTriggerIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vFlipper = (SlidingViewFlipper) findViewById(R.id.main_flipper);
        vMainPageList = (ListView) findViewById(R.id.main_page_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header is inflated with the list as parent but not attached, then added as a header
        // view. Because the list has a header, ListView wraps any adapter set later in a
        // HeaderViewListAdapter, and the favorite removal handler unwraps it.
        ViewGroup vHeader = (ViewGroup) inflater.inflate(
                R.layout.activity_settings_main_page_header, vMainPageList, false );
        vMainPageList.addHeaderView( vHeader );
        vUserGroupNosel = vHeader.findViewById(R.id.txt_pref_user_group_not_selected);
        vTxtUserGroup = (TextView) vHeader.findViewById(R.id.txt_pref_user_group_name);
        vFavDevicesTitle = vHeader.findViewById(R.id.favorite_devices_title);


        //prepare and hide user docs section
        vUserDocsDivider = vHeader.findViewById(R.id.user_docs_upper_divider);
        vUserDocumentsTopContainer = (ViewGroup) vHeader.findViewById(R.id.user_docs_container);
        // The single QR item is added to the documents container now, while the container is still
        // hidden. Later steps then only toggle visibility.
        setQRCodeItemUI();
        vUserDocsDivider.setVisibility(View.GONE);
        vUserDocumentsTopContainer.setVisibility(View.GONE);

        //User group select (second page) button
        ((ViewGroup) vTxtUserGroup.getParent()).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Clicking anywhere on the user group row (the text view's parent) slides
                        // the flipper to the group page.
                        vFlipper.showNext( 1 );
                    }
                }
        );

        vNotifSwitch = (SwitchCompat) vHeader.findViewById( R.id.pref_notifications_switcher );
        vNotifSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        // Each toggle is written straight to SettingsController. The setChecked
                        // call further down can fire this listener as well, writing back the value
                        // it has just read.
                        SettingsController.getInstance().setPushNotificationEnabled(isChecked);
                    }
                }
        );

        // With a group already selected, both labels stay hidden until setUserGroupNameAsync
        // resolves the title. With no group selected, the "not selected" label shows at once.
        if ( SettingsController.getInstance().isUserGroupSelected() ) {
            vUserGroupNosel.setVisibility( View.GONE );
            vTxtUserGroup.setVisibility( View.GONE );
            // set text async to avoid ANR (even for such SELECT request)
            setUserGroupNameAsync( SettingsController.getInstance().getUserGroup() );
        } else {
            vUserGroupNosel.setVisibility( View.VISIBLE );
            vTxtUserGroup.setVisibility( View.GONE );
        }
        vNotifSwitch.setChecked( SettingsController.getInstance().isPushNotificationsEnabled() );

        //init sections
        setUserGroupItemsAsync();
        // Each section starts its own task, and none of them waits on another's result.
        setUserGroupDescriptionContentAsync();
        setFavoriteDevicesAsync();

        // When started for group selection, the screen jumps straight to page 1 and never loads
        // the current user, so the QR section stays hidden.
        if ( getIntent().getBooleanExtra( ARG_START_FROM_USER_GROUP_SELECTION, false ) ) {
            vFlipper.setDisplayedChild( 1 );
            wasStartedForUserGroupSelection = true;
            String activityName = getIntent().getStringExtra(
                    ARG_ACTIVITY_TO_LAUNCH_ON_USER_GROUP_SELECTION );
            if ( !TextUtils.isEmpty( activityName ) ) {
                // The component uses the app package for both parts. For package p and name Foo,
                // it becomes p with class p.activities.Foo.
                mActivityToLaunchIntent = new Intent();
                String packName = getPackageName();
                mActivityToLaunchIntent.setComponent(
                        new ComponentName( packName,
                                String.format("%1$s.activities.%2$s", packName, activityName) )
                );
                Bundle extrasForActivity = getIntent().getBundleExtra(
                        ARG_EXTRAS_FOR_ACTIVITY_TO_LAUNCH );
                if ( extrasForActivity != null ) {
                    mActivityToLaunchIntent.putExtras( extrasForActivity );
                }
            }
        } else {
            // Loads the local user for the QR section. This runs only when the screen was not
            // opened for group selection.
            mSelectCurrUserTask = new AsyncTaskCompat<Void, Void, UserModel>() {
                @Override
                protected UserModel doInBackground(final Void... params) {

                    SQLiteDataHelper dbHelper = OpenHelperManager
                            .getHelper(SettingsActivity.this, SQLiteDataHelper.class);

                    try {
                        RuntimeExceptionDao<UserModel, Integer> usersDAO = dbHelper.getUsersDAO();

                        // Row id 0 holds the local user. An empty row is created if it is missing,
                        // so the query below finds something.
                        if (usersDAO.queryForId(0) == null) {
                            UserModel user = new UserModel();
                            user.setId(0);
                            usersDAO.createOrUpdate(user);
                        }

                        UserModel currUser = usersDAO.queryForId(0);
                        // A user ID of "-1" is treated as no user: null is returned and the QR
                        // section stays hidden. Any exception also returns null.
                        if ("-1".equals(currUser.getUserID())) {
                            currUser = null;
                        }
                        return currUser;
                    } catch (Exception ex) {
                        return null;
                    } finally {
                        if(dbHelper != null){
                            // Released in finally, so a failed query still gives the helper back.
                            releaseHelperInternal();
                        }
                    }
                }

                @Override
                protected void onPostExecute(final UserModel currUser) {
                    mSelectCurrUserTask = null;
                    if (currUser != null) {
                        mCurrentUser = currUser;
                        // The QR lookup reads mCurrentUser, so it is started only after this task
                        // has set it.
                        setUserQRCodeAsync();
                    }
                }
            };
            mSelectCurrUserTask.safeExecute();
        }

        settingsChangesTriggerIndex = SettingsController.getInstance().chargeChangesTracker();
    }

    private void setUserQRCodeAsync() {
        // Shows the section in its loading state: progress visible, content hidden.
        showQRCodeSection();
        vUserDocumentsTopContainer.findViewById(R.id.user_documents_progress).setVisibility(View.VISIBLE);
        vUserDocumentsTopContainer.findViewById(R.id.user_documents_content).setVisibility(View.GONE);

        // When online, the server result decides what is shown, and a null result hides the
        // section. When offline, the locally stored user is used as it is.
        if (Network.isNetworkAvailable(this)) {
            mCheckUserForQRCodeTask = new GetNetworkingUserQRCodeTask(this) {
                @Override
                protected void onPostExecute(final UserModel user) {
                    if (user != null) {
                        showQRCodeForUser(user);
                    } else {
                        hideQRCodeSection();
                    }
                }
            };
            // The current user is passed to GetNetworkingUserQRCodeTask as its only parameter.
            mCheckUserForQRCodeTask.safeExecute(mCurrentUser);
        } else {
            showQRCodeForUser(mCurrentUser);
        }
    }

    private void setQRCodeItemUI() {
        // Inflates one clickable QR item into the documents content container. Clicking it runs
        // mExpandQRListener.
        LinearLayout itemsContainer = (LinearLayout) vUserDocumentsTopContainer.findViewById(R.id.user_documents_content);
        LayoutInflater inflater = LayoutInflater.from(this);
        View item = inflater.inflate(R.layout.activity_settings_qr_item, itemsContainer, false);
        item.setOnClickListener(mExpandQRListener);
        itemsContainer.addView(item, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void showQRCodeForUser(@NonNull final UserModel user) {
        // Without a QR code, the section is hidden. With one, the content replaces the progress
        // indicator, and decoding waits for the container's next layout pass.
        if (user.hasQRCode()) {
            vUserDocumentsTopContainer.findViewById(R.id.user_documents_progress).setVisibility(View.GONE);
            vUserDocumentsTopContainer.findViewById(R.id.user_documents_content).setVisibility(View.VISIBLE);
            final FrameLayout container = (FrameLayout) vUserDocumentsTopContainer.findViewById(R.id.settings_qr_container);
            // The container width is unknown before layout, so the height and the decode size are
            // both set in a global layout callback.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int w = container.getMeasuredWidth();
                    // assume QR is always square
                    container.getLayoutParams().height = w;
                    container.requestLayout();
                    container.invalidate();

                    mShowQRIconTask = new ShowQRIconTask( (ImageView) vUserDocumentsTopContainer.findViewById(R.id.settings_qr_code));
                    // Decodes the image for this user's QR code id, targeting the measured width
                    // in pixels.
                    mShowQRIconTask.safeExecute(user.getQrCodeId(), w);

                    // The listener removes itself after its first pass, so each call starts one
                    // decode task. API 16 renamed the removal method; older versions use the
                    // deprecated name.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            hideQRCodeSection();
        }
    }

    private void showQRCodeSection() {
        vUserDocsDivider.setVisibility(View.VISIBLE);
        vUserDocumentsTopContainer.setVisibility(View.VISIBLE);
    }

    private void hideQRCodeSection() {
        vUserDocsDivider.setVisibility(View.GONE);
        vUserDocumentsTopContainer.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order. An open QR dialog is dismissed first. Otherwise a later
        // flipper page returns to the first page, unless the screen was opened for group
        // selection. Otherwise pending tasks are cancelled and the activity finishes.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("QR_CODE_DIALOG");
        if ( fragment != null && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        } else if ( vFlipper.getDisplayedChild() > 0
                && !wasStartedForUserGroupSelection ) {

            //return to the first page
            vFlipper.showFirst();

        } else {
            //exit Activity
            if ( mSetUGItemsTask != null ) {
                // Each pending task kept in a field is cancelled with interruption allowed, and
                // its field is cleared before finish.
                mSetUGItemsTask.cancel(true);
                mSetUGItemsTask = null;
            }
            if ( mSetUGDescriptionTask != null ) {
                mSetUGDescriptionTask.cancel(true);
                mSetUGDescriptionTask = null;
            }
            if ( mSetFavDevicesTask != null ) {
                mSetFavDevicesTask.cancel(true);
                mSetFavDevicesTask = null;
            }
            if (mSelectCurrUserTask != null) {
                mSelectCurrUserTask.cancel(true);
                mSelectCurrUserTask = null;
            }
            if (mCheckUserForQRCodeTask != null) {
                mCheckUserForQRCodeTask.cancel(true);
                mCheckUserForQRCodeTask = null;
            }
            if (mShowQRIconTask != null) {
                mShowQRIconTask.cancel(true);
                mShowQRIconTask = null;
            }
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Applies when the screen was opened normally and the tracker reports a change since
        // onCreate. MainActivity is then started with CLEAR_TOP and SINGLE_TOP, which brings an
        // existing instance in the task to the front and clears activities above it.
        if ( !wasStartedForUserGroupSelection
                && SettingsController.getInstance().
                checkSomethingChanged(settingsChangesTriggerIndex)) {
            startActivity( new Intent( this, MainActivity.class )
                    .setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP )
            );
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_settings;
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
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    private void setUserGroupItemsAsync() {
        mSetUGItemsTask = new AsyncTaskCompat<Void, Void, Map<String, Object>>() {
            // The icon target size is read from resources in onPreExecute, on the UI thread, and
            // then used by the background decode.
            int imageWidth, imageHeight;

            @Override
            protected void onPreExecute() {
                imageWidth = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_item_icon_width);
                imageHeight = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_item_icon_height);
            }

            @Override
            protected Map<String, Object> doInBackground(final Void... params) {
                List<UserGroupModel> groups = new ArrayList<>();
                SQLiteDataHelper dbHelper = OpenHelperManager
                        .getHelper(SettingsActivity.this, SQLiteDataHelper.class);
                try {
                    // A failed query leaves the group list empty, so the page gets no cards.
                    groups.addAll( dbHelper.getUserGroupDao().queryForAll() );
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                // images is kept parallel to groups: a group without an image adds null, so index
                // i in both lists refers to the same group. setUserGroupItems relies on this
                // pairing.
                List<Bitmap> images = new ArrayList<>(groups.size());
                for (UserGroupModel group : groups) {
                    if ( group.getImage() != null ) {
                        File f = ImageUtils.getImageFile(
                                group.getImage().getId() );
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        // The first decode reads only the bounds into opts. getScaledOptions then
                        // derives the real decode options from those bounds and the icon size.
                        BitmapFactory.decodeFile( f.getAbsolutePath(), opts );
                        Bitmap bmp = BitmapFactory.decodeFile(
                                f.getAbsolutePath(),
                                ImageUtils.getScaledOptions(opts, imageWidth, imageHeight)
                        );
                        images.add( bmp );
                    } else {
                        images.add( null );
                    }
                }
                // Both lists travel to the UI thread in one map, under the keys groups and images.
                Map<String, Object> ret = new HashMap<>(2);
                ret.put("groups", groups);
                ret.put("images", images);
                return ret;
            }

            @Override
            protected void onPostExecute(final Map<String, Object> result) {
                // The group id currently saved in the preferences decides which card gets the
                // raised elevation.
                setUserGroupItems(
                        (List<UserGroupModel>) result.get("groups"),
                        (List<Bitmap>) result.get("images"),
                        SettingsController.getInstance().getUserGroup()
                );
                mSetUGItemsTask = null;
            }
        };
        mSetUGItemsTask.safeExecute();
    }

    private void setUserGroupItems(final List<UserGroupModel> groups,
                                   final List<Bitmap> decodedImages,
                                   final int selectedGroupId) {

        // The children at index 0 and 1 are kept, and only the cards after them are removed. For
        // example, 6 children are reduced to 2 by removeViews(2, 4). updateUserGroupSelection
        // relies on the same offset.
        LinearLayout container = (LinearLayout) findViewById( R.id.settings_usergroup_items_container );
        //clean container
        if (container.getChildCount() > 2) {
            container.removeViews(2, container.getChildCount() - 2);
        }

        String titleTemplate = getString(R.string.settings_user_group_item_title);
        LayoutInflater inflater = LayoutInflater.from(this);
        int marg = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_item_margin);
        int elevationNotSel = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_items_elevation);
        int elevationSelected = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_items_elevation_selected);
        // Cards are appended in query order. Each card's tag holds its model for the click
        // listener.
        for ( int i = 0; i < groups.size(); i ++ ) {
            UserGroupModel group = groups.get(i);
            CardView vItem = (CardView) inflater.inflate(
                    R.layout.user_group_list_item, container, false );
            vItem.setOnClickListener( mUserGroupItemClickListener );
            // The card matching the selected id gets the higher elevation; all the others get the
            // normal one.
            vItem.setCardElevation(group.getId() == selectedGroupId ?
                    (float) elevationSelected : elevationNotSel);
            if (Build.VERSION.SDK_INT < 21) {
                //force to add custom shadow in pre-Lollipop versions
                vItem.setPreventCornerOverlap(false);
            }
            vItem.setTag( group );
            ((TextView) vItem.findViewById( R.id.text )).setText(
                    String.format( titleTemplate, group.getTitle() ) );
            // A null bitmap leaves the layout's own icon in place.
            Bitmap bm = decodedImages.get(i);
            if ( bm != null) {
                ((ImageView) vItem.findViewById( R.id.icon )).setImageBitmap( bm );
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0);
            // Every card gets side and top margins, and only the last card also gets a bottom
            // margin. The gap between two cards is therefore one margin, not two.
            lp.leftMargin = marg;
            lp.rightMargin = marg;
            lp.topMargin = marg;
            // add bottom margin only to the last item
            if (i == groups.size() - 1) {
                lp.bottomMargin = marg;
            }
            container.addView( vItem, lp );
        }
    }

    /**
     * Saves the tapped group to the preferences and restyles the cards. In selection mode, it
     * reports the analytics screen, starts the follow-up activity if one was given, and finishes.
     * Otherwise, it updates the header label and slides back to the first page after 200 ms.
     */
    private View.OnClickListener mUserGroupItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            UserGroupModel group = (UserGroupModel) v.getTag();
            SettingsController.getInstance().setPrefUsergroup( group.getId() );
            updateUserGroupSelection(group.getId());
            if ( wasStartedForUserGroupSelection ) {
                // Without a follow-up intent, no analytics call is made and the activity simply
                // finishes.
                if ( mActivityToLaunchIntent != null ) {
                    // Override analytics screen if specified
                    ActivityUnits.sendGoogleAnalytics(
                            SettingsActivity.this,
                            getIntent().
                                    getStringExtra(ARG_ANALYTICS_SCREEN_NAME_FOR_ACTVITY_TO_LAUNCH)
                    );
                    startActivity( mActivityToLaunchIntent );
                }
                finish();
            } else {
                String name = group.getTitle();
                // An empty title falls back to the "not selected" label, the same rule
                // setUserGroupNameAsync uses.
                if ( TextUtils.isEmpty( name ) ) {
                    vUserGroupNosel.setVisibility( View.VISIBLE );
                    vTxtUserGroup.setVisibility( View.GONE );
                } else {
                    vUserGroupNosel.setVisibility( View.GONE );
                    vTxtUserGroup.setVisibility( View.VISIBLE );
                    vTxtUserGroup.setText( name );
                }
                v.postDelayed( mBackFirstPageRunnable, 200 );
            }
        }
    };

    private void updateUserGroupSelection(final int selectedGroupId) {
        LinearLayout container = (LinearLayout) findViewById( R.id.settings_usergroup_items_container );
        int elevationNotSel = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_items_elevation);
        int elevationSelected = getResources().getDimensionPixelSize(R.dimen.settings_usergroups_items_elevation_selected);
        // Starts at index 2 to skip the two fixed children, so only the cards are restyled. Each
        // card's tag supplies its group id.
        for (int i = 2; i < container.getChildCount(); i++) {
            CardView card = (CardView) container.getChildAt(i);
            card.setCardElevation(((UserGroupModel) card.getTag()).getId() == selectedGroupId ?
            (float) elevationSelected : elevationNotSel);
        }
    }

    /**
     * Posted from the group click listener with a 200 ms delay.
     */
    private Runnable mBackFirstPageRunnable = new Runnable() {
        @Override
        public void run() {
            vFlipper.showFirst();
        }
    };

    private void setUserGroupDescriptionContentAsync() {
        mSetUGDescriptionTask = new AsyncTaskCompat<Void, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(final Void... params) {
                Map<String, Object> ret = new HashMap<>();
                SQLiteDataHelper dbHelper = OpenHelperManager
                        .getHelper(SettingsActivity.this, SQLiteDataHelper.class);
                try {
                    // Config row 0 names the content page that describes user groups. An id of 0
                    // or less leaves the map empty, and both views are then hidden.
                    int contPageId = dbHelper.getConfigDAO().queryForId(0).getUserGroupSelectorPageId();
                    if ( contPageId > 0 ) {
                        ContentPageModel contPage = dbHelper.getContentPagesDAO().queryForId( contPageId );
                        if ( contPage != null ) {
                            if ( contPage.getImage() != null ) {
                                // The image is decoded at full file size, with no scaling options,
                                // unlike the group icons.
                                ret.put( "image", BitmapFactory.decodeFile(
                                        ImageUtils.getImageFile(contPage.getImage().getId())
                                                .getAbsolutePath()
                                ) );
                            }
                            ret.put("text", contPage.getContent());
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(final Map<String, Object> result) {
                // A missing key gives null, and null hides the matching view.
                setUserGroupDescriptionContent(
                        (Bitmap) result.get("image"),
                        (String) result.get("text")
                );
                mSetUGDescriptionTask = null;
            }
        };
        mSetUGDescriptionTask.safeExecute();
    }

    private void setUserGroupDescriptionContent(Bitmap image, String description) {
        ImageView vImage = (ImageView) findViewById(R.id.settings_usergroup_descr_image);
        TextView vText = (TextView) findViewById(R.id.settings_usergroup_descr_text);

        if ( image != null ) {
            vImage.setVisibility( View.VISIBLE );
            int displayWidth = (int) ImageUtils.getXWindowSize(this);
            // The height keeps the image's aspect ratio at display width. An 800 by 400 image on a
            // 1080 px display gives round(400*1080/800f) = 540.
            vImage.getLayoutParams().height =
                    Math.round( image.getHeight() * displayWidth / (float) image.getWidth() );
            vImage.setImageBitmap( image );
            ((ViewGroup) vImage.getParent()).invalidate();
        } else {
            vImage.setVisibility( View.GONE );
        }

        if ( !TextUtils.isEmpty( description ) ) {
            vText.setVisibility( View.VISIBLE );
            // The description is stored as HTML and rendered with Html.fromHtml.
            vText.setText( Html.fromHtml( description ) );
        } else {
            vText.setVisibility( View.GONE );
        }

    }

    private void setFavoriteDevicesAsync() {
        mSetFavDevicesTask = new AsyncTaskCompat<Void, Void, List<DeviceModel>>() {
            @Override
            protected List<DeviceModel> doInBackground(final Void... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager
                        .getHelper(
                                SettingsActivity.this,
                                SQLiteDataHelper.class);
                List<DeviceModel> devices;
                try {
                    // Only favorites are queried, ordered by name ascending. A SQLException yields
                    // an empty list, so the UI still gets an adapter.
                    devices = dbHelper.getDeviceDao()
                            .queryBuilder()
                            .orderBy("name", true)
                            .where()
                            .eq("isFavorite", true)
                            .query();
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    devices = new ArrayList<>();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return devices;
            }

            @Override
            protected void onPostExecute(final List<DeviceModel> result) {
                setDevicesContent( result );
                mSetFavDevicesTask = null;
            }
        };

        mSetFavDevicesTask.safeExecute();

    }

    private void setDevicesContent(List<DeviceModel> devices) {
        // With favorites, the adapter gets an unfavorite click handler and a count listener.
        // Without any, an empty adapter with no listeners is set and the title is hidden.
        if ( devices.size() > 0) {
            vFavDevicesTitle.setVisibility( View.VISIBLE );
            vMainPageList.setAdapter(
                    new SettingsDeviceAdapter(
                            this,
                            devices,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    DeviceModel model = (DeviceModel) v.getTag();
                                    SQLiteDataHelper dbHelper =
                                            getHelperInternal(SettingsActivity.this);
                                    try {
                                        UpdateBuilder<DeviceModel, Integer> updb =
                                                dbHelper.getDeviceDao().updateBuilder();
                                        // Clears the favorite flag for this device row, then
                                        // deletes its files in the background and removes the row
                                        // from the adapter after 180 ms.
                                        updb.updateColumnValue("isFavorite", false)
                                                .where()
                                                .eq("_id", model.getId());
                                        updb.update();
                                        safelyRemoveFilesForDeviceAsync( model.getId() );
                                        SettingsDeviceAdapter adapter;
                                        // Because the list has a header view, getAdapter returns a
                                        // HeaderViewListAdapter, and the SettingsDeviceAdapter is
                                        // unwrapped from it.
                                        if ( vMainPageList.getAdapter() instanceof HeaderViewListAdapter ) {
                                            adapter = (SettingsDeviceAdapter)
                                                    ( ( HeaderViewListAdapter ) vMainPageList.getAdapter() ).
                                                            getWrappedAdapter();
                                        } else {
                                            adapter = (SettingsDeviceAdapter) vMainPageList.getAdapter();
                                        }
                                        adapter.removeItemByIdDelayed( model.getId(), 180 );
                                    } catch (SQLException e) {
                                        Log.e(TAG, e.getMessage());
                                        e.printStackTrace();
                                    } finally {
                                        if (dbHelper != null) {
                                            releaseHelperInternal();
                                        }
                                    }
                                }
                            },
                            new SettingsDeviceAdapter.OnItemsNumberChangedListener() {
                                @Override
                                public void onItemsNumberChanged(final int nItems) {
                                    // The title hides once removals bring the count down to 0.
                                    vFavDevicesTitle.setVisibility( nItems > 0 ?
                                            View.VISIBLE : View.GONE );
                                }
                            }
                    )
            );
        } else {
            vMainPageList.setAdapter( new SettingsDeviceAdapter(this, new ArrayList<DeviceModel>(), null, null) );
            vFavDevicesTitle.setVisibility( View.GONE );
        }
    }

    private void safelyRemoveFilesForDeviceAsync(int deviceId) {
        // This task is not kept in a field. The helper is released in finally even if a deletion
        // throws.
        new AsyncTaskCompat<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager
                        .getHelper(
                                SettingsActivity.this,
                                SQLiteDataHelper.class);
                try {
                    for (Integer id : params) {
                        safelyRemoveFilesForDevice(SettingsActivity.this, dbHelper, id);
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return null;
            }
        }.safeExecute( deviceId );
    }

    /**
     * static synchronized serializes runs of this deletion on the class lock. It collects every
     * PDF file id linked to the device, asks which of them are also linked to other devices, and
     * deletes only the rest. For files {3, 5, 7} where 5 is shared, 3 and 7 are deleted.
     */
    private static synchronized void safelyRemoveFilesForDevice(Context context,
                                                                SQLiteDataHelper helper,
                                                                int deviceId) {
        // list all files for device
        String fileIdColumn = "F._id";
        Cursor cursor = helper.getPreparedQueries().allPdfsForDevice(deviceId, fileIdColumn);
        Set<Integer> allFiles = new HashSet<>();
        try {
            // Moving to first row
            if (cursor.moveToFirst()) {
                do {
                    // The column index is looked up by the same alias that was passed to the
                    // query.
                    allFiles.add(cursor.getInt(cursor.getColumnIndex(fileIdColumn)));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        // With no files, the second query is skipped and nothing is deleted.
        if (allFiles.size() > 0) {
            // list all files not for this device
            Set<Integer> toExcludeFiles = helper.getPreparedQueries().
                    checkFilesNotForDevice(allFiles, deviceId);

            //find and remove files needed to remove
            for (Integer idToDelete : allFiles) {
                // A file is deleted only if no other device still uses it.
                if (!toExcludeFiles.contains(idToDelete)) {
                    //remove file
                    FilesUtils.deletePdfFile(context, idToDelete);
                }
            }
        }
    }

    private void setUserGroupNameAsync(final int userGroupId) {
        // Resolves the saved group id to its title off the UI thread. onPostExecute shows the
        // title, or the "not selected" label when the group is missing or its title is empty.
        new AsyncTaskCompat<Integer, Void, String>() {
            @Override
            protected String doInBackground(final Integer... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager
                        .getHelper(
                                SettingsActivity.this,
                                SQLiteDataHelper.class);
                try {
                    UserGroupModel group =
                            dbHelper.getUserGroupDao().queryForId( params[0] );
                    return group != null ? group.getTitle() : null;
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(final String name) {
                if ( TextUtils.isEmpty( name ) ) {
                    vUserGroupNosel.setVisibility( View.VISIBLE );
                    vTxtUserGroup.setVisibility( View.GONE );
                } else {
                    vUserGroupNosel.setVisibility( View.GONE );
                    vTxtUserGroup.setVisibility( View.VISIBLE );
                    vTxtUserGroup.setText( name );
                }
            }
        }.safeExecute( userGroupId );
    }

    /**
     * Decodes the QR image at roughly the target size. The ImageView is held weakly, so a pending
     * task does not keep it reachable. A null bitmap hides the whole QR section.
     */
    private class ShowQRIconTask extends AsyncTaskCompat<Integer, Void, Bitmap> {

        private WeakReference<ImageView> ivRef;

        public ShowQRIconTask(ImageView iv) {
            ivRef = new WeakReference<>(iv);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            File f = ImageUtils.getImageFile(params[0]);
            // params[0] is the QR code id; params[1] is the target width in pixels.
            int iconSize = params[1];
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            int realSize = Math.min(opts.outWidth, opts.outHeight);
            Bitmap decoded;
            // Subsampling is used only when the smaller side is at least four times the target.
            // realSize 2000 with iconSize 400 gives 2000/800 = 2, so inSampleSize 2 decodes at
            // 1000. realSize 1200 gives 1, so the file is decoded at full size.
            int sampleSize = realSize / (iconSize * 2);
            if (sampleSize >= 2) {
                // load image with reduced size, so it's need to save memory
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                decoded = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            } else {
                // dimension is enough small so it's ok to load it with original size
                decoded = BitmapFactory.decodeFile(f.getAbsolutePath());
            }

            return decoded;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The field is cleared first, so onBackPressed no longer cancels a task that has
            // finished.
            mShowQRIconTask = null;
            if (bitmap != null) {
                final ImageView iv = ivRef.get();
                if (iv != null) {
                    // If the view has already been collected, nothing is drawn.
                    iv.setImageBitmap(bitmap);
                }
            } else {
                hideQRCodeSection();
            }
        }
    }

}
