package unnamed;

/**
 * Told when the member's account details have been saved, so the profile on screen can be read
 * again.
 */
public interface AccountInfoListener {

    void refreshProfile();
}
