/*
 * Builds and shows a floor chooser whose content depends on data read off the main thread. The
 * constructor starts LoadFloorsTask, whose doInBackground reads every building with its floors
 * into BuildingFloors entries. Its onPostExecute stores them, builds the view with createView and
 * only then calls show(), so onCreate finds vContent ready. createView picks the starting
 * building, adds a buildings wheel only when there are at least two buildings, and always adds a
 * floors wheel that showFloorsOfSelectedBuilding refills whenever mSelectedBuilding changes. The
 * OK button maps the floors wheel position back to a floor id through the selected building's
 * parallel lists.
 */
package com.zalsano.nextel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.indoors.view.SpinnerWheelAdapter;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.widgets.spinnerwheel.AbstractWheel;
import com.zalsano.nextel.widgets.spinnerwheel.OnWheelChangedListener;
import com.zalsano.nextel.widgets.spinnerwheel.WheelVerticalView;

import java.util.ArrayList;
import java.util.List;

/**
 * Floor chooser of the floor plan. It shows itself as soon as the buildings and their floors (in
 * the current language) are read: a wheel of buildings when there is more than one, and a wheel of
 * the chosen building's floors, starting at the building and floor passed in. OK hands the chosen
 * floor id to the activity, which must implement {@link SelectFloorListener}.
 */
public class SelectFloorDialog extends AlertDialog {

    public interface SelectFloorListener {
        void setFloor(int floorId);
    }

    /**
     * Holds one building and its floors; floorIds and floorTitles are parallel lists, so one wheel
     * position indexes both.
     */
    private static class BuildingFloors {
        int buildingId;
        String title;
        List<Integer> floorIds = new ArrayList<>();
        List<String> floorTitles = new ArrayList<>();
    }

    private final Activity mActivity;
    private final SelectFloorListener mListener;
    private final int mCurrentFloorId;
    private final int mBuildingId;

    private List<BuildingFloors> mBuildings = new ArrayList<>();
    private BuildingFloors mSelectedBuilding;
    private View vContent;
    private WheelVerticalView vFloors;

    public SelectFloorDialog(Activity activity, int themeResId, int currentFloorId, int buildingId) {
        super(activity, themeResId);
        mActivity = activity;
        // An activity that does not implement the listener still gets the dialog, but OK then only
        // dismisses it.
        mListener = activity instanceof SelectFloorListener ? (SelectFloorListener) activity : null;
        mCurrentFloorId = currentFloorId;
        mBuildingId = buildingId;
        // Started last, after the fields that onPostExecute and createView read are set; the
        // dialog stays hidden until the task finishes.
        new LoadFloorsTask().safeExecute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // vContent is built in onPostExecute just before show(), and show() is what runs onCreate
        // the first time.
        setContentView(vContent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private View createView() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.select_floor_dialog, null, false);
        ViewGroup spinnersContainer = (ViewGroup) view.findViewById(R.id.spinners_container);

        // the building of the floor shown (or the one passed in) is chosen first
        mSelectedBuilding = null;
        for (BuildingFloors b : mBuildings) {
            // A building holding the current floor replaces any earlier pick, while a building
            // matched by id counts only when nothing is picked yet. Example: A (id 1, floors 10
            // and 11) and B (id 2, floor 20), current floor 20, building id 1: A is picked by id,
            // then B replaces it.
            if (b.floorIds.contains(mCurrentFloorId) || (mSelectedBuilding == null && b.buildingId == mBuildingId)) {
                mSelectedBuilding = b;
            }
        }
        // Neither the floor nor the building id matched, so the first building is used; with no
        // buildings at all the selection stays null.
        if (mSelectedBuilding == null && !mBuildings.isEmpty()) {
            mSelectedBuilding = mBuildings.get(0);
        }

        // With a single building there is no buildings wheel, only the floors wheel.
        if (mBuildings.size() > 1) {
            String[] titles = new String[mBuildings.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = mBuildings.get(i).title;
            }
            WheelVerticalView vBuildings = inflateWheel(spinnersContainer);
            vBuildings.setViewAdapter(new SpinnerWheelAdapter(mActivity, titles));
            vBuildings.setCurrentItem(mBuildings.indexOf(mSelectedBuilding));
            vBuildings.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    // newValue indexes mBuildings, which has the same order as the titles given to
                    // the adapter.
                    mSelectedBuilding = mBuildings.get(newValue);
                    showFloorsOfSelectedBuilding();
                }
            });
            spinnersContainer.addView(vBuildings);
        }

        // vFloors must exist before showFloorsOfSelectedBuilding runs, since that method sets its
        // adapter and position.
        vFloors = inflateWheel(spinnersContainer);
        showFloorsOfSelectedBuilding();
        spinnersContainer.addView(vFloors);

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mSelectedBuilding != null && !mSelectedBuilding.floorIds.isEmpty()) {
                    // The wheel position indexes floorIds, which lines up with the floorTitles the
                    // wheel shows.
                    mListener.setFloor(mSelectedBuilding.floorIds.get(vFloors.getCurrentItem()));
                }
                dismiss();
            }
        });
        return view;
    }

    private WheelVerticalView inflateWheel(ViewGroup container) {
        WheelVerticalView wheel = (WheelVerticalView) LayoutInflater.from(mActivity).inflate(R.layout.spinner_wheel, container, false);
        // Weight 1 makes the wheels share the container's width equally.
        wheel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private void showFloorsOfSelectedBuilding() {
        List<String> titles = mSelectedBuilding != null ? mSelectedBuilding.floorTitles : new ArrayList<String>();
        vFloors.setViewAdapter(new SpinnerWheelAdapter(mActivity, titles.toArray(new String[titles.size()])));
        // indexOf gives -1 when the current floor belongs to another building; Math.max turns that
        // into the first floor.
        int current = mSelectedBuilding != null ? mSelectedBuilding.floorIds.indexOf(mCurrentFloorId) : -1;
        vFloors.setCurrentItem(Math.max(current, 0));
    }

    /**
     * Reads the buildings and, per building, its floors, both in the current language and in
     * their sort order; buildings without floors are left out.
     */
    private class LoadFloorsTask extends AsyncTaskCompat<Void, Void, List<BuildingFloors>> {

        @Override
        protected List<BuildingFloors> doInBackground(Void... params) {
            List<BuildingFloors> result = new ArrayList<>();
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mActivity, SQLiteDataHelper.class);
            try {
                // Columns are read by position: 0 is the id and 1 the localized title, following
                // the order of the projection names passed here.
                Cursor bc = dbHelper.getPreparedQueries().allBuildings(Global.currentLanguage, "L._id", "localizedBuildingTitle");
                try {
                    while (bc.moveToNext()) {
                        BuildingFloors b = new BuildingFloors();
                        b.buildingId = bc.getInt(0);
                        b.title = bc.getString(1);
                        // One floors query per building, each cursor closed before the next
                        // building is read.
                        Cursor fc = dbHelper.getPreparedQueries().getFloors(Global.currentLanguage, b.buildingId, "L._id", "localizedFloorTitle");
                        try {
                            while (fc.moveToNext()) {
                                b.floorIds.add(fc.getInt(0));
                                b.floorTitles.add(fc.getString(1));
                            }
                        } finally {
                            fc.close();
                        }
                        if (!b.floorIds.isEmpty()) {
                            result.add(b);
                        }
                    }
                } finally {
                    bc.close();
                }
            } finally {
                // The helper is released even when a query throws, pairing it with the getHelper
                // above.
                OpenHelperManager.releaseHelper();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<BuildingFloors> result) {
            // A finishing activity gets no dialog: the loaded data is dropped and show() is never
            // called.
            if (mActivity.isFinishing()) {
                return;
            }
            mBuildings = result;
            vContent = createView();
            show();
        }
    }
}
