package standin;

/** The server stand-in's actions for video lists (getVideoList, getVideoListByLoginId). */
public class VideoActions {

    VideoActions(AppServer server) {
    }
}
