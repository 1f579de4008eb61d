package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.TagsCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.models.mainmodels.TagModel;

import java.util.Set;

/**
 * Tag picker for one module (extra "action_type", 1 for the program) within an event (extra
 * "event_id", -1 for none). Ticking a tag saves it in SavedTags for that type and event; the
 * module's filter then shows the items having a saved tag. The caller re-reads the saved tags in
 * onActivityResult whatever the result code.
 */
public class TagsListActivity extends BaseActivity {

    private TagsCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int actionType = getIntent().getIntExtra("action_type", 1);
        int eventId = getIntent().getIntExtra("event_id", -1);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A title passed in the intent wins. Otherwise the title of look-and-feel record 103,
            // the tags menu, is used.
            if (TextUtils.isEmpty(title)) {
                LooknFeelModel menu = helper.getLooknFeelDAO().queryForId(103);
                title = menu.getTitle();
            }
            setTitle(title);

            // All tags used by this type within the event, saved or not.
            Set<Integer> tagsIds = helper.getPreparedQueries().tagsByActionType(actionType,
                    eventId, eventId != -1, Global.currentLanguage, false, false, false);

            adapter = new TagsCursorAdapter(this, helper.getPreparedQueries().tagsByIds(
                    Global.currentLanguage, tagsIds, TagModel.TAGS_COLUMNS), actionType, eventId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        adapter.setListener(new TagsCursorAdapter.TagsListener() {
            @Override
            public void onChanged() {
                setResult(RESULT_OK);
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the tag id from the "_id" column.
                adapter.clickOnItem(view, (int) id);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        super.onDestroy();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }
}
