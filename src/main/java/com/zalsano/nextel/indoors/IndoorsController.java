/*
 * Opens an indoor-map viewer for one target building, and separately downloads building map files
 * into a local cache. goToLocation starts the indoors service; on connection both imported and
 * online building lists are requested, and each list callback posts tryProcessWithCheckedBuilding
 * to the main thread, which acts only once both have answered. The building is then loaded, with a
 * progress dialog if it is not cached. completeMovingToLocationProcess either starts
 * IndoorsViewerActivity with a random release key, or releases the service. The static methods
 * handle the map file cache apart from this flow.
 */
package com.zalsano.nextel.indoors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.callbacks.ImportedBuildingCallback;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.callbacks.OnlineBuildingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.shared.Coordinate;
import com.zalsano.nextel.R;
import com.zalsano.nextel.indoors.model.IndoorsLocationData;
import com.zalsano.nextel.indoors.util.FilesUtils;
import com.zalsano.nextel.indoors.view.LoadingMapDialog;
import com.zalsano.nextel.models.mainmodels.BuildingModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class IndoorsController {
    public static final String TAG = "IndoorsController";

    private static IndoorsController instance;

    /**
     * Lazy singleton; the second null check inside the lock stops two threads from both creating
     * an instance.
     */
    public static IndoorsController getInstance() {
        if (instance == null) {
            synchronized (IndoorsController.class) {
                if (instance == null) {
                    instance = new IndoorsController();
                }
            }
        }
        return instance;
    }


    /**
     * onStart fires right after a run starts. onComplete(false) fires on failure or abort, and
     * onComplete(true) when releaseController succeeds. getActionBarColor is read when the viewer
     * is started.
     */
    public interface OnIndoorsControllerListener {
        void onStart();
        void onComplete(boolean success);
        int getActionBarColor();
    }

    /**
     * Intent extra key under which the release key string is handed to the viewer activity.
     */
    public static final String ARG_RELEASE_ACCESS_KEY = "release_key";

    private Context mContext;
    private OnIndoorsControllerListener mIndoorsListener;
    /**
     * True from goToLocation until the completion runnable runs; while set, a second goToLocation
     * is refused.
     */
    private boolean isMapBeingOpened = false;
    private boolean connected;
    private IndoorsLocationData mDst;
    /**
     * True after the viewer is started until releaseController gets the matching key; goToLocation
     * also refuses to start while it is set.
     */
    private boolean readyToRelease;
    private UUID releaseAccessKey;
    private LoadingMapDialog mLoadingDialog;
    private String loadingProgressMsgTemplate;
    private long startTime;
    private BuildingHolder bHolder;
    private Handler mUiHandler;

    public boolean isMovingToLocation() {
        return isMapBeingOpened;
    }

    /**
     * Gathers the answers of the two building-list callbacks. building is taken from whichever
     * list first contains the target id, and processed makes sure the load starts only once per
     * run.
     */
    private final class BuildingHolder {
        public Building building;
        public boolean online;
        public boolean cached;
        public boolean onlineStatusChecked;
        public boolean importedStatusChecked;
        public boolean processed;
    }

    private IndoorsServiceCallback mServiceCallback = new IndoorsServiceCallback() {
        @Override
        public void connected() {
            Log.d(TAG, "Service connected. dt=" + (System.currentTimeMillis() - startTime));
            // The cache folder is registered before the lists are requested, so map files written
            // by cacheMapForBuilding can count as imported.
            IndoorsFactory.getInstance().addMapDirectory(getMapCacheFolder(mContext));
            connected = true;
            // A fresh holder per connection keeps flags from an earlier run from leaking into this
            // one.
            bHolder = new BuildingHolder();
            IndoorsFactory.getInstance().getImportedBuildings(mImpBuildingListener);
            // Both requests go out together; the order of their answers does not matter because
            // each sets only its own flag.
            IndoorsFactory.getInstance().getOnlineBuildings(mOnlineBuildingListener);
        }

        @Override
        public void onError(IndoorsException e) {
            Log.e(TAG, "Error connecting to the service. Err=" + e.getErrorCode() + ". dt=" + (System.currentTimeMillis() - startTime));
            connected = false;
            // A failed connection ends the run as a failure, which also releases the service.
            completeMovingToLocationProcess(false, null);
        }
    };

    private IndoorsController() {
        // Bound to the main looper so completion and building processing run on the UI thread,
        // whatever thread the library calls back on.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    public boolean goToLocation(Context context, IndoorsLocationData dst, OnIndoorsControllerListener listener) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("This can be called only from the UI thread");
        }

        boolean isStarted = false;

        // Returns false without side effects while a run is active or the viewer still holds the
        // controller.
        if (!isMapBeingOpened && !readyToRelease) {
            Log.i(TAG, "Start moving to map: " + dst);
            startTime = System.currentTimeMillis();
            isMapBeingOpened = true;
            readyToRelease = false;
            connected = false;
            mContext = context;
            mIndoorsListener = listener;
            mDst = dst;
            IndoorsFactory.createInstance(mContext, dst.getApiKey(), mServiceCallback, false);
            if (listener != null) {
                listener.onStart();
            }
            isStarted = true;
        }
        return isStarted;
    }

    /**
     * Does nothing when no run is active. Late loading callbacks then find mLoadingDialog null,
     * and their completion runnable returns early.
     */
    public void abortMovingToLocation() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("This can be called only from the UI thread");
        }
        if (isMapBeingOpened) {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
            completeMovingToLocationProcess(false, null);
        }
    }

    /**
     * Posting moves the work onto the UI thread. The isMapBeingOpened guard makes the first
     * completion win: after an abort, a later buildingLoaded result is ignored.
     */
    private void completeMovingToLocationProcess(final boolean isOk, @Nullable final Building building) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isMapBeingOpened) {
                    return;
                }
                isMapBeingOpened = false;
                connected = false;
                if (isOk) {
                    Log.i(TAG, "Complete process with the result OK - Start activity");
                    readyToRelease = true;
                    releaseAccessKey = UUID.randomUUID(); //this key needed that original controller to be able to properly destroy
                    // The intent carries the loaded building, the destination data and the key.
                    // The action bar color falls back to black when there is no listener.
                    mContext.startActivity(new Intent(mContext, IndoorsViewerActivity.class)
                            .putExtra("building", building)
                            .putExtra("location_data", mDst)
                            .putExtra(ARG_RELEASE_ACCESS_KEY, releaseAccessKey.toString())
                            .putExtra("ab_color", mIndoorsListener != null ? mIndoorsListener.getActionBarColor() : Color.BLACK)
                            .putExtra("top_bar_color", 45));
                } else {
                    // Failure releases the service at once; on success release waits for
                    // releaseController, called from the viewer.
                    IndoorsFactory.releaseInstance(mServiceCallback);
                    if (mIndoorsListener != null) {
                        mIndoorsListener.onComplete(false);
                    }
                    Log.e(TAG, "Complete process with error. Just leave it");
                }
            }
        });
    }

    public boolean isReadyToRelease() {
        return readyToRelease;
    }

    /**
     * Only a caller holding the key passed in the intent can end the session. A null or different
     * key returns false and changes nothing. compareTo returning 0 means the UUIDs are equal.
     */
    public boolean releaseController(UUID accessKey) {
        boolean isReleased = false;
        if (readyToRelease && accessKey != null && accessKey.compareTo(releaseAccessKey) == 0) {
            Log.e(TAG, "Release controller from Activity");
            readyToRelease = false;
            IndoorsFactory.releaseInstance(mServiceCallback);
            if (mIndoorsListener != null) {
                mIndoorsListener.onComplete(true);
            }
            isReleased = true;
        }
        return isReleased ;
    }

    private OnlineBuildingCallback mOnlineBuildingListener = new OnlineBuildingCallback() {
        @Override
        public void setOnlineBuildings(ArrayList<Building> buildings) {
            Log.d(TAG, "Online buildings set callback. Nbuildings=" + buildings.size() + " dt=" + (System.currentTimeMillis() - startTime));
            for (Building itBuilding : buildings) {
                // Matches on building id and stops at the first hit. A building already stored
                // from the imported list is kept, and this list only sets the online flag.
                if (itBuilding.getId() == mDst.getBuildingId()) {
                    Log.d(TAG, "Online buildings set callback. Target building was found");
                    if (bHolder.building == null) {
                        bHolder.building = itBuilding;
                    }
                    bHolder.online = true;
                    break;
                }
            }
            // Set even when nothing matched, so a missing building still counts as checked.
            bHolder.onlineStatusChecked = true;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tryProcessWithCheckedBuilding();
                }
            });
        }
    };

    private ImportedBuildingCallback mImpBuildingListener = new ImportedBuildingCallback() {
        @Override
        public void setImportedBuildings(ArrayList<Building> buildings) {
            Log.d(TAG, "Imported buildings set callback. Nbuildings=" + buildings.size() + " dt=" + (System.currentTimeMillis() - startTime));
            for (Building itBuilding : buildings) {
                if (itBuilding.getId() == mDst.getBuildingId()) {
                    Log.d(TAG, "Imported buildings set callback. Target building was found");
                    if (bHolder.building == null) {
                        bHolder.building = itBuilding;
                    }
                    bHolder.cached = true;
                    break;
                }
            }
            bHolder.importedStatusChecked = true;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tryProcessWithCheckedBuilding();
                }
            });
        }
    };

    /**
     * Acts only after both lists have answered. Example: the imported list arrives first, so this
     * logs a warning; then the online list arrives and the load proceeds. processed stops any
     * further call from loading twice.
     */
    private void tryProcessWithCheckedBuilding() {
        if (bHolder.onlineStatusChecked && bHolder.importedStatusChecked && !bHolder.processed) {
            bHolder.processed = true;
            // The target is in neither list, so the run fails.
            if (bHolder.building == null) {
                Log.e(TAG, "Try process with found buildings. Building was not found");
                completeMovingToLocationProcess(false, null);
            } else {
                // Only a building missing from the imported list gets a progress dialog; a cached
                // one loads silently.
                if (!bHolder.cached) {
                    Log.i(TAG, "Process with found building. The building is not cached -> show progress");
                    mLoadingDialog = new LoadingMapDialog(mContext);
                    // Not cancelable; only the load callbacks or abortMovingToLocation close it.
                    mLoadingDialog.setCancelable(false);
                    mLoadingDialog.setCanceledOnTouchOutside(false);
                    mLoadingDialog.show();
                    mLoadingDialog.setProgressTitle(mContext.getResources().getString(R.string.indoors_downloading_building, bHolder.building.getName()));
                    loadingProgressMsgTemplate = mContext.getResources().getString(R.string.indoors_downloading_progress_message);
                    // Shows the template with an empty phase until the first progress callback
                    // supplies one.
                    mLoadingDialog.setProgressMessage(String.format(loadingProgressMsgTemplate, ""));
                    mLoadingDialog.setProgress(0);
                } else {
                    Log.i(TAG, "Process with found building. The building is cached -> no dialog");
                }
                IndoorsFactory.getInstance().getBuilding(bHolder.building, new LoadingBuildingCallback() {
                    @Override
                    public void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus) {
                        Log.d(TAG, "Loading building progress. Phase=" + loadingBuildingStatus.getPhase() + ",  progress = " + loadingBuildingStatus.getProgress());
                        // The dialog is null for cached buildings, so their progress is only
                        // logged.
                        if (mLoadingDialog != null) {
                            mLoadingDialog.setProgress(loadingBuildingStatus.getProgress());
                            mLoadingDialog.setProgressMessage(String.format(loadingProgressMsgTemplate, loadingBuildingStatus.getPhase()));
                        }
                    }

                    @Override
                    public void buildingLoaded(Building building) {
                        Log.d(TAG, "callback Building loaded");
                        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                            mLoadingDialog = null;
                        }
                        completeMovingToLocationProcess(true, building);
                    }

                    @Override
                    public void onError(IndoorsException indoorsException) {
                        Log.e(TAG, "Callback error loading building. Code - " + indoorsException.getErrorCode());
                        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                            mLoadingDialog = null;
                        }
                        completeMovingToLocationProcess(false, null);
                    }
                });
            }
        } else {
            Log.w(TAG, "Try process with found buildings. Not all callbacks received");
        }
    }


    private static final String CACHE_MAP_FOLDER = "indoors_maps";
    private static File mMapCacheDir;

    /**
     * Synchronized, so cache runs do not overlap. A failure for one building is logged and the
     * rest still load.
     */
    public static synchronized void cacheIndoorsMap(Context context, List<BuildingModel> buildings, boolean forceLoad){

        if(buildings != null){
            for(BuildingModel building : buildings){

                try {
                    cacheMapForBuilding(context, building, forceLoad);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the number of bytes written, or 0 when skipped. It skips a non-positive id, an empty
     * link, a missing cache folder, an existing file without forceLoad, or an existing file that
     * cannot be deleted.
     */
    private static long cacheMapForBuilding(Context context, BuildingModel buildingModel, boolean forceLoad) throws IOException {
        long size_kb = 0;
        int buildIndoorsID = buildingModel.getIndoorsBuildingId();
        if(buildIndoorsID <= 0){
            return size_kb;
        }
        String link = buildingModel.getIndoorsBuildingMapLink();
        if(TextUtils.isEmpty(link)){
            return size_kb;
        }
        File cache = getMapCacheFolder(context);
        if (cache == null){
            return size_kb;
        }
        // The file is named after the indoors id, e.g. id 1234 gives 1234.idp.
        File cacheDst = new File(cache, Integer.toString(buildIndoorsID)  + ".idp");
        boolean fileExists = cacheDst.exists();
        if (fileExists && !forceLoad){
            return size_kb;
        }

        // With forceLoad the old file is removed first; if deletion fails the old file is left and
        // nothing is downloaded.
        if (fileExists && !cacheDst.delete()){
            return size_kb;
        }

        InputStream in = null;
        OutputStream out = null;
        long total = 0;
        boolean complete = false;
        try {
            NetworkResponse response = Network.doRequest(new NetworkRequest(link, null, NetworkRequest.Method.GET));

            in = new BufferedInputStream(response.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(cacheDst));
            byte[] buffer = new byte[2048];
            int l = 0;
            // Copies 2048-byte chunks until read returns -1 at end of stream.
            while ((l = in.read(buffer)) > 0){
                out.write(buffer, 0, l);
                total += l;
            }
            out.flush();
            // complete is set only after every byte is flushed. Otherwise finally deletes the
            // partial file, so a later call does not treat a truncated file as cached.
            complete = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null){
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (!complete) {
                cacheDst.delete();
            }
        }
        return total;
    }

    /**
     * Stored in a static field after the first success. On IOException it stays null and is
     * retried on the next call, so callers must handle null.
     */
    public static File getMapCacheFolder(Context ctx){
        if (mMapCacheDir == null){
            try {
                mMapCacheDir = FilesUtils.getFinalCacheDirectory(ctx, CACHE_MAP_FOLDER);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mMapCacheDir;
    }

    /**
     * Converts a pixel position on the referenced floor to millimetres using that floor's default
     * map scale. Example: x 100 px at 25 mm per pixel gives 2500 mm. Any exception, such as an
     * unknown floor level, returns null.
     */
    public static Coordinate getCoordinateForIndoorsReference(IndoorsLocationData ref, Building building){
        Coordinate coord = null;
        try {
            float mmPerPix = (float) building.getFloorByLevel(ref.getFloorLevel()).getDefaultMap().getMmPerPixelBase();
            int xMm = Math.round(ref.getXpx() * mmPerPix);
            int yMm = Math.round(ref.getYpx() * mmPerPix);
            coord = new Coordinate(xMm, yMm, ref.getFloorLevel());
        } catch (RuntimeException re){

        } catch (Exception e){

        }
        return coord;
    }
}
