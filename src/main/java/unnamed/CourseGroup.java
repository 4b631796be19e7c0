/*
 * Holds one purchased course, filled one field at a time through setters, together with its video
 * groups. Each CourseItem keeps a video's id, title, thumbnail, description and expiry date in
 * separate lists that are read with the same index, so the nth entry of each list belongs to the
 * nth video. The lists behind setDecryptedUrl, setTitle, setThumbnail and setExpiryDate stay null
 * until the matching init method runs, so those init calls have to come first. Only descriptions
 * starts out empty.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One purchased course (getVideoListByLoginId) with its video groups.
 */
public class CourseGroup {
    private String serviceId;
    private String serviceName;
    private String purchaseDate;
    private boolean completed;
    /**
     * It starts empty so that addVideoGroup works without setVideoGroups. Once setVideoGroups
     * replaces it, later additions go into the caller's list.
     */
    private ArrayList<CourseItem> videoGroups = new ArrayList<>();

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setVideoGroups(ArrayList<CourseItem> videoGroups) {
        this.videoGroups = videoGroups;
    }

    public void addVideoGroup(CourseItem videoGroup) {
        videoGroups.add(videoGroup);
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public ArrayList<CourseItem> getVideoGroups() {
        return videoGroups;
    }

    /**
     * One video group of a course. Its videos are kept as parallel lists, one entry per video in
     * the order they are set. It is saved with the fragment state, so it is Serializable.
     */
    public static class CourseItem implements Serializable {
        private String videoGroupId;
        private String videoGroupName;
        private ArrayList<String> videoIds;
        private ArrayList<String> decryptedUrls;
        private ArrayList<String> expiryDates;
        private ArrayList<String> titles;
        private ArrayList<String> thumbnails;
        private ArrayList<String> descriptions = new ArrayList<>();

        public void setVideoGroupId(String videoGroupId) {
            this.videoGroupId = videoGroupId;
        }

        public void setVideoGroupName(String videoGroupName) {
            this.videoGroupName = videoGroupName;
        }

        public void initVideoIds(ArrayList<String> videoIds) {
            this.videoIds = videoIds;
        }

        public void initDecryptedUrls(ArrayList<String> decryptedUrls) {
            this.decryptedUrls = decryptedUrls;
        }

        public void initExpiryDates(ArrayList<String> expiryDates) {
            this.expiryDates = expiryDates;
        }

        public void initTitles(ArrayList<String> titles) {
            this.titles = titles;
        }

        public void initThumbnails(ArrayList<String> thumbnails) {
            this.thumbnails = thumbnails;
        }

        /**
         * Adds the next video's id as the player takes it.
         */
        public void setDecryptedUrl(String decryptedUrl) {
            // This appends rather than replaces, as do the other single-value setters below, and
            // it throws NullPointerException if initDecryptedUrls has not run.
            decryptedUrls.add(decryptedUrl);
        }

        public void setTitle(String title) {
            titles.add(title);
        }

        public void setDescription(String description) {
            descriptions.add(description);
        }

        public void setThumbnail(String thumbnail) {
            thumbnails.add(thumbnail);
        }

        public void setExpiryDate(String expiryDate) {
            expiryDates.add(expiryDate);
        }

        /**
         * The group's name, shown as the header of its videos.
         */
        public String getTitle() {
            return videoGroupName;
        }

        public int getVideoCount() {
            // The count comes from decryptedUrls alone and is 0 before that list is set. The other
            // lists must be at least as long: with 3 URLs but 2 titles, getVideoTitle(2) throws
            // IndexOutOfBoundsException.
            return decryptedUrls == null ? 0 : decryptedUrls.size();
        }

        /**
         * The id the player plays and the chat is filed under: the decrypted id.
         */
        public String getVideoId(int index) {
            return decryptedUrls.get(index);
        }

        /**
         * This returns the same entry of decryptedUrls as getVideoId.
         */
        public String getVideoUrl(int index) {
            return decryptedUrls.get(index);
        }

        public String getVideoTitle(int index) {
            return titles.get(index);
        }

        public String getVideoImage(int index) {
            return thumbnails.get(index);
        }

        public String getVideoDescription(int index) {
            // It lines up with the other lists only if setDescription was called once per video,
            // in the same order.
            return descriptions.get(index);
        }

        public String getVideoExpiryDate(int index) {
            return expiryDates.get(index);
        }
    }
}
