/*
 * Shows the error list for one device and lets the user add that device to their favorites.
 * setData supplies the device id and user group, and both must be set before onActivityCreated,
 * which looks up the device model, records whether it started as a favorite and builds the add
 * button only when it did not. The error rows come from a background CursorLoader whose cursor is
 * wrapped in a new adapter, and the first row's name becomes the screen title. Tapping the add
 * button saves the favorite flag and hides the button container, and isAddedToFavorites later
 * reports whether the flag changed while the screen was open. Tapping a row opens the detail
 * screen for that error.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.DeviceErrorActivity;
import com.zalsano.nextel.adapters.DeviceErrorsCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DrawableAllignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DeviceErrorsFragment extends BaseFragment {

    /**
     * Columns for the device-error query; onLoadFinished reads "name" from the first row to set
     * the title.
     */
    private static final String[] COLUMNS = {"DE._id", "title", "name"};

    private int deviceId;
    private int userGroup;
    private View view;
    private ListView listView;
    private DeviceErrorsCursorAdapter listAdapter;
    private ViewGroup stickyContainer;
    /**
     * Favorite flag as it was when the screen opened, kept so isAddedToFavorites can tell a change
     * made here.
     */
    private boolean isFavoriteFromStart;
    private Button favoriteAdd;
    private DeviceModel deviceModel;

    /**
     * Returns this so it can be chained after construction; without it both ids stay 0 for the
     * device lookup and the loader query.
     */
    public DeviceErrorsFragment setData(int deviceId, int userGroup) {
        this.deviceId = deviceId;
        this.userGroup = userGroup;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.device_errors_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setEmptyView(view.findViewById(R.id.empty_view));

        stickyContainer = (ViewGroup) view.findViewById(R.id.sticky_container);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewUtils.setUpKeyBoardHider(view, getActivity());

        SQLiteDataHelper dbHelper = getHelperInternal();

        try {
            // The helper is released in finally, so it is returned even when the query throws.
            deviceModel = dbHelper.getDeviceDao().queryForId(deviceId);
            isFavoriteFromStart = deviceModel.isFavorite();
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }

        // For a device that is already a favorite no button is built, favoriteAdd stays null and
        // the container keeps its layout state.
        if (!isFavoriteFromStart) createFavorites();

        // The arguments bundle is passed on, but onCreateLoader ignores it and builds the query
        // from deviceId and userGroup.
        getLoaderManager().initLoader(0, getArguments(), this.loaderCallbacks);
    }

    private void createFavorites() {
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = createFavorite(true);
        container.addView(favoriteAdd, params);

        updateFavoritesButtons();
        stickyContainer.addView(container);
    }

    /**
     * addToFavorite picks the text, colors, background, id and starting visibility: the add style
     * takes its background from the look-and-feel color query, and the other style starts GONE.
     */
    private Button createFavorite(final boolean addToFavorite) {
        String owner = String.valueOf(105);
        Button button = new DrawableAllignedButton(getActivity());
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_add_black, 0, 0, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 8));
        button.setText(getString(addToFavorite ? R.string.button_add_to_my_devices : R.string.button_favorite));
        button.setTextColor(getResources().getColor(addToFavorite ? R.color.favorite_add_text : R.color.favorite_delete_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        if (addToFavorite) {
            SQLiteDataHelper dbHelper = getHelperInternal();

            try {
                LFUtils.setBgDrawable(button,
                        LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            } finally {
                if (dbHelper != null) releaseHelperInternal();
            }
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
        }

        // The id is what onClickListener switches on; it acts only on favorite_add.
        button.setId(addToFavorite ? R.id.favorite_add : R.id.favorite_remove);
        button.setOnClickListener(onClickListener);
        button.setVisibility(addToFavorite ? View.VISIBLE : View.GONE);

        return button;
    }

    private void updateFavoritesButtons() {
        // Reads the live model flag, so it must run after setFavorite for the container to hide.
        stickyContainer.setVisibility(deviceModel.isFavorite() ? View.GONE : View.VISIBLE);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id from the cursor is narrowed to int for the error_id extra.
            startActivity(new Intent(getActivity(), DeviceErrorActivity.class).putExtra("error_id", (int) id).putExtra("device_id", deviceId));
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            return new MyCursorLoader(getActivity(), deviceId, userGroup);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            listAdapter = new DeviceErrorsCursorAdapter(getActivity(), cursor);
            listView.setAdapter(listAdapter);

            // An empty cursor leaves the title unchanged.
            if (cursor.moveToFirst()) setTitle(cursor.getString(cursor.getColumnIndex("name")));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorite_add:
                    // The button is disabled while the update runs synchronously here, and
                    // re-enabled after.
                    v.setEnabled(false);
                    stickyContainer.setVisibility(View.GONE);
                    // The in-memory model is changed first; the same object is then written by the
                    // DAO and read by updateFavoritesButtons.
                    deviceModel.setFavorite(true);
                    SQLiteDataHelper dbHelper = getHelperInternal();

                    try {
                        dbHelper.getDeviceDao().update(deviceModel);
                    } finally {
                        if (dbHelper != null) releaseHelperInternal();
                    }

                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * True only when the flag differs from its starting value, for example false at start and true
     * after a tap; false before the model is loaded.
     */
    public boolean isAddedToFavorites() {
        return deviceModel != null && isFavoriteFromStart != deviceModel.isFavorite();
    }

    /**
     * Static nested class so the loader keeps no reference to the fragment; it keeps the
     * application context rather than the activity.
     */
    static class MyCursorLoader extends CursorLoader {
        private Context context;
        private int deviceId;
        private int userGroup;

        public MyCursorLoader(Context context, int deviceId, int userGroup) {
            super(context);
            this.context = context.getApplicationContext();
            this.deviceId = deviceId;
            this.userGroup = userGroup;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on a worker thread, so it takes its own helper from OpenHelperManager and
            // releases it in finally after the query returns the cursor.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.context, SQLiteDataHelper.class);

            try {
                return dbHelper.getPreparedQueries().getDeviceErrors(Global.currentLanguage, deviceId, userGroup, COLUMNS);
            } finally {
                if (dbHelper != null) OpenHelperManager.releaseHelper();
            }
        }
    }

}
