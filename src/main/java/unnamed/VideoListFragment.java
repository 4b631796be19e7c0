/*
 * Lists the videos of one group from a content configuration. onActivityCreated picks the group
 * name at position in the language-specific group list for contentId, maps it to categoryId, and
 * either shows that category's videos from App.dataStore or loads them through PlaylistVideoTask.
 * The loaded videos come back to onComplete. setContentId and setPosition must be called before
 * the activity is created, unless they are restored from saved state, because that lookup depends
 * on them.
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
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

public class VideoListFragment extends ManagedFragment implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * Held so onDestroy can cancel a load still running.
     */
    private PlaylistVideoTask loadTask;
    private NamedItem data;
    private String TAG = getClass().getSimpleName();
    private ContactRepository    contactRepository;
    private String categoryId;
    /**
     * Built as categoryId followed by the group name, for example "12" and "News" give "12News",
     * and passed to each load.
     */
    private String cacheKey;
    private ThemeColors theme;
    private String contentId;
    private String baseUrl;
    private String appId;
    private VideoAdapter adapter;
    /**
     * -1 means unset; with -1, get(position) in onActivityCreated throws, the catch prints it, and
     * no load starts.
     */
    private int position = -1;

    @Override
    public void onRefresh() {
        if( AppUtils.isOnline(getActivity()) ) {
            loadTask = new PlaylistVideoTask( getActivity(), cacheKey, categoryId, refreshLayout, baseUrl, appId, this);
            loadTask.execute();
        }
        else{
            refreshLayout.setRefreshing(false);
        }
    }

    public void setPosition(int position){
        this.position = position;
    }

    @Override
    public void onComplete(Object response){
        try {
            this.data = (NamedItem) response;
            if(App.initDataStore() && this.data != null) {
                App.dataStore.addVideos(this.data);
                if( recyclerView.getAdapter() != null ){
                    adapter.setVideos( this.data );
                    adapter.notifyDataSetChanged();
                }
                else{
                    // Without a position, no adapter is created, so the list stays empty.
                    if( position == -1 ){
                        return;
                    }
                    adapter = new VideoAdapter( getActivity(), data, theme, getClass().getSimpleName(), theme );
                    recyclerView.setAdapter(adapter);
                    AppUtils.logEvent(TAG,"mRecyclerView.setAdapter(mVideoListAdapter);");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void setContentId( String contentId ){
        this.contentId = contentId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.logEvent(TAG,"onActivityCreated");

        try {
            // Restores the values written by onSaveInstanceState before they are used in the
            // lookup below.
            if (savedInstanceState != null) {
                position = savedInstanceState.getInt("position");
                contentId = savedInstanceState.getString("getcontent");
            }
            theme = App.themeManager;
            contactRepository = App.contactRepository;
            baseUrl = App.apiBaseUrl;
            appId = App.appCode;

            SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
            // The group is picked by position in the list for the stored language, so the same
            // position can name a different group in another language.
            String groupName = contactRepository.getConfigStore( contentId ).getGroups(AppUtils.getLanguage(preferences)).get( position ).getName();
            categoryId = contactRepository.getConfigStore( contentId ).getGroupIds().get(groupName);
            cacheKey = categoryId + groupName;
            refreshLayout.setColorSchemeColors( theme.getColor("Header") );
            // Videos cached for this category are shown without a network call; otherwise
            // onRefresh loads them, or stops the spinner when offline.
            if (App.initDataStore() && App.dataStore.getVideos(categoryId) != null) {
                onComplete(App.dataStore.getVideos(categoryId));
            } else {
                onRefresh();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m_general_recycle_with_refresh_view, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor( ContextCompat.getColor(getActivity(), R.color.white ));
        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout = rootView.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if( rootView != null ){
            rootView = null;
        }
        // Cancels an outstanding load and drops the reference.
        if( loadTask != null ) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState){

        super.onSaveInstanceState(outState);
        outState.putInt("position",position);
        outState.putString("getcontent",contentId);

    }

}
