/*
 * Shows a web page in a WebView on a toolbar screen with pull-to-refresh. newInstance stores the
 * link and header style in the arguments, and onCreateView reads them, configures the WebView and
 * loads the link. Order detail links are loaded by POST with the stored account, and all other
 * links by GET. The WebViewClient keeps the refresh spinner in step with page loads. The back key
 * and goBack walk the WebView's history, and onRefresh reloads the page only when the device is
 * online.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenbetix.como.library.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, BackNavigable {
    /**
     * Receives a message from the key listener for each back press that the WebView can handle.
     */
    private Handler handler;
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private String linkUrl = null;
    /** The account posted to pages whose link contains "orderProductDetails". */
    public static String orderDetailsUsername = "my_username";
    public static String orderDetailsPassword = "my_password";


    /**
     * The keys link, header_font and header must match the ones read in onCreateView.
     */
    public static WebViewFragment newInstance(String url, int headerFont, int headerColor) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("link", url);
        args.putInt("header_font", headerFont);
        args.putInt("header", headerColor);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Moves back in the WebView's own history for callers that use BackNavigable.
     */
    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        linkUrl = getArguments().getString("link");
        int headerFont = getArguments().getInt("header_font");
        int headerColor = getArguments().getInt("header");

        View view = inflater.inflate(R.layout.m_general_webview_with_refresh, container, false);
        applyToolbarStyle(view, headerFont, App.appTypeface, headerColor);
        setupToolbar(view);
        refreshLayout = view.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);
        webView = view.findViewById(R.id.webview);
        // Enables DOM storage, JavaScript, script-opened windows and plugins before any page
        // loads, since the settings apply to later loads.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Uses a hardware layer on Lollipop and later and a software layer on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        else webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // Clears cached resources, including disk files, so each open fetches the page again.
        webView.clearCache(true);
        // onPageStarted shows the spinner, and onPageFinished or onReceivedError hides it. The
        // error toast is shown only while the fragment is attached to an activity.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                refreshLayout.setRefreshing(false);
                if(getActivity() != null)
                    Toast.makeText(getActivity(), "Opss!", Toast.LENGTH_SHORT).show(); // When error occured
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The superclass decides what happens to the SSL error; this override only adds a
                // log of the URL and the primary error code.
                super.onReceivedSslError(view, handler, error);
                AppUtils.logEvent("onReceivedError", error.getUrl() + " - " + error.getPrimaryError());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // AppUtils.handleUrlOverride decides for each link; returning true keeps the
                // WebView from loading that link itself.
                return AppUtils.handleUrlOverride(url, view.getContext(), webView);
            }
        });

        // The back key is consumed whenever the WebView has history, but the handler gets a
        // message only on ACTION_DOWN, so one press sends one message. With no history the
        // listener returns false and the key goes on to the activity.
        handler = new GoBackHandler(this);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    if (handler != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        handler.sendEmptyMessage(1);
                    }
                    return true;
                }
                return false;
            }
        });
        // Links containing orderProductDetails receive the stored account as a URL-encoded form
        // body; for example, a username of "a b" is sent as "username=a+b". All other links load
        // by GET.
        if (linkUrl.contains("orderProductDetails")) {
            AppUtils.logEvent("post", "post");
            String postData = null;
            try {
                postData = "username=" + URLEncoder.encode(orderDetailsUsername, "UTF-8")

                        + "&" + "password=" + URLEncoder.encode(orderDetailsPassword, "UTF-8");
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            webView.postUrl(linkUrl, postData.getBytes());
        } else {
            webView.loadUrl(linkUrl);
        }

        return view;
    }

    /**
     * Adds the single-icon menu and hides its talk item on this screen.
     */
    private void setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main_single_icon);
        toolbar.getMenu().findItem(R.id.talk).setVisible(false);
    }
    /**
     * Reloads only when online. Otherwise the spinner is stopped at once, because no page start or
     * finish callback will come to clear it.
     */
    @Override
    public void onRefresh() { //Refresh View
        if(AppUtils.isOnline(getActivity()))
            webView.reload();
        else
            refreshLayout.setRefreshing(false);
    }



}
