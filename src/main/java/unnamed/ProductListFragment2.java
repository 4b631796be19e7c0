/*
 * Shows the products of one category as a two-column grid or a single-column feed, with
 * pull-to-refresh. The caller sets position, title, content ID and layout before the fragment's
 * activity is created, and these four are saved and restored across recreation. onActivityCreated
 * reuses product data cached in App.dataStore, or else starts a ProductDataTask. Both routes end
 * in onComplete, which on its first call builds the ProductAdapter for the category at position
 * and on later calls swaps in the refreshed products.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;

import java.util.ArrayList;

public class ProductListFragment2 extends ManagedFragment implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener {
    private View rootView;
    private String logTag = getClass().getSimpleName();
    public static String linearLayoutTag = "LINEARLAYOUT'";

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;

    /**
     * Index into the config store's groups for the current language; the -1 default must be
     * replaced through setPosition before data arrives, since onComplete looks the category up by
     * it.
     */
    private int position = -1;
    private String contentId;
    private String categoryName;
    private String title;
    private String appId, baseUrl;
    private ContactRepository.ConfigStore categoryList;
    private Gallery productList;
    /**
     * "default" gives a grid of "gridview" rows; any other value gives a linear list of
     * "feedviewX" rows.
     */
    private String layout = "default";
    private SharedPreferences prefs;
    private SwipeRefreshLayout refreshLayout;
    private StringResolver labels;
    private ThemeColors theme;
    /**
     * Kept so that onDestroy can cancel a fetch that is still running.
     */
    private ProductDataTask refreshTask;

    @Override
    public void onRefresh() {
        // When offline no fetch starts and the spinner stops at once; when online the task gets
        // this fragment as its listener, along with the refresh layout.
        if (AppUtils.isOnline(getActivity())) {
            refreshTask = new ProductDataTask(baseUrl, appId, title, AppUtils.getLanguage(prefs), this, refreshLayout);
            refreshTask.execute();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    public void setPosition(int newPos) {
        position = newPos;
    }

    @Override
    public void onComplete(Object products) {
        try {
            productList = (Gallery) products;
            if (App.initDataStore() && productList != null) {
                // Caching the result lets the next onActivityCreated skip the fetch.
                App.dataStore.productData = productList;
                AppUtils.logEvent("navigationName", title);

                // After the first build, categoryName is kept, so a refresh reloads the same
                // category.
                if (recyclerView.getAdapter() != null) {
                    adapter.setProducts(productList.getProductsByCategory(categoryName));
                    adapter.notifyDataSetChanged();
                } else {
                    // The category name is taken from the group at position in the current
                    // language's group list.
                    categoryName = categoryList.getGroups(AppUtils.getLanguage(prefs)).get(position).getName();
                    ArrayList<Gallery.GalleryImageSource> categoryProducts = productList.getProductsByCategory(categoryName);
                    if (layout.equals("default")) {
                        // title is handed on as the adapter's titleKey, which is translated to
                        // give the detail screen its title.
                        adapter = new ProductAdapter("gridview", position, categoryName, categoryProducts, getActivity(), prefs, (FragmentCallback) getActivity(), theme, labels, appId, baseUrl, title);
                    } else {
                        adapter = new ProductAdapter("feedviewX", position, categoryName, categoryProducts, getActivity(), prefs, (FragmentCallback) getActivity(), theme, labels, appId, baseUrl, title);
                    }
                    recyclerView.setAdapter(adapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setContentId(String value) {
        contentId = value;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // Restore Instance State
            if (savedInstanceState != null) {
                position = savedInstanceState.getInt("mPos");
                title = savedInstanceState.getString("fragmentTitle");
                contentId = savedInstanceState.getString("content");
                layout = savedInstanceState.getString("layout");
            }
            baseUrl = App.apiBaseUrl;
            appId = App.appCode;
            labels = App.stringResolver;
            theme = App.themeManager;
            // The config store must be loaded before onComplete, which takes category names from
            // it.
            categoryList = App.contactRepository.getConfigStore(contentId);
            //setup recyclerView
            if (layout.equals("default")) {
                // Two columns, matching the half-screen-width images of "gridview" rows.
                layoutManager = new GridLayoutManager(getActivity(), 2);
                recyclerView.setLayoutManager(layoutManager);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
            }
            // Cached data is bound straight away; otherwise the first load takes the same path as
            // a manual refresh.
            if (App.initDataStore() && App.dataStore.productData != null) {
                onComplete(App.dataStore.productData);
            } else {
                onRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.reformabit_product_grid_list_with_refresh, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        refreshLayout = rootView.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshTask != null) {
            // cancel(true) allows the task's thread to be interrupted, and clearing the field
            // drops the reference.
            refreshTask.cancel(true);
            refreshTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save State
        outState.putInt("mPos", position);
        outState.putString("fragmentTitle", title);
        outState.putString("content", contentId);
        outState.putString("layout", layout);
    }
}
