package unnamed;

import android.app.Fragment;

import com.zenbetix.como.library.App;

public abstract class ManagedFragment extends Fragment {


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before detach, so getActivity() still returns the host the component is looked up
        // from.
        App.getAppComponent(this.getActivity()).watch(this);
    }
}
