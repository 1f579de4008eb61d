/*
 * Shows an interactive floor plan of a venue, lets the user switch floors, opens details for
 * whatever sits at a tapped location, and overlays the user's position computed from nearby
 * beacons. At startup InitialFindFloorsTask picks a floor and hands it to showFloorById. That
 * starts ShowFloorTask, which loads the shapes, the background bitmap and the beacon points off
 * the UI thread and installs them into PlanView and the shared beacon state. Taps run
 * GoToDetailsTask, which opens either a details screen or a chooser dialog. Beacon scans arrive
 * through mBeaconListener, which uses the floor's navigation calculator under
 * lockerBeaconsRelatedData and posts results to the main thread. onStop frees the floor data and
 * remembers its id, so onStart can reload the same floor.
 */
package com.zalsano.nextel.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.LocationLocalization;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.FacilityModel;
import com.zalsano.nextel.models.mainmodels.FloorModel;
import com.zalsano.nextel.models.mainmodels.HorecasModel;
import com.zalsano.nextel.models.mainmodels.LocationMapShape;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.models.relations.BeaconFloorReference;
import com.zalsano.nextel.models.relations.ExhibitorLocations;
import com.zalsano.nextel.models.relations.NoveltiesLocations;
import com.zalsano.nextel.models.relations.SponsorLocations;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.LocalizationUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.LocationFilterDialog;
import com.zalsano.nextel.widgets.SelectFloorDialog;
import com.zalsano.nextel.widgets.floorplan.PlanView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.callavio.ibeacon.core.BeaconObservingService;
import com.callavio.ibeacon.core.BeaconUtils;
import com.callavio.ibeacon.core.NavBeaconRefPoint;
import com.callavio.ibeacon.monitor.OnBeaconMonitorListener;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;
import com.callavio.ibeacon.navigation.DefaultNavigationProcessorImpl;
import com.callavio.ibeacon.navigation.NavigationProcessorInterface;
import com.callavio.ibeacon.navigation.model.NavigatingBeaconInterface;
import com.callavio.ibeacon.navigation.model.Point2D;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FloorMapActivity extends BaseActivity implements SelectFloorDialog.SelectFloorListener {

    private static final String TAG = "FloorMapActivityNew";


    // ключ екстри зі списком ід бутів
    public static final String BOOTHS_KYE = "booths";

    // масив ід бутів для підсвітки вказаних бутів після завантаження плану
    private int[] argLocationIdsToHighlight = new int[0];
    // ід поверху що треба показати, коли повертаємось до цієї актівіті після зупинки
    // Поле слугує маркером відновлення поверху.
    private int floorIdForRestoring = -1;
    // чи в нас була новая інтент. ( коли прийшов інший інтент)
    private boolean fromNewIntent = false;


    // тайтл актівіті. Відображається на шапці коли не вибрано ніякої карти
    private String title;

    /**
     * Made visible whenever no floor could be shown (null id, failed or cancelled load) and hidden
     * again once a plan is installed.
     */
    private View emptyText;
    /**
     * Shown only when InitialFindFloorsTask finds more than one floor and the database reports
     * buildings; otherwise it is GONE and the plan gets no bottom margin.
     */
    private Button selectFloor;

    // поточний відображений поверх
    private FloorModel mCurrentFloor;


    // вюшки !!!

    // контейнер основного вмісту актівіті. Він ховається при завантаженні шейпів і плану
    private View vMainContent;
    // контейнер який показує лоадер на час завантаження
    private View vWaitLoading;

    // вюшка для показа наших планів
    private PlanView vPlan;


    /*
     * Діалог, який показується по кліку на бут, якщо на ньому кілька сутностей для переходу на детейли
     */
    private LocationFilterDialog mGoToDetailsDialog;
    /*
     * Задача відображення плану, що зараз виконується; null, якщо не виконується
     */
    private ShowFloorTask mShowFloorTaskRunning = null;


    // задача пошуку всіх поверхів, видачі дефолтного поверху і показ його після
    private InitialFindFloorsTask mInitialFindFloorsTask;

    // задача на перехід на детейли, стартує по кліку на бут.
    // Перед стартом нової задачі попередню треба гасити.
    private GoToDetailsTask mGoToDetailsTask;


    /*
     * ----------------------------------------
     * ========================================
     * Здорові штуки пов' язані з беаконами
     * ========================================
     * ----------------------------------------
     */
    // лок на дані, пов'язані з беаконами
    private final Object lockerBeaconsRelatedData = new Object();


    // беаконы которые связаны с текущим этажом
    private final SparseArray<NavBeaconRefPoint> mFloorBeacons = new SparseArray<>();

    // обьект для расчета локации юзера по беаконам текущего этажа
    private NavigationProcessorInterface mLocationCalculator;


    // ссылка на сервис мониторинга беаконов
    private BeaconObservingService mBeaconService;

    // флажок что сервис мониторит беаконы
    private boolean isBeaconMonitoringEnabled = false;

    // bindService was called for the beacon service
    private boolean isBeaconServiceBound = false;


    /*
     * ----------------------------------------
     * ========================================
     * Разная требуха
     * ========================================
     * ----------------------------------------
     */
    // подняли флаг, если юзер хочет уйти до завершения загрузжки поверхов
    private boolean flPendingBackPressed = false;




    /*
     * ----------------------------------------
     * ========================================
     * Реалізація контракного інтерфеісу
     * ========================================
     * ----------------------------------------
     */

    @Override
    public boolean isSomeDetailsActivity() {
        // Contract values for BaseActivity: this screen is not a details screen, keeps its action
        // bar and has no top image to animate against.
        return false;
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
    public int getContentViewId() {
        // Layout must contain floor_main_content, floor_wait_loading, floor_map_container (a
        // PlanView), empty_text and select_floor, which onCreate looks up by id.
        return R.layout.new_floor_activtiy;
    }


    /*
     * ----------------------------------------
     * ========================================
     * Переопределения базового жизненного цикла
     * ========================================
     * ----------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An explicit "title" extra wins; otherwise the title is read from the database, and the
        // helper is released in finally even if that lookup throws.
        String titleFromIntent = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(titleFromIntent))
                titleFromIntent = LFUtils.getTitle(3, dbHelper);
            this.title = titleFromIntent;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // On a fresh start the highlight ids come from the intent; on recreation they come from
        // the array written by onSaveInstanceState under the same BOOTHS_KYE key.
        if (savedInstanceState == null) {
            argLocationIdsToHighlight = getLocationIdsArgument(getIntent());
        } else {
            argLocationIdsToHighlight = savedInstanceState.getIntArray(BOOTHS_KYE);
        }


        vMainContent = findViewById(R.id.floor_main_content);
        vWaitLoading = findViewById(R.id.floor_wait_loading);

        vPlan = (PlanView) findViewById(R.id.floor_map_container);
        vPlan.setOnItemClickListener(new PlanView.OnItemClickListener() {
            @Override
            public void onItemClicked(final long floorId, final long locationId) {
                // Clicks are dropped while no floor is loaded (ShowFloorTask nulls mCurrentFloor
                // through releaseMemory before loading) or when the click belongs to a different
                // floor than the current one.
                if (mCurrentFloor == null || floorId != mCurrentFloor.getId())
                    return;

                // On an overview floor each location stands for another floor, and its code string
                // is parsed as that floor's id, e.g. code "7" leads to showFloorById(7). A missing
                // row or a non-numeric code throws, which is caught and only logged.
                if (mCurrentFloor.isOverview()) {
                    SQLiteDataHelper dbHelper = getHelperInternal(FloorMapActivity.this);
                    try {
                        LocationModel model = dbHelper.getLocationModelDAO().queryForId((int) locationId);
                        showFloorById(Integer.parseInt(model.getCode()));
                    } catch (Exception e) {
                        Log.e(TAG, "Error move to other floor - " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null)
                            releaseHelperInternal();
                    }
                } else {
                    // Taps are ignored while the chooser dialog is on screen; otherwise any
                    // earlier lookup is cancelled first, so only the latest tap can open a screen
                    // or a dialog.
                    if (mGoToDetailsDialog == null || !mGoToDetailsDialog.isVisible()) {
                        if (mGoToDetailsTask != null && !mGoToDetailsTask.isCancelled()) {
                            mGoToDetailsTask.cancel(true);
                        }
                        mGoToDetailsTask = new GoToDetailsTask(FloorMapActivity.this);
                        mGoToDetailsTask.safeExecute((int) locationId);
                    }
                }
            }
        });
        emptyText = findViewById(R.id.empty_text);

        // переводимо ід бутів у параметри для таски
        Integer[] locationIds = new Integer[argLocationIdsToHighlight.length];
        // The task takes Integer varargs, so the primitive array is boxed element by element; an
        // empty array yields an empty params list.
        for (int i = 0; i < locationIds.length; i++) {
            locationIds[i] = argLocationIdsToHighlight[i];
        }

        // Створюємо і стартуємо таску пошуку поверхів
        mInitialFindFloorsTask = new InitialFindFloorsTask(this);
        // mInitialFindFloorsTask stays non-null until the task finishes or is cancelled without a
        // pending back press; onBackPressed reads it to decide whether to close at once.
        mInitialFindFloorsTask.safeExecute(locationIds);


        selectFloor = (Button) findViewById(R.id.select_floor);
        selectFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 0 for both ids when no floor is loaded yet. The activity is the
                // SelectFloorListener, and its setFloor routes the chosen id into showFloorById.
                new SelectFloorDialog(FloorMapActivity.this, R.style.SelectFloorDialog,
                        mCurrentFloor != null ? mCurrentFloor.getId() : 0,
                        mCurrentFloor != null ? mCurrentFloor.getBuilding().getId() : 0);
            }
        });
    }



    /**
     * пришли новые данные из бутов и тому подобного
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // --- данные по локациям
        argLocationIdsToHighlight = getLocationIdsArgument(intent);
        // Starts at -1 so that a missing floor for every location leaves the current plan
        // untouched. The loop keeps the last match, e.g. ids [10, 20] on floors 3 and 5 show floor
        // 5.
        int floorIdToShow = -1;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            for (int locId : argLocationIdsToHighlight) {
                int isF = dbHelper.getPreparedQueries().getFloorIdByLocation(locId);
                if (isF != -1) {
                    // если бути на разных поверхах, берется поверх последнего
                    floorIdToShow = isF;
                }
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        // ---- если найден поверх для показа
        if (floorIdToShow != -1) {
            // Marks that a floor load was requested here, so onStart discards the floor id saved
            // in onStop instead of reloading the old floor over this one.
            fromNewIntent = true;
            showFloorById(floorIdToShow);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current highlight ids, including ones replaced by onNewIntent, so recreation
        // in onCreate highlights the same locations.
        outState.putIntArray(BOOTHS_KYE, argLocationIdsToHighlight);
    }

    @Override
    public void onBackPressed() {
        // если ни одна таска не выполняется - закрываем, иначе гасим таски
        if (mShowFloorTaskRunning == null && mInitialFindFloorsTask == null) {
            // Closes immediately only when neither loading task is active; otherwise closing is
            // deferred to the tasks' onCancelled or onPostExecute, which call finish when
            // flPendingBackPressed is set.
            super.onBackPressed();
        } else {
            if (mInitialFindFloorsTask != null)
                mInitialFindFloorsTask.cancel(true);
            if (mShowFloorTaskRunning != null)
                mShowFloorTaskRunning.cancel(true);

            // закроемся после отмены таски
            flPendingBackPressed = true;
        }
    }

    /**
     * показываем поверх по его ид
     */
    private void showFloorById(Integer floorIdToShow) {
        // A null id means there is nothing to show and clears the plan. Any non-null value,
        // including -1 from InitialFindFloorsTask when no floors exist, is handed to ShowFloorTask
        // as is.
        if (floorIdToShow != null) {
            Log.i(TAG, "Show floor by its ID: " + floorIdToShow);
            emptyText.setVisibility(View.GONE);

            // Only one load may run at a time: the previous task is cancelled before its field is
            // overwritten, and its onCancelled leaves the field alone because it no longer refers
            // to that task.
            if (mShowFloorTaskRunning != null)
                mShowFloorTaskRunning.cancel(true);
            // Gets the current highlight array, so locations passed through onNewIntent are marked
            // on the floor that was chosen for them.
            mShowFloorTaskRunning = new ShowFloorTask(this, argLocationIdsToHighlight);
            mShowFloorTaskRunning.safeExecute(floorIdToShow);
        } else {
            // поверху нет
            Log.e(TAG, "Show floor by its ID: no floor to be shown.");
            setTitle(title);
            emptyText.setVisibility(View.VISIBLE);
            vPlan.clear();
        }
    }

    private void releaseMemory() {
        // Beacon state is cleared under the same lock the beacon listener holds, so a scan result
        // never runs against a half-cleared floor. With the calculator null, the listener skips
        // location calculation.
        mCurrentFloor = null;
        synchronized (lockerBeaconsRelatedData) {
            mFloorBeacons.clear();
            mLocationCalculator = null;
        }
        vPlan.clear();
        System.gc();
    }

    // -------- Переписанные методы жизненного цикла --------


    @Override
    protected void onStart() {
        super.onStart();
        // After a new intent its own load already decides the floor, so both the flag and the
        // saved floor id are reset here and no restore is launched.
        if (fromNewIntent) {
            fromNewIntent = false;
            floorIdForRestoring = -1;
        }
        // Restores only if onStop released a floor (ids are greater than zero) and nothing has
        // been loaded since, then resets the marker so a later onStart does not reload again.
        if (mCurrentFloor == null && floorIdForRestoring > 0) {
            Log.i(TAG, "onStart() - Restore previously shown floor by its ID: " + floorIdForRestoring);
            showFloorById(floorIdForRestoring);
            floorIdForRestoring = -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with pauseBlinking in onPause, so the plan's blinking runs only while the
        // activity is in the foreground.
        vPlan.resumeBlinking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        vPlan.pauseBlinking();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees the bitmap and shapes while the screen is hidden and keeps only the floor id,
        // which onStart uses to reload the same floor.
        if (mCurrentFloor != null) {
            Log.i(TAG, "onStop() - release memory from floor data and preserve floor ID: " + mCurrentFloor.getId());
            floorIdForRestoring = mCurrentFloor.getId();
            releaseMemory();


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding, so the service stops calling into a destroyed
        // activity; isBeaconServiceBound guards against unbinding a connection that was never
        // bound.
        releaseMemory();

        if (mBeaconService != null) {
            mBeaconService.removeOnBeaconMonitorListener(mBeaconListener);
        }
        if (isBeaconServiceBound) {
            Log.i(TAG, "onDestroy() - start unbinding service");
            unbindService(mServiceConnection);
            isBeaconServiceBound = false;
        }

        vPlan.clear();
        System.gc();
    }




    /**
     * Достает из интента массив ид бутов для подсветки
     */
    private int[] getLocationIdsArgument(Intent intent) {
        // Expects the extra to be a serializable list of Integer. A missing or empty extra yields
        // an empty array rather than null, so callers can iterate without checks.
        List<Integer> booths = (ArrayList<Integer>) intent.getSerializableExtra(BOOTHS_KYE);
        int[] planBooths;
        if (booths != null && booths.size() > 0) {
            planBooths = new int[booths.size()];
            int i = 0;
            for (int boothId : booths) {
                planBooths[i++] = boothId;
            }
        } else {
            planBooths = new int[0];
        }
        return planBooths;
    }

    @Override
    public void setFloor(int floorId) {
        // Callback from SelectFloorDialog; the chosen floor goes through the same path as every
        // other floor change.
        showFloorById(floorId);
    }

    /**
     * Задача для пошуку ініціального списку поверхів,
     * загружає перший поверх для показу.
     */
    private class InitialFindFloorsTask extends AsyncTaskCompat<Integer, Void, Map<String, Object>> {
        /**
         * Supplies the database helper and the config (default floor id) used in doInBackground.
         */
        private BaseActivity mActivity;
        /**
         * Set in onPreExecute; used both for the 300 ms minimum loader time and for the timing
         * log.
         */
        private long tStart;

        public InitialFindFloorsTask(BaseActivity activity) {
            super();
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Hides the content behind the loader and shows the generic title until a floor is
            // installed.
            setTitle(title);
            vMainContent.setVisibility(View.INVISIBLE);
            vWaitLoading.setVisibility(View.VISIBLE);
            Log.i(TAG, "Analysing all floors - start.");
            tStart = System.currentTimeMillis();
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... params) {
            Map<String, Object> ret = new HashMap<>();
            SQLiteDataHelper dbHelper = getHelperInternal(mActivity);
            try {
                // Floors are filtered by LocalizationUtils and then sorted by FloorModel's natural
                // order; the first element of this sorted list is the last-resort floor.
                List<FloorModel> floors = dbHelper.getFloorsDAO().queryForAll();
                LocalizationUtils.filter(floors);
                Collections.sort(floors);

                int numBeaconsForAllFloors = 0;
                List<Integer> allFloorIds = new ArrayList<>(floors.size());
                List<String> allFloorTitles = new ArrayList<String>(floors.size());

                for (FloorModel floor : floors) {
                    allFloorIds.add(floor.getId());
                    allFloorTitles.add(floor.getTitle());
                    // Sums beacons over all floors; a total of zero means onPostExecute never
                    // binds the beacon service.
                    numBeaconsForAllFloors += floor.getRelatedBeacons().size();
                    for (BeaconFloorReference b : floor.getRelatedBeacons()) {
                    }
                }

                // Selection order: the floor of the first requested location that is among the
                // filtered floors, then the configured default floor if present, then the first
                // sorted floor; -1 remains only when there are no floors.
                int floorIdToShow = -1;

                // ---- сначала проверяем не пришли ли в аргументах, что показать определенные буты
                for (int locationId : params) {
                    // Unlike onNewIntent, the first location with a usable floor wins and the loop
                    // stops. A location whose floor was filtered out is skipped and the next id is
                    // tried.
                    int locationFloorId = dbHelper.getPreparedQueries().getFloorIdByLocation(locationId);
                    if (locationFloorId > 0) {
                        for (FloorModel f : floors) {
                            if (f.getId() == locationFloorId) {
                                floorIdToShow = f.getId();
                                break;
                            }
                        }
                        if (floorIdToShow > 0)
                            break;
                    }
                }

                // --- проверяем дефолтный поверх из конфига

                if (floorIdToShow < 0) {
                    // The configured default counts only if it exists in the filtered list, so a
                    // default floor with no localization falls through to the first floor.
                    int defaultFloorId = mActivity.getConfig().getDefaultFloorId();
                    for (FloorModel f : floors) {
                        if (f.getId() == defaultFloorId) {
                            floorIdToShow = defaultFloorId;
                            break;
                        }
                    }
                }

                if (floorIdToShow < 0 && floors.size() > 0)
                    floorIdToShow = floors.get(0).getId();


                // ---- лоадер показываем минимум 300 мс
                long now = System.currentTimeMillis();
                // Keeps the loader visible for at least 300 ms, e.g. if the work took 120 ms the
                // thread sleeps 180 ms more; an interrupt only cuts the wait short.
                if ((now - tStart) < 300) {
                    try {
                        Thread.sleep(300 - (now - tStart));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // ---- наполняем результат

                ret.put("have_buildings", dbHelper.getPreparedQueries().countOfBuildings(Global.currentLanguage));
                // These keys are read back by onPostExecute with casts, so their names and value
                // types must match on both sides.
                ret.put("all_floor_ids", allFloorIds);
                ret.put("all_floor_titles", allFloorTitles);
                ret.put("floor_to_show", floorIdToShow);
                ret.put("num_all_beacons", numBeaconsForAllFloors);

            } finally {
                if (dbHelper != null) {
                    // Runs even when a query throws, so each getHelperInternal in this task is
                    // balanced by a release.
                    OpenHelperManager.releaseHelper();
                }
            }
            return ret;
        }

        @Override
        protected void onCancelled(Map<String, Object> result) {
            // On a plain cancel the field is cleared so back presses close normally; with a
            // pending back press the activity finishes instead.
            if (!flPendingBackPressed) {
                mInitialFindFloorsTask = null;
            } else {
                FloorMapActivity.this.finish();
            }
        }

        /**
         * Показываем кнопку выбора поверха, биндимся к сервису беаконов и показываем поверх
         */
        @Override
        protected void onPostExecute(Map<String, Object> result) {

            // Unchecked casts of the values stored in doInBackground; floor_to_show is -1 when no
            // floor exists.
            List<Integer> allFloorIds = (List<Integer>) result.get("all_floor_ids");
            List<String> allFloorTitles = (List<String>) result.get("all_floor_titles");
            Integer floorIdToShow = (Integer) result.get("floor_to_show");
            int numBeaconsForAllFloors = (int) result.get("num_all_beacons");

            // кнопка выбора поверха нужна, если поверхов больше одного и есть здания
            if (allFloorIds.size() > 1
                    && (boolean) result.get("have_buildings")) {
                // отступ под кнопку выбора поверха
                ((ViewGroup.MarginLayoutParams) vPlan.getLayoutParams()).bottomMargin = (int) ViewUtils.convertDpToPixel(30, mActivity);
                // The plan gets a 30 dp bottom margin so the floor button does not cover the
                // bottom of the map.
                selectFloor.setVisibility(View.VISIBLE);
            } else {
                ((ViewGroup.MarginLayoutParams) vPlan.getLayoutParams()).bottomMargin = 0;
                selectFloor.setVisibility(View.GONE);
            }

            Log.i(TAG, "Analysing all floors - end. Time for analysing: " + (System.currentTimeMillis() - tStart));

            // биндимся к сервису беаконов, если есть BLE и беаконы
            if (BeaconUtils.isBleFeatureAvailable(mActivity) && numBeaconsForAllFloors > 0) {
                // Binding happens only on devices with BLE and only when some floor has beacons;
                // the returned flag tells onDestroy whether unbindService is needed.
                isBeaconServiceBound = bindService(new Intent(mActivity, BeaconObservingService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // If the user pressed back during the analysis, no floor is loaded and the activity
            // finishes right away.
            if (!flPendingBackPressed) {
                vMainContent.setVisibility(View.VISIBLE);
                vWaitLoading.setVisibility(View.GONE);

                showFloorById(floorIdToShow);

                mInitialFindFloorsTask = null;
            } else {
                FloorMapActivity.this.finish();
            }
        }
    }

    /**
     * Таска загружает поверх по ид: шейпы, фоновое изображение и беаконы.
     */
    private class ShowFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {
        /**
         * Used only to obtain the database helper in doInBackground.
         */
        private Context context;
        private int[] locationsIdsToHighlight;

        public ShowFloorTask(Context context, int[] locationsIdsToHighlight) {
            this.context = context;
            this.locationsIdsToHighlight = locationsIdsToHighlight;
        }

        @Override
        protected void onPreExecute() {
            // прячем основной контент и включаем лоадер
            vMainContent.setVisibility(View.INVISIBLE);
            vWaitLoading.setVisibility(View.VISIBLE);

            // Clears the previous floor and beacon state before loading, so clicks and beacon
            // results are ignored until onPostExecute installs the new floor.
            releaseMemory();
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... params) {
            Map<String, Object> ret = null;

            SQLiteDataHelper dbHelper = getHelperInternal(context);
            try {
                // The first parameter is the floor id; an unknown id returns null from the query,
                // and the task then returns a null result, which shows the empty text.
                FloorModel mFloor = dbHelper.getFloorsDAO().queryForId(params[0]);
                if (mFloor != null) {

                    // Создаем отображаемый список геометрий
                    // загружаем отображаемые шейпы
                    List<LocationMapShape> mapShapes = dbHelper.getLocationMapShapeDAO().queryForEq("floor", mFloor.getId());
                    // Set per shape from the localization query; a shape is kept only when its
                    // location has a localization row in Global.currentLanguage.
                    boolean showView = false;

                    List<PlanView.PlanItem> mapItems = new ArrayList<>(mapShapes.size());
                    for (LocationMapShape thatShape : mapShapes) {
                        // отбросили всё, у чего на текущем языке нет локализации.
                        try {
                            List<LocationLocalization> property = dbHelper.getRuntimeExceptionDao(LocationLocalization.class).queryBuilder().
                                    where()
                                    .eq("owner", thatShape.getLocationId())
                                    .and()
                                    .eq("language", Global.currentLanguage)
                                    .query();
                            showView = !property.isEmpty();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (showView) {
                            PlanView.PlanItem planItem = new PlanView.PlanItem();

                            planItem.setGeneratedId(thatShape.getGeneratedId());
                            planItem.setFloorId(mFloor.getId());
                            planItem.setLocationId(thatShape.getLocationId());
                            // Translates the database shape type into PlanView's shape type id (5
                            // to 3, 10 to 1, 20 to 2); any other value leaves the plan item's
                            // default type.
                            switch (thatShape.getType()) {
                                case 5:
                                    planItem.setShapeTypeId(3);
                                    break;
                                case 10:
                                    planItem.setShapeTypeId(1);
                                    break;
                                case 20:
                                    planItem.setShapeTypeId(2);
                                    break;
                                default:
                                    break;
                            }
                            // These points are later divided in place by the decode scale factor,
                            // so they must be in full-size image pixels here.
                            planItem.setShapeCoords(thatShape.getParsedCoordinates());

                            // ---- подсвечиваем буты из аргумента
                            for (int locationId : locationsIdsToHighlight) {
                                // Marks the item as selected when its location is in the highlight
                                // array; break stops at the first match.
                                if (planItem.getLocationId() == locationId) {
                                    planItem.setSelected(true);
                                    break;
                                }
                            }

                            mapItems.add(planItem);
                        }

                        // Checked once per shape, so cancelling during a long shape list returns
                        // early; a null result then reaches onCancelled.
                        if (isCancelled())
                            return null;
                    }


                    // загружаем фоновое изображение поверха
                    File bgImage = ImageUtils.getImageFileForFloor(mFloor.getId());
                    Bitmap bmpBg = null;

                    /*
                     * Пытаемся декодировать и скалировать до нужного размера 1,2,4,8 ....
                     * Это нужно сделать в цикле, потому что может ввзникнуть OutOfMemoryError и надо автоматом уменьшить
                     * скейлинг
                     */
                    int SCALE_SEQ[] = {1, 2, 4, 8, 16};
                    // Index into SCALE_SEQ; after the loop scaleFactor holds the factor of the
                    // last attempt, e.g. a success on the third try leaves scaleFactor 4.
                    int scaleIx = 0;
                    int scaleFactor = 1;
                    try {
                        // Tries sample sizes 1, 2, 4, 8 and 16 in turn and stops at the first
                        // non-null bitmap. A file that never decodes exhausts all five tries and
                        // leaves bmpBg null.
                        do {
                            try {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inJustDecodeBounds = false;
                                scaleFactor = SCALE_SEQ[scaleIx];
                                opts.inSampleSize = scaleFactor;
                                // Each attempt's factor goes to onProgressUpdate, which only logs
                                // it on the UI thread.
                                publishProgress(scaleFactor);
                                bmpBg = BitmapFactory.decodeFile(bgImage.getAbsolutePath(), opts);
                            } catch (OutOfMemoryError e) {
                                // An out-of-memory failure counts as a failed attempt, and the
                                // loop retries with the next, coarser sample size.
                                bmpBg = null;
                            }

                            scaleIx++;

                            // проверка на кансел
                            if (isCancelled())
                                return null;
                        } while (bmpBg == null && scaleIx < SCALE_SEQ.length);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // беаконы поверха с учетом масштаба
                    List<NavBeaconRefPoint> floorBeacons;
                    // Without a background bitmap the whole floor is rejected, so shapes and
                    // beacons are never shown on an empty canvas.
                    if (bmpBg != null) {

                        // масштаб беаконов делим на коэффициент даунскейла картинки
                        floorBeacons = new ArrayList<NavBeaconRefPoint>(mFloor.getRelatedBeacons().size());
                        // Beacon positions are scaled to the decoded bitmap, e.g. mapScale 2.0
                        // with scaleFactor 4 gives 0.5 for every beacon point on this floor.
                        final float scale = mFloor.getMapScale() / scaleFactor;
                        for (BeaconFloorReference b : mFloor.getRelatedBeacons()) {
                            floorBeacons.add(new NavBeaconRefPoint(b.getBeaconId(), b.getRelativeX(), b.getRelativeY(),
                                    b.getRelativeZ(),
                                    scale));

                            if (isCancelled())
                                return null;
                        }


                        // ---- если картинка уменьшена, уменьшаем и координаты шейпов
                        if (scaleFactor > 1) {
                            // Shape points are divided by the same factor, e.g. (800, 400) becomes
                            // (400, 200) at factor 2, so shapes stay aligned with the smaller
                            // bitmap.
                            for (PlanView.PlanItem item : mapItems) {
                                for (PointF p : item.getShapeCoords()) {
                                    p.x /= scaleFactor;
                                    p.y /= scaleFactor;
                                }
                            }
                        }

                    } else {
                        // без фонового изображения план не показываем
                        return null;
                    }

                    if (isCancelled())
                        return null;

                    // пакуем все на экспорт
                    ret = new HashMap<String, Object>();
                    // Keys must match those read in onPostExecute: floor, background, plan_items
                    // and floor_beacons.
                    ret.put("floor", mFloor);
                    ret.put("background", bmpBg);
                    ret.put("plan_items", mapItems);
                    ret.put("floor_beacons", floorBeacons);
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and only logs the sample size being tried.
            Log.d(TAG, "ShowFloorTask: decoding plan BG image with the downscale factor - " + values[0]);
        }

        @Override
        protected void onCancelled(Map<String, Object> result) {
            emptyText.setVisibility(View.VISIBLE);
            // Clears the running-task field only when it still refers to this task, so a newer
            // task started by showFloorById is not forgotten.
            if (mShowFloorTaskRunning == this)
                mShowFloorTaskRunning = null;
            setTitle(title);
            if (flPendingBackPressed) {
                FloorMapActivity.this.finish();
            }
        }

        /**
         * Когда все данные загрузили, отдаем их во вьюшку плана
         */
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // A pending back press wins over installing the plan, so the loaded data is dropped
            // and the activity finishes.
            if (flPendingBackPressed) {
                FloorMapActivity.this.finish();
            } else {
                if (result != null) {
                    mCurrentFloor = (FloorModel) result.get("floor");
                    Bitmap bmpBg = (Bitmap) result.get("background");
                    List<PlanView.PlanItem> planItems = (List<PlanView.PlanItem>) result.get("plan_items");
                    List<NavBeaconRefPoint> floorBeacons = (List<NavBeaconRefPoint>) result.get("floor_beacons");

                    // устанавливаем связанные с этажом маячки, если их нет, то трекинг на этаже не возможен
                    synchronized (lockerBeaconsRelatedData) {
                        // Beacons and calculator are replaced under the lock, so the listener
                        // thread sees either the old floor or the new one. With no beacons the
                        // calculator stays null (released in onPreExecute), and tracking is off on
                        // this floor.
                        mFloorBeacons.clear();
                        if (floorBeacons.size() > 0) {
                            SparseArray<NavigatingBeaconInterface> beaconsForNavCalc = new SparseArray<>();
                            for (NavBeaconRefPoint bfr : floorBeacons) {
                                int beaconId = bfr.getBeaconId();
                                mFloorBeacons.append(beaconId, bfr);
                                beaconsForNavCalc.append(beaconId, bfr);
                            }
                            // A fresh calculator per floor, fed with the same points that go into
                            // mFloorBeacons, keyed by beacon id.
                            mLocationCalculator = new DefaultNavigationProcessorImpl();
                            mLocationCalculator.setMapNavigationField(beaconsForNavCalc);
                        }
                    }

                    // устанавливаем данные плана :)
                    vPlan.setData(planItems, bmpBg);
                    // PlanView receives the same SparseArray the listener reads, now filled for
                    // this floor.
                    vPlan.setBeacons(mFloorBeacons);
                    setTitle(mCurrentFloor.getTitle());
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    setTitle(title);
                }

                // Whether the load succeeded or not, the loader is replaced by the content and the
                // running-task field is cleared.
                mShowFloorTaskRunning = null;
                vMainContent.setVisibility(View.VISIBLE);
                vWaitLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Задача ищет все сущности на локации: если она одна - открываем ее детейли,
     * если несколько - показываем диалог со списком.
     */
    private class GoToDetailsTask extends AsyncTaskCompat<Integer, Void, List<BaseLocalizableModel>> {
        /**
         * Used only to obtain the database helper for the queries.
         */
        private Context context;

        public GoToDetailsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<BaseLocalizableModel> doInBackground(Integer... params) {
            List<BaseLocalizableModel> baseModelList = new ArrayList<BaseLocalizableModel>();
            SQLiteDataHelper dbHelper = getHelperInternal(context);
            try {
                // Groups are keyed by order numbers from the config, and TreeMap iterates in
                // ascending key order, e.g. facilities with order 1 come before exhibitors with
                // order 2. Two groups with the same order key share a slot, and the later put
                // replaces the earlier group.
                Map<Integer, List<BaseLocalizableModel>> tempMap = new TreeMap<>();

                // выбираем сущности на локации
                List<FacilityModel> facilities = dbHelper.getFacilitiesDao().queryBuilder().where()
                        .eq("location", params[0])
                        .query();

                // Only programs whose private column is false are offered for this location.
                List<ProgramModel> programs = dbHelper.getProgramsDAO().queryBuilder().where()
                        .eq("locationId", params[0])
                        .and()
                        .eq("private", false)
                        .query();

                List<HorecasModel> horecas = dbHelper.getHorecasDao().queryBuilder().where()
                        .eq("location", params[0])
                        .query();

                List<MMUserModel> users = dbHelper.getMMUserDAO().queryBuilder().where()
                        .eq("location_id", params[0])
                        .query();


                // Each group is sorted before grouping: facilities and horecas by their order
                // comparator, programs and users by title.
                Collections.sort(facilities, FacilityModel.BY_ORDER_COMPARATOR);
                Collections.sort(programs, BaseLocalizableModel.BY_TITLE_COMPARATOR);
                Collections.sort(horecas, HorecasModel.BY_ORDER_COMPARATOR);
                Collections.sort(users, MMUserModel.BY_TITLE_COMPARATOR);

                // ---- экспоненты
                List<BaseLocalizableModel> temp = new ArrayList<>();
                List<ExhibitorLocations> locations = dbHelper.getCompanyLocationsDAO().queryBuilder().where()
                        .eq("location", params[0])
                        .query();
                for (ExhibitorLocations thatLocationCompany : locations) {
                    ExhibitorModel company = thatLocationCompany.getCompany();
                    // contains relies on the model's equals, so a company linked to the location
                    // several times is listed once, and only if it is visible.
                    if (company != null && !temp.contains(company))
                        if (company.isVisible())
                            temp.add(company);
                }
                Collections.sort(temp, BaseLocalizableModel.BY_TITLE_COMPARATOR);
                // A group is added only when it has at least one item, so empty exhibitor, novelty
                // and sponsor groups take no order slot.
                if (temp.size() > 0)
                    tempMap.put(getConfig().getFloorExhibitorsOrder(), temp);


                // ---- новинки
                List<BaseLocalizableModel> temp2 = new ArrayList<>();
                List<NoveltiesLocations> locations2 = dbHelper.getNoveltiesLocationsDAO().queryBuilder().where()
                        .eq("location", params[0])
                        .query();
                for (NoveltiesLocations thatLocationNovelty : locations2) {
                    NoveltiesModel novelty = thatLocationNovelty.getNovelty();
                    if (novelty != null && !temp2.contains(novelty))
                        if (novelty.isVisible())
                            temp2.add(novelty);
                }
                Collections.sort(temp2, BaseLocalizableModel.BY_TITLE_COMPARATOR);
                if (temp2.size() > 0)
                    tempMap.put(getConfig().getFloorNoveltiesOrder(), temp2);


                // ---- спонсоры
                List<BaseLocalizableModel> temp3 = new ArrayList<>();
                List<SponsorLocations> sponsorLocations = dbHelper.getSponsorLocationsDAO().queryBuilder().where()
                        .eq("location", params[0])
                        .query();
                for (SponsorLocations spl : sponsorLocations) {
                    SponsorModel sponsor = spl.getSponsor();
                    // Sponsors need both isVisible and isOnList to be shown here.
                    if (sponsor != null && !temp3.contains(sponsor))
                        if (sponsor.isVisible() && sponsor.isOnList())
                            temp3.add(sponsor);
                }
                Collections.sort(temp3, BaseLocalizableModel.BY_TITLE_COMPARATOR);
                if (temp3.size() > 0)
                    tempMap.put(getConfig().getFloorSponsorsOrder(), temp3);


                // остальные сущности раскладываем по порядку из конфига
                if (facilities.size() > 0) {
                    List<BaseLocalizableModel> tempList = new ArrayList<>();
                    for (FacilityModel model : facilities) {
                        // Facilities are kept only when both the item and its category exist and
                        // are visible; the group is put even if every item is filtered out.
                        if ((model != null) && (model.isVisible()) && (model.getCategory() != null) && (model.getCategory().isVisible()))
                            tempList.add(model);
                    }
                    tempMap.put(getConfig().getFloorFacilityOrder(), tempList);
                }

                if (horecas.size() > 0) {
                    List<BaseLocalizableModel> tempList = new ArrayList<>();
                    for (HorecasModel model : horecas) {
                        if ((model != null) && (model.isVisible()) && (model.getCategory() != null) && (model.getCategory().isVisible()))
                            tempList.add(model);
                    }
                    tempMap.put(getConfig().getFloorHorecasOrder(), tempList);
                }

                if (users.size() > 0) {
                    List<BaseLocalizableModel> tempList = new ArrayList<>();
                    for (MMUserModel model : users) {
                        if ((model != null) && model.isVisible())
                            tempList.add(model);
                    }
                    tempMap.put(getConfig().getFloorUsersOrder(), tempList);
                }

                if (programs.size() > 0) {
                    List<BaseLocalizableModel> tempList = new ArrayList<>();
                    for (ProgramModel model : programs) {
                        if (model != null && model.isVisible()) {
                            tempList.add(model);
                        }
                    }
                    tempMap.put(getConfig().getFloorScheduleOrder(), tempList);
                }
                // Flattens the groups in config order into one list; its size decides in
                // onPostExecute between opening details and showing the dialog.
                for (List<BaseLocalizableModel> list : tempMap.values()) {
                    baseModelList.addAll(list);
                }


            } catch (Exception e) {
                // Any query failure makes the result null, and onPostExecute then does nothing for
                // this tap.
                return null;
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return baseModelList;
        }

        @Override
        protected void onPostExecute(List<BaseLocalizableModel> result) {
            try {
                // Null or empty results do nothing. Exactly one item opens its details screen,
                // chosen by its runtime type; more than one opens the chooser dialog.
                if (result != null && result.size() > 0) {
                    // по одному из этих запускаем детейли, по списку показываем диалог
                    if (result.size() == 1) {

                        Intent intent = null;

                        if (result.get(0) instanceof ProgramModel) {
                            intent = new Intent(FloorMapActivity.this, ProgramDetailsActivity.class).putExtra("id", result.get(0).getId());
                        } else if (result.get(0) instanceof FacilityModel) {
                            intent = new Intent(FloorMapActivity.this, FacilityDetailsActivity.class);
                            intent.putExtra("id", result.get(0).getId());
                        } else if (result.get(0) instanceof HorecasModel) {
                            intent = new Intent(FloorMapActivity.this, HorecasDetailsActivity.class);
                            intent.putExtra("id", result.get(0).getId());
                        } else if (result.get(0) instanceof ExhibitorModel) {
                            intent = new Intent(FloorMapActivity.this, ExhibitorDetailsActivity.class).putExtra("id", result.get(0).getId());
                        } else if (result.get(0) instanceof NoveltiesModel) {
                            intent = new Intent(FloorMapActivity.this, NoveltyDetailsActivity.class).putExtra("id", result.get(0).getId());
                        } else if (result.get(0) instanceof SponsorModel) {
                            intent = new Intent(FloorMapActivity.this, SponsorDetailsActivity.class).putExtra("id", result.get(0).getId());
                        } else if (result.get(0) instanceof MMUserModel) {
                            // Networking profiles take the id under "user_id", while every other
                            // details screen reads "id".
                            intent = new Intent(FloorMapActivity.this, NetworkingProfileActivity.class).putExtra("user_id", result.get(0).getId());
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }

                    } else {
                        // The previous chooser is dismissed before the new one is shown, so at
                        // most one chooser dialog is on screen.
                        if (mGoToDetailsDialog != null)
                            mGoToDetailsDialog.dismiss();
                        mGoToDetailsDialog = new LocationFilterDialog();
                        mGoToDetailsDialog.setList(result);
                        mGoToDetailsDialog.show(getSupportFragmentManager(), "dialog");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    /*
     * ----------------------------------------
     * ========================================
     * Треба для коректной работы  с навигацией
     * ========================================
     * ----------------------------------------
     */

    /*
     * Соединение с сервисом мониторинга беаконов
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder gives direct access to the service instance. Beacons are shown on
            // the plan once it connects, and the listener is registered last, after the monitoring
            // flag has been read under the lock.
            mBeaconService = ((BeaconObservingService.LocalBinder) service).getService();
            vPlan.setEnabledShowBeaconsOnPlan(true);
            synchronized (lockerBeaconsRelatedData) {
                isBeaconMonitoringEnabled = mBeaconService.isServiceMonitoringBeacons();
            }
            mBeaconService.addOnBeaconMonitorListener(mBeaconListener);
            Log.i(TAG, "ServiceConnection:: onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the service reference and the monitoring flag, so onBeaconsDiscovered skips
            // calculation and onDestroy does not touch a lost service.
            if (mBeaconService != null) {
                mBeaconService.removeOnBeaconMonitorListener(mBeaconListener);
                mBeaconService = null;
            }
            vPlan.setEnabledShowBeaconsOnPlan(false);
            synchronized (lockerBeaconsRelatedData) {
                isBeaconMonitoringEnabled = false;
            }
            Log.i(TAG, "ServiceConnection:: onServiceDisconnected()");
        }

    };


    /*
     * Слушатель сервиса мониторинга беаконов. Рассчитанная локация юзера передается в UI
     */
    private OnBeaconMonitorListener mBeaconListener = new OnBeaconMonitorListener() {
        // What identifies the single message type the main-thread handler processes; the same keys
        // are used when building and when reading the result map.
        private static final int MSG_LOCATION_RESULT_DATA = 101;
        private static final String DATA_KEY_LOCATION = "location";
        private static final String DATA_KEY_CONTOUR = "contour";
        // время последней переданной на план найденной локации
        private long lastTimeLocationWasPassedToPlanView = 0;


        // Bound to the main looper, so PlanView is updated only on the UI thread even though scan
        // callbacks come through the listener.
        public Handler mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOCATION_RESULT_DATA: {
                        // передаем локацию и контур беаконов во вьюшку плана
                        Map<String, Object> data = (Map<String, Object>) msg.obj;
                        // A missing key passes null, so an empty result map clears the shown
                        // location and the beacon outline on the plan.
                        vPlan.setLocationToShow(data.containsKey(DATA_KEY_LOCATION) ? (Point2D) data.get(DATA_KEY_LOCATION) : null);
                        vPlan.setBeaconConstellation(data.containsKey(DATA_KEY_CONTOUR) ? (int[]) data.get(DATA_KEY_CONTOUR) : null,
                                data.containsKey("b_inside") ? (int[]) data.get("b_inside") : null
                        );
                        break;
                    }
                }

            }
        };

        @Override
        public void onStartMonitoring() {
            Log.i(TAG, "ServiceListener - onStartMonitoring()");
            // The flag is shared with onBeaconsDiscovered and the service connection, so it is
            // always written under the beacon lock.
            synchronized (lockerBeaconsRelatedData) {
                isBeaconMonitoringEnabled = true;
            }
        }

        @Override
        public void onStopMonitoring() {
            Log.i(TAG, "ServiceListener - onStopMonitoring()");
            synchronized (lockerBeaconsRelatedData) {
                isBeaconMonitoringEnabled = false;
            }
        }

        /**
         * нам отдают каждый раз при старте нового скана BLE
         */
        @Override
        public void onStartScanning(long timestampStart, int periodMs) {
        }

        @Override
        public void onStopScanning(long timestampMs, long scanningMs, int deviceCount) {
        }

        /**
         * уведомление по прошедшему скану
         */
        @Override
        public void onBeaconsDiscovered(
                final List<KnownBeaconFingerprint> allKnownBeaconFps,
                final SparseArray<GeneralBeaconSample> knownBeaconSamples,
                final List<GeneralBeaconSample> unknownBeaconSamples) {

            Log.i(TAG, "Monitor listener - onBeaconsDiscovered(): nKnown=" + knownBeaconSamples.size()
                    + ",  nUnknown=" + unknownBeaconSamples.size());

            // Holds the lock for the whole calculation, so releaseMemory or a new floor cannot
            // replace the calculator midway.
            synchronized (lockerBeaconsRelatedData) {

                // Calculates only while the service is monitoring and the current floor has
                // beacons; otherwise nothing is posted to the UI.
                if (isBeaconMonitoringEnabled && mLocationCalculator != null) {

                    boolean flLocatedSuccessfully ;
                    // Filled only on success or within the grace period. Otherwise it is sent
                    // empty, which clears the location on the plan.
                    Map<String, Object> resultToUi = new HashMap<>();
                    // Locates from the known-beacon samples of this scan; on success the latest
                    // location, outline and inner beacons are read back from the calculator.
                    flLocatedSuccessfully = mLocationCalculator.findLocation(knownBeaconSamples);
                    if (flLocatedSuccessfully) {
                        Log.i(TAG, "Monitor listener - Location is found");
                        resultToUi.put(DATA_KEY_LOCATION, mLocationCalculator.getLastLocationResult());
                        resultToUi.put(DATA_KEY_CONTOUR, mLocationCalculator.getLastCalculationBeaconsContour());
                        resultToUi.put("b_inside", mLocationCalculator.getLastCalculationBeaconsInside());

                        // Time of the last successful fix, which starts the 6000 ms window during
                        // which a failed scan still shows the previous location.
                        lastTimeLocationWasPassedToPlanView = System.currentTimeMillis();
                    } else {
                        Log.e(TAG, "Monitor listener - Location not found");
                        // недавно найденную локацию еще показываем
                        if (lastTimeLocationWasPassedToPlanView > 0
                                && System.currentTimeMillis() - lastTimeLocationWasPassedToPlanView < 6000) {

                            // Within 6000 ms of the last fix the last found location is reused,
                            // e.g. a fix at 10000 ms keeps showing at 14000 ms, but at 16500 ms
                            // the map goes empty.
                            resultToUi.put(DATA_KEY_LOCATION, mLocationCalculator.getLastFoundLocation());
                            resultToUi.put(DATA_KEY_CONTOUR, mLocationCalculator.getLastCalculationBeaconsContour());
                            resultToUi.put("b_inside", mLocationCalculator.getLastCalculationBeaconsInside());
                        }

                    }
                    // отсылаем результат в UI, он может быть и пустым
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOCATION_RESULT_DATA, resultToUi));
                } else {
                    Log.e(TAG, "Monitor listener - location tracking is not needed for this floor");
                }
            }

        }

    };






}
