/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API is served by
 * no registry): the outcome of initializing the stand-in player fragment.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID
}
