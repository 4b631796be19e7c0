package unnamed;

/**
 * Loads again and hands the result to the given ChatLoadListener.
 */
public interface ResultListener {
    public void onResult(ChatLoadListener callback) ;
}
