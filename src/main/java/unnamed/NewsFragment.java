/*
 * Shows a news feed in a pull-to-refresh list and keeps the last response in the shared
 * App.dataStore so it can be replayed later. onCreate opens the preferences, and onCreateView
 * builds the views with both the list and the empty text hidden. onActivityCreated reads theme,
 * labels, API base and app code from static App fields, then either starts a NewsFeedTask or
 * passes the cached response to onComplete. The task reports back through onComplete, which builds
 * the adapter on the first non-empty result and updates its items after that. Nothing loads until
 * position is set, through setPositionAndTitle or saved state, because -1 blocks every load path.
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
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

public class NewsFragment extends ManagedFragment implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener, ResultListener {

    /**
     * Used as the event tag for the state-recovery log entries in onActivityCreated.
     */
    private String logTag = this.getClass().getSimpleName();
    private SharedPreferences prefs;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView newsList;
    private TextView emptyText;

    //Objects
    private NewsGridAdapter adapter;
    /**
     * Holds only the latest task, so onDestroy can cancel it; a new refresh replaces the reference
     * without cancelling the earlier task.
     */
    private NewsFeedTask loadTask;

    //Managers
    private ThemeColors theme;
    private StringResolver labels;
    private String apiUrl;
    private String appId;

    //Variables
    private int position = -1;
    private String title;


    @Override
    public void onRefresh() {
        // Offline, or with position still -1 or any App value missing, the spinner is switched off
        // so a pull gesture never leaves it spinning.
        if (AppUtils.isOnline(getActivity())) {
            if (position != -1 && theme != null && labels != null && apiUrl != null && appId != null) {
                // Height is 45% of the stored "screenHeight" value, truncated to int. With the
                // default of 1280 that gives 576. Width takes "screenWidth" as is, defaulting to
                // 720.
                int itemHeight = (int) (prefs.getInt("screenHeight", 1280) * 0.45);
                int itemWidth = prefs.getInt("screenWidth", 720);
                // The fragment is passed twice, once as context owner and once as listener, and
                // the last argument is null because a user refresh has no chat callback to
                // forward.
                loadTask = new NewsFeedTask(getActivity(), this, refreshLayout, apiUrl, appId, theme, labels, title, AppUtils.getLanguage(prefs), itemHeight, itemWidth, AppUtils.getAndroidId(getActivity()), this, null);
                loadTask.execute();
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Call this before the activity is created, or position stays -1 and no load starts; both
     * values survive recreation through onSaveInstanceState.
     */
    public void setPositionAndTitle(int pos, String title) {
        this.position = pos;
        this.title = title;
    }

    @Override
    public void onResult(ChatLoadListener callback) {
        if (AppUtils.isOnline(getActivity())) {
            if (position != -1 && theme != null && labels != null && apiUrl != null && appId != null) {
                int itemHeight = (int) (prefs.getInt("screenHeight", 1280) * 0.45);
                int itemWidth = prefs.getInt("screenWidth", 720);
                loadTask = new NewsFeedTask(getActivity(), this, null, apiUrl, appId, theme, labels, title, AppUtils.getLanguage(prefs), itemHeight, itemWidth, AppUtils.getAndroidId(getActivity()), this, callback);
                loadTask.execute();
            }
        }
    }

    @Override
    public void onComplete(Object object) {
        //Create adapter
        try {
            NewsResponse newsResponse = (NewsResponse) object;
            // A null response skips everything; a stored response lets a later onActivityCreated
            // show it without a network call.
            if (App.initDataStore() && newsResponse != null) {
                App.dataStore.newsResponse = newsResponse;
                // An empty list adapter marks the first delivery; later deliveries reuse the
                // existing adapter and only swap its items.
                if (newsList.getAdapter() == null) {

                    AppUtils.logEvent("getNews", "OK");

                    // Returning here leaves no adapter attached, so the next delivery takes this
                    // first-delivery branch again.
                    if (newsResponse.getItemCount() == 0) {
                        emptyText.setText("Preparing Content... \n\u8cc7\u6599\u5167\u5bb9\u6e96\u5099\u4e2d...");
                        emptyText.setVisibility(View.VISIBLE);
                        newsList.setVisibility(View.GONE);
                        return;
                    }

                    // When the fragment is detached, no new adapter is built and setAdapter below
                    // receives whatever the field already holds.
                    if (getActivity() != null) {
                        FragmentCallback navigator = (FragmentCallback) getActivity();
                        int itemHeight = (int) (prefs.getInt("screenHeight", 1280) * 0.45);
                        int itemWidth = prefs.getInt("screenWidth", 720);
                        adapter = new NewsGridAdapter(getActivity(), navigator, this, apiUrl, appId, newsResponse, theme, labels, title, AppUtils.getLanguage(prefs), itemHeight, itemWidth);
                    }
                    emptyText.setVisibility(View.GONE);
                    newsList.setVisibility(View.VISIBLE);
                    newsList.setAdapter(adapter);
                } else {
                    emptyText.setVisibility(View.GONE);
                    newsList.setVisibility(View.VISIBLE);
                    // The list only ever receives the adapter field, so a non-null list adapter
                    // means this field is set.
                    adapter.setItems(newsResponse);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (NullPointerException npe) {
            // Null views or a null adapter end up here and are printed rather than thrown.
            npe.printStackTrace();
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getActivity() != null) {
                theme = App.themeManager;
                labels = App.stringResolver;
                apiUrl = App.apiBaseUrl;
                appId = App.appCode;
                // Saved state overrides any values given earlier through setPositionAndTitle.
                if (savedInstanceState != null) {
                    AppUtils.logEvent(logTag, "onActivityCreated______STATE RECOVER");
                    position = savedInstanceState.getInt("mPos");
                    title = savedInstanceState.getString("fragmentTitle");
                }
                if (position != -1 && theme != null && labels != null && apiUrl != null && appId != null) {
                    AppUtils.logEvent(logTag, "onActivityCreated______STATE NEW CREATE");
                    refreshLayout.setColorSchemeColors(theme.getColor("Header"));
                    // With no cached response a network load starts; otherwise the cached response
                    // is shown directly through onComplete.
                    if (App.initDataStore() && App.dataStore.newsResponse == null) {
                        onRefresh();
                    } else {
                        onComplete(App.dataStore.newsResponse);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences supply the screen size and language used to size and label every news
        // item.
        prefs = getActivity().getSharedPreferences(
                getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so layout params from a container are not applied.
        rootView = inflater.inflate(R.layout.m_general_recycle_layout_refresh_with_text, null);

        //Refresh View
        refreshLayout = rootView.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);

        //News list
        newsList = rootView.findViewById(R.id.newsRecycleView);
        newsList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        newsList.setLayoutManager(llm);

        emptyText = rootView.findViewById(R.id.textView1);
        // Both views start hidden until onComplete decides which one to show.
        emptyText.setVisibility(View.GONE);
        newsList.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spinner is stopped and the task cancelled only when a task was started; the
        // reference is cleared afterwards.
        if (loadTask != null) {
            refreshLayout.setRefreshing(false);
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated.
        outState.putInt("mPos", position);
        outState.putString("fragmentTitle", title);
    }


}
