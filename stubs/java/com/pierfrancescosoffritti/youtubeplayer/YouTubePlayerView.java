// Stand-in for the android-youtube-player library's
// com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView (a video player, not to be had here).
// A plain frame that plays nothing: it keeps the video id, whether it is playing and the position
// in seconds, enters and leaves full screen, and calls the listeners registered with it.
// getVideoId, isPlaying, getCurrentSecond and isReleased are the stand-in's own, for a reader.
package com.pierfrancescosoffritti.youtubeplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.LinkedHashSet;
import java.util.Set;

public class YouTubePlayerView extends FrameLayout {
    private final Set<YouTubePlayerFullScreenListener> fullScreenListeners = new LinkedHashSet<>();
    private boolean initialized;
    private boolean released;
    private boolean fullScreen;
    private boolean playing;
    private String videoId;
    private float currentSecond;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The player is ready on the main thread once the current work there is done. */
    public void initialize(final AbstractYouTubeListener listener, boolean handleNetworkEvents) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                initialized = true;
                if (listener != null) {
                    listener.onReady();
                }
            }
        });
    }

    /** Loads the video and plays it from startSecond. */
    public void loadVideo(String videoId, float startSecond) {
        if (!initialized || released) {
            return;
        }
        this.videoId = videoId;
        this.currentSecond = startSecond;
        this.playing = true;
    }

    public void playVideo() {
        if (initialized && !released && videoId != null) {
            playing = true;
        }
    }

    public void pauseVideo() {
        playing = false;
    }

    public void seekTo(int time) {
        if (initialized && !released && videoId != null) {
            currentSecond = time;
        }
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return fullScreenListeners.add(listener);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void enterFullScreen() {
        if (fullScreen) {
            return;
        }
        fullScreen = true;
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners) {
            listener.onYouTubePlayerEnterFullScreen();
        }
    }

    public void exitFullScreen() {
        if (!fullScreen) {
            return;
        }
        fullScreen = false;
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners) {
            listener.onYouTubePlayerExitFullScreen();
        }
    }

    public void toggleFullScreen() {
        if (fullScreen) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
    }

    /** Stops the player; it takes no video after this. */
    public void release() {
        released = true;
        playing = false;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }

    public boolean isReleased() {
        return released;
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
