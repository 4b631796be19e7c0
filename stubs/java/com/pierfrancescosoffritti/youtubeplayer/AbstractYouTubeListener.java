// Stand-in for the android-youtube-player library's
// com.pierfrancescosoffritti.youtubeplayer.AbstractYouTubeListener (a video player, not to be had
// here): told when the player is ready to take a video.
package com.pierfrancescosoffritti.youtubeplayer;

public abstract class AbstractYouTubeListener {
    public void onReady() {
    }
}
