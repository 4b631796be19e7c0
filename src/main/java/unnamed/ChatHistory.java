package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The chat messages of one conversation, oldest first, as the getChat action returns them in
 * "data".
 */
public class ChatHistory extends ArrayList<ChatHistory.Message> {

    public ChatHistory() {
        super();
    }

    public ChatHistory(JSONArray data) throws JSONException {
        super();
        for (int i = 0; i < data.length(); i++) {
            add(new Message(data.getJSONObject(i)));
        }
    }

    /**
     * One message. Fields missing from the JSON are null.
     */
    public static class Message {
        private String direction;
        private String message;
        private String audioUrl;
        private String imageUrl;
        private String time;
        private String videoId;

        public Message(JSONObject json) throws JSONException {
            direction = JsonValues.stringOrNull(json, "direction");
            message = JsonValues.stringOrNull(json, "message");
            audioUrl = JsonValues.stringOrNull(json, "audioUrl");
            imageUrl = JsonValues.stringOrNull(json, "imageUrl");
            time = JsonValues.stringOrNull(json, "time");
            videoId = JsonValues.stringOrNull(json, "videoId");
        }

        /**
         * "inbound" for a message from the business, "outbound" for one the user sent.
         */
        public String getDirection() {
            return direction;
        }

        /**
         * The text; "[Audio]" or "[Image]" for a voice or picture message.
         */
        public String getMessage() {
            return message;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTime() {
            return time;
        }

        /**
         * The video the message was sent about, as the server keeps it.
         */
        public String getVideoId() {
            return videoId;
        }
    }
}
