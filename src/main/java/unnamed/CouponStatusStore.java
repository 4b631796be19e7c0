package unnamed;

import java.util.HashMap;

/**
 * This device's coupon states by post id: "ACTIVE" once redeemed, "USED" once used. It is a
 * HashMap itself, so it can be saved as a Serializable and read back as a HashMap.
 */
public class CouponStatusStore extends HashMap<String, String> {

    public CouponStatusStore(HashMap<String, String> states) {
        super(states);
    }

    /**
     * The state of the given post, or the text "null" when there is no record of it.
     */
    public String getStatus(String postId) {
        return String.valueOf(get(postId));
    }
}
