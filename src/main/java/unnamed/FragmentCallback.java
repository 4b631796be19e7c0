/*
 * Callback reporting a fragment, its position and a full-screen flag.
 */
package unnamed;

import android.app.Fragment;

public interface FragmentCallback {

    void onFragmentAction(boolean fullScreen, Fragment fragment, int position);
}
