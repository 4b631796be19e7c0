/*
 * Shows the album collection as a vertical list with pull-to-refresh, or an empty-text view when
 * there is nothing to show. onActivityCreated uses a cached App.dataStore.albumCollection if one
 * exists; otherwise it starts an AlbumListTask when online, or shows a no-network dialog. A swipe
 * starts the same fetch. Each path ends in onComplete, which stores the collection in the data
 * store and either updates the existing adapter or creates one. A position of -1 stops all
 * loading.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetix.como.library.App;

/**
 * Fragment shows a list of albums.
 *
 */
public class NewsListFragment extends ManagedFragment
						implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener{
	
	  private String tag=getClass().getSimpleName();

	  private StringResolver labels;
	  private ThemeColors theme;
	  private String apiUrl;
	  private String appId;
	  private SharedPreferences prefs;
	  
	  private String sectionName;
	  private VideoTasks.AlbumListTask loadTask;
	  private AlbumListAdapter albumAdapter;
	  
	  
	  private SwipeRefreshLayout refreshLayout;
	  private RecyclerView recyclerView;
	  private int position=-1;
	  private ListView listView=null;
	  private TextView emptyText;

	  /**
	   * onActivityCreated replaces theme, labels, apiUrl and appId with values from App, so only
	   * index and sectionName keep what is passed here.
	   */
	  public void configure(int index, ThemeColors theme, StringResolver labels, 
			String apiUrl, String appId, String sectionName){
		  this.position=index;
		  this.theme=theme;
		  this.labels=labels;
		  this.apiUrl=apiUrl;
		  this.appId=appId;
		  this.sectionName=sectionName;
	  }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The layout manager is set before the position check, so the RecyclerView has one even
		// when loading is skipped.
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());		
		recyclerView.setLayoutManager(llm);
		// Check bundle.
		if (savedInstanceState!=null)
			position= savedInstanceState.getInt("mPos");

		
		// Check resources.
		this.theme=App.themeManager;
		this.labels=App.stringResolver;
		this.apiUrl=App.apiBaseUrl;
		this.appId=App.appCode;
		// -1 means neither configure nor saved state supplied a position; both views then stay
		// hidden.
		if (position==-1) return;
		
		
		refreshLayout.setColorSchemeColors(this.theme.getColor("Header"));
		// A cached collection skips the network; onComplete then writes the same object back into
		// the data store.
		if (App.initDataStore() && App.dataStore.albumCollection!=null) {
			this.onComplete(App.dataStore.albumCollection);
		}
		else if (AppUtils.isOnline(getActivity())) {
			// The task receives refreshLayout and this fragment as listener, and its result
			// arrives in onComplete.
			loadTask = new VideoTasks.AlbumListTask(refreshLayout,apiUrl, appId,AppUtils.getAndroidId(getActivity()),this);			
			loadTask.execute();			
		} else {
			AppUtils.showLoadingNoNetworkDialog(getActivity());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View v=inflater.inflate(R.layout.m_general_recycle_layout_refresh_with_text,
				container, false);
		
		refreshLayout = v
				.findViewById(R.id.mPullRefreshView);
		refreshLayout.setOnRefreshListener(this);

		recyclerView = v
				.findViewById(R.id.newsRecycleView);

		emptyText=v.findViewById(R.id.textView1);
		// Both start hidden; onComplete shows exactly one of them.
		emptyText.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		
	    return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The refresh spinner is stopped before the running task is cancelled, and then the
		// adapter's own loading is cancelled.
		if (loadTask!=null)
		{
			refreshLayout.setRefreshing(false);
			loadTask.cancel(true);
			loadTask=null;
		}
		
		if (albumAdapter!=null)	{ albumAdapter.cancelLoad(); }	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mPos", position);
	}
	
	
	  
	@Override
  	public void onRefresh() {
	  
	  	// Offline, a pull only stops the spinner, unlike the first load, which shows a dialog.
	  	if (AppUtils.isOnline(NewsListFragment.this.getActivity())) 
		{
			  loadTask = new VideoTasks.AlbumListTask(refreshLayout,apiUrl, appId,AppUtils.getAndroidId(NewsListFragment.this.getActivity()),this);			  
			  loadTask.execute();
		} 
		else
		{
			 refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onComplete(Object data) {
		try
		{
			// A non-AlbumCollection argument throws ClassCastException here; the catch below only
			// prints it and leaves both views as they were.
			AlbumCollection value = (AlbumCollection) data;
			
			// A failed data store or a null result shows the empty text and stores nothing.
			if ((!App.initDataStore()) || value==null) 
			{
				AppUtils.logEvent("result", "null");
				this.emptyText.setVisibility(View.VISIBLE);
				this.recyclerView.setVisibility(View.GONE);
				
				return;
			}
			
			AppUtils.logEvent("result", "NOT null");
			App.dataStore.albumCollection = value;
			// An empty collection is still stored above but shows the empty text, for example size
			// 0 hides the list.
			if (value.size()!=0)
			{
				AppUtils.logEvent("result", "not zero");
				this.emptyText.setVisibility(View.GONE);
				this.recyclerView.setVisibility(View.VISIBLE);
								
				// The adapter is created once, with the language from prefs at that moment; later
				// results only swap its albums and notify it.
				if (albumAdapter!=null) 
				{
					
					AppUtils.logEvent("result", "mAlbumListAdapter not null");
					albumAdapter.setAlbums(value);
					albumAdapter.notifyDataSetChanged();
				} 
				else
				{
					
					AppUtils.logEvent("result", "mAlbumListAdapter null");
					albumAdapter=new AlbumListAdapter(getActivity(), NewsListFragment.this, 
							apiUrl, appId, value, theme, labels, AppUtils.getLanguage(prefs));					
					recyclerView.setAdapter(albumAdapter);			
				}
			}
			else 
			{
				this.emptyText.setVisibility(View.VISIBLE);
				this.recyclerView.setVisibility(View.GONE);
 			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
