/*
 * Shows an indoor map for a building passed in the intent, tracks the user's live position on it
 * and, when a destination is given, builds and draws a route from that position. onCreate reads
 * the extras, builds the toolbar and map controls, configures the localization library and adds
 * the map surface fragment, and starts two tasks that fill the floor-name and portal maps. When
 * the service connects it is handed the building; the listener callbacks buildingLoaded,
 * positionUpdated and changedFloor then drive floor focus, the title and route requests. Route
 * results arrive in mRouteCalcListener, which removes the previously tagged overlays and adds new
 * route, start, end and portal overlays. The flags isFloorSelectedManually,
 * needUpdateRouteOnNextLocation and repeatingRouteBuilt decide whether a position fix moves the
 * map or starts a new route.
 */
package com.zalsano.nextel.indoors;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceFactory;
import com.norlavik.surface.library.IndoorsSurfaceFragment;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.SurfaceState;
import com.norlavik.surface.library.ViewMode;
import com.zalsano.nextel.R;
import com.zalsano.nextel.indoors.model.IndoorsLocationData;
import com.zalsano.nextel.indoors.model.IndoorsPortal;
import com.zalsano.nextel.indoors.model.IndoorsRoute;
import com.zalsano.nextel.indoors.task.SelectFloorNamesTask;
import com.zalsano.nextel.indoors.task.SelectPortalsForBuildingTask;
import com.zalsano.nextel.indoors.util.IndoorsSurfaceResourceFactory;
import com.zalsano.nextel.indoors.util.IndoorsSurfaceUtils;
import com.zalsano.nextel.indoors.util.IndoorsUtils;
import com.zalsano.nextel.indoors.view.AnimatedTopBadge;
import com.zalsano.nextel.indoors.view.DestPointOverlay;
import com.zalsano.nextel.indoors.view.MyRoutingSurfaceOverlay;
import com.zalsano.nextel.indoors.view.PortalOverlay;
import com.zalsano.nextel.indoors.view.PortalOverlayTouchTracker;
import com.zalsano.nextel.indoors.view.RouteStartPointOverlay;
import com.zalsano.nextel.indoors.view.SelectIndoorsFloorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Activity to show an indoors building on the map
 */
public class IndoorsViewerActivity extends ActionBarActivity implements IndoorsLocationListener {

    private static final String TAG = "IndoorsViewerActivity";

    /**
     * When present, its API key is used and its destination is resolved against the building; when
     * absent, ARG_INDOORS_API_KEY is required instead.
     */
    public static final String ARG_INDOORS_LOCATION = "location_data"; //IndoorsLocationData - if this parameter provided, the activity will build route from current
    // position and show destination POI

    public static final String ARG_INDOORS_BUILDING = "building"; //Building

    /**
     * Read only when no location data extra is given; a missing or empty value shows a toast and
     * finishes the activity.
     */
    public static final String ARG_INDOORS_API_KEY = "api_key"; // indoo.rs API key

    /**
     * Only values above zero are applied as the position update interval; a missing key or 0
     * leaves the parameters untouched.
     */
    public static final String ARG_SCAN_RATE = "scan_rate"; //The parameter for indoo.rs SDK

    /**
     * Read with getInt as a packed color int; without this key the status bar is not tinted even
     * if an alpha is supplied.
     */
    public static final String ARG_ACTIONBAR_COLOR = "ab_color"; // ActionBar color

    /**
     * Clamped to 0..255, then each RGB channel of the action bar color is scaled by 1 - alpha/255;
     * for example, alpha 128 gives a factor of about 0.498, so a red channel of 200 becomes 100.
     */
    public static final String ARG_STATUS_BAR_ALPHA = "top_bar_color"; // 0-255 value. 255 - black, 0 - not black

    //For indoors functionality
    private Map<Integer, String> mFloorNames = new HashMap<Integer, String>();
    /**
     * Replaced wholesale when the portal task finishes; until then it is empty, so any route
     * converted before that point has no portals.
     */
    private Map<Integer, List<IndoorsPortal>> mAllPortals = new HashMap<Integer, List<IndoorsPortal>>();

    //--------------------------------------
    private UUID mControllerReleaseAccessKey;
    /**
     * Captured once from the action bar so floor suffixes do not pile up: "Hall" becomes
     * "Hall-Ground" and later "Hall-First", never "Hall-Ground-First".
     */
    private String mInitialTitle;
    /**
     * Stays null when there is no location extra or the reference cannot be resolved in this
     * building; in that case no destination marker is drawn and no route is requested.
     */
    private Coordinate mDestPoint; //point to route on last position fix
    private IndoorsLocationData mLocationData;
    private String mApiKey;
    private Building mBuilding;

    /**
     * Overwritten on every fix and may become null; it is the route start and the target of the
     * go-to-position button.
     */
    private Coordinate mLastPosition; //last location
    /**
     * Ensures the waiting label is hidden only on the first fix.
     */
    private boolean hasFirstLocation;

    /**
     * Used only to read the display size when the map surface has no measured size yet.
     */
    private WindowManager mWndManager;
    private View vSelectFloor;
    private View vWaitPosition;
    private View vGoCurrentPosition;
    /**
     * Badge shown while a route request is being retried after a "try again later" error.
     */
    private AnimatedTopBadge vBuildRouteProgress;
    /**
     * Limits the controller release in onStart to the first start.
     */
    private boolean isFirstStart = true;

    /**
     * Created in instantiateIndoorsFunctionality during onCreate; the listener and routing
     * callbacks expect it to be set by then.
     */
    private IndoorsSurfaceFragment indoorsSurfaceFragment;
    /**
     * A binding failure shows a toast and closes the screen; on connect, the building and the same
     * localization parameters are passed to the library, and the waiting label stays up until the
     * first fix.
     */
    private IndoorsServiceCallback mServiceCallback = new IndoorsServiceCallback() {

        @Override
        public void onError(IndoorsException error) {
            Toast.makeText(IndoorsViewerActivity.this, R.string.indoors_error_bounding_service, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void connected() {
            IndoorsFactory.getInstance().setLocatedBuilding(mBuilding, parameters);
            showWaitPositionLabel();
        }
    };
    /**
     * While true, position fixes no longer switch the map to the user's floor; the go-to-position
     * button clears it.
     */
    private boolean isFloorSelectedManually;
    private int mFloorSelectedManually;


    /**
     * The most recent route, or null; its portal overlays feed the portal touch tracker.
     */
    private IndoorsRoute mCurrentRoute;
    /**
     * Bound to the main looper; it runs route retries and the delayed controller release.
     */
    private Handler mUiHandler;
    private Runnable mRouteRetryRunnable;

    private View.OnClickListener controlsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_select_floor:
                    // The dialog depends on loaded floor names, so the button does nothing until
                    // more than one name has arrived, even if the building has several floors.
                    if (mFloorNames.size() > 1) {
                        // Falls back to level 0 when no floor is shown yet.
                        int currLevel = 0;
                        if (indoorsSurfaceFragment != null && indoorsSurfaceFragment.getCurrentFloor() != null) {
                            currLevel = indoorsSurfaceFragment.getCurrentFloor().getLevel();
                        }
                        new SelectIndoorsFloorDialog(IndoorsViewerActivity.this, mFloorNames, currLevel, new SelectIndoorsFloorDialog.OnFloorSelectionListener() {

                            @Override
                            public void onFloorSelected(int newLevel) {
                                // Picking the floor already on screen changes nothing.
                                if (indoorsSurfaceFragment.getCurrentFloor() == null || (indoorsSurfaceFragment.getCurrentFloor() != null && indoorsSurfaceFragment.getCurrentFloor().getLevel
                                        () != newLevel)) {
                                    // Only the level of this coordinate matters;
                                    // justChangeFloor=true keeps the map from centering on x=0,
                                    // y=0.
                                    Coordinate dst = new Coordinate(0, 0, newLevel, 1d);
                                    focusOnPosition(dst, true);
                                    // Manual mode is set only when the chosen floor differs from
                                    // the last fix, or when there is no fix; with the user on
                                    // level 2, picking 3 sets it and picking 2 keeps auto-follow.
                                    isFloorSelectedManually = (mLastPosition != null && mLastPosition.z != newLevel) || mLastPosition == null;
                                    mFloorSelectedManually = newLevel;
                                }
                            }
                        }).show();
                    }
                    break;
                case R.id.btn_go_curr_pos:
                    // Returns to auto-follow and centers on the last fix; the button is hidden
                    // while there is no fix.
                    isFloorSelectedManually = false;
                    focusOnPosition(mLastPosition, false);
                    break;

            }
        }
    };
    /**
     * Set in onStart; when true, the next fix requests a route, and it stays true until
     * updateRoute actually sends a request.
     */
    private boolean needUpdateRouteOnNextLocation;
    /**
     * True while a retry is pending; the next result, success or failure, clears it and hides the
     * progress badge.
     */
    private boolean repeatingRouteBuilt;
    private RoutingCallback mRouteCalcListener = new RoutingCallback() {
        @Override public void setRoute(final ArrayList<Coordinate> wayPoints) {
            // A successful retry ends the retry state and hides the badge.
            if (repeatingRouteBuilt) {
                repeatingRouteBuilt = false;
                vBuildRouteProgress.animatedHide();
            }
            // Old route and POI overlays are removed first, so overlays do not build up across
            // repeated routes.
            invalidateCurrentRoute();
            // Portals are matched from mAllPortals, so the portal task must have finished for
            // portal overlays to appear.
            mCurrentRoute = IndoorsUtils.buildRouteFromWayPoints(wayPoints, mAllPortals);
            IndoorsUtils.buildPortalOverlaysForRoute(mCurrentRoute, mFloorNames, getResources());
            indoorsSurfaceFragment.getSurfaceState().snapThreshold = 10000;
            indoorsSurfaceFragment.getSurfaceState().setRoutingPath(wayPoints, true);
            indoorsSurfaceFragment.getSurfaceState().setRoutingPath(null);

            //add all overlays to map
            IndoorsSurfaceOverlay routeOvr = new MyRoutingSurfaceOverlay(mCurrentRoute);
            // Each overlay is tagged by class so invalidateCurrentRoute can later remove route and
            // POI overlays in bulk.
            indoorsSurfaceFragment.getIndoorsSurface().addOverlay(routeOvr);
            IndoorsSurfaceUtils.addNamedTagToIndoorsSurface(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_route_overlays, routeOvr);

            // The first waypoint is the start and the last is the end; with a single waypoint both
            // markers sit on the same point.
            IndoorsSurfaceOverlay startOvr = new RouteStartPointOverlay(wayPoints.get(0));
            indoorsSurfaceFragment.getIndoorsSurface().addOverlay(startOvr);
            IndoorsSurfaceUtils.addNamedTagToIndoorsSurface(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_map_poi_overlays, startOvr);

            // This replaces the destination marker from buildingLoaded, which shares the POI tag
            // and was removed by invalidateCurrentRoute.
            IndoorsSurfaceOverlay endOvr = new DestPointOverlay(wayPoints.get(wayPoints.size() - 1));
            indoorsSurfaceFragment.getIndoorsSurface().addOverlay(endOvr);
            IndoorsSurfaceUtils.addNamedTagToIndoorsSurface(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_map_poi_overlays, endOvr);

            // Portal overlays are tagged as route overlays so they disappear together with the
            // route line.
            for (IndoorsSurfaceOverlay portalOvr: mCurrentRoute.getPortalOverlays()) {
                indoorsSurfaceFragment.getIndoorsSurface().addOverlay(portalOvr);
                IndoorsSurfaceUtils.addNamedTagToIndoorsSurface(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_route_overlays, portalOvr);
            }

            //Repaint after adding route related overlays
            indoorsSurfaceFragment.getIndoorsSurface().updatePainter();
        }

        // Clearing the POI class also removes the destination marker added in buildingLoaded, not
        // just the route markers.
        private void invalidateCurrentRoute() {
            IndoorsSurfaceUtils.removeSurfaceOverlaysByType(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_map_poi_overlays);
            IndoorsSurfaceUtils.removeSurfaceOverlaysByType(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_route_overlays);
            mCurrentRoute = null;
        }

        @Override public void onError(IndoorsException notRouted) {
            Log.e(TAG, "Error routing - " + notRouted.getMessage());
            notRouted.printStackTrace();
            invalidateCurrentRoute();
            // Only a message containing "try again later" (any case) schedules a retry; a null or
            // other message ends with a toast.
            if (notRouted.getMessage() != null && notRouted.getMessage().toLowerCase().contains("try again later")) {
                Log.i(TAG, "Repost route building on some later time");
                repeatingRouteBuilt = true;
                // Keeps the show animation from replaying on each consecutive retry.
                if (!vBuildRouteProgress.isAnimatedIn() && vBuildRouteProgress.getVisibility() != View.VISIBLE) {
                    vBuildRouteProgress.animatedShow();
                }
                // The retry reads mLastPosition and mDestPoint when it runs, not the values of the
                // failed request; if the fix has become null by then, nothing is sent and the
                // retry chain stops.
                mRouteRetryRunnable = new Runnable() {
                    @Override public void run() {
                        updateRoute(mLastPosition, mDestPoint);
                    }
                };
                // Only the latest runnable is kept in the field, and that one is the runnable
                // cancelled in onDestroy.
                mUiHandler.postDelayed(mRouteRetryRunnable, 1500);
            } else {
                if (repeatingRouteBuilt) {
                    repeatingRouteBuilt = false;
                    vBuildRouteProgress.animatedHide();
                }
                Toast.makeText(IndoorsViewerActivity.this, "Route was not built", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Saved view per floor level: x and y are map coordinates times 100, rounded, and the zoom
     * factor is kept in score, so revisiting a floor restores its pan and zoom.
     */
    private Map<Integer, Coordinate> mFloorInitialCoordinates = new HashMap<Integer, Coordinate>();

    /**
     * Builds the view tree by hand with the toolbar above the inflated content, then reads the
     * extras; without a building extra the screen closes.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_indoors_viewer, null, false);
        View vTb = inflater.inflate(R.layout.my_toolbar, null, false);
        // The toolbar becomes the action bar only if the inflated root is a Toolbar;
        // setActionBarStyle returns early when there is no action bar.
        if (vTb instanceof Toolbar) {
            setSupportActionBar((Toolbar) vTb);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(vTb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = layout;
        // Runs after setSupportActionBar so the color is applied to the toolbar.
        setActionBarStyle(getIntent().getExtras());

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        vWaitPosition = findViewById(R.id.wait_position);

        vBuildRouteProgress = (AnimatedTopBadge) findViewById(R.id.wait_route);
        vSelectFloor = findViewById(R.id.btn_select_floor);
        vGoCurrentPosition = findViewById(R.id.btn_go_curr_pos);

        vSelectFloor.setOnClickListener(controlsClickListener);
        vGoCurrentPosition.setOnClickListener(controlsClickListener);

        mUiHandler = new Handler(Looper.getMainLooper());
        mWndManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(ARG_INDOORS_BUILDING)) {
            mBuilding = getIntent().getParcelableExtra(ARG_INDOORS_BUILDING);
            if (extras.containsKey(ARG_INDOORS_LOCATION)) {
                // The location data is expected to carry the API key, since this branch never
                // reads ARG_INDOORS_API_KEY.
                mLocationData = getIntent().getParcelableExtra(ARG_INDOORS_LOCATION);
                mApiKey = mLocationData.getApiKey();
                // May return null, and then the destination name label is left unset.
                mDestPoint = IndoorsController.getCoordinateForIndoorsReference(mLocationData, mBuilding);
                if (mDestPoint != null) {
                    //set destination name
                    ((TextView) findViewById(R.id.dest_name)).setText(mLocationData.getExhibitorName() + "\n" + mLocationData.getLocationName());
                }
            } else {
                mApiKey = extras.getString(ARG_INDOORS_API_KEY);
                if (TextUtils.isEmpty(mApiKey)) {
                    Toast.makeText(this, "indoo.rs API Key not provided", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }

            // Optional key for releasing the controller; a malformed UUID is only logged, so
            // onStart schedules no release.
            if (extras.containsKey("release_key")) {
                try {
                    mControllerReleaseAccessKey = UUID.fromString(extras.getString("release_key"));
                } catch(RuntimeException e) {
                    e.printStackTrace();
                }
            }

            // Starting state: the waiting label appears only when the service connects,
            // go-to-position only after a fix, and floor selection only for buildings with more
            // than one floor.
            vWaitPosition.setVisibility(View.INVISIBLE);
            vBuildRouteProgress.setVisibility(View.INVISIBLE);
            vGoCurrentPosition.setVisibility(View.GONE);
            vSelectFloor.setVisibility(mBuilding.getFloors().size() > 1 ? View.VISIBLE : View.GONE);

            // Must exist before instantiateIndoorsFunctionality, because the builder and the
            // connected() callback both use this object.
            parameters = new LocalizationParameters();
            int scanRate = extras.getInt(ARG_SCAN_RATE, 0);
            if (scanRate > 0) parameters.setPositionUpdateInterval(scanRate);

            // Runs before the tasks start, so the surface fragment is already set when their
            // results arrive.
            instantiateIndoorsFunctionality();


            //Load floor names
            new SelectFloorNamesTask(this, mBuilding.getId()) {
                // Names replace any earlier set, and the title is refreshed because a floor may
                // already be on screen.
                @Override
                protected void onPostExecute(Map<Integer, String> result) {
                    //update floor names
                    mFloorNames.clear();
                    mFloorNames.putAll(result);
                    Log.d(TAG, "End building floor names task. Nfllors=" + result.size());
                    updateActivityTitle();
                }
            }.safeExecute(IndoorsUtils.getFloorLevelsFromBuilding(mBuilding));

            //Load portals
            new SelectPortalsForBuildingTask(this, mBuilding.getId()) {
                // Portals replace the earlier map; a route drawn before this point keeps whatever
                // portals it had.
                @Override
                protected void onPostExecute(final Map<Integer, List<IndoorsPortal>> result) {
                    mAllPortals.clear();
                    mAllPortals.putAll(result);
                }
            }.safeExecute();
        } else {
            Toast.makeText(this, "Prepared indoors building must be provided as an argument", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Only Up closes the screen; other items return false so the framework can handle them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
        }
        return handled;
    }

    /**
     * The surface builder is configured from resources and wraps the library builder, so building
     * the fragment also carries the localization settings. The building id is left null because
     * the building is handed over later in connected().
     */
    private void instantiateIndoorsFunctionality() {
        IndoorsFactory.Builder indoorsBuilder = new IndoorsFactory.Builder();
        IndoorsSurfaceFactory.Builder surfaceBuilder = IndoorsSurfaceResourceFactory.fromXml(getResources()).setIndoorsBuilder(indoorsBuilder);

        indoorsBuilder.setDebug(false);
        indoorsBuilder.setContext(this);
        indoorsBuilder.setUsername(null);
        indoorsBuilder.setLocalizationParameters(parameters);
        indoorsBuilder.setEvaluationMode(false);
        indoorsBuilder.setApiKey(mApiKey);
        indoorsBuilder.setBuildingId(null);
        indoorsBuilder.setUserInteractionListener(this);
        // Only the folder name of the map cache is passed, not its full path.
        indoorsBuilder.setMapDirectory(IndoorsController.getMapCacheFolder(this).getName());
        indoorsBuilder.setPassiveServiceCallback(mServiceCallback);

        indoorsSurfaceFragment = surfaceBuilder.build();

        // The fragment is added by a committed transaction, and view mode and floor behavior are
        // set right after the commit.
        getSupportFragmentManager().beginTransaction().add(R.id.surfaceview_fragment, indoorsSurfaceFragment, "indoors").commit();
        indoorsSurfaceFragment.setViewMode(ViewMode.HIGHLIGHT_CURRENT_ZONE);
        // Floor switching is done only in this class, through focusOnPosition.
        indoorsSurfaceFragment.setAutoSelectFloor(false);

    }

    @Override protected void onStart() {
        super.onStart();
        // Each start, including a return from the background, re-arms route building unless the
        // user picked a floor manually or a retry is already pending.
        needUpdateRouteOnNextLocation = !isFloorSelectedManually && !repeatingRouteBuilt;
        // The release happens only on the first start, only if the controller reports it is ready
        // and a key was passed, and it runs 500 ms later.
        if (isFirstStart && IndoorsController.getInstance().isReadyToRelease() && mControllerReleaseAccessKey != null) {
            mUiHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    IndoorsController.getInstance().releaseController(mControllerReleaseAccessKey);
                }
            }, 500);
        }
        isFirstStart = false;
    }

    @SuppressWarnings("deprecation")
    private void showWaitPositionLabel() {
        // On API 11 and above this also resets the offset and alpha that an earlier hide animation
        // may have left behind.
        vWaitPosition.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vWaitPosition.clearAnimation();
            vWaitPosition.setY(0);
            vWaitPosition.setAlpha(1);
        }
    }

    @SuppressWarnings("deprecation")
    private void hideWaitPositionLabel() {
        // After the out animation the label is moved up by its own height and set to GONE; older
        // APIs just set it to GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Animation anim = AnimationUtils.loadAnimation(IndoorsViewerActivity.this, R.anim.indoors_wait_location_label_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override public void onAnimationEnd(Animation animation) {
                    vWaitPosition.setY(-vWaitPosition.getHeight());
                    vWaitPosition.setVisibility(View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });
            vWaitPosition.startAnimation(anim);
        } else {
            vWaitPosition.setVisibility(View.GONE);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending route retry so it cannot run after the activity is destroyed.
        if (mUiHandler != null && mRouteRetryRunnable != null) {
            mUiHandler.removeCallbacks(mRouteRetryRunnable);
        }
        // Releases the library instance tied to this activity's service callback.
        IndoorsFactory.releaseInstance(mServiceCallback);
    }

    /**
     * Created in onCreate and shared by the library builder and the connected() callback.
     */
    private LocalizationParameters parameters;

    @Override public void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus) {

    }

    @Override public void buildingLoaded(Building building) {
        // The destination marker carries the POI tag, so the first drawn route replaces it.
        if (mDestPoint != null) {
            Log.d(TAG, "Building was loaded -> set destination floor: " + mDestPoint.z);
            IndoorsSurfaceOverlay destPointOvr = new DestPointOverlay(mDestPoint);
            indoorsSurfaceFragment.getIndoorsSurface().addOverlay(destPointOvr);
            IndoorsSurfaceUtils.addNamedTagToIndoorsSurface(indoorsSurfaceFragment.getIndoorsSurface(), R.id.tags_class_map_poi_overlays, destPointOvr);
        }
        // focusOnPosition updates the title only when it switches floor, so the title is refreshed
        // here when no switch happened, for example with no destination or with the destination
        // already on the shown floor.
        if (!focusOnPosition(mDestPoint, false)) {
            updateActivityTitle();
        }
        //let the user jump between floors by tapping the portals of the current route
        indoorsSurfaceFragment.getIndoorsSurface().setOnTouchListener(new PortalOverlayTouchTracker(getResources(), new PortalOverlayTouchTracker.OnTouchTrackerListener() {
            // Only portals of the current route are tappable; with no route the tracker gets null.
            @Override public List<PortalOverlay> getAvailablePortals() {
                return mCurrentRoute != null ? mCurrentRoute.getPortalOverlays() : null;
            }

            @Override public int getCurrentFloorLevel() {
                // Reports level 0 when no floor is shown.
                return indoorsSurfaceFragment.getCurrentFloor() != null ? indoorsSurfaceFragment.getCurrentFloor().getLevel() : 0;
            }

            @Override public void onPortalClicked(PortalOverlay portal) {
                // Switches to the portal's destination floor and centers on it.
                focusOnPosition(portal.getDestPosition(), false);
            }
        }));
    }

    @Override public void leftBuilding(Building building) {

    }

    @Override public void positionUpdated(Coordinate userPosition, int accuracy) {

        mLastPosition = userPosition;
        // Only the first fix hides the waiting label, even if later fixes are null.
        if (!hasFirstLocation) {
            hasFirstLocation = true;
            hideWaitPositionLabel();
        }

        // Visibility is changed only when it differs, so repeated fixes do not relayout the
        // button.
        if (mLastPosition != null && vGoCurrentPosition.getVisibility() != View.VISIBLE) {
            vGoCurrentPosition.setVisibility(View.VISIBLE);
        } else if (mLastPosition == null && vGoCurrentPosition.getVisibility() != View.GONE) {
            vGoCurrentPosition.setVisibility(View.GONE);
        }

        if (needUpdateRouteOnNextLocation) {
            // Stays armed when a start or destination is missing, so a later fix tries again; with
            // no destination at all it stays true for the whole session.
            needUpdateRouteOnNextLocation = !updateRoute(mLastPosition, mDestPoint);
        }

        // Auto-follow switches floors only when the fix is on a different level than the one
        // shown; it does not recenter on every fix.
        if (!isFloorSelectedManually && mLastPosition != null && (indoorsSurfaceFragment.getCurrentFloor() == null || indoorsSurfaceFragment.getCurrentFloor().getLevel() != mLastPosition.z)) {
            focusOnPosition(mLastPosition, false);
        }
    }

    @Override public void orientationUpdated(float orientation) {

    }

    @Override public void changedFloor(int floor, String floorString) {

        // Keeps the title suffix in line with the floor the library reports.
        updateActivityTitle();
    }

    @Override public void enteredZones(List<Zone> zones) {

    }

    @Override public void onError(IndoorsException indoorsException) {

    }

    /**
     * Returns true as soon as a request is sent, while the result arrives later in
     * mRouteCalcListener; it returns false when either endpoint is null. The floor levels are
     * collected only for logging.
     */
    private boolean updateRoute(Coordinate start, Coordinate end) {
        boolean calculating = false;
        if (start != null && end != null) {
            Log.i(TAG, "Build route from " + start + " to " + end);

            List<Floor> floorList = indoorsSurfaceFragment.getFloors();
            int[] floors = new int[floorList.size()];
            for (int i=0; i<floors.length; i++) {
                floors[i] = floorList.get(i).getLevel();
            }
            Log.d(TAG, "Available floors: " + Arrays.toString(floors));
            IndoorsFactory.getInstance().getRouteAToB(start, end, mRouteCalcListener);
            calculating = true;
        }
        return calculating;
    }

    /** Makes the specified floor and location current on map
     *
     * @param targetPosition location to make current
     * @param justChangeFloor should map be just switched to the floor level or also center to position (possibly not current floor)
     * @return true - if floor was changed
     */
    @SuppressWarnings("deprecation")
    private boolean focusOnPosition(Coordinate targetPosition, boolean justChangeFloor) {
        // On a floor change, the old floor's pan and zoom are saved and any saved view for the new
        // floor is restored before setFloor, so the new floor is drawn with the right state;
        // unless justChangeFloor is set, the map is then centered on the target. It repaints only
        // if something changed.
        boolean floorSwitched = false;
        if (targetPosition != null) {
            boolean needUpdate = false;
            if (indoorsSurfaceFragment.getCurrentFloor() == null || indoorsSurfaceFragment.getCurrentFloor().getLevel() != targetPosition.z) {
                needUpdate = true;

                SurfaceState surfaceState = indoorsSurfaceFragment.getSurfaceState();
                if (indoorsSurfaceFragment.getCurrentFloor() != null) { //remember current floor position in order to be able to restore on floor revisit
                    // Stored scaled by 100: a map x of 12.345 is saved as 1235 and restored as
                    // 12.35.
                    mFloorInitialCoordinates.put(indoorsSurfaceFragment.getCurrentFloor().getLevel(),
                            new Coordinate(Math.round(surfaceState.getMapX() * 100), Math.round(surfaceState.getMapY() * 100),
                                    indoorsSurfaceFragment.getCurrentFloor().getLevel(), surfaceState.mapZoomFactor));
                }
                Coordinate targetState = mFloorInitialCoordinates.get(targetPosition.z);
                if (targetState != null) {
                    surfaceState.setMapXY(targetState.x / 100f, targetState.y / 100f);
                    // The zoom factor was stored in the coordinate's score field.
                    surfaceState.mapZoomFactor = (float)targetState.score;
                } else {
                    int mapViewWidth = indoorsSurfaceFragment.getIndoorsSurface().getWidth();
                    int mapViewHeight = indoorsSurfaceFragment.getIndoorsSurface().getHeight();
                    if (mapViewWidth == 0 || mapViewHeight == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            Display display = mWndManager.getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            mapViewWidth = size.x;
                            mapViewHeight = size.y;
                        } else {
                            mapViewWidth = mWndManager.getDefaultDisplay().getWidth();
                            mapViewHeight = mWndManager.getDefaultDisplay().getHeight();
                        }
                    }
                    Floor floor = mBuilding.getFloorByLevel(targetPosition.z);
                }

                // The title is updated after setFloor so it names the new floor.
                indoorsSurfaceFragment.setFloor(targetPosition.z);
                updateActivityTitle();
                floorSwitched = true;
            }
            if (!justChangeFloor) {
                // Centering happens even when the floor did not change, so a tap on go-to-position
                // always recenters.
                IndoorsUtils.centerMapToPosition(indoorsSurfaceFragment.getIndoorsSurface(), indoorsSurfaceFragment.getSurfaceState(), targetPosition);
                needUpdate = true;
            }
            if (needUpdate) {
                indoorsSurfaceFragment.getIndoorsSurface().updatePainter();
            }
        }
        return floorSwitched;
    }

    /**
     * The title becomes the initial title, a dash and the current floor's name; it is left
     * unchanged when no floor is shown or the level has no name.
     */
    private void updateActivityTitle() {
        ActionBar ab = getSupportActionBar();
        if (mInitialTitle == null) {
            // Taken on the first call only, before any floor suffix is added.
            mInitialTitle = ab.getTitle().toString();
        }
        if (indoorsSurfaceFragment != null && indoorsSurfaceFragment.getCurrentFloor() != null && mFloorNames.size() > 0) { //default floor name
            String name = mFloorNames.get(indoorsSurfaceFragment.getCurrentFloor().getLevel());
            if (!TextUtils.isEmpty(name)) {
                Log.d(TAG, "Set title for floor - " + name);
                ab.setTitle(mInitialTitle + "-" + name);
            }
        } else {
            Log.e(TAG, "updateActivityTitle() - no floor set yest");
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void setActionBarStyle(Bundle params) {
        // Without extras the action bar keeps its default look and gets no Up button.
        if (params == null) return;

        ActionBar ab = getSupportActionBar();
        if (ab == null) return;

        if (params.containsKey(ARG_ACTIONBAR_COLOR)) {
            int abColor = params.getInt(ARG_ACTIONBAR_COLOR);
            ab.setBackgroundDrawable(new ColorDrawable(abColor));
            // The status bar is tinted only on Lollipop and above, and only when both the color
            // and the alpha keys are present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (params.containsKey(ARG_STATUS_BAR_ALPHA)) {
                    int alpha = params.getInt(ARG_STATUS_BAR_ALPHA);
                    if (alpha < 0) {
                        alpha = 0;
                    } else if (alpha > 255) {
                        alpha = 255;
                    }
                    float k = 1 - (float)alpha / 255;
                    int rgb;
                    int r = Math.round(k * ((abColor >> 16) & 0xff));
                    int g = Math.round(k * ((abColor >> 8) & 0xff));
                    int b = Math.round(k * (abColor & 0xff));
                    rgb = Color.rgb(r, g, b);
                    Window window = getWindow();
                    // setStatusBarColor takes effect only when the window draws system bar
                    // backgrounds and the status bar is not translucent.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(rgb);
                }
            }
        }

        // Whenever extras and an action bar exist, Up is enabled even without a color, and a
        // transparent icon hides the logo.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    }

}
