/*
 * Declares a single reload operation for content that can refresh itself.
 */
package unnamed;

public interface Reloadable {

    public void reload();

}
