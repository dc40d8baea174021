// Stand-in for the YouTube Android Player API (a renderer, not served): why initialization
// failed. The stand-in always succeeds, so it only needs to exist as the failure's type.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR
}
