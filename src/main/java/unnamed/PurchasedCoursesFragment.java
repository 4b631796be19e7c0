/*
 * Shows the signed-in user's purchased courses, or a product list when there are none. Two
 * preference values decide the path in onCreateView, onActivityCreated and onRefresh: FB_Login
 * equal to haveProfileKey together with the Fb_plus_Member_login flag marks a member, and FB_Login
 * equal to haveProfileKey alone marks a user who is logged in without membership. Any other value
 * means the user is not logged in. A member gets the cached list or a LoginVideoListTask whose
 * listener is this fragment, and results pass through onComplete. onComplete either fills the
 * RecyclerView or adds a ProductListFragment2 child once. The other two states show a Facebook
 * login layout instead. onDestroy cancels any tasks still referenced.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements OnRefreshListener so pull-to-refresh calls onRefresh, and ChatLoadListener so the
 * load task's result comes back through onComplete.
 */
public class PurchasedCoursesFragment extends ManagedFragment implements SwipeRefreshLayout.OnRefreshListener, ChatLoadListener {
    private String logTag = this.getClass().getSimpleName();
    private int selectedPosition = -1;
    private String contentId;
    private ThemeColors theme;

    private RelativeLayout loginLayout;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private String appId;
    private SharedPreferences preferences;
    private String serverUrl;
    private String loginId;

    private View rootView;
    private RecyclerView recyclerView;
    private CourseAdapter courseAdapter;
    private ArrayList<CourseGroup> courses;

    private LayoutInflater inflater;
    private FbLoginTask loginTask;
    private LoginVideoListTask loadTask;
    private SwipeRefreshLayout swipeRefresh;

    public PurchasedCoursesFragment() {
    }

    @Override
    public void onRefresh() {
        // When offline, the only action is to stop the refresh spinner.
        if (AppUtils.isOnline(getActivity())) {
            // Only a member with a profile reloads; the user id comes from the current Facebook
            // access token.
            if (this.preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
                    && this.preferences.getBoolean("Fb_plus_Member_login", false)) {
                this.loginId = AccessToken.getCurrentAccessToken().getUserId();

                this.loadTask = new LoginVideoListTask(getActivity(), this, this.swipeRefresh, this.loginId);
                this.loadTask.execute();
            } else if (this.preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
                    && !this.preferences.getBoolean("Fb_plus_Member_login", false)) {
                // Logged in without membership: nothing to reload
            }
        } else {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    public void setSelectedPosition(int index) {
        this.selectedPosition = index;
    }

    @Override
    public void onComplete(Object data) {
        try {
            // The cast assumes the listener data is a course list; any exception in this method is
            // caught and printed below.
            this.courses = (ArrayList<CourseGroup>) data;

            // A non-empty result is also stored in App.dataStore.purchasedCourses. onActivityCreated
            // reuses it from there instead of loading again.
            if (App.initDataStore() && this.courses != null && this.courses.size() != 0) {
                App.dataStore.purchasedCourses = this.courses;
                AppUtils.logEvent("bought course", "true");

                // The recycler is shown and the product container hidden, so the two views never
                // show at the same time in this branch.
                this.recyclerView = rootView.findViewById(R.id.recycler_view);
                this.recyclerView.setVisibility(View.VISIBLE);
                this.rootView.findViewById(R.id.product_fragment).setVisibility(View.GONE);

                // The first non-empty result creates the adapter, and later results, such as one
                // from a refresh, replace its data in place.
                if (this.recyclerView.getAdapter() == null) {
                    this.courseAdapter = new CourseAdapter(getActivity(), this.courses, this.theme, this.appId);
                    this.recyclerView.setAdapter(this.courseAdapter);
                } else {
                    this.courseAdapter.setCourses(this.courses);
                    this.courseAdapter.notifyDataSetChanged();
                }

            } else {
                AppUtils.logEvent("bought course", "false");

                // The product fragment is only added once, even when onComplete runs repeatedly.
                if ((getChildFragmentManager().findFragmentById(R.id.product_fragment) == null)) {
                    ProductListFragment2 productListFragment2 = new ProductListFragment2();
                    // The product list is set up from App's product index, label and id and shown
                    // in a linear layout.
                    productListFragment2.setPosition(App.getProductIndex());
                    productListFragment2.setTitle(App.getProductLabel());
                    productListFragment2.setContentId(App.getProductId());
                    productListFragment2.setLayout(ProductListFragment2.linearLayoutTag);

                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.product_fragment, productListFragment2)
                            .commit();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContentId(String id) {
        this.contentId = id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the values that onSaveInstanceState stored under "mPos" and "name".
        if (savedInstanceState != null) {
            this.selectedPosition = savedInstanceState.getInt("mPos");
            this.contentId = savedInstanceState.getString("name");
        }

        this.serverUrl = App.apiBaseUrl;
        this.appId = App.appCode;
        this.theme = App.themeManager;
        // swipeRefresh was bound in onCreateView, which runs before this method.
        this.swipeRefresh.setColorSchemeColors(this.theme.getColor("Header"));
        this.preferences = this.getActivity().getSharedPreferences(this.getString(R.string.KEY), Context.MODE_PRIVATE);

        ArrayList<CourseGroup> cachedCourses = null;

        if (this.preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
                && this.preferences.getBoolean("Fb_plus_Member_login", false)) {

            this.swipeRefresh.setColorSchemeColors(this.theme.getColor("Header"));
            // A list cached by an earlier load is shown at once; otherwise a load starts. This
            // fragment is passed as the listener, and the method returns before reaching
            // onComplete.
            if (App.initDataStore() && App.dataStore.purchasedCourses != null) {
                cachedCourses = App.dataStore.purchasedCourses;
            } else {
                this.loginId = AccessToken.getCurrentAccessToken().getUserId();

                this.loadTask = new LoginVideoListTask(getActivity(), this, this.swipeRefresh, this.loginId);
                this.loadTask.execute();
                return;
            }

        } else if (this.preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
                && !this.preferences.getBoolean("Fb_plus_Member_login", false)) {

            // Logged in without membership: the login layout is shown, and a click runs
            // FbLoginTask with the token already held.
            this.loginLayout.setVisibility(View.VISIBLE);

            this.loginButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    loginTask = new FbLoginTask(getActivity(), AccessToken.getCurrentAccessToken(), theme);
                    loginTask.execute();
                }
            });
            // Returns without calling onComplete, so in this state neither the course list nor the
            // product list is shown.
            return;

        } else {
            this.loginLayout.setVisibility(View.VISIBLE);
            // setFragment(this) sends the Facebook login activity result to this fragment's
            // onActivityResult, which forwards it to callbackManager.
            this.loginButton.setFragment(this);
            this.loginButton.setReadPermissions(Arrays.asList(
                    "public_profile", "email", "user_birthday"));

            // The callback manager must exist before registerCallback and before any activity
            // result arrives.
            callbackManager = CallbackManager.Factory.create();

            this.loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    loginTask = new FbLoginTask(getActivity(), loginResult.getAccessToken(), theme);

                    // commit() writes the preference synchronously, so the token state is stored
                    // before the task starts.
                    SharedPreferences.Editor preferenceEditor = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE).edit();
                    preferenceEditor.putString("FB_Login", App.tokenKey);
                    preferenceEditor.commit();
                    // The task starts once the token is marked, as on the login page: its Graph
                    // answer then marks the profile, which a later write must not undo.
                    loginTask.execute();
                }

                @Override
                public void onCancel() {
                    // Cancel and error both reset FB_Login to noTokenKey, so the next creation
                    // takes the not-logged-in branch again.
                    Toast.makeText(PurchasedCoursesFragment.this.getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor preferenceEditor = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE).edit();
                    preferenceEditor.putString("FB_Login", App.noTokenKey);
                    preferenceEditor.commit();
                }

                @Override
                public void onError(FacebookException error) {
                    Toast.makeText(PurchasedCoursesFragment.this.getActivity(), "Please Retry.", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor preferenceEditor = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE).edit();
                    preferenceEditor.putString("FB_Login", App.noTokenKey);
                    preferenceEditor.commit();
                }
            });

            // courses is null unless onComplete already ran on this instance, so this normally
            // ends in the product list.
            cachedCourses = this.courses;
        }

        // For a member with a cache this shows the cached list. The cache is only ever written
        // from a non-empty result, so it normally fills the recycler.
        onComplete(cachedCourses);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login activity result to the callback registered in onActivityCreated, which
        // then calls onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreateView reads these preferences before onActivityCreated runs.
        this.preferences = this.getActivity().getSharedPreferences(this.getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every branch inflates the same layout with the login layout and list hidden. Only the
        // member branch also gives the list a linear layout manager and a divider that matches its
        // orientation.
        if (this.preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
                && this.preferences.getBoolean("Fb_plus_Member_login", false)) {

            this.inflater = inflater;
            this.rootView = this.inflater.inflate(R.layout.m_general_webview_with_login, null);
            this.loginLayout = rootView.findViewById(R.id.fb_login_layout);
            this.loginButton = rootView.findViewById(R.id.login_button);
            this.loginLayout.setVisibility(View.GONE);

            this.recyclerView = rootView.findViewById(R.id.recycler_view);
            this.recyclerView.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
            this.recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration divider = new DividerItemDecoration(this.recyclerView.getContext(),
                    layoutManager.getOrientation());

            this.recyclerView.addItemDecoration(divider);

        } else if (this.preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
                && !this.preferences.getBoolean("Fb_plus_Member_login", false)) {

            this.rootView = inflater.inflate(R.layout.m_general_webview_with_login, null);
            this.loginLayout = this.rootView.findViewById(R.id.fb_login_layout);
            this.loginButton = this.rootView.findViewById(R.id.login_button);
            this.loginLayout.setVisibility(View.GONE);
            this.recyclerView = this.rootView.findViewById(R.id.recycler_view);
            this.recyclerView.setVisibility(View.GONE);

        } else {

            this.rootView = inflater.inflate(R.layout.m_general_webview_with_login, null);
            this.loginLayout = this.rootView.findViewById(R.id.fb_login_layout);
            this.loginButton = this.rootView.findViewById(R.id.login_button);

            this.loginLayout.setVisibility(View.GONE);
            this.recyclerView = this.rootView.findViewById(R.id.recycler_view);
            this.recyclerView.setVisibility(View.GONE);
        }

        // The refresh listener is wired in every state, so onRefresh can run whether or not the
        // user is a member.
        this.swipeRefresh = this.rootView.findViewById(R.id.mPullRefreshView);
        this.swipeRefresh.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each task still referenced is sent cancel(true), and its field is cleared.
        if (this.loginTask != null) {
            this.loginTask.cancel(true);
            this.loginTask = null;
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated under the same keys.
        outState.putInt("mPos", this.selectedPosition);
        outState.putString("name", this.contentId);
    }
}
