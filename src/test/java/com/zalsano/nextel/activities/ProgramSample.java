package com.zalsano.nextel.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalsano.nextel.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** The program area's sample content (stubs/sample/program.json), its copies, and the phone on it. */
final class ProgramSample {

    static final File FILE = new File("stubs/sample/program.json");

    private ProgramSample() {
    }

    static JSONObject read() throws Exception {
        return read(FILE);
    }

    static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** A new content file (the server serves a changed file from its next call on). */
    static File write(JSONObject content) throws Exception {
        File file = File.createTempFile("program", ".json");
        file.deleteOnExit();
        return write(content, file);
    }

    static File write(JSONObject content, File file) throws Exception {
        Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The record of a section of the content with this id. */
    static JSONObject fields(JSONObject content, String section, int id) throws Exception {
        JSONArray records = content.getJSONObject("sections").getJSONArray(section);
        for (int i = 0; i < records.length(); i++) {
            JSONObject fields = records.getJSONObject(i).getJSONObject("fields");
            if (fields.getInt("id") == id) return fields;
        }
        throw new IllegalArgumentException(section + " " + id);
    }

    /** A program time as the content writes it, hours from now (the phone's clock and zone). */
    static String hoursFromNow(double hours) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + (long) (hours * 3600000)));
    }

    /** A phone on the content file, started and synced, on its home screen. */
    static Phone start(File content) throws Exception {
        Phone phone = new Phone(content);
        phone.launch();
        phone.run("wait 7");
        return phone;
    }

    /**
     * Hands the result of a finished activity that was started for a result to the activity that
     * started it, as the phone's system does (the test phone does not).
     */
    static void deliverResult(Activity caller, Intent started, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(started, resultCode, data);
    }

    /**
     * Picks an item of the activity's action bar menu, submenus included, as a tap on it does
     * (the start command's "menu" reaches the top-level items only).
     */
    static void pickMenuItem(Activity activity, int id) {
        Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(id));
    }

    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible view whose content description is text, or null. */
    static View described(View view, String text) {
        if (!view.isShown()) return null;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
