package com.zalsano.nextel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.webkit.WebView;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.host.Phone;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** What the info tests (content pages, push, settings, tags, e-mail) do, on stubs/sample/info.json. */
public final class InfoPhone {

    private InfoPhone() {
    }

    /** A copy of stubs/sample/info.json, changed by edit (when given). */
    public static File content(Phone.Edit edit) throws Exception {
        File file = File.createTempFile("info", ".json");
        Files.copy(new File("stubs/sample/info.json").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (edit != null) Phone.change(file, edit);
        return file;
    }

    /** A phone started on the content, past the first sync on the home screen. */
    public static Phone start(File content) throws Exception {
        return Phone.started(content, 6);
    }

    /** The action bar title of the screen (the app puts an icon before its text). */
    public static String title(Phone phone) {
        return String.valueOf(((BaseActivity) phone.top()).getSupportActionBar().getTitle());
    }

    /** The URL that the web view of the screen loaded. */
    public static String loadedUrl(Phone phone) {
        return shadowOf(Phone.find(phone.top().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /** The number of rows of a table of the app's database (where: an SQL condition or null). */
    public static long count(String table, String where) {
        SQLiteDataHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table, where);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
