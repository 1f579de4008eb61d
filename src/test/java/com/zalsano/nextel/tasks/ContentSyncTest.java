/*
 * The app's data tasks run against a ContentServer on loopback that serves a temporary copy of
 * stubs/sample/event.json, and the tests check the OrmLite database after each one. Unlike the
 * other tests this class keeps no phone: each test starts its own server and points the
 * nextel.serviceHost property at it. It also fetches the database helper only when a test needs it
 * and releases it afterwards. The run helper executes a task and waits for its background work. It
 * then runs the main looper so that onPostExecute has run too.
 */
package com.zalsano.nextel.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelImage;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.stubs.server.ContentServer;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The data jobs against the replacement content server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentSyncTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private File content;
    private ContentServer server;
    private SQLiteDataHelper db;

    @Before
    public void startServer() throws Exception {
        // A temporary copy, so that editContent can change the served content without touching the
        // sample file.
        content = File.createTempFile("event", ".json");
        Files.copy(new File("stubs/sample/event.json").toPath(), content.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new ContentServer(content, 0).start();
        System.setProperty("nextel.serviceHost", server.getBaseUrl());
        // The static flag is reset before each test, so that no earlier test's value carries over
        // into this one's tasks.
        DiffUpdateTask.isUpdateRun = false;
        ImageUtils.init(app);
    }

    @After
    public void stopServer() {
        // Released only if db() fetched it, so each getHelper is matched by one release.
        if (db != null) OpenHelperManager.releaseHelper();
        server.stop();
    }

    private SQLiteDataHelper db() {
        if (db == null) db = OpenHelperManager.getHelper(app, SQLiteDataHelper.class);
        return db;
    }

    /** Runs a task the way the app starts it and waits for its onPostExecute. */
    private static <T> T run(BaseAsyncTask<T> task) throws Exception {
        task.execute();
        // Waits up to 60 seconds for the background result; a task still running by then fails the
        // test with a timeout.
        T result = task.get(60, java.util.concurrent.TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, and idling it runs that step before the test
        // reads the database.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** A full sync, run from an activity as BaseActivity.checkUpdate runs it. */
    private void sync() throws Exception {
        run(new DiffUpdateTask(Robolectric.setupActivity(Activity.class), DiffUpdateTask.Mode.DIFF_UPDATE, "", null));
        // The flag is false again once the sync has finished.
        assertFalse(DiffUpdateTask.isUpdateRun);
    }

    private void editContent(String section, int removeId, int renameId, String title) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8));
        JSONArray records = json.getJSONObject("sections").getJSONArray(section);
        // Walks backwards because removing a record shifts the later ones down: walking forwards
        // would skip the record after each removal.
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONObject fields = records.getJSONObject(i).getJSONObject("fields");
            if (fields.getInt("id") == removeId) records.remove(i);
        }
        JSONArray news = json.getJSONObject("sections").getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject fields = news.getJSONObject(i).getJSONObject("fields");
            if (fields.getInt("id") != renameId) continue;
            JSONArray loc = fields.getJSONArray("localization");
            for (int j = 0; j < loc.length(); j++) {
                JSONObject l = loc.getJSONObject(j);
                // Changes only the localized "title" entry of the matching news record; its other
                // fields keep their values.
                if (l.getString("field").equals("title")) l.put("value", title);
            }
        }
        Files.write(content.toPath(), json.toString(1).getBytes(StandardCharsets.UTF_8));
        // Moves the modification time two seconds past the write. The edited file's time then
        // differs from the first sync's, even where times are kept only to the second.
        content.setLastModified(content.lastModified() + 2000);
    }

    @Test
    public void syncFillsAnEmptyDatabaseThenAppliesUpdatesAndDeletions() throws Exception {
        sync();
        assertEquals(6, db().getProgramsDAO().countOf());
        assertEquals(3, db().getSponsorsDAO().countOf());
        assertEquals("Programme published", db().getNewsDAO().queryForId(111).getTitle());
        assertEquals(1, db().getConfigDAO().queryForId(0).getCurVersion());

        editContent("sponsors", 92, 111, "Programme updated");
        // Clears the last update time kept in the static field, so that the second sync runs as if
        // none had been done before it.
        DiffUpdateTask.lastUpdateTime = 0;
        sync();
        assertNull(db().getSponsorsDAO().queryForId(92));
        assertEquals(2, db().getSponsorsDAO().countOf());
        assertEquals("Programme updated", db().getNewsDAO().queryForId(111).getTitle());
        assertEquals(6, db().getProgramsDAO().countOf());
        // The second sync moves the kept content version from 1 to 2.
        assertEquals(2, db().getConfigDAO().queryForId(0).getCurVersion());
    }

    @Test
    public void sectionSyncTakesOnlyThatSectionAndItsOwnVersion() throws Exception {
        // A sync limited to the notifications section, started from the application context. It
        // stores 2 push notifications and sets only the notifications version to 1. The programmes
        // and the main version stay at 0.
        run(new DiffUpdateTask(app, DiffUpdateTask.Mode.DIFF_UPDATE, "", DiffUpdateTask.UPDATE_NOTIFICATIONS));
        assertEquals(2, db().getPushNotificationDao().countOf());
        assertEquals(0, db().getProgramsDAO().countOf());
        assertEquals(1, db().getConfigDAO().queryForId(0).getCurrentVersionNotifications());
        assertEquals(0, db().getConfigDAO().queryForId(0).getCurVersion());
    }

    @Test
    public void decorSyncStoresTheHomeModulesAndTheirImages() throws Exception {
        // The database file is copied in place first; the test fails here if that copy fails.
        assertTrue(FilesUtils.copyDBToFS(app));
        Map<String, Object> result = run(new GetDecorTask(app, false));
        assertEquals(0, result.get("n_beacons"));
        assertEquals(6, db().getLooknFeelDAO().queryForEq("type", 401).size());
        LooknFeelModel program = db().getLooknFeelDAO().queryForId(Integer.parseInt(LooknFeelModel.TABLE.get(1)[0]));
        assertEquals("Programme", program.getTitle());
        for (LooknFeelImage image : db().getRuntimeExceptionDao(LooknFeelImage.class).queryForEq("owner", program.getId())) {
            // Each image of the home module must have its file stored for this screen's density.
            assertTrue(ImageUtils.getDecorFile(image.getImage(LFUtils.getScreenDpi(app)).getId()).exists());
        }
        // The next sync asks with its timestamp, and an unchanged decor is not fetched again.
        run(new GetDecorTask(app, false));
        // The server's state is the failure message. After the second run the preferences must
        // hold the decor timestamp the next request uses.
        assertTrue(server.getState().toString(), app.getSharedPreferences(app.getPackageName(), 0).contains("decor_timestamp"));
    }

    @Test
    public void publicEventsAreStored() throws Exception {
        sync();
        // Runs after a full sync; the task must report success, and exactly one public event,
        // WORKSHOP, is stored.
        assertTrue(run(new GetPublicEventsTask(app)));
        EventModel event = db().getEventsDAO().queryForAll().get(0);
        assertEquals(1, db().getEventsDAO().countOf());
        assertEquals("WORKSHOP", event.getCode());
        assertTrue(event.isPublic());
    }
}
