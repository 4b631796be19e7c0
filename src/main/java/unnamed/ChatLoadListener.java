package unnamed;

/**
 * Receives the result of a background load (chat history, news, albums, videos, products,
 * orders or courses). The result is null when the load failed.
 */
public interface ChatLoadListener {

    void onComplete(Object result);
}
