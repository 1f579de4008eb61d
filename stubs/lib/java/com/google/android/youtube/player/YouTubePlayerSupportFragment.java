/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (the API is served by
 * no registry): a support Fragment that plays nothing. Once its view exists it reports to the
 * listener given to initialize(): success with a stand-in player, or DEVELOPER_KEY_INVALID when
 * the key is empty. The player shows the id of the loaded video and its state (a tap pauses or
 * plays), reports loading, loaded and started to its PlayerStateChangeListener (NOT_PLAYABLE for
 * an id that is empty or has characters a video id cannot have), and keeps the fullscreen state,
 * hiding the system bars while fullscreen when FULLSCREEN_FLAG_CONTROL_SYSTEM_UI is set.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Hands the listener a text-only player once initialize() has been called and the view exists, in
 * either order; any non-empty developer key succeeds without contacting a service, whereas the
 * real fragment has the YouTube service check the key and can report other failures as well.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String developerKey;
    private YouTubePlayer.OnInitializedListener initializedListener;
    private StandInPlayer player;
    private TextView screen;

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.initializedListener = listener;
        if (screen != null) {
            report(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getActivity());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.videoId != null && player.loaded) {
                    if (player.playing) {
                        player.pause();
                    } else {
                        player.play();
                    }
                }
            }
        });
        return screen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        report(savedInstanceState != null);
    }

    @Override
    public void onDestroyView() {
        if (player != null && player.fullscreen) {
            player.setFullscreen(false);
        }
        screen = null;
        super.onDestroyView();
    }

    private void report(boolean wasRestored) {
        YouTubePlayer.OnInitializedListener listener = initializedListener;
        if (listener == null || player != null) {
            return;
        }
        initializedListener = null;
        if (TextUtils.isEmpty(developerKey)) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            player = new StandInPlayer();
            player.show();
            listener.onInitializationSuccess(this, player, wasRestored);
        }
    }

    private class StandInPlayer implements YouTubePlayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;
        private int fullscreenFlags;
        private boolean fullscreen;
        private String videoId;
        private boolean loaded;
        private boolean playing;

        /**
         * The loading, loaded and started callbacks are posted at once, one after another, and
         * onAdStarted and onVideoEnded are never called, whereas the real player reports these as
         * the video actually loads, shows ads and ends.
         */
        @Override
        public void loadVideo(final String id) {
            playing = false;
            loaded = false;
            if (TextUtils.isEmpty(id) || !id.matches("[A-Za-z0-9_-]+")) {
                videoId = null;
                show();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null) stateListener.onError(ErrorReason.NOT_PLAYABLE);
                    }
                });
                return;
            }
            videoId = id;
            show();
            post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) stateListener.onLoading();
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    if (id.equals(videoId)) {
                        loaded = true;
                        show();
                    }
                    if (stateListener != null) stateListener.onLoaded(id);
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    // A loaded video starts playing unless another one was loaded meanwhile.
                    if (id.equals(videoId)) {
                        play();
                    }
                }
            });
        }

        void play() {
            playing = true;
            show();
            if (stateListener != null) stateListener.onVideoStarted();
        }

        @Override
        public void pause() {
            playing = false;
            show();
        }

        @Override
        public void setFullscreen(boolean value) {
            if (fullscreen == value) {
                return;
            }
            fullscreen = value;
            FragmentActivity activity = getActivity();
            if ((fullscreenFlags & FULLSCREEN_FLAG_CONTROL_SYSTEM_UI) != 0 && activity != null) {
                if (value) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            if (fullscreenListener != null) fullscreenListener.onFullscreen(value);
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        void show() {
            if (screen != null) {
                if (videoId == null) {
                    screen.setText("YouTube");
                } else {
                    screen.setText("YouTube video " + videoId
                            + (!loaded ? " (loading)" : playing ? " (playing)" : " (paused)"));
                }
            }
        }

        private void post(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
