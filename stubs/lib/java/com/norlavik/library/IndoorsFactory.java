/*
 * Stand-in for the indoor-positioning SDK's IndoorsFactory (the SDK cannot be had): the one SDK
 * instance of the process. It connects only after the SDK's licence check (LicenseRequest sent
 * through RestClient) accepted the API key; a refused or failed check goes to every service
 * callback's onError, and nothing else of the SDK then runs. Once connected it lists the buildings
 * found as "<building id>.idp" files in its map directories, "loads" a building by writing the
 * SDK's on-disk cache (catalogue cache.db and a building database with floors and portals, which
 * the app reads for portals), and routes as straight lines (through the nearest portals when the
 * levels differ). It has no online catalogue and no positioning source: the online list is always
 * empty and no position is ever reported.
 *
 * A map file (.idp) is JSON:
 * {"name": "Hall A", "floors": [{"level": 0, "name": "Ground", "mmPerPixel": 20.0,
 *   "width": 1500, "height": 1000, "portals": [{"id": 1, "x": 5000, "y": 3000}]}]}
 * width and height are the floor map in pixels, portal x and y are millimetres. The building id is
 * the file name.
 */
package com.norlavik.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlavik.library.callbacks.ImportedBuildingCallback;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.callbacks.OnlineBuildingCallback;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.service.Credentials;
import com.norlavik.service.rest.LicenseRequest;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.RestClient.RestRequest.ResponseCallback;
import com.norlavik.session.UserSession;
import com.norlavik.shared.Coordinate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one shared instance under LOCK: the first obtain() creates it and starts the licence check
 * on the single worker thread, and a later obtain() returns that instance without checking again,
 * even if it is given another context or API key. licenceDone() records the result and posts
 * connected or onError to each registered callback on the main thread, and a callback added after
 * the check is told at once through tellService(). Each request method queues its work on the
 * worker with inBackground() and hands results back through onMain(), so callbacks arrive on the
 * main thread in the order the worker posted them. Releasing the last callback sets released and
 * shuts the worker down; after that, inBackground() queues nothing, and deliveries to the main
 * thread return without calling back. Routing uses the building last passed to
 * setLocatedBuilding(), so it fails until that call has been made.
 */
public class IndoorsFactory {

    private static final String TAG = "IndoorsFactory";

    private static final String MAP_FILE_SUFFIX = ".idp";
    private static final String CACHE_ROOT = "com.norlavik.library";
    private static final String CATALOG_FILE = "cache.db";
    private static final String BUILDINGS_FOLDER = "buildings";

    private static final Object LOCK = new Object();
    private static IndoorsFactory instance;

    private final Context context;
    private final String apiKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // guarded by LOCK
    private final List<IndoorsServiceCallback> serviceCallbacks = new ArrayList<IndoorsServiceCallback>();
    private final List<File> mapDirectories = new ArrayList<File>();
    private IndoorsLocationListener locationListener;
    private Building locatedBuilding;
    private boolean licenceChecked;
    private IndoorsException licenceError;
    private boolean released;

    private IndoorsFactory(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
    }

    /**
     * Creates the SDK instance unless one exists, and registers the callback that is told when the
     * licence check has passed (connected) or failed (onError). The instance lives until the last
     * registered callback is released.
     */
    public static void createInstance(Context context, String apiKey, IndoorsServiceCallback callback, boolean evaluationMode) {
        obtain(context, apiKey).addServiceCallback(callback);
    }

    public static IndoorsFactory getInstance() {
        synchronized (LOCK) {
            return instance;
        }
    }

    /**
     * Unregisters the callback; the instance ends when no callback is left.
     */
    public static void releaseInstance(IndoorsServiceCallback callback) {
        synchronized (LOCK) {
            if (instance != null) {
                instance.serviceCallbacks.remove(callback);
                if (instance.serviceCallbacks.isEmpty()) {
                    instance.released = true;
                    instance.worker.shutdown();
                    instance = null;
                }
            }
        }
    }

    private static IndoorsFactory obtain(Context context, String apiKey) {
        IndoorsFactory created = null;
        synchronized (LOCK) {
            if (instance == null) {
                instance = new IndoorsFactory(context, apiKey);
                created = instance;
            }
            if (created == null) {
                return instance;
            }
        }
        created.checkLicence();
        return created;
    }

    private void checkLicence() {
        RestClient client = new RestClient(worker, context);
        client.sendRequest(new Credentials(apiKey), new LicenseRequest(new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean valid) {
                licenceDone(Boolean.TRUE.equals(valid) ? null
                        : new IndoorsException(IndoorsException.ERROR_LICENCE, "The licence of this API key was refused"));
            }

            @Override
            public void onFailure(Exception exception) {
                licenceDone(new IndoorsException(IndoorsException.ERROR_LICENCE,
                        "The licence check failed: " + exception.getMessage(), exception));
            }
        }, context));
    }

    private void licenceDone(IndoorsException error) {
        List<IndoorsServiceCallback> toTell;
        synchronized (LOCK) {
            if (released) {
                return;
            }
            licenceChecked = true;
            licenceError = error;
            toTell = new ArrayList<IndoorsServiceCallback>(serviceCallbacks);
        }
        Log.i(TAG, error == null ? "Licence accepted, connected" : "Not connected: " + error.getMessage());
        for (IndoorsServiceCallback cb : toTell) {
            tellService(cb);
        }
    }

    private void addServiceCallback(IndoorsServiceCallback callback) {
        if (callback == null) {
            return;
        }
        boolean tell;
        synchronized (LOCK) {
            if (!serviceCallbacks.contains(callback)) {
                serviceCallbacks.add(callback);
            }
            tell = licenceChecked;
        }
        if (tell) {
            tellService(callback);
        }
    }

    /**
     * Tells the callback the licence result on the main thread, if it is still registered then.
     */
    private void tellService(final IndoorsServiceCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IndoorsException error;
                synchronized (LOCK) {
                    if (released || !serviceCallbacks.contains(callback)) {
                        return;
                    }
                    error = licenceError;
                }
                if (error == null) {
                    callback.connected();
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private void onMain(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (released) {
                        return;
                    }
                }
                r.run();
            }
        });
    }

    private void inBackground(Runnable r) {
        synchronized (LOCK) {
            if (released) {
                return;
            }
            worker.execute(r);
        }
    }

    public void addMapDirectory(File directory) {
        if (directory == null) {
            return;
        }
        synchronized (LOCK) {
            if (!mapDirectories.contains(directory)) {
                mapDirectories.add(directory);
            }
        }
    }

    public void getImportedBuildings(final ImportedBuildingCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Building> buildings = readImportedBuildings();
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.setImportedBuildings(buildings);
                    }
                });
            }
        });
    }

    /**
     * There is no online catalogue behind this stand-in, so the list is always empty.
     */
    public void getOnlineBuildings(final OnlineBuildingCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.setOnlineBuildings(new ArrayList<Building>());
                    }
                });
            }
        });
    }

    /**
     * Writes the building into the SDK's on-disk cache, then reports it loaded.
     */
    public void getBuilding(final Building building, final LoadingBuildingCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                progress(callback, "reading map", 0);
                if (building.getFloors().isEmpty()) {
                    failed(callback, new IndoorsException(IndoorsException.ERROR_BUILDING,
                            "Building " + building.getId() + " has no floors"));
                    return;
                }
                progress(callback, "caching map", 50);
                try {
                    writeCache(building);
                } catch (SQLiteException e) {
                    failed(callback, new IndoorsException(IndoorsException.ERROR_BUILDING,
                            "Building " + building.getId() + " could not be cached: " + e.getMessage(), e));
                    return;
                }
                progress(callback, "done", 100);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.buildingLoaded(building);
                    }
                });
            }
        });
    }

    /**
     * Makes the building the one the user is located in and tells the listener given to the
     * Builder that it is loaded.
     */
    public void setLocatedBuilding(final Building building, LocalizationParameters parameters) {
        final IndoorsLocationListener listener;
        synchronized (LOCK) {
            locatedBuilding = building;
            listener = locationListener;
        }
        if (listener != null) {
            inBackground(new Runnable() {
                @Override
                public void run() {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.buildingLoaded(building);
                        }
                    });
                }
            });
        }
    }

    /**
     * A straight line from start to destination on one level; between levels start, the portal
     * of the start level nearest to the start, the portal of the destination level nearest to
     * that one, and the destination.
     */
    public void getRouteAToB(final Coordinate from, final Coordinate to, final RoutingCallback callback) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Coordinate> route;
                try {
                    route = route(from, to);
                } catch (final IndoorsException e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                    return;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.setRoute(route);
                    }
                });
            }
        });
    }

    private ArrayList<Coordinate> route(Coordinate from, Coordinate to) throws IndoorsException {
        Building building;
        synchronized (LOCK) {
            building = locatedBuilding;
        }
        if (building == null) {
            throw new IndoorsException(IndoorsException.ERROR_ROUTING, "No building is located yet, try again later");
        }
        Floor fromFloor = building.getFloorByLevel(from.z);
        Floor toFloor = building.getFloorByLevel(to.z);
        if (fromFloor == null || toFloor == null) {
            throw new IndoorsException(IndoorsException.ERROR_ROUTING,
                    "Level " + (fromFloor == null ? from.z : to.z) + " is not in building " + building.getId());
        }
        ArrayList<Coordinate> route = new ArrayList<Coordinate>();
        route.add(new Coordinate(from));
        if (from.z != to.z) {
            Floor.Portal exit = nearestPortal(fromFloor, from.x, from.y);
            Floor.Portal entry = exit == null ? null : nearestPortal(toFloor, exit.getX(), exit.getY());
            if (entry == null) {
                throw new IndoorsException(IndoorsException.ERROR_ROUTING,
                        "No portal leads from level " + from.z + " to level " + to.z);
            }
            route.add(new Coordinate(exit.getX(), exit.getY(), from.z));
            route.add(new Coordinate(entry.getX(), entry.getY(), to.z));
        }
        route.add(new Coordinate(to));
        return route;
    }

    private static Floor.Portal nearestPortal(Floor floor, int x, int y) {
        Floor.Portal nearest = null;
        double best = Double.MAX_VALUE;
        for (Floor.Portal p : floor.getPortals()) {
            double d = Math.hypot(p.getX() - x, p.getY() - y);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    private void progress(final LoadingBuildingCallback callback, String phase, int percent) {
        final LoadingBuildingStatus status = new LoadingBuildingStatus(phase, percent);
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.loadingBuilding(status);
            }
        });
    }

    private void failed(final LoadingBuildingCallback callback, final IndoorsException e) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    // ---- map files

    private ArrayList<Building> readImportedBuildings() {
        List<File> dirs;
        synchronized (LOCK) {
            dirs = new ArrayList<File>(mapDirectories);
        }
        ArrayList<Building> buildings = new ArrayList<Building>();
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                String name = f.getName();
                if (!f.isFile() || !name.endsWith(MAP_FILE_SUFFIX)) {
                    continue;
                }
                try {
                    long id = Long.parseLong(name.substring(0, name.length() - MAP_FILE_SUFFIX.length()));
                    boolean known = false;
                    for (Building b : buildings) {
                        known |= b.getId() == id;
                    }
                    if (!known) {
                        buildings.add(readMapFile(id, f));
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Not a building map: " + f);
                } catch (IOException e) {
                    Log.w(TAG, "Map file unreadable: " + f, e);
                } catch (JSONException e) {
                    Log.w(TAG, "Map file malformed: " + f, e);
                }
            }
        }
        return buildings;
    }

    private static Building readMapFile(long id, File file) throws IOException, JSONException {
        JSONObject root = new JSONObject(readText(file));
        JSONArray jFloors = root.getJSONArray("floors");
        List<Floor> floors = new ArrayList<Floor>(jFloors.length());
        for (int i = 0; i < jFloors.length(); i++) {
            JSONObject jf = jFloors.getJSONObject(i);
            List<Floor.Portal> portals = new ArrayList<Floor.Portal>();
            JSONArray jPortals = jf.optJSONArray("portals");
            if (jPortals != null) {
                for (int k = 0; k < jPortals.length(); k++) {
                    JSONObject jp = jPortals.getJSONObject(k);
                    portals.add(new Floor.Portal(jp.optInt("id", k + 1), jp.getInt("x"), jp.getInt("y")));
                }
            }
            floors.add(new Floor(jf.getInt("level"), jf.optString("name", ""),
                    new Floor.FloorMap(jf.getDouble("mmPerPixel"), jf.getInt("width"), jf.getInt("height")),
                    portals));
        }
        return new Building(id, root.optString("name", "Building " + id), floors);
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // ---- the SDK's on-disk cache: <external files root>/com.norlavik.library/<package>/

    private File getCatalogDirectory() {
        File externalCache = context.getExternalCacheDir();
        if (externalCache == null || externalCache.getParentFile() == null
                || externalCache.getParentFile().getParentFile() == null) {
            return null;
        }
        return new File(externalCache.getParentFile().getParentFile(), CACHE_ROOT + File.separator + context.getPackageName());
    }

    /**
     * The catalogue (cache.db, table cache_entry) names the building database by a path relative
     * to the catalogue's folder; the building database holds its floors and portals.
     */
    private void writeCache(Building building) {
        File catalogDir = getCatalogDirectory();
        if (catalogDir == null) {
            Log.w(TAG, "No external storage, building " + building.getId() + " not cached");
            return;
        }
        String relativePath = BUILDINGS_FOLDER + File.separator + building.getId() + ".db";
        File buildingFile = new File(catalogDir, relativePath);
        buildingFile.getParentFile().mkdirs();
        buildingFile.delete();

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(buildingFile, null);
        try {
            db.execSQL("CREATE TABLE floor (id INTEGER PRIMARY KEY, building_id INTEGER, level INTEGER)");
            db.execSQL("CREATE TABLE portal (id INTEGER PRIMARY KEY, floor_id INTEGER, x INTEGER, y INTEGER)");
            for (Floor floor : building.getFloors()) {
                ContentValues fv = new ContentValues();
                fv.put("building_id", building.getId());
                fv.put("level", floor.getLevel());
                long floorId = db.insertOrThrow("floor", null, fv);
                for (Floor.Portal portal : floor.getPortals()) {
                    ContentValues pv = new ContentValues();
                    pv.put("floor_id", floorId);
                    pv.put("x", portal.getX());
                    pv.put("y", portal.getY());
                    db.insertOrThrow("portal", null, pv);
                }
            }
        } finally {
            db.close();
        }

        SQLiteDatabase catalog = SQLiteDatabase.openOrCreateDatabase(new File(catalogDir, CATALOG_FILE), null);
        try {
            catalog.execSQL("CREATE TABLE IF NOT EXISTS cache_entry (building_id INTEGER, type TEXT, path TEXT)");
            catalog.delete("cache_entry", "building_id = ? AND type = ?",
                    new String[]{String.valueOf(building.getId()), "building"});
            ContentValues cv = new ContentValues();
            cv.put("building_id", building.getId());
            cv.put("type", "building");
            cv.put("path", relativePath);
            catalog.insertOrThrow("cache_entry", null, cv);
        } finally {
            catalog.close();
        }
    }

    /**
     * The settings of the SDK instance used by a surface fragment. debug, evaluation mode and the
     * building id have no effect in this stand-in; the map directory is a folder path.
     */
    public static class Builder {
        private Context context;
        private String apiKey;
        private String username;
        private IndoorsLocationListener listener;
        private String mapDirectory;
        private IndoorsServiceCallback passiveServiceCallback;

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setLocalizationParameters(LocalizationParameters parameters) {
            return this;
        }

        public Builder setEvaluationMode(boolean evaluationMode) {
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setBuildingId(Long buildingId) {
            return this;
        }

        public Builder setUserInteractionListener(IndoorsLocationListener listener) {
            this.listener = listener;
            return this;
        }

        public IndoorsLocationListener getUserInteractionListener() {
            return listener;
        }

        public Builder setMapDirectory(String mapDirectory) {
            this.mapDirectory = mapDirectory;
            return this;
        }

        public Builder setPassiveServiceCallback(IndoorsServiceCallback callback) {
            this.passiveServiceCallback = callback;
            return this;
        }

        /**
         * Joins the SDK instance (creating it, and so running the licence check, if there is
         * none) with these settings.
         */
        public IndoorsFactory build() {
            if (username != null) {
                UserSession.INSTANCE.userId = username;
            }
            IndoorsFactory sdk = obtain(context, apiKey);
            synchronized (LOCK) {
                sdk.locationListener = listener;
            }
            if (mapDirectory != null) {
                sdk.addMapDirectory(new File(mapDirectory));
            }
            sdk.addServiceCallback(passiveServiceCallback);
            return sdk;
        }
    }
}
