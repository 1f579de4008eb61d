/*
 * Shows one device's details screen: its title, image, a collapsible HTML description, and a list
 * of downloadable PDF files grouped by category, plus a sticky "add to my devices" footer button.
 * onCreate sets the action bar title and starts InitDataTask, whose background initData copies the
 * device record into fields; setData then builds the views on the UI thread and starts a second
 * background query whose result populatePdfsOnce turns into file buttons tagged with
 * PdfDisplayInstance objects. A click on a file button opens the local copy or schedules a
 * download through the shared FilesLoadController singleton, which reports progress back through
 * the Delegate callbacks that switch each button's spinner and state icon. The activity registers
 * as that delegate in onCreate and unregisters in onDestroy, and it acquires and releases the
 * database helper around every single access.
 */
package com.zalsano.nextel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.FilesLoadController;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.models.mainmodels.FileEntityModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual details activity
 */

public class ManualDetailsActivity extends BaseActivity implements FilesLoadController.Delegate {

    /**
     * Tag for the log lines written by the download callbacks.
     */
    private static final String TAG = "LoadPDF";

    public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";

    // constants
    private final String[] PDF_CATEGORY_COLUMNS = new String[]{
            "C._id",
            "CL.localizedCategoryTitle"
    };

    /**
     * This column set and the category set above are handed to the prepared query; doInBackground
     * reads the results back by bare column names such as _id, title, link and isNeedUpdate, not
     * by the table-prefixed forms.
     */
    private final String[] PDF_COLUMNS = new String[]{
            "FE._id",
            "FEL.title",
            "link",
            "isNeedUpdate"
    };

    // UI
    private ViewGroup itemsContainer;
    /**
     * Holds the add-to-favorites footer; updateFavoritesButtons hides it whenever the device is
     * already a favorite.
     */
    private ViewGroup stickyContainer;
    private TextView titleView;
    /**
     * fullDescriptionArrow toggles the description between its clamped height and full height.
     */
    private ImageView image, fullDescriptionArrow;
    private DetailsWebView fullDescriptionWebView;
    /**
     * Parent of titleView; its height is what getTopImageHeightForAbAnimation reports.
     */
    private LinearLayout header;
    private LayoutInflater inflater;
    /**
     * Stays null until setData runs, and onResume uses that to skip its refresh before the first
     * load has finished.
     */
    private Button favoriteAdd;
    /**
     * Created in initPdfsAsync; holds category headers, file buttons and dividers, and the
     * download callbacks scan its children.
     */
    private LinearLayout vPdfContainer;

    // flags
    private boolean initDataRun = false;
    /**
     * Set once the file buttons exist; clicks on file buttons and all download callbacks are
     * ignored until then.
     */
    private boolean mPdfsPopulated;
    private boolean isDefaultImage;
    /**
     * Favorite state captured at load time, compared in onBackPressed to detect a change made
     * during this visit.
     */
    private boolean isFavoriteFromStart;

    // tasks
    private InitDataTask initDataTask = null;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private AsyncTaskCompat<Void, Void, List<PdfDisplayGroup>> mSelPdfsTask;

    // init data
    private DeviceModel model;
    private String actionBarTitle;
    private String fullInfo;
    private String title;
    /**
     * Device id from the "device_id" intent extra; it keys both the device lookup and the file
     * queries.
     */
    private int id;
    private int interactiveTextColor;
    private int userGroupId;
    /**
     * Collapsed description height in pixels: 6.9 times the default text size, e.g. a 16px text
     * size gives (int) 110.4 = 110.
     */
    private int maxFullInfoHeight;

    /**
     * A single animation instance is started on every loading indicator that is currently visible.
     */
    private Animation mLoadingViewAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init animation
        mLoadingViewAnimation = AnimationUtils.loadAnimation(this, R.anim.rotatable_indicator_animation);
        // Repeats until the callbacks or updatePdfButtonState call clearAnimation on the
        // indicator.
        mLoadingViewAnimation.setRepeatCount(Animation.INFINITE);

        // register as listener
        FilesLoadController.getInstance().registerDelegate(this);

        // define action bar title
        String titleFromIntent = getIntent().getStringExtra("title");
        // The helper is acquired before the check, so the finally block releases it on both
        // branches and also when the lookup throws.
        SQLiteDataHelper sqLiteHelper = getHelperInternal(this);
        try {
            // A non-empty "title" extra wins; a missing or empty one falls back to a title read
            // from the database with the same code that onBackPressed passes on.
            if (TextUtils.isEmpty(titleFromIntent)) {
                actionBarTitle = LFUtils.getTitle(47, sqLiteHelper);
            } else {
                actionBarTitle = titleFromIntent;
            }
        } finally {
            if (sqLiteHelper != null) {
                releaseHelperInternal();
            }
        }
        // actionBarTitle is kept in a field because onBackPressed forwards it to the next screen.
        setTitle(actionBarTitle);

        // bind UI elements
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        // Relies on the title being a direct child of a LinearLayout in the layout; the cast fails
        // otherwise.
        header = (LinearLayout) titleView.getParent();

        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        // Device data arrives asynchronously, so model and the other init fields stay unset until
        // the task finishes; onBackPressed guards on model != null for that reason.
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still-running InitDataTask skip setData in onPostExecute after
        // the user leaves.
        if (initDataTask != null)
            initDataRun = false;
        // An intent option asking to go to the module when the favorite state has changed.
        boolean goToModuleAfterAddingToFavorites = getIntent().getBooleanExtra("goToModuleAfterAddingToFavorites", false);
        // Only when the favorite state differs from its value at load and the caller asked for it,
        // this screen finishes and the module is opened with the same title; super.onBackPressed
        // still runs afterwards.
        if (model != null && isFavoriteFromStart != model.isFavorite() && goToModuleAfterAddingToFavorites) {
            finish();
            ActivityUnits.goToModuleByActionType(47, ManualDetailsActivity.this, getConfig(), actionBarTitle);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // favoriteAdd exists only after setData, so a resume before loading does nothing; later
        // resumes re-read the device row and update the footer in case the favorite flag changed
        // elsewhere.
        if (favoriteAdd != null) {
            SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
            try {
                // Expects the same "device_id" extra that initData reads.
                model = sqLiteDataHelper.getDeviceDao().queryForId(getIntent().getExtras().getInt("device_id"));
                updateFavoritesButtons();
            } finally {
                if (sqLiteDataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops controller callbacks from reaching this activity's views after it is
        // destroyed.
        FilesLoadController.getInstance().unregisterDelegate(this);
        if (mSelPdfsTask != null) {
            // Cancels the PDF query task and drops the reference to it.
            mSelPdfsTask.cancel(true);
            mSelPdfsTask = null;
        }
    }

    // load device data from the database
    private void initData() {
        // Called from InitDataTask.doInBackground off the UI thread; it only fills fields and
        // touches no views, and setData applies them later.
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        try {
            // get data
            id = getIntent().getExtras().getInt("device_id");
            model = sqLiteDataHelper.getDeviceDao().queryForId(id);
            isFavoriteFromStart = model.isFavorite();
            maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));
            interactiveTextColor = LFUtils.getInteractiveTextColor(sqLiteDataHelper);
            userGroupId = SettingsController.getInstance().getUserGroup();
            fullInfo = model.getDescription();
            title = model.getTitle();
            // True when the device uses the configured default image; setData then hides the image
            // view instead of loading it.
            isDefaultImage = getConfig().getImagesDefaultDevicesId() == model.getImageId();
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    // update UI with data
    private void setData() {
        // A null or empty title hides the title view entirely.
        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            // Non-default images are loaded asynchronously into the view.
            AsyncImageLoader.displayImage(image, model.getImage());
        }

        // init buttons
        if (isVisible(fullInfo)) { // full description VIEW
            // The web view section is set up only for a non-empty description; initWebView is
            // where its parent is made visible.
            initWebView();
        }

        // The file container is added to itemsContainer right away, so it sits above the
        // full-width divider added next even though its buttons arrive later.
        initPdfsAsync();

        addDivider(true);
        // Creating favoriteAdd here is what lets later onResume calls refresh the footer.
        createShareAndFavorites();
    }

    //update "add" button visibility
    private void updateFavoritesButtons() {
        // Footer visible only while the device is not a favorite.
        stickyContainer.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
    }


    // Create "Add to my devices" button in footer
    private void createShareAndFavorites() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The add variant gets the id favorite_add, which routes its clicks to the favorite case
        // of onClickListener.
        favoriteAdd = createFavorite(true);
        container.addView(favoriteAdd, params);
        // Visibility is set from the current model before the container is attached.
        updateFavoritesButtons();
        stickyContainer.addView(container);
    }

    private Button createFavorite(boolean isAdd) {
        // Click-source code passed to the look-and-feel color lookup below.
        final String clickSource = String.valueOf(105);
        final Button button;

        button = new DrawableAllignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_add_black, 0, 0, 0);
        // 8dp is converted to pixels for the icon gap.
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(isAdd ? R.string.button_add_to_my_devices : R.string.button_favorite));
        button.setTextColor(getResources().getColor(isAdd ? R.color.favorite_add_text : R.color.favorite_delete_text));
        // getDimension already returns pixels, so the size is applied in px units.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        // The add variant gets a selector built from a look-and-feel color stored in the database;
        // the other variant gets a plain color background.
        if (isAdd) {
            SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
            try {
                LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(sqLiteDataHelper.getPreparedQueries()
                        .getLooknFeelColor(clickSource, 1)));
            } finally {
                if (sqLiteDataHelper != null) {
                    releaseHelperInternal();
                }
            }
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
        }

        button.setId(isAdd ? R.id.favorite_add : R.id.favorite_remove);
        button.setOnClickListener(onClickListener);
        // The non-add variant starts hidden.
        button.setVisibility(isAdd ? View.VISIBLE : View.GONE);
        return button;
    }

    private void initPdfsAsync() {
        // The container is built before the query runs so the file section's position in the
        // layout is fixed immediately.
        vPdfContainer = new LinearLayout(this);
        vPdfContainer.setOrientation(LinearLayout.VERTICAL);
        vPdfContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        itemsContainer.addView(vPdfContainer);

        // Background query in two levels: one cursor lists the categories for this device, and for
        // each category row a second cursor lists that category's files.
        mSelPdfsTask = new AsyncTaskCompat<Void, Void, List<PdfDisplayGroup>>() {
            @Override
            protected List<PdfDisplayGroup> doInBackground(Void... params) {
                // Only an initial capacity; more than five groups are still collected.
                final int FILE_LIST_SIZE = 5;

                List<PdfDisplayGroup> fetchedResult = new ArrayList<PdfDisplayGroup>(FILE_LIST_SIZE);

                SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ManualDetailsActivity.this);
                Cursor c = null, inner = null;
                try {
                    // Called with the category column set, this returns one row per category for
                    // the current language, device and user group.
                    c = sqLiteDataHelper.getPreparedQueries().getDevicePdf(
                            Global.currentLanguage,
                            -1,
                            id,
                            userGroupId,
                            PDF_CATEGORY_COLUMNS
                    );
                    if (c.moveToFirst()) {
                        do {
                            PdfDisplayGroup pdfGroup = new PdfDisplayGroup();
                            // The group is added before it is filled, so categories with no files
                            // stay in the list; populatePdfsOnce skips them.
                            fetchedResult.add(pdfGroup);

                            pdfGroup.categoryId = c.getInt(
                                    c.getColumnIndex("_id")
                            );
                            pdfGroup.categoryName = c.getString(
                                    c.getColumnIndex("localizedCategoryTitle")
                            );

                            // A fresh inner cursor per category, closed at the end of each pass;
                            // the finally block closes whichever cursor is still open if an
                            // exception interrupts the loop.
                            inner = sqLiteDataHelper.getPreparedQueries().getDevicePdf(
                                    Global.currentLanguage,
                                    pdfGroup.categoryId,
                                    id,
                                    userGroupId,
                                    PDF_COLUMNS
                            );
                            if (inner.moveToFirst()) {
                                do {
                                    PdfDisplayInstance pdf = new PdfDisplayInstance();

                                    pdf.id = inner.getInt(
                                            inner.getColumnIndex("_id")
                                    );
                                    pdf.title = inner.getString(
                                            inner.getColumnIndex("title")
                                    );
                                    pdf.link = inner.getString(
                                            inner.getColumnIndex("link")
                                    );
                                    // Stored as an integer; only the value 1 counts as needing an
                                    // update.
                                    pdf.needUpdate = inner.getInt(
                                            inner.getColumnIndex("isNeedUpdate")
                                    ) == 1;

                                    pdfGroup.pdfs.add(pdf);
                                } while (inner.moveToNext());
                            }
                            inner.close();
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    // On any exception the groups collected so far are still returned, so the
                    // screen shows a partial list rather than none.
                    e.printStackTrace();
                } finally {
                    if (sqLiteDataHelper != null) {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                        if (inner != null && !inner.isClosed()) {
                            inner.close();
                        }
                        // The helper is released only when one was obtained.
                        OpenHelperManager.releaseHelper();
                    }
                }

                return fetchedResult;
            }

            @Override
            protected void onPostExecute(List<PdfDisplayGroup> result) {
                // Runs on the UI thread with the fetched groups.
                populatePdfsOnce(result);
            }
        };
        mSelPdfsTask.safeExecute();
    }

    private void populatePdfsOnce(List<PdfDisplayGroup> pdfGroups) {
        // The guard stops a second call from adding duplicate buttons.
        if (!mPdfsPopulated) {
            // now populate PDF views
            for (PdfDisplayGroup group : pdfGroups) {
                // category first
                if (group.pdfs.size() > 0) {
                    // Inflated against the container for its layout params but not attached, then
                    // added explicitly.
                    TextView category = (TextView) inflater.inflate(R.layout.device_pdf_category, vPdfContainer, false);
                    category.setText(group.categoryName);
                    vPdfContainer.addView(category);

                    // then PDFs
                    for (int i = 0; i < group.pdfs.size(); ++i) {
                        PdfDisplayInstance pd = group.pdfs.get(i);
                        ViewGroup vBtn = (ViewGroup)inflater.inflate(R.layout.manual_details_pdf_button, vPdfContainer, false);
                        TextView tvTitle = (TextView) vBtn.findViewById(R.id.text);

                        tvTitle.setText(pd.title);
                        // The tag carries the file data; the click handler and the download
                        // callbacks read it back and match on its id.
                        vBtn.setTag(pd);
                        vBtn.setOnClickListener(onClickListener);
                        // Every file button shares the id R.id.pdf, which is how the listener and
                        // the callbacks tell file buttons apart from headers and dividers.
                        vBtn.setId(R.id.pdf);
                        // Sets the initial indicator from downloads already running or finished
                        // before this screen opened.
                        updatePdfButtonState(vBtn);

                        vPdfContainer.addView(vBtn);
                        // Dividers go only between files of a group, e.g. three files get two
                        // dividers.
                        if (i < group.pdfs.size() - 1) {
                            View divider = inflater.inflate(R.layout.details_divider_full, vPdfContainer, false);
                            vPdfContainer.addView(divider);
                        }
                    }
                }
            }
            // Also set when no groups or files came back, which still unblocks clicks and
            // callbacks.
            mPdfsPopulated = true;
        }
    }

    private void updatePdfButtonState(ViewGroup button) {
        if (button.getId() == R.id.pdf) {
            PdfDisplayInstance pdf = (PdfDisplayInstance)button.getTag();

            View vFixedState = button.findViewById(R.id.fixed_state_indic),
                    vLoading = button.findViewById(R.id.loading_state_indic);
            // A file with a running download shows the spinner; otherwise the static icon level
            // shows whether a local copy exists.
            if (FilesLoadController.getInstance().isTaskInProgress(pdf.id)) {
                vFixedState.setVisibility(View.GONE);
                vLoading.setVisibility(View.VISIBLE);
                vLoading.startAnimation(mLoadingViewAnimation);
            } else {
                vLoading.clearAnimation();
                vLoading.setVisibility(View.GONE);
                vFixedState.setVisibility(View.VISIBLE);
                // level 1 if the file is already downloaded, 0 otherwise
                vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(this, pdf.id) ? 1 : 0);
            }
        }
    }

    @Override
    public void onTaskScheduled(int fileEntityId, String link) {
        Log.i(TAG, "onTaskScheduled(). ID=" + fileEntityId);
        // Both scheduled and started show the spinner, so queued files look the same as ones
        // already loading.
        setPdfButtonStateDownloading(fileEntityId);
    }

    @Override
    public void onTaskStarted(int fileEntityId, String link) {
        Log.i(TAG, "onTaskStarted(). ID=" + fileEntityId);
        setPdfButtonStateDownloading(fileEntityId);
    }

    private void setPdfButtonStateDownloading(int fileId) {
        // Callbacks arriving before the buttons exist are dropped; updatePdfButtonState picks up
        // the current state when the buttons are built.
        if (mPdfsPopulated) {
            // Stops at the first button whose tagged file id matches.
            for (int i = 0; i < vPdfContainer.getChildCount(); ++i) {
                View child = vPdfContainer.getChildAt(i);
                if (child.getId() == R.id.pdf) {
                    PdfDisplayInstance pd = (PdfDisplayInstance)child.getTag();
                    if (pd.id == fileId) {
                        child.findViewById(R.id.fixed_state_indic).setVisibility(View.GONE);
                        View vLoading = child.findViewById(R.id.loading_state_indic);
                        vLoading.setVisibility(View.VISIBLE);
                        vLoading.startAnimation(mLoadingViewAnimation);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTaskCompleted(int fileEntityId, boolean result, String link) {
        // Logs the file id and whether the download succeeded.
        Log.i(TAG, "onTaskCompleted(). ID=" + fileEntityId + ", result - " + ((result) ? "OK" : "FAILED"));
        if (mPdfsPopulated) {
            for (int i = 0; i < vPdfContainer.getChildCount(); ++i) {
                View child = vPdfContainer.getChildAt(i);
                if (child.getId() == R.id.pdf) {
                    PdfDisplayInstance pd = (PdfDisplayInstance)child.getTag();
                    if (pd.id == fileEntityId) {
                        View vLoading = child.findViewById(R.id.loading_state_indic),
                                vFixedState = child.findViewById(R.id.fixed_state_indic);

                        vLoading.clearAnimation();
                        vLoading.setVisibility(View.GONE);
                        vFixedState.setVisibility(View.VISIBLE);
                        // Success sets level 1 (downloaded); failure resets level 0 and shows a
                        // toast.
                        if (result) {
                            vFixedState.getBackground().setLevel(1);
                        } else {
                            vFixedState.getBackground().setLevel(0);
                            Toast.makeText(this, R.string.could_not_load_file, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
    }

    /////////////////////////////// UI ELEMENTS CREATION  /////////////////////////////////////

    private void initDetailsButton(String text, int id, boolean colored, int icRes, View.OnClickListener onClickListener,
                                   boolean isDividerNeeded) {
        // Empty text adds nothing at all, not even the divider.
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(icRes);
            TextView tv = ((TextView) view.findViewById(R.id.text));
            tv.setText(text);
            // An id of -1 keeps the id from the inflated layout.
            if (id != -1) {
                tv.setId(id);
            }
            if (onClickListener != null) {
                tv.setOnClickListener(onClickListener);
            }
            // Colored rows use the interactive color for links too; others are plain black.
            if (colored) {
                tv.setTextColor(interactiveTextColor);
                tv.setLinkTextColor(interactiveTextColor);
            } else {
                tv.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(view);
            if (isDividerNeeded) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean isFullWidth) {
        // Chooses the full-width or the inset divider layout.
        itemsContainer.addView(inflater.inflate(isFullWidth ? R.layout.details_divider_full : R.layout.details_divider,
                itemsContainer, false));
    }

    /////////////////////////////////////// UTILS  ////////////////////////////////////////////

    // checking field on empty
    private boolean isVisible(String s) {
        return !TextUtils.isEmpty(s);
    }

    // initializing Full description webView
    private void initWebView() {
        // The web view comes from the layout; only its parent's visibility is changed here.
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // Waits for the first layout pass where the web view has a non-zero height; if content is
        // taller than maxFullInfoHeight it is clamped and the down arrow shown. The listener then
        // removes itself so later expand and collapse clicks are not undone.
        fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fullDescriptionWebView.getHeight() > 0) {
                    if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                    }
                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // the older method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        // The base URL points at external storage so relative paths inside the HTML resolve there;
        // the description is loaded as UTF-8 HTML.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/",
                fullInfo, "text/html", "utf-8", null);
    }

    //////////////////////////////// OPEN, DOWNLOAD PDF ////////////////////////////////////////

    private void tryToShowPdf(final PdfDisplayInstance pdfInst) {
        // Null data or a download already running for this file makes the click do nothing.
        if (pdfInst != null && !FilesLoadController.getInstance().isTaskInProgress(pdfInst.id)) {
            if (FilesUtils.isPdfFileExists(this, pdfInst.id)) {
                // needUpdate comes from the database at query time; the dialog offers to
                // re-download or to open the existing copy.
                if (pdfInst.needUpdate) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.update_pdf_dialog_title)
                            .setMessage(R.string.update_pdf_dialog_text)
                            .setPositiveButton(R.string.update_pdf_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Order here: clear the update flag in the database, delete
                                    // the local file, then schedule the download.
                                    SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ManualDetailsActivity.this);
                                    try {
                                        final FileEntityModel model = sqLiteDataHelper.getFileEntityDao()
                                                .queryForId(pdfInst.id);
                                        model.setIsNeedUpdate(false);

                                        // update database so that dialog is not shown next time
                                        sqLiteDataHelper.getFileEntityDao().createOrUpdate(model);

                                        // delete old file
                                        FilesUtils.getPdfFile(ManualDetailsActivity.this, model.getId()).delete();

                                        // and setup downloading task
                                        downloadPdf(pdfInst);

                                    } finally {
                                        if (sqLiteDataHelper != null) {
                                            releaseHelperInternal();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(R.string.update_pdf_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel opens the existing local copy unchanged.
                                    ActivityUnits.openPdfFile(ManualDetailsActivity.this, FilesUtils.getPdfFile(ManualDetailsActivity.this, pdfInst.id),
                                            pdfInst.title);
                                }
                            })
                            .show();
                } else {
                    ActivityUnits.openPdfFile(this, FilesUtils.getPdfFile(this, pdfInst.id), pdfInst.title);
                }
            } else {
                // No local copy, so the click starts a download.
                downloadPdf(pdfInst);
            }
        }
    }

    private void downloadPdf(final PdfDisplayInstance pdfInst) {
        // Without a network nothing is scheduled and only a toast is shown.
        if (Network.isNetworkAvailable(this)) {
            FilesLoadController.FileLoadTask task = new FilesLoadController.FileLoadTask(
                    pdfInst.id,
                    pdfInst.link,
                    FilesUtils.getPdfFile(this, pdfInst.id)
            );
            // Progress then comes back through onTaskScheduled, onTaskStarted and onTaskCompleted;
            // the target is the same path that isPdfFileExists checks.
            FilesLoadController.getInstance().scheduleFileLoadTask(task);
        } else {
            // inform of no network connection
            Toast.makeText(this, R.string.pdf_network_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /////////////////////////////////// INITIALIZING TASKS  ///////////////////////////////////

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work; onBackPressed clears it to cancel
            // the UI update.
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips building the views if the user already pressed back.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    ///////////////////////////////////// LISTENERS ///////////////////////////////////////////

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        // handle onClick events
        @Override
        public void onClick(View v) {
            // One listener serves the favorite button, all file buttons and the description arrow,
            // dispatching by view id.
            switch (v.getId()) {
                case R.id.favorite_add:
                    // The button is disabled during the database write to block double taps, and
                    // the footer is hidden at once.
                    v.setEnabled(false);
                    stickyContainer.setVisibility(View.GONE);
                    model.setFavorite(true);
                    SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ManualDetailsActivity.this);
                    try {
                        // Persists the favorite flag; updateFavoritesButtons then keeps the footer
                        // hidden.
                        sqLiteDataHelper.getDeviceDao().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (sqLiteDataHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    v.setEnabled(true);
                    break;
                case R.id.pdf:
                    // Clicks on file buttons are ignored until they have all been populated.
                    if (mPdfsPopulated) {
                        // add this device to favorites if it isn't there yet
                        if (!model.isFavorite()) {
                            // performClick runs the favorite_add case synchronously, so the device
                            // is saved as a favorite before the file opens.
                            favoriteAdd.performClick();
                        }

                        // open or download the clicked PDF
                        tryToShowPdf((PdfDisplayInstance)v.getTag());
                    }
                    break;
                case R.id.full_description_arrow:
                    // Both lines read the same current height: taller than the limit collapses to
                    // maxFullInfoHeight with a down arrow, otherwise it expands to wrap_content
                    // with an up arrow; e.g. with a limit of 110, a height of 300 collapses, and a
                    // height of 110 expands.
                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullDescriptionWebView.getHeight()
                            > maxFullInfoHeight ? maxFullInfoHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(fullDescriptionWebView.getHeight()
                            > maxFullInfoHeight ? R.drawable.ic_arrow_down_black : R.drawable.ic_arrow_up_black));

                    break;

            }
        }
    };

    //////////////////////////////////// ABSTRACT METHODS /////////////////////////////////////

    @Override
    public int getContentViewId() {
        // Layout that BaseActivity inflates for this screen.
        return R.layout.manual_details;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Reads the header's laid-out height, which is 0 before the first layout pass.
        return header.getHeight();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    /**
     * One category with its files, built on the background thread and read on the UI thread.
     */
    private class PdfDisplayGroup {
        public int categoryId;
        public String categoryName;
        /**
         * The capacity of 5 is only an initial size.
         */
        public List<PdfDisplayInstance> pdfs = new ArrayList<PdfDisplayInstance>(5);
    }

    /**
     * One file row; its id also names the local file and keys the download tasks.
     */
    private class PdfDisplayInstance {
        public int id;
        public String title;
        public String link;
        /**
         * True when the database column isNeedUpdate is 1.
         */
        public boolean needUpdate;
    }

}
