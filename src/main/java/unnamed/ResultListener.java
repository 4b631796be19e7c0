package unnamed;

/**
 * Callback that receives a ChatLoadListener as its result.
 */
public interface ResultListener {
    public void onResult(ChatLoadListener result) ;
}
