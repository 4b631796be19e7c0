/*
 * Lists the products of one category in a RecyclerView, which the user switches between feed, grid
 * and list layouts with three buttons. onActivityCreated finds the category from the group at
 * position in the configuration store named by content. It then either reuses a gallery cached in
 * App.dataStore or loads one with ProductDataTask, whose result arrives in onComplete. The first
 * onComplete builds three adapters over one product list; later calls push refreshed products into
 * all three. The host must call setPosition, setTitle and setContent before onActivityCreated, or
 * setup stops early.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenbetix.como.library.App;
import unnamed.ContactRepository.ConfigStore;

import java.util.ArrayList;

public class ProductListFragment extends ManagedFragment implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener {


  /**
   * Index of the category group in the store. The value -1 means unset, and onActivityCreated then
   * skips all view setup.
   */
  private int position = -1;

  /**
   * content names the ConfigStore to read; fragmentTitle is passed to the load task and used for
   * logging.
   */
  private String content, fragmentTitle, apiUrl, appId;

  private ProductDataTask loadTask;
  private String navName;
  private Gallery gallery;
  private ThemeColors theme;
  private StringResolver labels;

  private ConfigStore tabs;

  private SharedPreferences prefs;

  private final static String TAG = "ProductListView";

  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefresh;

  private LinearLayoutManager linearLayoutManager;
  private GridLayoutManager gridLayoutManager;
  private View rootView;
  private ImageView feedButton, gridButton, listButton;
  /**
   * Theme-tinted icons that mark whichever layout button is currently selected.
   */
  private Bitmap feedIcon, gridIcon, listIcon;
  private ArrayList<Gallery.GalleryImageSource> products;
  /**
   * One adapter per layout mode, each built with a mode string and the same products list.
   */
  private ProductAdapter gridAdapter, listAdapter, feedAdapter;
  private String categoryName;


  @Override
  public void onRefresh() {

    // When offline, the spinner is stopped so a pull gesture does not leave it running.
    if (AppUtils.isOnline(getActivity())) {
      // load products
      loadTask = new ProductDataTask(apiUrl, appId, fragmentTitle, AppUtils.getLanguage(prefs), this, swipeRefresh);
      // This fragment is the ChatLoadListener, so the loaded data comes back through onComplete.
      loadTask.execute();
    } else {
      // no net connection
      swipeRefresh.setRefreshing(false);

    }

  }

  public void setPosition(int position) {
    this.position = position;
  }

  @Override
  public void onComplete(Object data) {

    try {
      // Any exception in this block, including a failed cast, is caught and printed, and the list
      // is left as it was.
      gallery = (Gallery) data;

      // The result is cached in App.dataStore, so later instances render it in onActivityCreated
      // without loading again.
      if (App.initDataStore() && gallery != null) {

        App.dataStore.gallery = gallery;

        AppUtils.logEvent("navigationName", fragmentTitle);

        // Once an adapter is attached, a refresh updates all three adapters, so switching layouts
        // shows the same new data.
        if (recyclerView.getAdapter() != null && getActivity() != null) {

          gridAdapter.setProducts(gallery.getProductsByCategory(categoryName));
          gridAdapter.notifyDataSetChanged();
          listAdapter.setProducts(gallery.getProductsByCategory(categoryName));
          listAdapter.notifyDataSetChanged();
          feedAdapter.setProducts(gallery.getProductsByCategory(categoryName));
          feedAdapter.notifyDataSetChanged();
        } else {


          // First load: the category name comes from the group at position for the current
          // language, and it is reused on later refreshes.
          CourseGroupItem item = tabs.getGroups(AppUtils.getLanguage(prefs)).get(position);
          categoryName = item.getCategoryName();
          products = gallery.getProductsByCategory(categoryName);


          feedAdapter = new ProductAdapter("feedview", position, categoryName, products, getActivity(), prefs, (FragmentCallback) getActivity(), theme, labels, appId, apiUrl, fragmentTitle);
          gridAdapter = new ProductAdapter("gridview", position, categoryName, products, getActivity(), prefs, (FragmentCallback) getActivity(), theme, labels, appId, apiUrl, fragmentTitle);
          listAdapter = new ProductAdapter("listview", position, categoryName, products, getActivity(), prefs, (FragmentCallback) getActivity(), theme, labels, appId, apiUrl, fragmentTitle);


          // The feed adapter goes in first, matching the linear manager set in onCreateView and
          // the feed icon shown as selected.
          recyclerView.setAdapter(feedAdapter);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }


  }


  public void setContent(String content) {
    this.content = content;
  }

  public void setTitle(String title) {
    this.fragmentTitle = title;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Saved values are used only when the caller set no position, so a fresh setPosition takes
    // priority over saved state.
    if (savedInstanceState != null && position == -1) {
      position = savedInstanceState.getInt("mPos");
      content = savedInstanceState.getString("content");
      fragmentTitle = savedInstanceState.getString("fragmentTitle");
    }

    // Set variables
    apiUrl = App.apiBaseUrl;
    appId = App.appCode;
    labels = App.stringResolver;
    theme = App.themeManager;

    tabs = App.contactRepository.getConfigStore(content);


    if (position != -1) {

      // Returns before any button or list setup when no title was given.
      if (fragmentTitle == null) {
        return;
      }


      navName = fragmentTitle;
      swipeRefresh.setColorSchemeColors(theme.getColor("Header"));
      AppUtils.logEvent("navigationName", navName);
      CourseGroupItem item = tabs.getGroups(AppUtils.getLanguage(prefs)).get(position);
      categoryName = item.getCategoryName();
      AppUtils.logEvent("navigationName", navName);

      // Each button's selected icon is its drawable tinted with the theme's "Header" color;
      // buttons that are not selected show their plain drawables.
      Bitmap feedImage = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.kuma_svc_list_btn_01_off);
      feedIcon = AppUtils.tintBitmap(feedImage, Color.parseColor(theme.getColorHex("Header")));

      Bitmap gridImage = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.kuma_svc_list_btn_02_off);
      gridIcon = AppUtils.tintBitmap(gridImage, Color.parseColor(theme.getColorHex("Header")));

      Bitmap listImage = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.kuma_svc_list_btn_03_off);
      listIcon = AppUtils.tintBitmap(listImage, Color.parseColor(theme.getColorHex("Header")));


      feedButton.setImageBitmap(feedIcon);
      feedButton.setOnClickListener(new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {

          // Feed and list share the linear manager with no padding; grid uses the two-column
          // manager with 12-pixel side padding.
          rootView.setPadding(0, 0, 0, 0);
          recyclerView.setLayoutManager(linearLayoutManager);
          recyclerView.setAdapter(feedAdapter);

          feedButton.setImageBitmap(feedIcon);
          gridButton.setImageResource(R.drawable.kuma_svc_list_btn_02_on);
          listButton.setImageResource(R.drawable.kuma_svc_list_btn_03_on);

        }
      });


      gridButton.setImageResource(R.drawable.kuma_svc_list_btn_02_on);
      gridButton.setOnClickListener(new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {

          rootView.setPadding(12, 0, 12, 0);

          recyclerView.setLayoutManager(gridLayoutManager);
          recyclerView.setAdapter(gridAdapter);

          feedButton.setImageResource(R.drawable.kuma_svc_list_btn_01_on);
          gridButton.setImageBitmap(gridIcon);
          listButton.setImageResource(R.drawable.kuma_svc_list_btn_03_on);

        }
      });


      listButton.setImageResource(R.drawable.kuma_svc_list_btn_03_on);
      listButton.setOnClickListener(new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {

          rootView.setPadding(0, 0, 0, 0);
          recyclerView.setLayoutManager(linearLayoutManager);
          recyclerView.setAdapter(listAdapter);

          feedButton.setImageResource(R.drawable.kuma_svc_list_btn_01_on);
          gridButton.setImageResource(R.drawable.kuma_svc_list_btn_02_on);
          listButton.setImageBitmap(listIcon);

        }
      });


      // A cached gallery is rendered directly through onComplete; otherwise onRefresh starts a
      // load, which does nothing but stop the spinner when offline.
      if (App.initDataStore() && App.dataStore.gallery != null) {
        onComplete(App.dataStore.gallery);
      } else {
        onRefresh();
      }


    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtils.logEvent(TAG, "start");
    // prefs is set here, before onActivityCreated and onRefresh read the language from it.
    prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {


    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflater.inflate(R.layout.product_grid_list, null);
    Toolbar myToolbar = rootView.findViewById(R.id.my_toolbar);
    myToolbar.setBackgroundColor(Color.WHITE);

    feedButton = rootView.findViewById(R.id.feedview);
    gridButton = rootView.findViewById(R.id.gridview);
    listButton = rootView.findViewById(R.id.listview);

    recyclerView = rootView.findViewById(R.id.recycler_view);
    linearLayoutManager = new LinearLayoutManager(getActivity());
    gridLayoutManager = new GridLayoutManager(getActivity(), 2);
    recyclerView.setLayoutManager(linearLayoutManager);

    swipeRefresh = rootView.findViewById(R.id.mPullRefreshView);
    swipeRefresh.setOnRefreshListener(this);

    return rootView;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("mPos", position);
    outState.putString("content", content);
    outState.putString("fragmentTitle", fragmentTitle);
  }
}
