/*
 * Shows a pull-to-refresh list of videos and fills it from a SourceVideoTask, which reports back
 * through onComplete. Each non-null result is also stored in App.dataStore.sourceVideos. When the
 * fragment is recreated, that cached list is shown without touching the network. onCreateView
 * binds the RecyclerView and SwipeRefreshLayout, and onActivityCreated relies on them when it
 * starts a load.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

/**
 * Acts as both the swipe listener and the load callback, so pull-to-refresh and the first load end
 * in the same onComplete.
 */
public class ChatHistoryFragment
    extends ManagedFragment
        implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * Holds the running load so onDestroy can cancel it.
     */
    private VideoTasks.SourceVideoTask loadTask;
    private NamedItem videos;
    private String TAG = getClass().getSimpleName();
    private String url;
    private String baseUrl;
    private String appId;
    private ThemeColors theme;
    private String title;
    private VideoAdapter adapter;
    /**
     * Stays -1 until setPosition is called or a saved state restores it, and is passed to each
     * load as it stands.
     */
    private int position = -1;

    @Override
    public void onRefresh() {
        if ( AppUtils.isOnline(getActivity() )) {
            loadTask = new VideoTasks.SourceVideoTask( getActivity(), position, refreshLayout, url , baseUrl, appId, this );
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
            videos = (NamedItem) response;
            if(App.initDataStore() && videos != null) {
                App.dataStore.sourceVideos = videos;
                if (adapter != null) {
                    adapter.setVideos(videos);
                    adapter.notifyDataSetChanged();
                }
                else {
                    try {
                        adapter = new VideoAdapter( getActivity(), videos, theme, getClass().getSimpleName(), theme );
                        recyclerView.setAdapter(adapter);
                    }catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * baseUrl, appId and theme set here are replaced by App values in onActivityCreated, so only
     * url and title from this call last.
     */
    public void setSource( String url, ThemeColors theme , String title, String baseUrl, String appId){
        this.url = url;
        this.theme = theme;
        this.title = title;
        this.baseUrl = baseUrl;
        this.appId = appId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These App values win over whatever setSource stored.
        baseUrl = App.apiBaseUrl;
        appId = App.appCode;
        theme = App.themeManager;

        // position, url and title are read back under the keys written by onSaveInstanceState.
        if( savedInstanceState != null ) {
            position = savedInstanceState.getInt("mPos");
            url = savedInstanceState.getString("actionjsonurl_temp")   ;
            title = savedInstanceState.getString("fragmentTitle");
            refreshLayout.setColorSchemeColors( theme.getColor("Header") );

            // The list cached by an earlier onComplete is reused, so a rotation does not refetch.
            if( App.initDataStore() && App.dataStore.sourceVideos != null ){
                onComplete( App.dataStore.sourceVideos );
            }
            else {
                if ( AppUtils.isOnline( getActivity() )) {
                    loadTask = new VideoTasks.SourceVideoTask( getActivity(), position, refreshLayout, url, baseUrl, appId, this);
                    loadTask.execute();
                }
                else {
                    AppUtils.showLoadingNoNetworkDialog( getActivity() );
                }
            }
        }
        else{
            // On a first start the header colour is applied only when online; offline, only the
            // no-network dialog is shown.
            if( AppUtils.isOnline(getActivity()) ){
                refreshLayout.setColorSchemeColors( theme.getColor("Header") );
                loadTask = new VideoTasks.SourceVideoTask( getActivity(), position, refreshLayout, url , baseUrl, appId, this);
                loadTask.execute();
            }
            else{
                AppUtils.showLoadingNoNetworkDialog( getActivity() );
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.m_general_recycle_with_refresh_view, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor( ContextCompat.getColor(getActivity(), R.color.white ));

        recyclerView.setLayoutManager(new LinearLayoutManager( getActivity() ));
        refreshLayout = rootView.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);
        return rootView;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Runs only if a load was ever started; the spinner is cleared and the reference dropped
        // so the task is not cancelled twice.
        if( loadTask != null ) {
            refreshLayout.setRefreshing(false);
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt("mPos",position);
        outState.putString("actionjsonurl_temp",url);
        outState.putString( "fragmentTitle", title );
    }
}
