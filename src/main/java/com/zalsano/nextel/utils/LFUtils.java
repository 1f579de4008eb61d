package com.zalsano.nextel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;

import java.io.File;

/**
 * Look-and-feel helpers: colours, images and parameters downloaded by GetDecorTask, and the module
 * titles and badge counts shown on the home screen.
 * <p>
 * Fixed owners: 101 home, 103 search by tag, 104 action bar, 105 favourite button, 109
 * interactive text, 112 application parameters. Colour type 1 is a background, type 2 a font,
 * type 3 the category bar. Modules use the owner id TABLE[actionType][0].
 */
public class LFUtils {

    /**
     * Screen densities the decor images are delivered for. The lower-cased names are part of the
     * decor JSON keys ("..._android_xhdpi").
     */
    public enum Dpi {
        MDPI, HDPI, XHDPI, XXHDPI
    }

    private static final String HOME_OWNER = "101";
    private static final String ACTION_BAR_OWNER = "104";
    private static final String FAVORITE_OWNER = "105";
    private static final String INTERACTIVE_TEXT_OWNER = "109";
    private static final String APPLICATION_OWNER = "112";

    private static final int COLOR_BACKGROUND = 1;
    private static final int COLOR_FONT = 2;
    private static final int COLOR_CATEGORY_BAR = 3;

    private static final int PARAM_SPONSOR_FEED_TURN_ON_ANIMATION = 1;
    private static final int PARAM_SPONSOR_FEED_ANIMATION_INTERVAL = 2;
    private static final int PARAM_SPONSOR_FEED_ITEMS = 3;
    private static final int PARAM_BUTTON_TYPE = 4;

    /**
     * Home buttons are laid out in two columns (MainButtonsFragment).
     */
    private static final int HOME_BUTTONS_COLUMNS = 2;
    /**
     * Rows on one home page: the tall type-one buttons (button type 0) fit three rows, the low
     * type-two buttons four.
     */
    private static final int HOME_ROWS_TYPE_ONE = 3;
    private static final int HOME_ROWS_TYPE_TWO = 4;

    /**
     * Flip interval of the animated sponsor feed when none is configured, in seconds.
     */
    private static final int DEFAULT_SPONSOR_FEED_INTERVAL = 3;

    /**
     * Overlay drawn over a pressed button: black at 25% opacity.
     */
    private static final int PRESSED_MASK_COLOR = 0x40000000;

    public static Dpi getScreenDpi(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return Dpi.MDPI;
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return Dpi.HDPI;
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return Dpi.XHDPI;
        } else {
            return Dpi.XXHDPI;
        }
    }

    public static int getPixelsFromDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /*
     * Colours
     */

    public static int getActionBarColor(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().getLooknFeelColor(ACTION_BAR_OWNER, COLOR_BACKGROUND);
    }

    /**
     * The action bar colour, darkened (value at 80%), as material status bars are.
     */
    public static int getStatusBarColor(SQLiteDataHelper helper) {
        float[] hsv = new float[3];
        Color.colorToHSV(getActionBarColor(helper), hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Colour of the section headers in lists (the category bar colour).
     */
    public static int getListHeaderColor(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().getLooknFeelColor(ACTION_BAR_OWNER, COLOR_CATEGORY_BAR);
    }

    public static int getInteractiveTextColor(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().getLooknFeelColor(INTERACTIVE_TEXT_OWNER, COLOR_FONT);
    }

    public static int getFontColor(SQLiteDataHelper helper, String owner) {
        return helper.getPreparedQueries().getLooknFeelColor(owner, COLOR_FONT);
    }

    public static Drawable getDrawableForColor(SQLiteDataHelper helper, String owner) {
        return new ColorDrawable(helper.getPreparedQueries().getLooknFeelColor(owner, COLOR_BACKGROUND));
    }

    /**
     * Colour of the favourite stars in lists: the favourite button colour when active, grey
     * otherwise.
     */
    public static int getFavoriteListColor(boolean isActive, SQLiteDataHelper helper, Context context) {
        return isActive ? helper.getPreparedQueries().getLooknFeelColor(FAVORITE_OWNER, COLOR_BACKGROUND)
                : context.getResources().getColor(android.R.color.darker_gray);
    }

    /*
     * Drawables
     */

    /**
     * The decor image with this id, as downloaded for the screen density; null for id 0 or a
     * missing file.
     */
    public static Drawable getDrawableForImage(Context context, int imageId) {
        if (imageId == 0) {
            return null;
        }
        File file = ImageUtils.getDecorFile(imageId);
        if (!file.exists()) {
            return null;
        }
        android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Background of the given colour that turns darker while pressed.
     */
    public static Drawable getMaskedSelector(int color) {
        StateListDrawable selector = new StateListDrawable();
        Drawable pressed = new LayerDrawable(new Drawable[]{new ColorDrawable(color),
                new ColorDrawable(PRESSED_MASK_COLOR)});
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{}, new ColorDrawable(color));
        return selector;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBgDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /*
     * Home screen
     */

    /**
     * 0 for the main (type one) buttons; any other value selects the sliding (type two) buttons.
     */
    public static int getHomeButtonType(SQLiteDataHelper helper) {
        return getIntParameter(helper, PARAM_BUTTON_TYPE, 0);
    }

    public static int getHomeButtonsCountOnPage(SQLiteDataHelper helper) {
        return getHomeRowsOnPage(helper) * HOME_BUTTONS_COLUMNS;
    }

    /**
     * Rows the home pager needs: a full page, or fewer when all buttons fit in fewer rows. For
     * example 3 buttons need 2 rows.
     */
    public static int getHomeCountOfButtonsRow(SQLiteDataHelper helper) {
        int count;
        Cursor cursor = helper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id");
        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }
        int neededRows = (count + HOME_BUTTONS_COLUMNS - 1) / HOME_BUTTONS_COLUMNS;
        return Math.min(getHomeRowsOnPage(helper), neededRows);
    }

    private static int getHomeRowsOnPage(SQLiteDataHelper helper) {
        return getHomeButtonType(helper) == 0 ? HOME_ROWS_TYPE_ONE : HOME_ROWS_TYPE_TWO;
    }

    /**
     * Page (0-based, without the cyclic pager's extra first page) of the home button with this
     * action type, or -1 when there is no such button.
     */
    public static int whereIsModuleLocated(int actionType, SQLiteDataHelper helper) {
        int countOnPage = getHomeButtonsCountOnPage(helper);
        Cursor cursor = helper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id", "actionType");
        try {
            int actionTypeIndex = cursor.getColumnIndex("actionType");
            while (cursor.moveToNext()) {
                if (cursor.getInt(actionTypeIndex) == actionType) {
                    return cursor.getPosition() / countOnPage;
                }
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Number of sponsor logos shown side by side in the feed; 1 when not configured.
     */
    public static int getSponsorFeedDisplayedItems(SQLiteDataHelper helper) {
        return Math.max(1, getIntParameter(helper, PARAM_SPONSOR_FEED_ITEMS, 1));
    }

    public static boolean isSponsorFeedTurnOnAnimation(SQLiteDataHelper helper) {
        String value = helper.getPreparedQueries().getLooknFeelParameter(APPLICATION_OWNER,
                PARAM_SPONSOR_FEED_TURN_ON_ANIMATION);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Flip interval of the animated sponsor feed in milliseconds. The parameter is in seconds.
     */
    public static int getSponsorFeedAnimationInterval(SQLiteDataHelper helper) {
        return getIntParameter(helper, PARAM_SPONSOR_FEED_ANIMATION_INTERVAL, DEFAULT_SPONSOR_FEED_INTERVAL) * 1000;
    }

    private static int getIntParameter(SQLiteDataHelper helper, int type, int defaultValue) {
        String value = helper.getPreparedQueries().getLooknFeelParameter(APPLICATION_OWNER, type);
        try {
            return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /*
     * Modules
     */

    /**
     * Title of the module in the current language, or "" for a module without a look-and-feel
     * row.
     */
    public static String getTitle(int actionType, SQLiteDataHelper helper) {
        String[] entry = LooknFeelModel.TABLE.get(actionType);
        if (entry == null) {
            return "";
        }
        LooknFeelModel model = helper.getLooknFeelDAO().queryForId(Integer.parseInt(entry[0]));
        return model == null ? "" : model.getTitle();
    }

    /**
     * A module counts as public when its home button says so, or when it has no home button in
     * the current language.
     */
    public static boolean isModulePublic(int actionType, SQLiteDataHelper helper) {
        return helper.getPreparedQueries().isModuleActive(Global.currentLanguage, actionType);
    }

    /**
     * Unread items of a module: notifications (7, 53), schedule invitations (1), connect messages
     * (12) and suggest-and-swipe matches (55). Other modules have no badge.
     */
    public static int getModuleBadgeCount(int actionType, SQLiteDataHelper helper) {
        switch (actionType) {
            case 7:
            case 53:
                return helper.getAllNotReadNotifications();
            case 1:
                return helper.getAllNotReadInvitations();
            case 12: {
                ConfigModel config = helper.getConfigDAO().queryForId(0);
                return config == null ? 0
                        : config.getConnectUnreadMessages() + config.getConnectUnreadPrivateMessages();
            }
            case 55: {
                String selfId = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());
                try {
                    return helper.getAllNotReadMatches(Integer.parseInt(selfId));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            default:
                return 0;
        }
    }
}
