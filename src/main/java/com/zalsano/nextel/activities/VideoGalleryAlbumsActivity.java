/*
 * Shows the video albums for the current language as a list and opens the chosen album's items
 * screen when a row is tapped. onCreate sets the title, taken from the "title" extra or, if that
 * is empty, from a module title looked up in the database. It then queries the albums into a
 * cursor that backs the list adapter. The database helper is released once setup ends, but the
 * cursor is kept in a field and stays open until onDestroy closes it.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.VideoGalleryAlbumAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;

public class VideoGalleryAlbumsActivity extends BaseActivity {

    /**
     * Kept so onDestroy can close it, because the adapter reads from this cursor for as long as
     * the screen lives.
     */
    private Cursor albumsCursor;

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
    public int getContentViewId() { return R.layout.list_activity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {

            // 57 is the video gallery module id
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(57, helper) : title);

            Cursor cr = helper.getPreparedQueries().getVideoAlbums(
                    Global.currentLanguage,
                    "_id",
                    "title",
                    "image"
            );
            albumsCursor = cr;

            ListView lvAlbums = (ListView) findViewById(R.id.list_view);
            lvAlbums.setAdapter(new VideoGalleryAlbumAdapter(this, cr));
            lvAlbums.setOnItemClickListener(onItemClickListener);
            lvAlbums.setEmptyView(findViewById(R.id.empty_view));

        } finally {
            // Runs in finally so a failed query or view lookup still returns the helper; the
            // cursor it produced stays in use after this point.
            if (helper != null)
                releaseHelperInternal();
        }

    }

    @Override
    protected void onDestroy() {
        if (albumsCursor != null)
            albumsCursor.close();
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's long row id is narrowed to int because the items screen reads ALBUM_ID
            // with getIntExtra.
            startActivityForResult(
                    new Intent(VideoGalleryAlbumsActivity.this, VideoGalleryItemsActivity.class)
                    .putExtra(VideoGalleryItemsActivity.ALBUM_ID, (int)id),
                    0);
        }
    };

}
