package unnamed;

/**
 * Told when a message has been sent, so the chat history can be reloaded.
 */
public interface ResultCallback {

    void onResult();
}
