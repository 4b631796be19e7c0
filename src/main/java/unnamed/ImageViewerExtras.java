package unnamed;

public class ImageViewerExtras
{
    /**
     * Extra keys for the image viewer. The fields are public and not final, so reassigning one
     * changes it for every reader.
     */
    public static class Keys
    {
        /**
         * The key for the image position.
         */
        public static String imagePositionKey = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

        /**
         * The key for the fragment index.
         */
        public static String fragmentIndexKey = "com.nostra13.example.universalimageloader.FRAGMENT_INDEX";
    }
}
