package com.zalsano.nextel.activities;


import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** What the networking tests do on the phone, on stubs/sample/networking.json. */
public final class ConnectPhone {

    private ConnectPhone() {
    }

    /**
     * Writes stubs/sample/networking.json, without what it says other attendees did ("networking":
     * the tests make that happen through the server), changed by edit (when given), to file.
     */
    public static File content(File file, Phone.Edit edit) throws Exception {
        Files.copy(new File("stubs/sample/networking.json").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Phone.change(file, root -> {
            root.remove("networking");
            if (edit != null) edit.apply(root);
        });
        return file;
    }

    /** A phone started on the content, past the first sync on the home screen. */
    public static Phone start(File content) throws Exception {
        return Phone.started(content, 8);
    }

    /** Taps the Connect button of the home screen and waits for the module. */
    public static String open(Phone phone) throws Exception {
        phone.run("tap Connect");
        return phone.run("wait 4");
    }

    /** Enters the module, logs in with the code and returns the screen (the own profile). */
    public static String logIn(Phone phone, String code) throws Exception {
        open(phone);
        phone.run("tap Profile");
        phone.run("wait 1");
        phone.run("type @id/password " + code);
        phone.run("tap @id/login");
        return phone.run("wait 4");
    }

    /** With the event's accounts (external login): enters the module and logs in on its Profile tab. */
    public static String logInWithAccount(Phone phone, String email, String password) throws Exception {
        open(phone);
        phone.run("tap Profile");
        phone.run("type @id/login_username " + email);
        phone.run("type @id/login_password " + password);
        phone.run("tap @id/main_login_login");
        return phone.run("wait 5");
    }

    /** What the server kept of a kind. */
    public static List<JSONObject> kept(Phone phone, String kind) {
        return phone.server().getKept(kind);
    }

    /** The texts of the rows of a list, each row's texts joined by "|". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(android.view.View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() != android.view.View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.append(texts(g.getChildAt(i)));
        }
        return out.toString();
    }

    /** The dialog shown last, when it still shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A picture in the phone's storage, as a gallery hands it out. */
    public static Uri photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Ids of a JSON array. */
    public static List<Integer> ints(JSONArray a) throws Exception {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getInt(i));
        return out;
    }
}
