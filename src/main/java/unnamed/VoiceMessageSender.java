/*
 * Uploads recorded audio bytes as a chat message to the same addChat action, sending at most one
 * request from the constructor and only when online. The audio goes as a stream named "voice.mp3"
 * with the fixed text "[Audio]". A stored Member_id adds the login id and puts the item label
 * under "videoId"; otherwise the label is sent as "NavigationName". A loading dialog opens in
 * onStart and closes on either result. Success shows a short toast, logs the response and calls
 * the callback, and failure shows a translated toast.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.http.Header;

class VoiceMessageSender {
	private byte[] audioBytes;
	private int itemIndex;
	private ResultCallback callback;
	private String appPath;
	private SharedPreferences prefs;
	LoadingDialog loadingDialog;
	
	public VoiceMessageSender(final Activity activity, ResultCallback callback, 
			SharedPreferences prefs, 
			byte[] audioBytes, int itemIndex, 
			String appPath) {
		this.callback = callback;
		this.prefs = prefs;
		this.audioBytes = audioBytes;
		this.itemIndex = itemIndex;
		this.appPath = appPath;
		// When offline, the constructor returns without sending, showing a dialog or toast, or
		// calling the callback.
		if (AppUtils.isOnline(activity)) {
			RequestParams requestParams = new RequestParams();
			
			if (prefs.getString("Member_id", null) != null){
				// audioBytes must be non-null, since ByteArrayInputStream throws NullPointerException on
				// a null array.
				requestParams.put("audio", new ByteArrayInputStream(audioBytes), "voice.mp3");
				requestParams.put("loginType", "FB");
				requestParams.put("uuid", AppUtils.getAndroidId(activity));
				requestParams.put("loginId", prefs.getString("Member_id", "000"));
				requestParams.put("videoId", App.navigation.getLabel(itemIndex));
			}else{
				// Non-member requests carry only the audio, label and device id, with no login
				// fields.
				requestParams.put("audio", new ByteArrayInputStream(audioBytes), "voice.mp3");
				requestParams.put("NavigationName", App.navigation.getLabel(itemIndex));
				requestParams.put("uuid", AppUtils.getAndroidId(activity));
			}
			
			// This line comes after the branch, so both parameter sets send "[Audio]" as the
			// message text.
			requestParams.put("MessageEditText", "[Audio]");
			// A single URL serves both branches; its ":app_id" placeholder is filled from
			// App.appCode on the next line.
			String url = App.apiBaseUrl + "?action=addChat&appId=:app_id";
				url = url.replace(":app_id", App.appCode);
				AsyncHttpClient client = new AsyncHttpClient();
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
							// The toast, the log entry and the callback all depend on a non-null
							// callback. With a null callback, success only closes the dialog.
							if (callback != null) {
								
								Toast.makeText(activity,
								 "SENT_VOICE",
								 Toast.LENGTH_SHORT)
								 .show();
								// Headers are formatted with Arrays.toString, and the body is
								// decoded with the platform's default charset.
								AppUtils.logEvent("onSuccess", statusCode+"  "+ Arrays.toString(headers)+"  "+new String(response));
								callback.onResult();
							}
						}
					}

					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable e) {
						if(loadingDialog.isShowing()){
							loadingDialog.cancel();
						}
						// The failure message is translated using the language stored in prefs.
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
						
						// A new dialog is built for each request in onStart, before either result
						// handler can run.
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
