/*
 * Posts a chat text message to the server's addChat action from the constructor, and only when the
 * device is online. A stored "Member_id" in prefs selects one of two parameter sets: member
 * requests carry the login id and the item label as "videoId", while other requests carry the
 * label as "NavigationName", a fixed currency code and an optional AppPath. The asynchronous
 * handler opens a loading dialog in onStart and closes it on either result. Success notifies the
 * callback, and failure shows a translated toast.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

class ChatMessageSender {
	private String appPath;
	private String messageText;
	private int itemIndex;
	private ResultCallback callback;
	/**
	 * Set to true only in onSuccess, and only when both the activity and the callback are
	 * non-null.
	 */
	private boolean sent;
	private SharedPreferences prefs;
	LoadingDialog loadingDialog;
	
	public ChatMessageSender(final Activity activity, 
			ResultCallback callback, 
			SharedPreferences prefs, 
			String messageText, 
			int itemIndex, 
			String appPath) {
		
		this.callback = callback;
		this.prefs = prefs;
		this.messageText = messageText;
		this.itemIndex = itemIndex;
		this.appPath = appPath;
		
		// When offline, the constructor returns without sending anything, showing a dialog or
		// toast, or calling the callback.
		if (AppUtils.isOnline(activity)) {
			RequestParams requestParams = new RequestParams();
			
			// Any stored Member_id value, read with a null default, selects the member parameter
			// set.
			if (prefs.getString("Member_id", null) != null){
				requestParams.put("loginType", "FB");
				requestParams.put("loginId", prefs.getString("Member_id", "000000"));
				// Members and non-members get the same label from
				// App.navigation.getLabel(itemIndex), under "videoId" here and "NavigationName" in
				// the other branch.
				requestParams.put("videoId", App.navigation.getLabel(itemIndex));
				requestParams.put("uuid", AppUtils.getAndroidId(activity));
				requestParams.put("MessageEditText", messageText);
			}else{
				requestParams.put("OrderCurrency", "HKD");
				requestParams.put("NavigationName",
						App.navigation.getLabel(itemIndex));
				requestParams.put("MessageEditText", messageText);
				requestParams.put("uuid", AppUtils.getAndroidId(activity));
				
				// AppPath is sent only by the non-member branch, and only when the caller passed a
				// non-null value.
				if (appPath != null){
					requestParams.put("AppPath", appPath);
				}
			}
			
			// Both branches build the same URL. ":app_id" is then replaced with App.appCode.
			String url = (prefs.getString("Member_id", null) != null ? 
						App.apiBaseUrl + "?action=addChat&appId=:app_id" :
							App.apiBaseUrl + "?action=addChat&appId=:app_id");
				url = url.replace(":app_id", App.appCode);
				AsyncHttpClient client = new AsyncHttpClient();
				// The post is asynchronous, so the constructor returns before any handler method
				// runs.
				client.post(url, requestParams, new AsyncHttpResponseHandler() {
					

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// loadingDialog is created only in onStart, so this relies on onStart
						// having run before any result.
						if(loadingDialog.isShowing()){
							loadingDialog.cancel();
						}
						if (activity != null) {
							// A null callback means success only closes the dialog and leaves sent
							// false.
							if (callback != null) {
								callback.onResult();
								
								sent = true;
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable e) {
						// Failure closes the dialog as well, so it does not stay on screen after a
						// failed post.
						if(loadingDialog.isShowing()){
							loadingDialog.cancel();
						}
						if (activity != null) {
							Toast.makeText(
									activity,
									App.stringResolver.translate(AppUtils.getLanguage(prefs), "@cs_toast_fail"),
									Toast.LENGTH_LONG).show();
						}
						
					}

					@Override
					public void onRetry(int retryNo) {

					}

					@Override
					public void onStart() {
						
						// A new dialog is built for each request, and onStart runs before the
						// response arrives.
						loadingDialog = new LoadingDialog(activity, "talkdialog", App.themeManager);
						// Display the loading dialog
						if(!loadingDialog.isShowing()){
							loadingDialog.show();
						}
						
					}
				});

		}
		
	}

}
