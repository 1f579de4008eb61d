/*
 * Tests the home screen's search by tags on the info sample, started with InfoPhone.start.
 * Checking a tag fills a sectioned list whose adapter the test reads directly. The test then stars
 * an exhibitor through its row view and checks the database with InfoPhone.count, opens a
 * sponsor's details, and unchecks the tag to empty the same list.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** Search by tags (the home screen's tags button). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchByTagsActivityTest extends PhoneTest {

    @Test
    public void checkedTagsFindTheirItemsInSectionsThatStarAndOpen() throws Exception {
        phone = InfoPhone.start(new File("stubs/sample/info.json"));
        String tags = phone.run("tap Search by tag");
        // Only tags that some item carries are offered.
        assertTrue(tags, phone.top() instanceof SearchByTagsActivity && tags.contains("Technology") && !tags.contains("Business"));

        phone.run("tap Technology");
        String found = phone.run("wait 2");
        ListView results = (ListView) phone.top().findViewById(R.id.found_by_tags);
        SimpleSectionAdapter<?> adapter = (SimpleSectionAdapter<?>) results.getAdapter();
        // Sections follow the configured category orders: sponsors, news, programme, exhibitors, speakers.
        assertEquals(Arrays.asList("Sponsors", "News", "Program", "Exhibitors", "Speakers"), Arrays.asList(adapter.getSections()));
        // The Technology tag yields ten adapter entries across the five sections.
        assertEquals(10, adapter.getCount());
        assertTrue(found, found.contains("Northwind Labs") && found.contains("Programme published"));

        // Position 7 is an exhibitor row. Its view is built straight from the adapter, and the
        // child whose view id equals the exhibitor's id 81 is clicked to star it.
        int exhibitor = 7;
        assertTrue(adapter.getItem(exhibitor) instanceof ExhibitorModel);
        View row = adapter.getView(exhibitor, null, results);
        row.findViewById(81).performClick();
        // The click sets favorite on that exhibitor's database row.
        assertEquals(1, InfoPhone.count("Exhibitors", "_id = 81 AND favorite = 1"));

        phone.run("tap Northwind Labs");
        assertTrue(phone.run("wait 2"), phone.top() instanceof SponsorDetailsActivity);
        phone.run("back");
        // A second tap unchecks Technology, leaving no tag checked, so the same adapter empties
        // and a hint asks for tags.
        String none = phone.run("tap Technology");
        assertEquals(0, adapter.getCount());
        assertTrue(none, none.contains("Select one or more tags to see results"));
    }
}
