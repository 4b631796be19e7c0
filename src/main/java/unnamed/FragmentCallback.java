package unnamed;

import android.app.Fragment;

public interface FragmentCallback {

    void onFragmentAction(boolean isShowing, Fragment fragment, int position);
}
