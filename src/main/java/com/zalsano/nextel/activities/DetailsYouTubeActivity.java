/*
 * Shows a YouTube preview image for a link and swaps in an embedded player when the start button
 * is tapped. A subclass calls instantiateYoutube first: it saves the link, loads the preview,
 * sizes the container and wires the start button. The click creates a player fragment, and
 * onInitializationSuccess then sets up fullscreen and state listeners and loads the video. Those
 * listeners and the back key share the fullscreen and hide-at-end flags, and hideYoutubePlayer
 * brings the preview and button back.
 */
package com.zalsano.nextel.activities;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.utils.ImageUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class DetailsYouTubeActivity extends BaseActivity
        implements YouTubePlayer.OnInitializedListener {

    /**
     * Format pattern with one %s slot, filled with the bare video id to get the preview image
     * address.
     */
    private final String PREVIEW_MAX = "http://img.youtube.com/vi/%s/maxresdefault.jpg";

    private YouTubePlayerSupportFragment youTubePlayerFragmentSet;
    private YouTubePlayer tubePlayer;
    private String mTubeLink;
    private boolean tubeFullScreen;
    private ScrollView vMainScroll;
    private View youtubeStartButton;
    private ImageView youtubePreview;
    /**
     * Set when the link carries "rel=0"; the player is then removed as soon as the video ends.
     */
    private boolean hideTubePlayerAtTheEnd;
    /**
     * Set when a video ends during fullscreen, so the fullscreen listener can remove the player
     * after fullscreen is left; cleared whenever a video starts.
     */
    private boolean hidePlayerAfterReturnFromFullscreen;

    /**
     * Subclasses supply the layout ids of the preview image, start button, player container and
     * enclosing scroll view.
     */
    protected abstract int getYoutubePreviewImageId();
    protected abstract int getYoutubeStartButtonId();
    protected abstract int getYoutubeFrameContainerId();
    protected abstract int getMainScrollId();


    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        hideYoutubePlayer();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back pauses the video and leaves fullscreen instead of finishing the
        // activity.
        if (tubeFullScreen) {
            tubePlayer.pause();
            tubePlayer.setFullscreen(false);
            tubeFullScreen = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider prov, YouTubePlayer player, boolean wasRestored) {
        if (vMainScroll == null) {
            vMainScroll = (ScrollView) findViewById(getMainScrollId());
        }

        // On a restored player no listeners are attached and tubePlayer is not assigned here.
        if (!wasRestored) {
            this.tubePlayer = player;
            tubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean isFullscreen) {
                    tubeFullScreen = isFullscreen;
                    if (!isFullscreen) {
                        // One-shot listener: after the next layout pass following the exit from
                        // fullscreen, it scrolls the page to the bottom and then removes itself so
                        // later layouts don't scroll again.
                        vMainScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                                .OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                vMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                // The removal method was renamed at Jelly Bean, so the older name
                                // is used below that level.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    vMainScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    vMainScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
                        if (hidePlayerAfterReturnFromFullscreen) {
                            hideYoutubePlayer();
                        }
                    }
                }
            });

            tubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {
                }

                @Override
                public void onLoaded(String s) {
                }

                @Override
                public void onAdStarted() {
                }

                @Override
                public void onVideoStarted() {
                    hidePlayerAfterReturnFromFullscreen = false;
                }

                @Override
                public void onVideoEnded() {
                    if (hideTubePlayerAtTheEnd) {
                        // Outside fullscreen the player is removed at once.
                        if (!tubeFullScreen) {
                            hideYoutubePlayer();
                        } else {
                            // leave fullscreen first; the player is hidden once fullscreen has been left
                            // (see hidePlayerAfterReturnFromFullscreen in the fullscreen listener)
                            tubePlayer.setFullscreen(false);
                            hidePlayerAfterReturnFromFullscreen = true;
                        }
                    }
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason errorReason) {
                }
            });
            tubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

            // Tubes the saved link through getYouTubeId; the result may still carry a query part
            // after '?'.
            String id = getYouTubeId(Uri.parse(mTubeLink));

            // Get video ID from link
            int idx = id.indexOf('?');
            // Example: an extracted id "abc?REL=0" gives idx 3, the lowercase check matches, so
            // the player hides at the end and "abc" is loaded. When the id comes from the v
            // parameter it has no '?', so the flag stays false.
            hideTubePlayerAtTheEnd = idx >= 0 && id.toLowerCase().contains("rel=0");

            tubePlayer.loadVideo(idx < 0 ? id : id.substring(0, idx));
        }
    }

    private String getYouTubeId(Uri uri) {
        // Prefers the v query parameter; otherwise falls back to the text after the last '/' of
        // the whole link, query string included.
        String res = uri.getQueryParameter("v");

        if (res == null) {
            String[] pathParts = uri.toString().split("/");
            res = pathParts[pathParts.length - 1];
        }

        return res;
    }

    private void hideYoutubePlayer() {
        // Does nothing while no player is held; after it runs tubePlayer is null, so the start
        // button can create a fresh fragment.
        if (tubePlayer != null) {
            getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
            youtubeStartButton.setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
            this.tubePlayer = null;
        }
    }

    /**
     * Must run before the start button can play anything, since it stores the link and sets the
     * preview and button fields that hideYoutubePlayer relies on.
     */
    public void instantiateYoutube(String youTubeLink) {

        // A null or empty link is rejected here, so later parsing always has text.
        if (TextUtils.isEmpty(youTubeLink)) throw new IllegalArgumentException("Youtube link can not be empty");
        int idx;
        this.mTubeLink = youTubeLink;

        String id = getYouTubeId(Uri.parse(mTubeLink));
        idx = id.indexOf('?');

        youtubePreview = (ImageView) findViewById(getYoutubePreviewImageId());
        // The preview uses the id with any '?' part cut off, the same id the player later loads.
        ImageLoader.getInstance().displayImage(String.format(PREVIEW_MAX,
                idx >= 0 ? id.substring(0, idx) : id), youtubePreview);

        final int margin = (int) getResources().getDimension(R.dimen.youtube_margin);

        // The container spans the window width minus a margin on each side.
        final int width = (int) (ImageUtils.getXWindowSize(this)-margin*2);
        // Height is about 0.562 of the width; for example a width of 1000 gives 562 after the int
        // cast.
        final int height = (int) (0.5620689655172414 * width);

        final LinearLayout.LayoutParams itemPreviewsParams = new LinearLayout.LayoutParams(width,
                height);
        itemPreviewsParams.setMargins(margin, margin, margin, margin);
        final ViewGroup vYtContainer = (ViewGroup) findViewById(getYoutubeFrameContainerId());
        vYtContainer.setLayoutParams(itemPreviewsParams);

        vYtContainer.setVisibility(View.VISIBLE);

        youtubeStartButton = findViewById(getYoutubeStartButtonId());
        youtubeStartButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        youtubeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only builds a player when none is active; the fragment replaces whatever the
                // container holds, and initialization reports back to this activity.
                if (tubePlayer == null) {
                    youtubeStartButton.setVisibility(View.GONE);
                    youtubePreview.setVisibility(View.GONE);
                    youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
                    youTubePlayerFragmentSet.initialize(getString(R.string.api_key),
                            DetailsYouTubeActivity.this);
                    getSupportFragmentManager().beginTransaction().replace(getYoutubeFrameContainerId(),
                            youTubePlayerFragmentSet).commit();
                }
            }
        });
    }

    /**
     * Removes any player, hides the whole container and clears the stored link.
     */
    protected void hideYoutube() {
        hideYoutubePlayer();
        findViewById(getYoutubeFrameContainerId()).setVisibility(View.GONE);
        mTubeLink = null;
    }
}
