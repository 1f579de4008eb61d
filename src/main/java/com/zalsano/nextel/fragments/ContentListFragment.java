/*
 * Shows a list of content items for one action type and opens the tapped item as an article page,
 * a web view or a module. The list comes from the local database through a CommonCursorLoader
 * started in onActivityCreated, and loadCursor reads the actionType field each time it runs.
 * setData sets actionType, and it is saved in the instance state so a re-created fragment queries
 * the same list. onLoadFinished builds the adapter on the first non-null cursor and afterwards
 * only hands it new cursors, while onLoaderReset hands it null.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ContentPageActivity;
import com.zalsano.nextel.activities.WebViewActivity;
import com.zalsano.nextel.adapters.ContentListCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.loaders.CommonCursorLoader;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ContentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The loader is registered on the fragment's LoaderManager, so this id only has to be
     * unique within this fragment.
     */
    private static final int LOADER_ID = 435715;

    private ListView vList;

    /**
     * Passed to the content-list query, and a value of -1 also turns the query's boolean flag on.
     */
    private int actionType;

    /**
     * Blocks goToArticle while its background task is pending, so repeated taps start only one
     * task.
     */
    private boolean isGoTaskRunning;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list_fragment, container, false);
        vList = (ListView) view.findViewById(R.id.list1);

        // ListView shows this view whenever the adapter is null or empty, including before the
        // first load finishes.
        vList.setEmptyView(view.findViewById(R.id.empty_view));

        vList.setDivider(null);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("actionType", actionType);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the current field value if the key is missing from the bundle.
            actionType = savedInstanceState.getInt("actionType", actionType);
        }
        // initLoader reuses an existing loader with this id after re-creation, so its last cursor
        // is delivered again instead of a new query being started.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Returns this so it can be chained after the constructor; because loadCursor reads the field
     * on every load, a later change takes effect on the next load.
     */
    public ContentListFragment setData(int actionType) {
        this.actionType = actionType;
        return this;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CommonCursorLoader(getActivity(), bundle,
                new CommonCursorLoader.CursorLoaderWorker() {
                    @Override
                    public Cursor loadCursor(Context context, Bundle extras) {
                        // The worker takes its own helper reference and releases it in finally, so
                        // the count stays balanced even if the query throws.
                        SQLiteDataHelper dbHelper =
                                OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            // The adapter's own column list is selected, so the cursor carries the
                            // columns the adapter asks for.
                            return dbHelper.getPreparedQueries().getContentList(actionType, actionType == -1,
                                    Global.currentLanguage,
                                    ContentListCursorAdapter.COLUMN_NAMES_TO_SELECT);
                        } finally {
                            if (dbHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // With an adapter already set, the new cursor, even a null one, is handed to it with
        // changeCursor. Without an adapter, a null result sets nothing, so the empty view stays.
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(result);
        } else if (result != null) {
            vList.setAdapter(new ContentListCursorAdapter(getActivity(),
                    result, R.layout.content_list_row,
                    new ContentListCursorAdapter.OnContentClickListener() {
                        @Override
                        public void onClick(ContentListModel.ContentType contentType, String content, String title) {
                            // Any content type other than these three is ignored.
                            switch (contentType) {
                                case CONTENT_PAGE:
                                    goToArticle(content, title);
                                    break;
                                case WEB_CONTAINER:
                                    goToWebSite(content, title);
                                    break;
                                case MODULE:
                                    goToModule(content, title);
                                    break;
                            }
                        }
                    }));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to drop so the list no longer reads from it.
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(null);
        }
    }

    /**
     * Integer.valueOf parses articleId inside doInBackground, so a non-numeric id throws
     * NumberFormatException there.
     */
    private void goToArticle(String articleId, final String title) {
        if (!isGoTaskRunning) {
            new AsyncTaskCompat<String, Void, Intent>() {
                @Override
                protected Intent doInBackground(String... params) {
                    return new Intent(getActivity(), ContentPageActivity.class)
                            .putExtra("id", Integer.valueOf(params[0]))
                            .putExtra("title", title);
                }

                @Override
                protected void onPostExecute(Intent intent) {
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
                    }
                    isGoTaskRunning = false;
                }
            }.safeExecute(new String[]{articleId});
            // Set right after the task starts and cleared in onPostExecute, so taps in between are
            // dropped.
            isGoTaskRunning = true;
        }
    }

    private void goToWebSite(String url, String title) {
        // A null or empty url shows a toast instead of opening the web view.
        if (!TextUtils.isEmpty(url)) {
            try {
                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", url).putExtra("title", title));
            } catch (Exception e) {
                // A failed launch is only logged.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Here the content string is a numeric action type. It is parsed and passed to
     * ActivityUnits.goToModuleByActionType together with the config row with id 0.
     */
    private void goToModule(String actionType, String title) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            ActivityUnits.goToModuleByActionType(Integer.valueOf(actionType), getActivity(), config, title);
        } finally {
            // Releases only when a helper was obtained, keeping the get and release calls paired.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }
}
