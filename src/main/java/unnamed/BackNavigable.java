/*
 * A screen that can be asked to step back in its own history, as WebViewFragment does.
 */
package unnamed;

interface BackNavigable
{
    void goBack();
}
