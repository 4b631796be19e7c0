/*
 * Hosts a web page, chosen by a navigation action, in a WebView with pull-to-refresh, and connects
 * the page's file inputs and photo picking to Android activities. onCreateView builds and
 * configures the WebView. onActivityCreated then reads the shared objects from App, restores saved
 * state, builds the URL and loads it, so setNavAction, or restored state, must supply the action
 * before that. For one application id, pages are posted with form data instead of fetched with
 * GET. Picker and camera results come back through onActivityResult, which passes URIs to the
 * pending WebView callback or to JavaScript functions in the page.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.dralevan.utility.firebase.MyFirebaseMessagingService;
import com.dralevan.utility.firebase.NotificationReceiver;

import org.json.JSONObject;

import java.io.File;

public class WebFragment extends ManagedFragment implements
        SwipeRefreshLayout.OnRefreshListener, BackNavigable
{
    /**
     * Set by setUserVisibleHint. It gates the error toast and JsBridge.showToast, so a fragment
     * not visible to the user stays silent.
     */
    private boolean visible = false;
    private WebView webView;
    private Handler handler;
    private View rootView;
    /**
     * Saved under mPos and restored in onActivityCreated.
     */
    private int position = -1;
    /**
     * Request codes that onActivityResult tells apart; the four values must stay distinct from one
     * another.
     */
    private int pickPhotoRequestCode = 100;
    private int captureRequestCode = 4000;
    private int legacyFileRequestCode = 1;
    private int fileChooserRequestCode = 2;
    private String logTag = "WebView";
    /**
     * Labels for the showFileChooser dialog: index 0 opens the image picker and index 1 the
     * camera.
     */
    private String[] chooserItems = {"File Chooser", "Take Picture"};
    private SharedPreferences prefs;
    /**
     * Single-URI callback, answered in onActivityResult under legacyFileRequestCode and then
     * cleared.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending callback from onShowFileChooser. WebView expects one onReceiveValue call per
     * request, and each path that answers it sets the field back to null.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    private SwipeRefreshLayout refreshLayout;
    private ThemeColors theme;
    private StringResolver labels;
    private NavConfig navConfig;
    private String navAction;
    private String appId;
    private int loaderMode;
    /**
     * The last URL built, which onRefresh posts again for the one application id that uses POST.
     */
    private String webUrl;

    /**
     * Reads the MediaStore DATA column from the first row. It returns null when the query gives no
     * cursor or the provider lacks that column, and the finally block closes the cursor on every
     * exit.
     */
    private String getFilePath(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, projection, null, null, null);
            if (cursor == null || cursor.getColumnIndex(MediaStore.MediaColumns.DATA) < 0) return null;
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void callJsFunction(String function, String argument) {
        // JSONObject.quote turns the argument into a quoted, escaped string literal, so the
        // function setFilePath with the argument x.jpg produces the script setFilePath("x.jpg").
        String script = function + "(" + JSONObject.quote(argument) + ")";
        // evaluateJavascript exists from API 19. Older releases run the script as a javascript:
        // URL, where % is escaped as %25 so it is not read as percent-encoding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script.replace("%", "%25"));
        }
    }

    private void showFileChooser(ValueCallback<Uri[]> filePathsCallback) {
        // Kept until onActivityResult or the cancel listener below answers it.
        this.filePathsCallback = filePathsCallback;
        new AlertDialog.Builder(getActivity())
                .setItems(chooserItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Chooses by the label that was tapped: the first wraps an
                            // openable-image request in a system chooser, and the second starts
                            // the camera.
                            if (chooserItems[which].equals(chooserItems[0])) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*"); // Restrict to images only
                                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                                chooser.putExtra(Intent.EXTRA_INTENT, intent);
                                chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                                startActivityForResult(chooser, fileChooserRequestCode);
                            } else if (chooserItems[which].equals(chooserItems[1])) {
                                launchCamera();
                            }
                            dialog.dismiss();
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.v(logTag, logTag + " # onCancel");
                            // Closing the dialog without a choice sends an empty array, which
                            // releases the page's pending file input.
                            WebFragment.this.filePathsCallback.onReceiveValue(new Uri[]{});
                            WebFragment.this.filePathsCallback = null;
                            dialog.dismiss();
                        }
                    })
                .show();
    }

    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture starts only when some activity can handle it. The photo is written to
        // AppUtils.getTempImageFile, and onActivityResult reads it back from there.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AppUtils.getTempImageFile()));
            startActivityForResult(takePictureIntent, captureRequestCode);
        }
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isOnline(getActivity())) {
            switch (AppUtils.getAppId(getActivity())) {
                // For this id, a refresh posts webUrl again with appId and vendorId form fields
                // instead of reloading; unlike loadPage, it sends no lang field.
                case "com.zenbetix.retailcompany.hkshopcom":
                    // this app's pages are requested by POST with the vendor id
                    String vendorId = prefs.getString("vendorID", "");
                    if (webUrl != null) {
                        String postData = "appId=" + App.appCode + "&"+ "vendorId="+vendorId;
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        webView.postUrl(webUrl,  postData.getBytes());
                    }
                    break;
                default:
                    webView.reload();
                    break;
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * Must be called before onActivityCreated runs, because that method turns navAction into a
     * page; both values are saved and restored across recreation.
     */
    public void setNavAction(String navAction, int loaderMode) {
        this.navAction = navAction;
        this.loaderMode = loaderMode;
    }


    @Override
    public void goBack() {
        webView.goBack();
    }

    /**
     * Builds the URL from navAction the same way onActivityCreated does, then loads it, so it can
     * be called again after setNavAction changes the page.
     */
    public void loadPage() {
        String page = navConfig.getValue(navAction);
        String url = labels.buildUrl(AppUtils.getLanguage(prefs), page);
        // Admin mode adds placeholders and fills them from appId and the stored admin token: a
        // base URL .../page with app code X and token T becomes .../page?appId=X&token=T.
        if (loaderMode == SplashLoader.MODE_ADMIN) {
            url += "?appId=:app_id&token=:app_token";
            String adminToken = prefs.getString("admin_token", null);
            if (adminToken != null) {
                url = url.replace(":app_id", appId)
                        .replace(":app_token", adminToken);
                // Here a URL containing talkManager always resets the notification counters,
                // whereas onActivityCreated resets them only when a counter is non-zero.
                if (url.contains("talkManager")) {
                    MyFirebaseMessagingService.resetNotificationCounters(getActivity().getApplicationContext());
                }
            } else {
                // Without an admin token, the hosting activity is finished.
                getActivity().finish();
            }
        }
        webUrl = url;
        AppUtils.logEvent("webURL", url);
        switch (AppUtils.getAppId(getActivity())) {
            case "com.zenbetix.retailcompany.hkshopcom":
                String vendorId = prefs.getString("vendorID", "");
                // For this id the URL is posted whenever it is non-null, with lang added to the
                // form fields.
                if (url != null) {
                    String postData = "appId=" + App.appCode + "&"+ "vendorId="+vendorId+"&"+"lang="+AppUtils.getLanguage(prefs);
                    webView.postUrl(url,  postData.getBytes());
                }
                break;
            default:
                webView.loadUrl(url);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.logEvent("webURL", "onActivityCreated");
        // Restores the values that setNavAction and setPosition supplied before the fragment was
        // recreated.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("mPos");
            loaderMode = savedInstanceState.getInt("appadminmode");
            navAction =
                    savedInstanceState.getString("navAction");
        }
        // The shared objects are read from static App fields, which must already be set, because
        // theme is dereferenced on the next lines.
        appId = App.appCode;
        theme = App.themeManager;
        labels = App.stringResolver;
        navConfig = App.navConfig;
        // refreshLayout already exists here, because onCreateView runs before onActivityCreated.
        refreshLayout.setColorSchemeColors(theme.getColor("Header"));

        // An unknown action gives an empty page string from NavConfig.getValue rather than null.
        String page = navConfig.getValue(navAction);
        webUrl = labels.buildUrl(AppUtils.getLanguage(prefs), page);
        AppUtils.logEvent("prepare_webURL",webUrl);
        if (loaderMode == SplashLoader.MODE_ADMIN) {
            webUrl += "?appId=:app_id&token=:app_token";
            String adminToken = prefs.getString("admin_token", null);
            if (adminToken != null) {
                webUrl = webUrl.replace(":app_id", appId)
                        .replace(":app_token", adminToken);
                if (webUrl.contains("talkManager")) {
                    int notificationId = MyFirebaseMessagingService.notificationId;
                    int badgeCount = NotificationReceiver.badgeCount;
                    // The counters are reset and all notifications cancelled only when at least
                    // one of the two counters is non-zero.
                    if (notificationId != 0 || badgeCount != 0) {
                        MyFirebaseMessagingService.resetNotificationCounters(getActivity().getApplicationContext());
                        MyFirebaseMessagingService.cancelAllNotifications(getActivity());
                    }
                }
            } else {
                getActivity().finish();
            }
        }

        switch (AppUtils.getAppId(getActivity())) {
            case "com.zenbetix.retailcompany.hkshopcom":
                String vendorId = prefs.getString("vendorID", "");
                // Only URLs that contain app_file are posted. The break inside the if keeps them
                // from also reaching the plain load below.
                if (webUrl != null && webUrl.contains("app_file")) {
                    String postData = "appId=" + App.appCode + "&"+ "vendorId="+vendorId+"&"+"lang="+AppUtils.getLanguage(prefs);
                    AppUtils.logEvent("webURL", webUrl);
                    webView.postUrl(webUrl,  postData.getBytes());
                    break;
                }
                // other pages fall through to a plain load
            default:
                // A null URL loads nothing.
                if (webUrl == null) break;
                AppUtils.logEvent("webURL", webUrl);
                webView.loadUrl(webUrl);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v(logTag, logTag + " # onActivityResult # requestCode=" +
                requestCode + " # resultCode=" + resultCode);

        Uri result;
        // The result from JsBridge.choosePhoto. The picked URI and its file path go to the page's
        // setFileUri and setFilePath functions, and a missing path arrives as the text null
        // through String.valueOf.
        if (requestCode == pickPhotoRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                result = intent.getData();
                callJsFunction("setFileUri", result.toString());
                String path = getFilePath(getActivity(), result);
                callJsFunction("setFilePath", String.valueOf(path));
            }
        } else if (requestCode == legacyFileRequestCode) {
            if (filePathCallback == null) return;
            // A cancelled or empty result hands null to the single-URI callback.
            result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        } else if (requestCode == fileChooserRequestCode) {
            if (filePathsCallback == null) return;
            result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            // Cancelling gives an empty array and success a one-element array. In both cases the
            // field is cleared so the next chooser request can store its own callback.
            if (result == null) {
                this.filePathsCallback.onReceiveValue(new Uri[] {});
            } else {
                Log.v(logTag, logTag + " # result.getPath()=" + result.getPath());
                this.filePathsCallback.onReceiveValue(new Uri[] {result});
            }
            this.filePathsCallback = null;
        } else if (requestCode == captureRequestCode) {
            // On success, the temp file is announced to the media scanner and its file URI passed
            // to the page. Otherwise an empty array is sent, and the temp file is deleted if the
            // camera left one.
            if (resultCode == Activity.RESULT_OK) {
                File file = new File(AppUtils.getTempImageFile().getPath());
                Uri contentUri = Uri.fromFile(file);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
                this.filePathsCallback.onReceiveValue(new Uri[] {Uri.fromFile(file)});
                this.filePathsCallback = null;
            } else {
                this.filePathsCallback.onReceiveValue(new Uri[] {});
                filePathCallback = null;
                this.filePathsCallback = null;
                File f = new File(AppUtils.getTempImageFile().getPath());
                Log.v(logTag, logTag + " # file=" + f.exists());
                if (f.exists()) f.delete();
            }
        }
    }




    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppUtils.logEvent(logTag, "onCreateView");

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the page's inputs can
        // stay in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // onActivityCreated, onRefresh and loadPage all read prefs, so it is set here, before any
        // of them runs.
        prefs = getActivity()
                .getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
        rootView = inflater.inflate(
                R.layout.m_general_webview_with_refresh_no_toolbar, container, false);
        refreshLayout = rootView.findViewById(R.id.mPullRefreshView);
        refreshLayout.setOnRefreshListener(this);
        webView = rootView.findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // With the wide viewport off, the layout width follows the view instead of the width set
        // by the page's viewport meta tag.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);

        // Exposes the annotated methods of JsBridge to page scripts as window.Android, so a page
        // can call, for example, Android.showToast("hi").
        webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // LOAD_NO_CACHE makes every load go to the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true takes ownership of the request; the callback is answered later,
                // from the dialog or from onActivityResult.
                showFileChooser(filePathCallback);
                return true;
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Logs the URL of every resource the page requests.
                AppUtils.logEvent("url", url);
            }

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
                // The toast appears only when the fragment is attached and visible, so a fragment
                // the user cannot see fails silently.
                if (getActivity() != null && visible) {
                    Toast.makeText(getActivity(), "Opss!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The accessors of WebResourceError exist from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AppUtils.logEvent("onReceivedError", error.getErrorCode()+" - "+error.getDescription().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // The status code, reason phrase and headers are logged only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppUtils.logEvent("onReceivedError"
                            ,errorResponse.getStatusCode()+" - "
                            +errorResponse.getReasonPhrase()+" - "
                            +errorResponse.getResponseHeaders());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation of super cancels the request, so an SSL error stops
                // the load, and this method only adds the log entry.
                super.onReceivedSslError(view, handler, error);
                AppUtils.logEvent("onReceivedError",error.getUrl()+" - "+error.getPrimaryError());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlLoading) {
                // The delegation decides whether the WebView loads the URL itself, and its answer
                // is logged.
                boolean result = AppUtils.handleUrlOverride(urlLoading, view.getContext(), webView);
                AppUtils.logEvent("shouldOverrideUrlLoading", String.valueOf(result));
                return result;
            }
        });
        handler = new GoBackHandler(this);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same Back routing as in PaymentFragment: both events are consumed while history
                // exists, but only ACTION_DOWN sends the message, so one press goes back one page.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (handler != null && event.getAction() == KeyEvent.ACTION_DOWN)
                        handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        AppUtils.logEvent("WebViewfragment","end");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.logEvent(logTag, "onDestroyView_Done");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logEvent(logTag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated.
        outState.putInt("mPos", position);
        outState.putInt("appadminmode", loaderMode);
        outState.putString("navAction", navAction);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Read by the error toast and by JsBridge.showToast.
        visible = isVisibleToUser;
    }

    class JsBridge {
        Context context;

        JsBridge(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public String choosePhoto() {
            AppUtils.logEvent("choosePhoto", "choosePhoto");
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            // Opens the gallery picker; onActivityResult passes the picked image to the page under
            // pickPhotoRequestCode.
            startActivityForResult(i, pickPhotoRequestCode);
            return "test";
        }

        @JavascriptInterface
        public void showToast(String message) {
            // The message appears only while the fragment is visible, so calls from a hidden page
            // produce nothing.
            if (visible) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
