package com.zalsano.nextel.activities;


import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.Phone;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** What the directory tests read off the phone's screens. */
final class DirectoryScreens {

    private DirectoryScreens() {
    }

    /** A phone on a copy of stubs/sample/directory.json, past the first sync on the home screen. */
    static Phone phone(File copy) throws Exception {
        Files.copy(new File("stubs/sample/directory.json").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Phone.started(copy, 8);
    }

    /** The first text of each row of a list (an adapter's rows, all of them, laid out or not). */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(firstText(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The rows of the list on a tab of a ViewPager screen. */
    static List<String> page(Activity a, int tab) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return rows((AdapterView<?>) f.getView().findViewById(R.id.list_view));
    }
    private static String firstText(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }
}
