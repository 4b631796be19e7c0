// Stand-in for the android-youtube-player library's
// com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerFullScreenListener (a video player, not to
// be had here): told when the player view enters and leaves full screen.
package com.pierfrancescosoffritti.youtubeplayer;

public interface YouTubePlayerFullScreenListener {
    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
