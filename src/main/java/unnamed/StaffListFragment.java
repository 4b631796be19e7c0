package unnamed;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;

/**
 * Standard fragment to display some staff member's information
 * 
 */

public class StaffListFragment extends ManagedFragment {
	private StaffAdapter adapter;
	private ContactRepository contactRepository;
	private String fragmentTitle, staffListContent;
	private int position;
	private RecyclerView recyclerView;
	private ThemeColors theme;

	// Set the position
	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * This is the key looked up in App.contactRepository. It must be set before onActivityCreated, or
	 * restored from the saved state.
	 */
	public void setStaffListContent(String staffListContent){
		this.staffListContent = staffListContent;
	}
	
	public void setFragmentTitle(String fragmentTitle){
		this.fragmentTitle = fragmentTitle;
	}
	
	// The activity is created and ready to be used
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			if (savedInstanceState != null) {
				// getInt returns 0 and getString returns null for keys missing from the bundle.
				position = savedInstanceState.getInt("mPos");
				fragmentTitle = savedInstanceState.getString("fragmentTitle");
				staffListContent = savedInstanceState.getString("staffListContent");
			}
			theme = App.themeManager;
			contactRepository = App.contactRepository;

			ContactRepository.ConfigStore staffStore = contactRepository.getConfigStore(staffListContent);
			adapter = new StaffAdapter(staffStore.getStaffMembers(), getActivity(), theme );
			// recyclerView was assigned in onCreateView, which runs before onActivityCreated.
			recyclerView.setAdapter(adapter);
			
		}
	}

	// First created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	
	// First created
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.reformabit_product_grid_list, container,
				false);
		recyclerView = rootView.findViewById(R.id.recycler_view);
		
		// The staff cards are laid out two per row.
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
		recyclerView.setLayoutManager(layoutManager);

		return rootView;
	}

	// Save state on orientation change
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		savedState.putString("staffListContent",staffListContent);
		savedState.putInt("mPos",position);
		savedState.putString("fragmentTitle",fragmentTitle);
	}
	
	

}
