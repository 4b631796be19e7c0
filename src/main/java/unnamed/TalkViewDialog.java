/*
 * Chat dialog anchored to the bottom of the screen. It shows the shared
 * App.conversationRecycleAdapter and sends three kinds of message: text through ChatMessageSender,
 * a voice clip through VoiceMessageSender, and a camera photo through a multipart POST built here.
 * The record button flips nextPressStarts and sendPending, and the submit button reads sendPending
 * to decide whether to send the recording or the typed text. After a send, onResult or the upload
 * success handler clears the input and runs LoadChatTask to refresh the history. While resumed,
 * the dialog is App's admin reload listener, so reload() can redraw the list and scroll to the
 * newest message.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.app.ActivityCompat;

import com.zenbetix.como.library.App;
import com.dralevan.utility.firebase.MyFirebaseMessagingService;
import com.dralevan.utility.firebase.NotificationReceiver;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import info.hoang8f.widget.FButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class TalkViewDialog extends DialogFragment implements ResultCallback, Reloadable{
    private RecyclerView recyclerView;
    private FButton submitButton;
    private ImageButton feedImageButton,recordButton;
    private EditText messageEditText;
    private TextView titleView,progressText;
    private LoadChatTask historyTask;
    private LinearLayoutManager layoutManager;
    /**
     * JPEG bytes of the last photo taken, cleared after a successful upload or in onResult.
     */
    private byte[] imageBytes;
    private String appPath = null;
    /**
     * File the camera app writes the photo to; it is kept across recreation through
     * onSaveInstanceState.
     */
    private Uri cameraImageUri;
    private SharedPreferences preferences;
    /**
     * Request code matched in onActivityResult to tell the camera result apart.
     */
    private int cameraRequestCode = 100;
    private LinearLayout menuLayout;
    private int position = -1;

    /**
     * Set in onActivityCreated to the external cache directory plus "/audio.mp3", so every take
     * overwrites the same file.
     */
    private static String audioFilePath;

    private MediaRecorder recorder = null;

    private MediaPlayer player = null;

    /**
     * Minute and second counters shown in progressText; they are updated only from the timer's
     * UI-thread runnable.
     */
    private int elapsedMinutes;
    private int elapsedSeconds;
    private Timer timer;
    /**
     * True when the next record press should start a take, false when it should stop one.
     */
    private boolean nextPressStarts;
    /**
     * True while a take is running, which makes submit send the recording instead of the text.
     */
    private boolean sendPending = false;
    /**
     * 60000 ms is 60 s, matching the " / 1:00" shown by the timer label.
     */
    int maxDurationMs = 60000;
    private static String TAG = "AudioRecordTest";

    private void toggleRecording(boolean start){
        if(start){
            startRecording();
        }
        else{
            stopRecording();
        }
    }

    /**
     * A fresh Timer is made for each take because a java.util.Timer cannot schedule again once
     * cancelled, which stopRecording does. Any playback or earlier recorder is stopped first so
     * the microphone and output file are free.
     */
    private void startRecording(){
        // initialize private timer
        this.timer = new Timer();
        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
        }
        if (recorder != null) {
           recorder.stop();
            recorder.reset();
        }
        // initialize media recorder
        recorder = new MediaRecorder();
        // MediaRecorder needs the source and output format set before the output file and encoder,
        // so this order must be kept.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(audioFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // AAC at 96 kbit/s and 44.1 kHz.
        recorder.setAudioEncodingBitRate(96000);
        recorder.setAudioSamplingRate(44100);
        recorder.setMaxDuration(maxDurationMs);
        // A failed prepare is only logged; start() below then throws, and the catch ends the take
        // through stopRecording.
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        // show the timer text
        progressText.setVisibility(View.VISIBLE);
        // The camera button and text box are hidden and the text is cleared, so a text message
        // cannot be sent alongside the recording.
        feedImageButton.setVisibility(View.GONE);
        messageEditText.setVisibility(View.GONE);
        messageEditText.setText("");
        elapsedMinutes=0;
        elapsedSeconds = 0;
        startTimer();
        try{
            // While recording, the record button shows the delete icon; stopRecording restores the
            // recording icon.
            recordButton.setImageResource(android.R.drawable.ic_delete);
            recorder.start();
        }
        catch (Exception e){
            e.printStackTrace();
            stopRecording();
        }
    }
    /**
     * stop() throws if the recorder has no usable data; that is caught, so release, timer cancel
     * and restoring the inputs still run. The timer must already exist, which holds once
     * startRecording has run.
     */
    private void stopRecording(){
        try {
            recordButton.setImageResource(R.drawable.recording);
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != recorder) {
            recorder.release();
        }
        recorder = null;
        // cancel the private timer
        timer.cancel();
        // hide the timer text
        progressText.setVisibility(View.GONE);
        feedImageButton.setVisibility(View.VISIBLE);
        messageEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Called back by the senders that receive this dialog. The history is reloaded only while the
     * list is attached to the shared adapter.
     */
    @Override
    public void onResult() {
        messageEditText.setText("");
        imageBytes = null;
        if( recyclerView.getAdapter() != null && App.conversationRecycleAdapter != null ) {
            historyTask = new LoadChatTask(getActivity(), AppUtils.getAndroidId(getActivity()), App.channelName,null,this);
            historyTask.execute();
        }
    }
    /**
     * The first tick comes after 1 ms and then one every 1000 ms; each is posted to the UI thread
     * because views may only change there. For example, with elapsedSeconds 7 the label reads
     * "0:07 / 1:00" and the counter becomes 8. When elapsedSeconds reaches 60, the minute becomes
     * 1, the recorder and timer stop, and the label shows "1:00 / 1:00". Exceptions inside the
     * tick are swallowed.
     */
    void startTimer() {
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (elapsedSeconds == 60) {
                                elapsedMinutes++;
                                elapsedSeconds = 0;
                                recorder.stop();
                                timer.cancel();
                            }

                            if (elapsedSeconds < 10) {
                                progressText.setText(elapsedMinutes + ":0" + elapsedSeconds+" / 1:00");
                            }
                            else {
                                progressText.setText(elapsedMinutes + ":" + elapsedSeconds+" / 1:00");
                            }
                            elapsedSeconds++;
                        }
                        catch (Exception e){
                        }

                    }


                });
            }

        }, 1, 1000);
    }

    /**
     * Runs when App's reload listener fires; it redraws the list and scrolls to its last item.
     */
    @Override
    public void reload() {
        if( recyclerView != null && recyclerView.getAdapter() != null ){
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        }
    }

    /**
     * Listeners and colours are set here, so the views bound in onCreateView and the preferences
     * loaded there must already exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        titleView.setText(App.talkTitle);
        // the chat's navigation position
        position = App.talkItemIndex;

        // The path is resolved once per dialog and used by both the recorder and the voice upload.
        audioFilePath = getActivity().getExternalCacheDir().getAbsolutePath();
        audioFilePath += "/audio.mp3";

        nextPressStarts=true;
        recordButton.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // Without microphone permission, a press only asks for permissions and leaves the
                // recording state unchanged.
                if(AppUtils.hasAudioPermission(getActivity())){
                    // Toggle first, then flip, so the pre-press state is what gets passed.
                    // sendPending is true after a start press and false after a stop press,
                    // so a take ended with the delete icon is never sent.
                    toggleRecording(nextPressStarts);
                    nextPressStarts = !nextPressStarts;
                    if(nextPressStarts == false)
                    {
                        sendPending = true;
                    }
                    else
                    {
                        sendPending = false;
                    }
                }
                else{
                    AppUtils.requestAllPermissions(getActivity());
                }
            }
        });
        // A new dialog always starts with submit sending text.
        sendPending = false;
        // The label is looked up by the language stored in preferences.
        submitButton.setText(
                App.stringResolver.translate(
                        AppUtils.getLanguage(preferences),
                        "@cs_btn_send"
                )
        );
        submitButton.setTypeface( App.appTypeface );
        submitButton.setTextColor( App.themeManager.getColor("Button_Pri_Font") );
        submitButton.setButtonColor( App.themeManager.getColor("Button_Pri") );
        submitButton.setShadowColor( App.themeManager.getColor("Button_Sdw") );
        submitButton.setShadowEnabled(true);
        submitButton.setShadowHeight(2);
        submitButton.setCornerRadius(12);

        feedImageButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                launchCamera();
            }

            // Checks the camera hardware, then camera and storage permissions, then the network,
            // in that order, before starting the capture.
            private void launchCamera() {
                if (AppUtils.hasCamera(getActivity()))
                {
                    if( AppUtils.hasStorageAndCameraPermission(getActivity())){
                        if( AppUtils.isOnline(getActivity())) {
                            // The camera writes the full-size photo to cameraImageUri; the result
                            // returns to onActivityResult under cameraRequestCode.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraImageUri = AppUtils.createImageUri(getActivity());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);
                            startActivityForResult(intent, cameraRequestCode);
                        }
                        else{
                            AppUtils.showLoadingNoNetworkDialog(getActivity());
                        }
                    }
                    else{
                        AppUtils.logEvent("no permission","true");
                        // The rationale check returns false when the user has not been asked yet
                        // or chose not to be asked again. Only when it is true for all three
                        // permissions is the request repeated; otherwise a dialog offers to open
                        // this app's settings page.
                        if ( ActivityCompat.shouldShowRequestPermissionRationale( getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE ) && ActivityCompat.shouldShowRequestPermissionRationale( getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE ) && ActivityCompat.shouldShowRequestPermissionRationale( getActivity(),
                                Manifest.permission.CAMERA ))
                        {
                            AppUtils.logEvent("no permission","request again");
                            AppUtils.requestCameraPermissions(getActivity());
                        }
                        else{
                            AppUtils.logEvent("no permission","show explanation");
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText( "Warning" )
                                    .setContentText("Please switch on Camera and Storage Permission to use Camera")
                                    .setCancelText("No")
                                    .setConfirmText("Yes")
                                    .showCancelButton( true )
                                    .setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.cancel();
                                            Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData( Uri.fromParts( "package", getActivity().getPackageName(), null) );
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }

                    }
                }
            }
        });

        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Stopping here goes through toggleRecording(false), then the flags are reset so
                // the next record press starts a new take and the next submit sends text.
                if(sendPending){
                    nextPressStarts=false;
                    toggleRecording(nextPressStarts);
                    nextPressStarts=true;
                    sendPending = !sendPending;
                    recordButton.setImageResource(R.drawable.recording);
                    try {
                        // convert the audio to byte
                        InputStream audioStream = getActivity().getContentResolver().openInputStream(Uri.fromFile(new File(audioFilePath)));
                        // The array sized by available() is replaced at once by the bytes
                        // readStreamBytes returns, so the whole file ends up in memory.
                        byte[] audioBytes = new byte[audioStream.available()];
                        audioBytes = AppUtils.readStreamBytes(audioStream);
                        // Only the constructor is called; the dialog is passed in as the callback
                        // that leads to onResult.
                        new VoiceMessageSender(
                                getActivity(),
                                TalkViewDialog.this,
                                preferences,
                                audioBytes,
                                position,
                                appPath
                        );
                        progressText.setVisibility(View.GONE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                else{
                    // matches("") is true only for an empty string, so any text, even a single
                    // space, is sent; empty input shows the warning toast.
                    if(!messageEditText.getText().toString().matches("")){
                        String message = messageEditText.getText().toString();
                        new ChatMessageSender(
                                getActivity(),
                                TalkViewDialog.this,
                                preferences,
                                message,
                                position,
                                appPath
                        );
                    }
                    else{
                        Toast.makeText(
                                getActivity(),
                                App.stringResolver.translate(
                                        AppUtils.getLanguage(preferences),
                                        "@cs_toast_warn"
                                ),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        titleView.setBackgroundColor( App.themeManager.getColor("Header") ) ;
        titleView.setTextColor( App.themeManager.getColor("Header_Font") ) ;

        // Touching the list hides the keyboard. Returning false leaves the touch to the
        // RecyclerView, so scrolling still works.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
        // Without the shared adapter there is nothing to show, so the dialog closes itself.
        if( App.conversationRecycleAdapter != null ) {
            App.stringResolver.translate( AppUtils.getLanguage( preferences ), App.contactRepository.getDisplayName( App.navigation.getItemId( App.talkItemIndex ) ) );
            App.setAdminReloadListener(this);
            layoutManager = new LinearLayoutManager( getActivity() );
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter( App.conversationRecycleAdapter );
        }
        else{
            dismiss();
            AppUtils.logEvent("getExampleTalkHistoryAdapter","IS NULL");
        }

    }

    /**
     * Only a successful camera result is handled. The photo is loaded from its real path with
     * rotation applied and re-encoded as JPEG at quality 100.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            Bitmap uncompressedBitmap = AppUtils.loadRotatedBitmap( getActivity(), AppUtils.getRealPathFromUri( getActivity(), cameraImageUri) );
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            uncompressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            imageBytes = stream.toByteArray();
            if( AppUtils.isOnline(getActivity())) {
                AppUtils.logEvent( "Camera", "Camera" );
                RequestParams params = new RequestParams();
                ByteArrayInputStream imageStream;

                // With a stored Member_id, the login fields and videoId are sent; otherwise the
                // navigation label goes as NavigationName. The "000000" fallback is not reached
                // because the key was just checked.
                if(preferences.getString("Member_id", null) != null)
                {
                    params.put( "loginType", "FB" );
                    params.put( "OrderCurrency", "HKD" );
                    params.put( "videoId", App.navigation.getLabel( position ) );

                    params.put( "MessageEditText", "[Image]" );
                    params.put( "OrderEditText", "" );
                    params.put( "OrderAmountEditText", "" );
                    params.put( "PhoneEditText", "" );
                    params.put( "NameEditText", "" );
                    params.put( "uuid", AppUtils.getAndroidId(getActivity()));
                    params.put("loginId", preferences.getString("Member_id", "000000"));

                imageStream = new ByteArrayInputStream( imageBytes );
                }
                else
                {
                    params.put( "OrderCurrency", "HKD" );
                    params.put( "NavigationName", App.navigation.getLabel( position ) );
                    params.put( "MessageEditText", "[Image]" );
                    params.put( "OrderEditText", "" );
                    params.put( "OrderAmountEditText", "" );
                    params.put( "PhoneEditText", "" );
                    params.put( "NameEditText", "" );
                    params.put( "uuid", AppUtils.getAndroidId(getActivity()) );

                    imageStream = new ByteArrayInputStream( imageBytes );
                }



                // The photo goes up as a multipart file part named "inbound.jpg".
                params.put( "image", imageStream, "inbound.jpg" );
                // The ":app_id" placeholder is replaced with App.appCode; for example, app code "42"
                // gives "<baseUrl>?action=addChat&appId=42".
                String url = ( App.apiBaseUrl + "?action=addChat&appId=:app_id" ).replace( ":app_id",  App.appCode );

                AsyncHttpClient client = new AsyncHttpClient();
                client.post( url, params, new AsyncHttpResponseHandler() {

                    // Created in onStart and closed by both onSuccess and onFailure.
                    LoadingDialog loadingDialog;

                    @Override
                    public void onStart() {
                        loadingDialog = new LoadingDialog( getActivity(), "talkdialog", App.themeManager );
                        if( !loadingDialog.isShowing() ){
                            loadingDialog.show();
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Toast.makeText(
                                getActivity(),
                                App.stringResolver.translate(
                                        AppUtils.getLanguage(preferences),
                                        "@cs_toast_success"
                                ),
                                Toast.LENGTH_LONG).show();
                        // Success mirrors onResult: it drops the photo bytes and reloads the
                        // history if the shared adapter is attached.
                        imageBytes = null;
                        if( loadingDialog.isShowing() ){
                            loadingDialog.cancel();
                        }
                        if( recyclerView.getAdapter() != null && App.conversationRecycleAdapter != null ) {
                            historyTask = new LoadChatTask(getActivity(), AppUtils.getAndroidId(getActivity()), App.channelName, null, TalkViewDialog.this);
                            historyTask.execute();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Toast.makeText(
                                getActivity(),
                                App.stringResolver.translate(
                                        AppUtils.getLanguage(preferences),
                                        "@cs_toast_fail"
                                ),
                                Toast.LENGTH_LONG).show();
                        if( loadingDialog.isShowing() ){
                            loadingDialog.cancel();
                        }
                    }
                });
            } else {
                NoNetworkDialog.showNoNetworkDialog(getActivity());
            }
        }
    }



    /**
     * A cancel, such as a touch outside, only hides the dialog window; the fragment and its state
     * stay.
     */
    @Override
    public void onCancel( DialogInterface dialog ) {

        if( getDialog().isShowing() ){
            getDialog().hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // A photo taken while the activity was recreated is read from the URI saved before.
        if( savedInstanceState != null ) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    /**
     * Preferences are first loaded here, and later steps read them. requestFeature must run before
     * the dialog's content is set, which happens after this method returns.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        preferences = getActivity().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );

        View v = inflater.inflate( R.layout.talk_list_dialog, container, false);
        // Clearing these window flags lets the EditText take focus and bring up the keyboard.
        getDialog().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        );
        getDialog().getWindow().setGravity( Gravity.BOTTOM );
        getDialog().getWindow().setWindowAnimations( R.style.DialogAnimation );
        getDialog().setCanceledOnTouchOutside( true );

        titleView = v.findViewById(R.id.title);
        recyclerView = v.findViewById( R.id.RecycleList );
        messageEditText = v.findViewById(R.id.EditText);
        feedImageButton = v.findViewById(R.id.feedImage);
        submitButton = v.findViewById(R.id.submitButton);
        recordButton = v.findViewById(R.id.recordImage);
        progressText = v.findViewById(R.id.talkProgressBar);
        menuLayout = v.findViewById(R.id.menu_title);
        // Permissions are requested each time the view is created, before any button needs them.
        AppUtils.requestAllPermissions(getActivity());

        switch ( AppUtils.getAppId(getActivity()) ){

            case "com.example.store.app":
            {
                break;
            }
        }
        // The record button and timer label start hidden.
        recordButton.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Cancels a history load still running so it does not outlive the dialog.
        if( historyTask != null ) {
            historyTask.cancel(true);
            historyTask = null;
        }
        // A take still running when the dialog closes is stopped, and its recorder and timer freed.
        if( recorder != null ) {
            stopRecording();
        }

    }

    /**
     * Unregistering here means reload() is not called while the dialog is paused; onResume
     * registers it again.
     */
    @Override
    public void onPause() {

        super.onPause();
        App.setAdminReloadListener( null );

    }

    @Override
    public void onResume() {

        super.onResume();
        // Notification counters and shown notifications are cleared when either counter is
        // non-zero, since the chat is now open.
        if(
                MyFirebaseMessagingService.notificationId != 0
                        ||
                        NotificationReceiver.badgeCount != 0
                ) {
            MyFirebaseMessagingService.resetNotificationCounters(getActivity().getApplicationContext());
            MyFirebaseMessagingService.cancelAllNotifications(getActivity());
        }
        if( App.conversationRecycleAdapter != null ) {
            App.setAdminReloadListener( this );
        }

        // layoutManager is set only together with the adapter, so the adapter is non-null here;
        // the list scrolls only when the last item is not already visible.
        if( layoutManager != null ){
            if( layoutManager.findLastVisibleItemPosition() != recyclerView.getAdapter().getItemCount() - 1 ){
                recyclerView.scrollToPosition( recyclerView.getAdapter().getItemCount() - 1 );
            }
        }
        AppUtils.logEvent("TalkViewDialog","onResume");
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // The window is sized from screen dimensions stored in preferences; with the 720 default,
        // the width is (int)(720 × 0.99) = 712.
        params.width = (int)( preferences.getInt("screenWidth", 720 ) * 0.99);
        params.height = (int)( preferences.getInt("screenHeight", 1280 ) * 0.7);
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onStart() {
        super.onStart();

    }


}
