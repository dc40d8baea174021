/*
 * Shows one full-screen video: on creation it lays out activity_video and puts a PlayerYouTubeFrag
 * for the configured video id into its videoplayer container.
 */
package com.pritenia.samboapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import extras.PlayerYouTubeFrag;
import utiles.Config;

/**
 * Opened by the logo in MainActivity's header: plays the channel's video.
 */
public class VideoActivity extends FragmentActivity {

    Config c = new Config();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // replace rather than add, so the container holds one player even when a recreated
        // activity brings back the fragment it had before.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.videoplayer, PlayerYouTubeFrag.newInstance(c.cfg_videoid))
                .commit();
    }
}
