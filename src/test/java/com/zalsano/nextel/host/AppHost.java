package com.zalsano.nextel.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.stubs.server.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: the phone that the app runs on. It starts the replacement
 * content server from stubs/, points the app's service-host setting at it, launches the
 * launcher activity of the real manifest, follows every activity and service the app starts,
 * and then reads steps (one a line) from the file named by -Dhost.steps, or standard input.
 * It prints the screen after each step. Run by src/test/start; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final PrintStream out = System.out;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        ContentServer server = new ContentServer(new File(System.getProperty("host.content", "stubs/sample/event.json")), 0);
        server.start();
        System.setProperty("nextel.serviceHost", server.getBaseUrl());
        try {
            launch();
            String steps = System.getProperty("host.steps", "-");
            BufferedReader in = new BufferedReader("-".equals(steps)
                    ? new InputStreamReader(System.in) : new FileReader(steps));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                try {
                    step(line);
                } catch (Exception e) {
                    out.println("step failed: " + e);
                }
                pump();
                screen();
            }
        } finally {
            server.stop();
        }
    }

    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        ResolveInfo launcher = found.get(0);
        main.setComponent(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        start(main);
        pump();
        screen();
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "wait":
                waitFor(Double.parseDouble(arg));
                break;
            case "tap":
                tap(arg);
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View v = find(a[0]);
                if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + a[0]);
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "back": {
                Dialog d = topDialog();
                if (d != null) d.onBackPressed();
                else top().onBackPressed();
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "screen":
                break;
            case "shot":
                shot(arg);
                break;
            case "push":
                push(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    // ---- activities and services ----

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            out.println("(started outside the app: " + intent + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() != cls) continue;
                while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).newIntent(intent).restart().resume();
                    return;
                }
                stack.remove(i).pause().stop().destroy();
                break;
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs what is due on the main looper, and follows what the app started or finished. */
    private void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            boolean changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                changed = true;
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) next.setComponent(next.resolveActivity(app.getPackageManager()));
                if (next.getComponent() == null) out.println("(started outside the app: " + next + ")");
                else start(next);
                changed = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c.get().isFinishing()) {
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    it.remove();
                    c.pause().stop().destroy();
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            out.println("(service not started: " + intent + ": " + e + ")");
        }
    }

    private void waitFor(double seconds) throws InterruptedException {
        long steps = Math.round(seconds * 10);
        for (long i = 0; i < steps && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            pump();
        }
    }

    // ---- views ----

    /** The dialogs showing over the top activity (those of activities gone are gone too). */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (d.isShowing() && !stack.isEmpty() && c == top()) shown.add(d);
        }
        return shown;
    }

    private Dialog topDialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        return roots;
    }

    private View find(String what) {
        View found = null;
        for (View root : roots()) {
            View v = find(root, what);
            if (v != null) found = v;
        }
        if (found == null) throw new IllegalArgumentException("nothing shows " + what);
        return found;
    }

    private View find(View v, String what) {
        if (!v.isShown()) return null;
        if (what.startsWith("@id/")) {
            if (v.getId() > 0 && what.substring(4).equals(entryName(v))) return v;
        } else {
            if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) return v;
            if (v.getContentDescription() != null && what.contentEquals(v.getContentDescription())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    private String entryName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private void tap(String what) {
        View v = find(what);
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            ViewParent p = child.getParent();
            if (p instanceof AdapterView && !child.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        v.performClick();
    }

    private void menu(String what) {
        Activity a = top();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean byId = what.startsWith("@id/") && item.getItemId() > 0
                    && what.substring(4).equals(a.getResources().getResourceEntryName(item.getItemId()));
            if (byId || what.contentEquals(String.valueOf(item.getTitle()))) {
                a.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + what);
    }

    private void screen() {
        if (stack.isEmpty()) {
            out.println("== (no activity: the app has closed)");
            return;
        }
        Activity a = top();
        out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        for (View root : roots()) print(root);
        if (ShadowToast.shownToastCount() > toastsSeen) out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsSeen = ShadowToast.shownToastCount();
    }

    private void print(View v) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? " @id/" + entryName(v) : "";
        if (v instanceof CompoundButton) {
            out.println("  [" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText() + id);
        } else if (v instanceof EditText) {
            out.println("  field" + id + ": " + ((TextView) v).getText());
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) out.println("  " + (v.isClickable() ? "button: " : "") + t.toString().replace('\n', ' '));
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            out.println("  image: " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        for (Dialog d : dialogs()) d.getWindow().getDecorView().draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("(picture written to " + file + ")");
    }

    // ---- outside events ----

    /** Delivers a push message the way Play Services hands one to the app. */
    private void push(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject data = new JSONObject(json);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        Bundle extras = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.putString(key, data.get(key).toString());
        }
        intent.putExtras(extras);
        app.sendBroadcast(intent);
    }
}
