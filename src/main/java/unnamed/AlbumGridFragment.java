/*
 * Shows one album's photos as a three-column grid. onCreateView inflates the layout and keeps the
 * root view and RecyclerView. onActivityCreated then opens the shared preferences, looks up the
 * album in App.dataStore by albumListId, applies the theme and toolbar menu, and attaches a
 * PhotoGridAdapter. When the fragment is re-created from saved state, it reads back position,
 * album id and title, then calls the activity's onBackPressed and returns without building the
 * grid.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;
import com.dralevan.SecondStage.MainActivity;

public class AlbumGridFragment extends ToolbarFragment {

	private View rootView;
	private RecyclerView recyclerView;
	/**
	 * Stays -1 until setIndex or saved state supplies a value, and is passed unchanged to the
	 * adapter.
	 */
	private int position=-1;
	private ThemeColors theme;
    PhotoGridAdapter photoAdapter;
    private String albumListId;
    private SharedPreferences prefs;
	
	public void setAlbumListId(String value) {
		this.albumListId = value;
	}

	@Override
	public void setIndex(int value){this.position=value;}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = getActivity().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);

		// On re-creation, the fragment restores its fields and leaves through onBackPressed
		// instead of rebuilding the grid, so nothing below runs on this path.
		if (savedInstanceState!=null)
		{
			position= savedInstanceState.getInt("mPos");
			albumListId = savedInstanceState.getString("albumListId");
			title = savedInstanceState.getString("fragmentTitle");
			getActivity().onBackPressed();
			return;
		}

		// If the data store, its album index or the album itself is missing, the RecyclerView
		// keeps no adapter and the grid stays empty.
		if (App.dataStore==null || App.dataStore.albumsByName==null ||  App.dataStore.getAlbum(albumListId)==null) return;

		theme=App.themeManager;
		applyThemeStyle(rootView, theme, title);
		if (getActivity() instanceof MainActivity) {
			setupMenu(rootView, ((MainActivity) getActivity()));
		}

	    // The album is looked up a second time here; the check above already showed it is
	    // non-null.
	    photoAdapter = new PhotoGridAdapter(getActivity(), albumListId, App.dataStore.getAlbum(albumListId), position, prefs, title, theme);    
	    GridLayoutManager glm = new GridLayoutManager(getActivity(), 3);		

		recyclerView.setLayoutManager(glm);
	    recyclerView.setAdapter(photoAdapter);	    
	    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView= inflater.inflate(R.layout.album_grid,container, false);
		recyclerView = rootView.findViewById(R.id.gridRecyclerView);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onActivityCreated.
		outState.putInt("mPos", position);
		outState.putString("albumListId", albumListId);
        outState.putString("fragmentTitle", title);
	}
}
