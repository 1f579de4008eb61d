package com.zalsano.nextel.activities;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.host.Radio;
import com.zalsano.nextel.widgets.floorplan.PlanView;
import com.zalsano.nextel.widgets.spinnerwheel.WheelVerticalView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The floor plan (module action type 3) of stubs/sample/indoors.json: the ground floor's 800x600
 * plan with Stand 1 (circle at 150,430, shared by Acme Robotics and Lumen Lighting), Stand 2
 * (square around 400,430, Lumen Lighting) and Stand 3 (square around 650,430), and a first floor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorMapActivityTest extends PhoneTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.started(new File("stubs/sample/indoors.json"), 5);
    }

    @Test
    public void showsTheFloorAndOpensWhatIsAtTheTappedLocation() throws Exception {
        phone.run("tap Floor plan");
        assertTrue(phone.run("wait 2").contains("Ground floor"));

        tapPlan(400, 430);
        assertTrue(phone.run("wait 2").startsWith("== ExhibitorDetailsActivity"));
        assertTrue(phone.screen().contains("Lumen Lighting"));
        phone.run("back");
        phone.run("wait 2");

        tapPlan(150, 430);
        String chooser = phone.run("wait 2");
        assertTrue(chooser, chooser.contains("Acme Robotics") && chooser.contains("Lumen Lighting"));
        phone.run("back");

        phone.run("tap Select floor");
        String wheel = phone.run("wait 1");
        assertTrue(wheel, wheel.contains("wheel: (o) Ground floor") && wheel.contains("wheel: ( ) First floor"));
        // the wheel draws its rows' titles (black text; its selection lines are grey)
        WheelVerticalView floors = Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WheelVerticalView.class);
        Bitmap drawn = Bitmap.createBitmap(floors.getWidth(), floors.getHeight(), Bitmap.Config.ARGB_8888);
        floors.draw(new Canvas(drawn));
        int black = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) if (Color.alpha(drawn.getPixel(x, y)) > 0x80 && Color.red(drawn.getPixel(x, y)) < 0x40) black++;
        }
        assertTrue(black > 0);
        phone.run("tap First floor");
        phone.run("tap OK");
        assertTrue(phone.run("wait 2").contains("First floor"));
    }

    @Test
    public void showsTheSelectedBoothAndWhereTheUserIs() throws Exception {
        phone.run("tap Exhibitors");
        phone.run("wait 2");
        phone.run("tap Acme Robotics");
        phone.run("wait 2");
        phone.run("tap Ground floor, Stand 1");
        phone.run("wait 2");
        List<Long> selected = new ArrayList<>();
        for (PlanView.PlanItem item : (List<PlanView.PlanItem>) field(plan(), "mItems")) {
            if (item.isSelected()) selected.add(item.getLocationId());
        }
        assertEquals("[13]", selected.toString());

        // The plan is drawn 1 px to 1 mm: the user stands about 0.1 m from 100/1 (Stand 1).
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 1, -40);
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 2, -50);
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 3, -52);
        phone.run("wait 4");
        assertNotNull(field(plan(), "mLocation"));
        // Drawing the beacons must leave the plan drawn on the next frame (Stand 3's fill).
        int stand3 = pixel(650, 430);
        assertEquals(Integer.toHexString(stand3), Integer.toHexString(pixel(650, 430)));
        assertNotEquals(Integer.toHexString(stand3), Integer.toHexString(pixel(650, 200)));
    }

    private PlanView plan() {
        return (PlanView) phone.top().findViewById(R.id.floor_map_container);
    }

    /** Where a point of the plan lies in the view: the plan is fitted into it and centred. */
    private float[] onView(float x, float y) {
        PlanView v = plan();
        float s = Math.min(v.getWidth() / 800f, v.getHeight() / 600f);
        return new float[]{x * s + (v.getWidth() - 800 * s) / 2, y * s + (v.getHeight() - 600 * s) / 2};
    }

    /** A finger's tap on a point of the plan, through the phone's screen. */
    private void tapPlan(float x, float y) throws Exception {
        float[] p = onView(x, y);
        int[] at = new int[2];
        plan().getLocationInWindow(at);
        phone.run("touch " + (at[0] + p[0]) + " " + (at[1] + p[1]));
    }

    /** The colour of a point of the plan, on a new frame of the view. */
    private int pixel(float x, float y) {
        PlanView v = plan();
        Bitmap frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(frame));
        float[] p = onView(x, y);
        return frame.getPixel((int) p[0], (int) p[1]);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

}
