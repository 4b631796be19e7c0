package unnamed;

import android.app.Fragment;

import com.zenbetix.como.library.App;

public abstract class ManagedFragment extends Fragment {

    /**
     * The pager position of the page. The pages that read it (web, chat, settings, member info,
     * video history …) override this.
     */
    public void setPosition(int position) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before detach, so getActivity() still returns the host the component is looked up
        // from.
        App.getRefWatcher(this.getActivity()).watch(this);
    }
}
