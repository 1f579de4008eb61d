package com.zalsano.nextel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.activities.SponsorDetailsActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.RegisterEventNotifications;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * View helpers shared by the screens, and a few app-wide checks.
 */
public class ViewUtils {

    private static final String DETAILS_HEADER_OWNER = "108";
    private static final String ACTION_BAR_OWNER = "104";

    /**
     * Every view of the tree except the text fields hides the soft keyboard when touched. The
     * touch is not consumed.
     */
    public static void setUpKeyBoardHider(View view, final Activity activity) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setUpKeyBoardHider(group.getChildAt(i), activity);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * The action bar title: the navigation bar icon of the look and feel (owner 104, image 22)
     * followed by the title. Without that icon the title is returned as it is.
     */
    public static CharSequence getTitle(String title, SQLiteDataHelper helper) {
        if (TextUtils.isEmpty(title)) {
            return title;
        }
        Resources res = Resources.getSystem();
        Drawable icon = null;
        // The screen density is the system's; the icon was downloaded for it.
        int imageId = helper.getPreparedQueries().getLooknFeelImage(ACTION_BAR_OWNER, 22, getSystemDpi(res));
        if (imageId != 0) {
            File file = ImageUtils.getDecorFile(imageId);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    icon = new BitmapDrawable(res, bitmap);
                }
            }
        }
        if (icon == null) {
            return title;
        }
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        SpannableStringBuilder sb = new SpannableStringBuilder("  ");
        sb.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(title);
        return sb;
    }

    private static LFUtils.Dpi getSystemDpi(Resources res) {
        int density = res.getDisplayMetrics().densityDpi;
        if (density <= 160) {
            return LFUtils.Dpi.MDPI;
        } else if (density <= 240) {
            return LFUtils.Dpi.HDPI;
        } else if (density <= 320) {
            return LFUtils.Dpi.XHDPI;
        }
        return LFUtils.Dpi.XXHDPI;
    }

    /**
     * Retries the push unregistration of deleted events. EventDetailsActivity marks an event with
     * isConnectionBetweenEventAndPushNotDeleted when it was deleted without a network; here each
     * marked event is unregistered again and the mark is cleared once the server accepted it.
     * Nothing is sent without a network.
     */
    public static void deleteAllConnectionBetweenEventsAndPush(final Context context) {
        if (!Network.isNetworkAvailable(context)) {
            return;
        }
        List<EventModel> events;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            events = helper.getEventsDAO().queryForEq(EventModel.IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED, true);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        for (final EventModel event : events) {
            new RegisterEventNotifications(context, RegisterEventNotifications.Mode.DELETE, event.getCode()) {
                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                    if (isSuccess) {
                        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            UpdateBuilder<EventModel, Integer> updateBuilder = dbHelper.getEventsDAO().updateBuilder();
                            updateBuilder.updateColumnValue(EventModel.IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED, false)
                                    .where().idEq(event.getId());
                            updateBuilder.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (dbHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Comma-separated codes of the downloaded events (sent as Account-Code), "" when there are
     * none.
     */
    public static String getAllDownloadedEventsCodes(SQLiteDataHelper helper, Context context) {
        RuntimeExceptionDao<EventModel, Integer> dao = helper.getEventsDAO();
        List<String> codes = new ArrayList<String>();
        for (EventModel event : dao.queryForEq(EventModel.IS_DOWNLOAD_COLUMN, true)) {
            if (!TextUtils.isEmpty(event.getCode())) {
                codes.add(event.getCode());
            }
        }
        return TextUtils.join(",", codes);
    }

    /**
     * A tap on a sponsor logo of the home feed: the sponsor's details when the sponsor is linked
     * to them, otherwise its website, if it has one.
     */
    public static void sponsorFeedClicked(Activity activity, SponsorModel sponsor) {
        if (sponsor.isLinkedToDetails()) {
            activity.startActivity(new Intent(activity, SponsorDetailsActivity.class)
                    .putExtra(SponsorDetailsActivity.ID, sponsor.getId()));
        } else if (!TextUtils.isEmpty(sponsor.getWebsite())) {
            ActivityUnits.goToWebSite(activity, sponsor.getWebsite());
        }
    }

    /**
     * True once the app has been opened past the start screens (MainActivity sets the flag).
     */
    public static boolean isLoggedInToApp(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("loggedInToApp2", false);
    }

    /**
     * Keeps the characters a phone number can be dialled with: digits, and '+' at the start. For
     * example "+32 (0)2 123-45.67" gives "+32021234567".
     */
    public static String clearNumber(String number) {
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Coordinates are valid when they are inside the world's ranges and not both 0 (unset).
     */
    public static boolean isCoordinatesValid(double latitude, double longitude) {
        return !(latitude == 0 && longitude == 0)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    /**
     * Hides the view (GONE) when the text is empty, shows it otherwise.
     */
    public static void setVisible(View view, String text) {
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Background of the details page header: the look-and-feel image of owner 108 (type 21), when
     * one is downloaded.
     */
    public static void setDetailsHeaderImage(Context context, View header) {
        if (header == null) {
            return;
        }
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Drawable image = LFUtils.getDrawableForImage(context, helper.getPreparedQueries()
                    .getLooknFeelImage(DETAILS_HEADER_OWNER, 21, LFUtils.getScreenDpi(context)));
            if (image != null) {
                LFUtils.setBgDrawable(header, image);
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Makes the web addresses in the text clickable.
     */
    public static void setWebUrlPattern(TextView textView) {
        Linkify.addLinks(textView, Patterns.WEB_URL, "http://");
    }

    /**
     * Gives a list inside a scroll view the height of all its rows, so that it shows them all.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
