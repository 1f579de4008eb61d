/*
 * Loads the hamburger-menu entries for the current language from the local database on a
 * background thread and turns each row into an item model. For module rows it also looks up a font
 * colour and a badge count. doInBackground stores the configured default icon id in a field, and
 * onPostExecute reads that field later when it builds the adapter, so it depends on the background
 * step having run first. On the UI thread the list gets the adapter and a click listener. A click
 * closes the enclosing drawer and then opens a module, a content page or a web view, depending on
 * the item's type.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.activities.ContentPageActivity;
import com.zalsano.nextel.activities.WebViewActivity;
import com.zalsano.nextel.adapters.CrossNavigationListAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectCrossNavItemsTask
        extends AsyncTaskCompat<Void, Void, List<CrossNavigationListAdapter.CrossNavigationItemModel>> {

    public static final String ACTION_RESET_BADGES =
            "com.zalsano.nextel.ResetNotificationBadges";
    public static final String EXTRA_TYPES = "contentTypes";

    /**
     * The list and drawer are held through weak references, so the task does not keep them alive.
     * Every use checks for null first.
     */
    private WeakReference<ListView> vListReference;
    private WeakReference<DrawerLayout> vDrawLayoutReference;
    private Handler mUiHandler;
    private Context mContext;
    /**
     * Written in doInBackground from the stored config and read in onPostExecute when the adapter
     * is built. It stays 0 if reading the config fails.
     */
    private int defaultIconId;

    public SelectCrossNavItemsTask(Context context, ListView v) {
        vListReference = new WeakReference<>(v);
        // Only the list's direct parent is checked. If that parent is not a DrawerLayout, the
        // reference holds null and a click simply skips closing the drawer.
        vDrawLayoutReference = v.getParent() instanceof DrawerLayout ? new WeakReference<>((DrawerLayout) v.getParent()) : new WeakReference<DrawerLayout>(null);
        mContext = context;
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected List<CrossNavigationListAdapter.CrossNavigationItemModel> doInBackground(Void... params) {
        SQLiteDataHelper dbHelper;
        List<CrossNavigationListAdapter.CrossNavigationItemModel> ret = new ArrayList<>();
        // Each getHelper call is paired with the releaseHelper call in the finally block below.
        dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);

        // The names are passed to the query and then used to find each value by column name. Index
        // 0 is the content, 1 the image id, 2 the title and 3 the type name.
        String[] columns = {"content", "image", "localized_title", "content_type"};
        Cursor c = null;
        try {
            c = dbHelper.getPreparedQueries().hamburgerMenuContentListItems(Global.currentLanguage, columns[0], columns[1],
                    columns[2], columns[3]);

            // If the config row with id 0 is missing, the next line throws. The outer catch then
            // ends the read with an empty list, and defaultIconId stays unchanged.
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            defaultIconId = config.getImagesDefaultContentListId();

            // An empty cursor skips the loop, so an empty list is returned.
            if (c.moveToFirst()) {
                do {
                    // A per-row try means a bad row drops only itself. Rows already added, and the
                    // rows after it, are kept.
                    try {
                    String content = c.getString(c.getColumnIndex(columns[0]));
                    String title = c.getString(c.getColumnIndex(columns[2]));

                    int imageId = c.getInt(c.getColumnIndex(columns[1]));

                    // An unknown type name makes valueOf throw. That row is then skipped and the
                    // remaining rows are still read.
                    ContentListModel.ContentType contentType =
                            ContentListModel.ContentType.valueOf(c.getString(c.getColumnIndex(columns[3])));
                    // These are the values kept for content pages, web containers and any other
                    // type: colour -1 and no badge.
                    int fontColor = -1;
                    int notificationCount = 0;
                    switch (contentType) {
                        case MODULE:
                            // For modules, content holds the numeric module id. A non-numeric
                            // value or a missing table entry throws, which also skips that
                            // row.
                            String lfid = LooknFeelModel.TABLE.get(Integer.valueOf(content))[0];
                            // The font colour comes from the look-and-feel id found for the
                            // module. The badge count is read with the numeric module id itself.
                            fontColor = LFUtils.getFontColor(dbHelper, lfid);
                            notificationCount = LFUtils.getModuleBadgeCount(Integer.parseInt(content), dbHelper);
                            break;
                        case CONTENT_PAGE:
                        case WEB_CONTAINER:
                        default:
                            break;
                    }
                    CrossNavigationListAdapter.CrossNavigationItemModel item =
                            new CrossNavigationListAdapter.CrossNavigationItemModel(content,
                                    contentType, title, imageId, fontColor, notificationCount);

                    ret.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed here on every path, including after an exception, before the
            // helper is released.
            if (dbHelper != null) {
                if (c != null && !c.isClosed()) {
                    c.close();
                }

                OpenHelperManager.releaseHelper();
            }
        }

        // Holds every row read before an outer failure. For example, if the query succeeds but the
        // config read throws, the result is empty.
        return ret;
    }

    @Override
    protected void onPostExecute(List<CrossNavigationListAdapter.CrossNavigationItemModel> result) {
        // By the time this runs on the UI thread, the list may already have been collected. In
        // that case no adapter or listener is attached.
        ListView v = (ListView) vListReference.get();
        if (v != null) {
            v.setAdapter(new CrossNavigationListAdapter(v.getContext(),
                    R.layout.cross_navigation_list_item, defaultIconId, result));

            v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter is taken from the parent at click time, so clicks always resolve
                    // against the adapter set just above.
                    CrossNavigationListAdapter adapter = (CrossNavigationListAdapter) parent.getAdapter();
                    DrawerLayout drl = (DrawerLayout) vDrawLayoutReference.get();
                    if (drl != null) {
                        // The drawer is closed before the new screen is started.
                        drl.closeDrawers();
                    }
                    startItem(adapter, position);
                }
            });
        }
    }

    /**
     * Does nothing unless the context is a BaseActivity whose config is not null.
     */
    private void startItem(CrossNavigationListAdapter adapter, int position) {
        if (mContext instanceof BaseActivity) {
            CrossNavigationListAdapter.CrossNavigationItemModel item =
                    adapter.getItem(position);
            ConfigModel config = ((BaseActivity) mContext).getConfig();
            if (config != null) {
                switch (item.getContentType()) {
                    case MODULE:
                        ActivityUnits.goToModuleByActionType(Integer.parseInt(item.getContent()),
                                mContext, config, item.getTitle());
                        break;
                    case CONTENT_PAGE:
                        // For content pages, the content string holds the page id. It is parsed to
                        // an Integer and sent as the "id" extra along with the title.
                        mContext.startActivity(new Intent(mContext, ContentPageActivity.class)
                                .putExtra("id", Integer.valueOf(item.getContent()))
                                .putExtra("title", item.getTitle()));
                        break;
                    case WEB_CONTAINER:
                        // An empty or null URL shows a short "nothing to show" toast instead of
                        // opening the web view.
                        if (!TextUtils.isEmpty(item.getContent())) {
                            String requestUrl = item.getContent();
                            try {
                                mContext.startActivity(new Intent(mContext, WebViewActivity.class)
                                        .putExtra("url", requestUrl)
                                        .putExtra("title", item.getTitle()));
                            } catch (Exception e) {
                                // If starting the web view fails, the error is logged and the
                                // click has no other effect.
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
