/*
 * Shows a payment page in a WebView inside a pull-to-refresh layout and reacts to the URLs of
 * pages as they finish loading. newInstance stores the link in the arguments, and onCreateView
 * reads it back, configures the WebView and loads it. When a finished URL contains the checkout
 * action, a thank-you dialog is shown, and its button sets the activity result and finishes the
 * activity. A cancel action shows a warning dialog instead. A Back press while the WebView has
 * history goes through GoBackHandler, which calls goBack.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class PaymentFragment extends ManagedFragment implements SwipeRefreshLayout.OnRefreshListener, BackNavigable {

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private Handler handler;

    /**
     * Pull-to-refresh reloads only when the device is online. Offline, the spinner is stopped at
     * once, because no page load would follow to stop it in onPageFinished or onReceivedError.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.isOnline(getActivity())) {
            webView.reload();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    /**
     * Create the fragment through this method, because onCreateView reads the link from the
     * arguments, and getArguments returns null for a fragment built without them.
     */
    public static PaymentFragment newInstance(String link) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = getArguments().getString("link");

        View v = inflater.inflate(R.layout.webviewpayment, container, false);
        refreshLayout = v.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);
        webView = v.findViewById(R.id.webview);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                getActivity();
            }
        });
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        // clearCache(true) clears the disk cache as well as memory, so the page is fetched again
        // each time the view is created.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            // These are kept as fields of the client so that each click listener can cancel the
            // dialog it belongs to.
            public SimpleBodyDialog courseDialog;
            public SimpleBodyDialog memberDialog;

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the spinner that onPageStarted turned on; this happens for every finished
                // URL before any other check.
                refreshLayout.setRefreshing(false);
                AppUtils.logEvent("url", url);
                // The fragment may already be detached when a page finishes, and every step below
                // needs the activity.
                if (getActivity() == null) return;
                // The action is matched as a substring anywhere in the URL, so the parameter
                // triggers this branch wherever it appears in the query.
                if (url.contains("action=doExpressCheckoutPayment")) {

                    // If the activity holds a content_frame3 view, it is removed from its parent
                    // before the dialog is shown.
                    View v = getActivity().findViewById(R.id.content_frame3);
                    if (v != null)
                        ((ViewGroup) v.getParent()).removeView(v);
                    String appId = AppUtils.getAppId(getActivity());
                    SimpleBodyDialog dialog = null;
                    // One application id gets a course dialog. Every other id gets a member dialog
                    // whose body depends on whether a member id is stored.
                    switch (appId) {
                        case "com.zenbetix.sports.reformabit":
                            courseDialog = new SimpleBodyDialog(getActivity(), android.R.style.Theme_Black);
                            courseDialog.setCancelable(false);
                            courseDialog.setTitle("\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b!");
                            courseDialog.setBody("\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b");
                            courseDialog.setPositiveText("\u586b\u5beb\u5065\u5eb7\u554f\u5377");
                            courseDialog.setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    courseDialog.cancel();
                                    // Hands ProductDetailFragment.REQUEST_PAYMENT to the caller as
                                    // the result code, then closes the hosting activity.
                                    getActivity().setResult(ProductDetailFragment.REQUEST_PAYMENT);
                                    getActivity().finish();
                                }
                            });
                            dialog = courseDialog;
                            break;
                        default:
                            Context appContext = getActivity();
                            // Opens the same preferences file, named by the KEY string resource,
                            // that WebFragment reads.
                            SharedPreferences prefs =
                                    appContext.getSharedPreferences(appContext.getString(R.string.KEY), Context.MODE_PRIVATE);
                            // A stored member id selects the first body text; with none stored
                            // (null), the else branch uses the second text.
                            String memberId = prefs.getString("Member_id", null);
                            if (memberId != null) {
                                memberDialog = new SimpleBodyDialog(getActivity(), android.R.style.Theme_Black);
                                memberDialog.setCancelable(false);
                                memberDialog.setTitle("\u611f\u8b1d\u8cfc\u8cb7!");
                                memberDialog.setBody("\u6703\u54e1\u4e2d\u5fc3\u5df2\u52a0\u5165\u8cfc\u8cb7\u8a73\u60c5");
                                memberDialog.setPositiveText("\u5b8c\u6210");
                                memberDialog.setPositiveListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        memberDialog.cancel();
                                        getActivity().setResult(ProductDetailFragment.REQUEST_PAYMENT);
                                        getActivity().finish();
                                    }
                                });
                                dialog = memberDialog;
                            } else {
                                memberDialog = new SimpleBodyDialog(getActivity(), android.R.style.Theme_Black);
                                memberDialog.setCancelable(false);
                                memberDialog.setTitle("\u611f\u8b1d\u8cfc\u8cb7!");
                                memberDialog.setBody("\u8cfc\u8cb7\u8a73\u60c5\u5df2\u90f5\u5bc4\u81f3\u95a3\u4e0b\u7684\u96fb\u90f5\u5730\u5740");
                                memberDialog.setPositiveText("\u5b8c\u6210");
                                memberDialog.setPositiveListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        memberDialog.cancel();
                                        getActivity().setResult(ProductDetailFragment.REQUEST_PAYMENT);
                                        getActivity().finish();
                                    }
                                });
                                dialog = memberDialog;
                            }
                            break;
                    }
                    // Every branch of the switch assigns dialog, so it is non-null here. The
                    // dialog cannot be cancelled, so only its positive button leaves it.
                    dialog.show();
                }  else if (url.contains("action=cancel")) {

                    // Same view removal as in the checkout branch.
                    View v = getActivity().findViewById(R.id.content_frame3);
                    if (v != null)
                        ((ViewGroup) v.getParent()).removeView(v);

                    // A warning dialog from the SweetAlert library. Its confirm button only
                    // dismisses it and leaves the activity open on the page.
                    SweetAlertDialog cancelDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    cancelDialog.setTitleText("Payment_Status")
                            .setContentText("Payment Canceled")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.dismissWithAnimation();
                                }
                            }).show();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shows the spinner for every navigation, including ones started by links inside
                // the page.
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the spinner, and shows the short toast only while the fragment is attached
                // to an activity.
                refreshLayout.setRefreshing(false);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Opss!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // AppUtils.handleUrlOverride decides the outcome. Returning true stops the WebView
                // from loading the URL itself; returning false lets it load the URL.
                return AppUtils.handleUrlOverride(url, view.getContext(), webView);
            }
        });

        // The handler is created on the thread that runs onCreateView, so goBack runs on that
        // thread's looper.
        handler = new GoBackHandler(this);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While history exists, Back is consumed for both its down and up events, but the
                // message is sent only on ACTION_DOWN, so one press goes back one page. Without
                // history, Back passes on to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (handler != null && event.getAction() == KeyEvent.ACTION_DOWN) handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        // The page loads last, after the clients and listeners are attached, so the first page's
        // callbacks reach them.
        webView.loadUrl(url);
        return v;
    }
}
