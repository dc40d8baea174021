// Stand-in for the YouTube Android Player API (a renderer, not served): the player the app
// drives. Only what the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle { MINIMAL }

    /** What hands out players: YouTubePlayerSupportFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void setPlayerStyle(PlayerStyle style);

    void setShowFullscreenButton(boolean show);

    /** Loads the video and starts playing it at startMillis. */
    void loadVideo(String videoId, int startMillis);

    void play();

    void pause();
}
