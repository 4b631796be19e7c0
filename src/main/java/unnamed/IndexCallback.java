/*
 * Callback reporting the index of a selected item.
 */
package unnamed;

public interface IndexCallback {

    void onItemSelected(int index);
}
