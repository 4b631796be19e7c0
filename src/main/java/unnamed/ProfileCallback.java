/*
 * Receives the outcome of a member profile update as true or false.
 */
package unnamed;

public interface ProfileCallback {
    void onResult(Boolean status);
}
