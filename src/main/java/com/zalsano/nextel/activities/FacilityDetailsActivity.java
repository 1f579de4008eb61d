/*
 * Shows one facility, loaded by the "id" extra: title, image, an HTML description in a web view
 * that can be collapsed to a height limit, a map row when the facility has a visible location with
 * a floor, and a sticky share button. onCreate sets the action-bar title and starts InitDataTask.
 * Its doInBackground runs initData, which reads the model and derived values into fields.
 * onPostExecute then runs setData on the UI thread to build the views, unless onBackPressed has
 * cleared initDataRun. Clicks on the map row, the share button and the description arrow all go
 * through one listener that switches on the view id.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.FacilityModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FacilityDetailsActivity extends BaseActivity {

  /**
   * Intent extra key for the facility's database id. initData reads it with getInt, which yields 0
   * when the extra is absent.
   */
  public static final String ID = "id";
  public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";

  private ViewGroup itemsContainer;
  private ViewGroup stickyContainer;
  private LayoutInflater inflater;
  /**
   * Set true in onPreExecute and cleared by onBackPressed; onPostExecute builds views only while
   * it is still true.
   */
  private boolean initDataRun = false;
  private InitDataTask initDataTask = null;

  private int interactiveTextColor;

  private TextView titleView;
  private ImageView image;

  private FacilityModel model;
  private String title;
  private String fullInfo;
  private String location;

  /**
   * Collapsed height of the description, computed as 6.9 times the default text size. For example,
   * a 16px text size gives (int) 110.4 = 110px.
   */
  private int maxFullInfoHeight;
  private DetailsWebView fullDescriptionWebView;
  private ImageView fullDescriptionArrow;

  /**
   * True when the facility uses the configured default facility image; setData then hides the
   * image view instead of loading it.
   */
  private boolean isDefaultImage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String title = getIntent().getStringExtra("title");
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      if (TextUtils.isEmpty(title)) {
        title = LFUtils.getTitle(29, helper);
      }
      setTitle(title);
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }
    itemsContainer = (ViewGroup) findViewById(R.id.items_container);
    stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
    titleView = (TextView) findViewById(R.id.title);
    image = (ImageView) findViewById(R.id.image);
    fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
    fullDescriptionArrow.setOnClickListener(onClickListener);

    inflater = LayoutInflater.from(this);
    initDataTask = new InitDataTask();
    // Starts the background load. setData must not run before initData has filled model and the
    // other fields.
    initDataTask.safeExecute(new Void[0]);
  }

  @Override
  public void onBackPressed() {
    if (initDataTask != null) {
      // The task is not cancelled here; clearing the flag only makes onPostExecute skip building
      // the views and hiding the progress bar.
      initDataRun = false;
    }
    super.onBackPressed();
  }

  /**
   * Runs on the background thread, so it only reads the database and fills fields; all view work
   * is left to setData.
   */
  private void initData() {
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      model = helper.getFacilitiesDao().queryForId(getIntent().getExtras().getInt(ID));
      // The result is in pixels, because getDimension returns the dimension already converted to
      // pixels.
      maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));
      interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
      title = model.getTitle();
      fullInfo = model.getFullInfo();
      location = getFloor();
      // Compares the configured default facility image id with the model's image id to decide
      // whether the image is shown.
      isDefaultImage = getConfig().getImagesDefaultFacilitiesId() == model.getImageId();
    } finally {
      if (helper != null) {
        OpenHelperManager.releaseHelper();
      }
    }
  }


  /**
   * Appends views in a fixed order: title, image, description web view, then a full divider and
   * map row when a location exists, a final full divider, and the sticky share bar. The order of
   * the addView calls is the on-screen order in itemsContainer.
   */
  private void setData() {

    if (isVisible(title)) {
      titleView.setText(title);
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }

    if (isDefaultImage) {
      image.setVisibility(View.GONE);
    } else {
      AsyncImageLoader.displayImage(image, model.getImage());
    }

    if (isVisible(fullInfo)) {
      initWebView();
    }

    if (isVisible(location)) {
      addDivider(true);
      // The R.id.locations id set on the row's text routes its clicks to the floor map case in
      // onClickListener.
      initDetailsButton(getString(R.string.view_on_map), R.id.locations, true, R.drawable.ic_map, onClickListener, false);
    }

    addDivider(true);

    createShareView();
  }

  /**
   * Returns the location's title, not its floor, and only when the location exists, has a floor
   * and is visible. Otherwise it returns null, which leaves out the map row.
   */
  private String getFloor() {
    return (model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible())
            ? model.getLocation().getTitle() : null;
  }

  /**
   * Wraps the share button in a weighted row whose background is a look-and-feel colour for module
   * "106", and adds it to the sticky container rather than the scrolling items.
   */
  private void createShareView() {
    LinearLayout container = new LinearLayout(this);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    container.addView(createShare(), params);
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      container.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }
    stickyContainer.addView(container);
  }

  private Button createShare() {
    // The same module id string keys both the icon lookup (image 22 at the screen's dpi) and the
    // pressed-state background colour.
    String moduleId = String.valueOf(106);
    Button button = new DrawableAllignedButton(this);
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      Drawable drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(moduleId, 22, LFUtils.getScreenDpi(this)));
      button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
      button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
      button.setText(getString(R.string.button_share));
      button.setTextColor(getResources().getColor(R.color.share_text));
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
      LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(moduleId, 1)));
      button.setId(R.id.share);
      button.setOnClickListener(onClickListener);
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }

    return button;
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.locations:
          ActivityUnits.openFloorMapActivity(FacilityDetailsActivity.this, model.getLocation().getId());
          break;
        case R.id.share:
          ObjectToShare message = new ObjectToShare(model.getTitle(), model.getFullInfo(), null, model.getTitle(), "");
          startActivity(new Intent(FacilityDetailsActivity.this, ShareActivity.class)
                  .putExtra("quickshare", true)
                  .putExtra("message_object", message));
          break;
        case R.id.full_description_arrow:
          // Toggles the description height using its height before the new params are laid out.
          // When collapsed at the limit, the height is not greater than the limit, so the view
          // expands to WRAP_CONTENT with an up arrow. When expanded taller than the limit, it
          // collapses with a down arrow. For example, with content 300 and limit 110, the first
          // click expands and the second collapses.
          fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullDescriptionWebView.getHeight() > maxFullInfoHeight ? maxFullInfoHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
          fullDescriptionArrow.setImageDrawable(getResources().getDrawable(fullDescriptionWebView.getHeight() > maxFullInfoHeight ? R.drawable.ic_arrow_down_black : R.drawable.ic_arrow_up_black));
          break;
      }
    }
  };

  /**
   * Adds nothing when text is empty. An id of -1 keeps the id from the layout, a null listener
   * leaves the text unclickable, and interactive rows use the look-and-feel text and link colour.
   */
  private void initDetailsButton(String text, int id, boolean interactive, int image, View.OnClickListener onClickListener, boolean divide) {
    if (!TextUtils.isEmpty(text)) {
      ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
      ((ImageView) view.findViewById(R.id.icon)).setImageResource(image);
      TextView txt = (TextView) view.findViewById(R.id.text);

      txt.setText(text);
      if (id != -1) {
        txt.setId(id);
      }
      if (onClickListener != null) {
        txt.setOnClickListener(onClickListener);
      }
      if (interactive) {
        txt.setTextColor(interactiveTextColor);
        txt.setLinkTextColor(interactiveTextColor);
      } else {
        txt.setTextColor(getResources().getColor(R.color.black));
      }

      itemsContainer.addView(view);

      if (divide) {
        addDivider(false);
      }
    }
  }

  /**
   * Chooses between the full-width divider layout and the plain one; each call appends a new
   * divider view.
   */
  private void addDivider(boolean full) {
    itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
  }

  @Override
  public int getContentViewId() {
    return R.layout.tourist_details;
  }


  private boolean isVisible(String string) {
    return !TextUtils.isEmpty(string);
  }


  /**
   * Shows the progress bar before loading and hides it after setData, but only when initDataRun is
   * still true.
   */
  private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
      initDataRun = true;
      updateProgressBarVisibility(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
      initData();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (initDataRun) {
        setData();
        updateProgressBarVisibility(false);
      }
    }
  }


  @SuppressWarnings("deprecation")
  private void initWebView() {
    fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
    fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
    ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
    fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        // Zero-height passes happen before the content has been measured, so the listener stays
        // registered until a real height appears.
        if (fullDescriptionWebView.getHeight() > 0) {
          if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
            fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));

            //Setting arrow image down
            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
            //Setting arrow visible
            fullDescriptionArrow.setVisibility(View.VISIBLE);
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
        }
      }
    });

    // The base URL is the external storage root, so relative paths in the HTML resolve against
    // that directory.
    fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/", fullInfo, "text/html", "utf-8", null);
  }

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
}
