package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.VideoItemModel;
import com.zalsano.nextel.utils.LFUtils;

/**
 * Shows one video of the video gallery (extra "itemId"): its title and the YouTube block of
 * DetailsYouTubeActivity, a preview with a start button that opens the player.
 */
public class VideoGalleryDetailsActivity extends DetailsYouTubeActivity {

    public static final String ITEM_ID = "itemId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 when the extra is absent; no item then matches.
        int itemId = getIntent().getIntExtra(ITEM_ID, -1);
        String title = getIntent().getStringExtra("title");

        VideoItemModel item;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // 57 is the video gallery module id
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(57, helper) : title);

            item = helper.getVideoItemDAO().queryForId(itemId);
            ((TextView) findViewById(R.id.title)).setText(item.getTitle());
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        // The item keeps both the YouTube link and the bare video id; the link is preferred since
        // it may carry "rel=0", and a bare id is read as the last segment of a link.
        String link = TextUtils.isEmpty(item.getLink()) ? item.getIdentifier() : item.getLink();
        instantiateYoutube(link);
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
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
        return R.layout.video_gallery_details_activity;
    }

    @Override
    protected int getYoutubeStartButtonId() {
        return R.id.youtube_start;
    }

    @Override
    protected int getYoutubePreviewImageId() {
        return R.id.youtube_preview;
    }

    @Override
    protected int getYoutubeFrameContainerId() {
        return R.id.youtube_frame_container;
    }

    @Override
    protected int getMainScrollId() {
        return R.id.scroll;
    }
}
