package com.zalsano.nextel.activities;

import android.view.View;
import android.view.ViewGroup;

import com.zalsano.nextel.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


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
        return Phone.started(content, 7);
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
