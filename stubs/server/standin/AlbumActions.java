package standin;

/** The server stand-in's actions for photo albums (getAlbumList, getAlbumPhoto). */
public class AlbumActions {

    AlbumActions(AppServer server) {
    }
}
