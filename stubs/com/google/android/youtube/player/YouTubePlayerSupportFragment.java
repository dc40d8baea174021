// Stand-in for the YouTube Android Player API (a renderer, not served): a support Fragment
// that hands its player to the listener given to initialize() once its view exists. Its view
// is a TextView naming the video and whether it plays, e.g. "YouTube: abc123 (playing)".
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private final Player player = new Player();
    private TextView screen;

    public YouTubePlayerSupportFragment() {
        super();
    }

    /** The listener gets the player when the view is created, or at once if it already is. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (screen != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setMinHeight((int) (180 * inflater.getContext().getResources().getDisplayMetrics().density));
        show();
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            deliver();
        }
    }

    @Override
    public void onDestroyView() {
        screen = null;
        super.onDestroyView();
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener l = listener;
        listener = null;
        l.onInitializationSuccess(this, player, false);
    }

    private void show() {
        if (screen == null) {
            return;
        }
        if (player.videoId == null) {
            screen.setText("YouTube: (no video)");
        } else {
            screen.setText("YouTube: " + player.videoId + (player.playing ? " (playing)" : " (paused)"));
        }
    }

    private class Player implements YouTubePlayer {
        String videoId;
        boolean playing;

        // The text view has no controls, so style and fullscreen button change nothing.
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void loadVideo(String videoId, int startMillis) {
            this.videoId = videoId;
            playing = true;
            show();
        }

        @Override
        public void play() {
            playing = videoId != null;
            show();
        }

        @Override
        public void pause() {
            playing = false;
            show();
        }
    }
}
