/*
 * Fetches a chat history from the app's API off the UI thread and publishes it to shared state.
 * onPreExecute builds a progress dialog. doInBackground picks request parameters from the stored
 * member id and runs a blocking GET whose handler parses the response into chatHistory.
 * onPostExecute passes the result to applyResult, which stores it in App.chatHistory and then
 * notifies the completion listener or refreshes the shared adapter.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zenbetix.como.library.App;

import org.apache.http.Header;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads chat history. On success, the result replaces App.chatHistory, which TalkAdapter reads.
 */
public class LoadChatTask extends AsyncTask< Void, Void, ChatHistory >
{
    /**
     * Written by the response handler and returned from doInBackground; it stays null when the
     * request fails or the body does not parse.
     */
    private ChatHistory chatHistory;
    private Reloadable userReloadListener;
    private Reloadable adminReloadListener;
    private Activity activity;
    private ChatLoadListener listener;
    private String uuid;
    private String channelName;
    /**
     * Created in onPreExecute only when an activity was given.
     */
    private SweetAlertDialog loadingDialog;

    /**
     * With this constructor the completion listener receives the loaded history, and the reload
     * listeners stay null, so no adapter refresh is made.
     */
    public LoadChatTask( Activity activity, ChatLoadListener listener, String uuid, String channelName )
    {
        this.activity = activity;
        this.listener = listener;
        this.uuid = uuid;
        this.channelName = channelName;
    }

    /**
     * With this constructor, the shared chat adapter is refreshed with each non-null reload listener
     * after a successful load.
     */
    public LoadChatTask( Activity activity, String uuid, String channelName, Reloadable userReloadListener, Reloadable adminReloadListener )
    {
        this.activity = activity;
        this.uuid = uuid;
        this.channelName = channelName;
        this.userReloadListener = userReloadListener;
        this.adminReloadListener = adminReloadListener;
    }

    @Override
    protected ChatHistory doInBackground( Void... params )
    {
        // The preferences file is named by the KEY string resource. A stored Member_id selects the
        // member login parameters, and its absence selects a uuid-only login.
        SharedPreferences preferences = activity.getSharedPreferences( activity.getString( R.string.KEY ), Context.MODE_PRIVATE );
        RequestParams requestParams = new RequestParams();
        if( preferences.getString( "Member_id", null ) != null )
        {
            switch( AppUtils.getAppId( activity ) )
            {
                // This app id sends only the member login fields, with "000000" as the fallback
                // id, an empty access token, and no uuid or channel.
                case "com.zenbetix.sports.reformabit":
                    requestParams.put( "loginType", "FB" );
                    requestParams.put( "loginId", preferences.getString( "Member_id", "000000" ) );
                    requestParams.put( "accessToken", "" );
                    break;
                default:
                    // Any other app id also sends the device uuid, and sends the channel name as
                    // "nav".
                    requestParams.put( "uuid", uuid );
                    requestParams.put( "loginType", "FB" );
                    requestParams.put( "loginId", preferences.getString( "Member_id", "" ) );
                    requestParams.put( "accessToken", "000" );
                    requestParams.put( "nav", channelName );
                    break;
            }
        }
        else
        {
            requestParams.put( "uuid", uuid );
            requestParams.put( "loginType", "uuid" );
            requestParams.put( "nav", channelName );
        }

        // The ":app_id" placeholder is replaced by App.appCode.
        String url = App.apiBaseUrl + "?action=getChat&appId=:app_id";
        url = url.replace( ":app_id", App.appCode );
        AppUtils.logEvent( "api", url );

        // The synchronous client runs the handler on this background thread and returns only after
        // the response is handled, so chatHistory is already set when it is returned below.
        SyncHttpClient client = new SyncHttpClient();
        client.get( url, requestParams, new
            AsyncHttpResponseHandler()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onSuccess( int statusCode, Header[] headers, byte[] res )
                {
                    JSONObject json;
                    try
                    {
                        // Bytes are decoded with the platform default charset, and the entries
                        // must sit in a "data" array. A JSONException from bad JSON or a missing
                        // key sets the result to null.
                        json = new JSONObject( new String( res ) );
                        JSONArray jsonArray = ( JSONArray ) json.get( "data" );
                        chatHistory = new ChatHistory( jsonArray );
                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                        chatHistory = null;
                    }
                }

                @Override
                public void onFailure( int statusCode, Header[] headers, byte[] res, Throwable error )
                {
                }

                @Override
                public void onFinish()
                {
                }
            }

                      );

        return chatHistory;
    }

    /**
     * Runs on the UI thread. A null result leaves App.chatHistory and all listeners untouched,
     * but the dialog is still cancelled.
     */
    protected void applyResult( ChatHistory result )
    {
        super.onPostExecute( result );

        if( loadingDialog.isShowing() )
        {
            loadingDialog.cancel();
        }

        if( result != null )
        {
            App.chatHistory = result;

            // The listener is cleared after it fires, so onComplete runs at most once per task.
            if( listener != null )
            {
                listener.onComplete( result );
                listener = null;
            }

            // refresh marks the adapter's data changed and then calls reload on the given
            // listener. When both listeners are set, the adapter is refreshed twice.
            if( userReloadListener != null )
            {
                if( App.conversationRecycleAdapter != null )
                {
                    App.conversationRecycleAdapter.refresh( userReloadListener );
                }
            }

            if( adminReloadListener != null )
            {
                if( App.conversationRecycleAdapter != null )
                {
                    App.conversationRecycleAdapter.refresh( adminReloadListener );
                }
            }
        }
    }

    @Override
    protected void onPostExecute( ChatHistory result )
    {
        applyResult( result );
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Any error while building the dialog is swallowed, which leaves loadingDialog null.
        try
        {
            if( activity != null )
            {
                loadingDialog = new SweetAlertDialog( activity, SweetAlertDialog.PROGRESS_TYPE ).setTitleText( "Loading" );
                loadingDialog.setCancelable( false );
            }
        }

        catch( Exception e )
        {
        }
    }
}
