/*
 * Lists the videos of one album and opens a details screen for the tapped video. The album id
 * arrives as the ALBUM_ID int extra. The album record is looked up only to take its title, and a
 * cursor of that album's items in the current language backs the list. The helper is released once
 * setup ends, while the cursor stays open until onDestroy closes it.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.VideoGalleryItemAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.VideoAlbumModel;

public class VideoGalleryItemsActivity extends BaseActivity {

    /**
     * Intent extra key shared with the albums screen, which writes the value as an int.
     */
    public static final String ALBUM_ID = "albumId";

    private Cursor items;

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

        // When the extra is absent this gives -1, and both the DAO lookup and the item query then
        // run with an id of -1.
        int albumId = getIntent().getIntExtra(ALBUM_ID, -1);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {

            VideoAlbumModel album = helper.getVideoAlbumDAO().queryForId(albumId);
            // A found album's title replaces the "title" extra; if no album is found, the extra is
            // used as it is and may be null.
            if (album != null) {
                title = album.getTitle();
            }

            items = helper.getPreparedQueries().getVideoItems(
                    Global.currentLanguage, albumId,
                    "_id", "title", "image"
            );

            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setAdapter(new VideoGalleryItemAdapter(this, items));
            listView.setOnItemClickListener(onItemClickListener);
            listView.setEmptyView(findViewById(R.id.empty_view));

        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        // Called after the helper is released, with whichever title was settled inside the try
        // block.
        setTitle(title);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (items != null) {
            items.close();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is narrowed to int and sent under "itemId" for the details screen.
            startActivityForResult(
                    new Intent(VideoGalleryItemsActivity.this, VideoGalleryDetailsActivity.class)
                            .putExtra("itemId", (int)id),
                    0);
        }
    };

}
