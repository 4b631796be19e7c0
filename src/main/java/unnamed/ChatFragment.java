/*
 * Runs a chat screen that shows a shared conversation list and lets the user send a text message,
 * a microphone voice clip, or a camera photo uploaded over HTTP. onCreateView binds the views.
 * onActivityCreated then wires the record, camera, send and list listeners, and either reuses the
 * adapter held in static App state or starts a LoadChatTask whose result comes back through
 * onComplete. Recording, the one-second timer and the send button cooperate through the
 * nextPressStarts and sendPending flags and the static audioFilePath. onPause releases the
 * recorder, player and timer and unregisters the fragment from App.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Implements three callbacks: onComplete binds loaded history to the list, onResult clears the
 * composer and refetches history, and reload refreshes the list when App calls its registered
 * listener.
 */
public class ChatFragment extends ManagedFragment implements ChatLoadListener, ResultCallback, Reloadable {

    private ImageButton cameraButton;
    private ImageButton recordButton;
    /**
     * Latest history fetch; replaced on each refetch and cancelled in onDestroy.
     */
    private LoadChatTask historyTask;
    private LinearLayoutManager layoutManager;
    private EditText messageInput;
    private RecyclerView messageList;
    private TextView timerText;
    private String logTag = "TalkView";
    /**
     * JPEG bytes of the last camera photo, set in onActivityResult and cleared after a successful
     * upload or in onResult.
     */
    private byte[] imageBytes;
    private SharedPreferences preferences;
    /**
     * Where the camera app writes the photo; saved in onSaveInstanceState so onActivityResult can
     * still read it if the activity was recreated while the camera was open.
     */
    private Uri imageUri;
    /**
     * Request code that onActivityResult compares against to pick out the camera result.
     */
    private int cameraRequestCode = 100;
    private FButton sendButton;
    private LinearLayout inputLayout;
    private View rootView;
    /**
     * Navigation index for this chat, -1 until setPosition or saved state sets it; used to look up
     * the label sent with image uploads and passed to both message senders.
     */
    private int position = -1;
    private String appPath = null;

    /* Audio */
    private boolean nextPressStarts;
    private Timer recordTimer;
    /**
     * Seconds shown on the timer label; counts 0 to 60 and rolls into elapsedMinutes at 60.
     */
    private int elapsedSeconds;
    private int elapsedMinutes;
    private static String AUDIO_TAG = "AudioRecordTest";
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    /**
     * Static, so every instance records to and reads from the same file; assigned in
     * onActivityCreated.
     */
    private static String audioFilePath;

    /**
     * Maps the flag to startRecording or stopRecording; callers pass nextPressStarts and flip it
     * afterwards.
     */
    private void toggleRecording(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Sets up a fresh MediaRecorder writing AAC in an MPEG-4 container to audioFilePath, swaps the
     * text input and camera button for the timer label, and starts both the recorder and the
     * timer.
     */
    private void startRecording() {
        // A new Timer each time, because stopRecording cancels the previous one and a cancelled
        // java.util.Timer cannot accept new tasks.
        recordTimer = new Timer();
        if (player != null && player.isPlaying())
        { //stop playback while recording
            player.stop();
            player.reset();
        }

        if (recorder != null) { //reset recording before starting
            recorder.stop();
            recorder.reset();
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(audioFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // 96 kbit/s AAC at 44.1 kHz; setMaxDuration makes the recorder stop itself after
        // maxDurationMs, the same minute the timer counts to.
        recorder.setAudioEncodingBitRate(96000);
        recorder.setAudioSamplingRate(44100);
        recorder.setMaxDuration(maxDurationMs);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(AUDIO_TAG, "prepare() failed");
        }
        timerText.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.GONE);
        messageInput.setVisibility(View.GONE);
        messageInput.setText("");
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        startTimer();

        try {
            // The record button shows a delete icon while recording; stopRecording puts the
            // recording icon back.
            recordButton.setImageResource(android.R.drawable.ic_delete);
            recorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            stopRecording();
        }
    }

    /**
     * Clip length limit in milliseconds: 60000 ms is one minute. startRecording reads it when
     * configuring the recorder.
     */
    int maxDurationMs = 60000;

    /**
     * Undoes startRecording: stops and releases the recorder, cancels the timer and shows the text
     * input and camera button again. stop() must stay inside the try, since it also throws when
     * recording never started or recorder is null.
     */
    private void stopRecording() {
        try {
            recordButton.setImageResource(R.drawable.recording);
            recorder.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (recorder != null)
            recorder.release();
        // Nulling it lets onPause and the next startRecording see that no recorder is live.
        recorder = null;
        // Relies on startRecording having run, since recordTimer is only created there.
        recordTimer.cancel();
        timerText.setVisibility(View.GONE);
        cameraButton.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.VISIBLE);
    }

    /**
     * True while a voice clip is being recorded; the send button checks it before looking at the
     * text field.
     */
    private boolean sendPending = false;

    @Override
    public void onResult() {
        messageInput.setText("");
        imageBytes = null;
        if (messageList.getAdapter() != null && App.conversationRecycleAdapter != null) {
            historyTask = new LoadChatTask(getActivity(), AppUtils.getAndroidId(getActivity()), App.channelName, this, null);
            historyTask.execute();
        }
    }


    /**
     * Sets the navigation index that onSaveInstanceState later stores under mPos.
     */
    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * Shows a plain dialog whose message is the translated display name of the navigation item at
     * the given position, in the language read from the context's own preferences; the position
     * parameter shadows the field.
     */
    public void showInfoDialog(final Activity context, int position) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.KEY), Context.MODE_PRIVATE);
        String displayName = App.contactRepository.getDisplayName(App.navigation.getItemId(position));
        new AlertDialog.Builder(context)
                .setTitle("Info")
                .setMessage(App.stringResolver.translate(AppUtils.getLanguage(preferences), displayName))
                .show();
    }

    @Override
    public void onComplete(Object result) {
        if (App.initDataStore()) {
            if (result != null) {
                String title = App.stringResolver.translate(AppUtils.getLanguage(preferences), App.contactRepository.getDisplayName(App.navigation.getItemId(App.talkItemIndex)));
                if (App.conversationRecycleAdapter == null) {
                    App.conversationRecycleAdapter = new TalkAdapter(getActivity(), App.apiBaseUrl, App.appCode, title, (int) (preferences.getInt("screenWidth", 720) * 0.48));
                }
                if (App.conversationRecycleAdapter != null) {
                    // Registers for App reloads; onPause removes the registration again.
                    App.setUserReloadListener(this);
                    layoutManager = new LinearLayoutManager(getActivity());
                    messageList.setLayoutManager(layoutManager);
                    messageList.setAdapter(App.conversationRecycleAdapter);
                    // Jumps to the newest message only when it is not already the last visible
                    // item.
                    if (layoutManager != null && layoutManager.findLastVisibleItemPosition() != messageList.getAdapter().getItemCount() - 1)
                        messageList.scrollToPosition(messageList.getAdapter().getItemCount() - 1);
                }
            }
        }
    }




    /**
     * Ticks start after 1 ms and repeat every 1000 ms, each posted to the UI thread because it
     * touches views and the recorder. From zero, tick 1 shows 0:00 / 1:00 and sets seconds to 1,
     * and tick 11 shows 0:10. On the tick where seconds reaches 60, the minute becomes 1, the
     * recorder and timer stop, and 1:00 / 1:00 is shown.
     */
    void startTimer() {
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // At sixty seconds the clip is ended here, alongside the recorder's
                            // own one-minute limit.
                            if (elapsedSeconds == 60) {
                                elapsedMinutes += 1;
                                elapsedSeconds = 0;
                                recorder.stop();
                                recordTimer.cancel();
                            }
                            // Pads seconds below 10 with a zero, so 5 shows as 0:05 rather than
                            // 0:5.
                            if (elapsedSeconds < 10)
                                timerText.setText(elapsedMinutes + ":" + "0" + elapsedSeconds + " / 1:00");
                            else
                                timerText.setText(elapsedMinutes + ":" + elapsedSeconds + " / 1:00");

                            elapsedSeconds = elapsedSeconds + 1;
                        } catch (Exception ex) {

                        }
                    }
                });

            }
        }, 1, 1000);

    }


    @Override
    public void reload() {
        if (messageList != null && messageList.getAdapter() != null) {
            messageList.getAdapter().notifyDataSetChanged();
            messageList.smoothScrollToPosition(messageList.getAdapter().getItemCount() - 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("mPos");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        if (App.talkItemIndex == position) {
            position = App.talkItemIndex;
        }

        // Each recording writes to the same audio.mp3 in the external cache directory, so a new
        // clip replaces the last one.
        audioFilePath = getActivity().getExternalCacheDir().getAbsolutePath();
        audioFilePath += "/audio.mp3";

        // the first click on the record button starts recording
        nextPressStarts = true;

        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AppUtils.hasAudioPermission(getActivity())) {
                    // While nextPressStarts is true, a click starts a recording and the flag flips to
                    // false. sendPending then stays true for as long as a recording is running,
                    // and the send button uses that flag to decide it has audio to send.
                    toggleRecording(nextPressStarts);
                    nextPressStarts = !nextPressStarts;
                    if (!nextPressStarts) {
                        sendPending = true;
                    } else {
                        sendPending = false;
                    }
                } else {
                                // Without audio permission the click only asks for permissions and
                                // leaves both flags as they were.
                                AppUtils.requestAllPermissions(getActivity());
                }
            }
        });
        // Nothing is being recorded when the screen is set up.
        sendPending = false;
        // The label comes from a translation key in the user's stored language; the colours come
        // from named theme entries.
        sendButton.setText(App.stringResolver.translate(AppUtils.getLanguage(preferences), "@cs_btn_send"));
        sendButton.setTypeface(App.appTypeface);
        sendButton.setTextColor(App.themeManager.getColor("Button_Pri_Font"));
        sendButton.setButtonColor(App.themeManager.getColor("Button_Pri"));
        sendButton.setShadowColor(App.themeManager.getColor("Button_Sdw"));
        sendButton.setShadowEnabled(true);
        sendButton.setShadowHeight(2);
        sendButton.setCornerRadius(12);
        cameraButton.setOnClickListener(new ThrottledClickListener() {
            // Checks run in order: the device has a camera, storage and camera permissions are
            // granted, and the network is online. Only when all pass is the capture intent fired;
            // a device without a camera gets no feedback.
            private void openCamera() {
                if (AppUtils.hasCamera(getActivity())) {
                    if (AppUtils.hasStorageAndCameraPermission(getActivity())) {
                        if (AppUtils.isOnline(getActivity())) {
                            Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Kept in the field because the camera writes the full image to this
                            // URI and onActivityResult reads it back from there.
                            imageUri = AppUtils.createImageUri(getActivity());
                            imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(imageIntent, cameraRequestCode);
                        } else {
                            AppUtils.showLoadingNoNetworkDialog(getActivity());
                        }
                    } else {
                        AppUtils.logEvent("no permission", "true");

                        // Re-requests only when a rationale is due for all three permissions.
                        // Otherwise, including when a permission was denied with "don't ask
                        // again", the user is offered the app's settings page.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                && (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                        ))) {
                            AppUtils.logEvent("no permission", "request again");
                            AppUtils.requestCameraPermissions(getActivity());

                        } else {
                            AppUtils.logEvent("no permission", "show explanation");
                            SweetAlertDialog warningDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                            warningDialog.setTitleText("Warning")
                                    .setContentText("Please switch on Camera and Storage Permission to use Camera").setCancelText("No").setConfirmText("Yes").showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.cancel();
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // A package URI for this app opens the settings screen
                                            // on its details page.
                                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                }
            }

            @Override
            public void onThrottledClick(View v) {
                openCamera();
            }
        });

        sendButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                // A recording is in progress. Stop it first so the file is complete. Setting
                // nextPressStarts back to true makes the next record click start a fresh clip.
                if(sendPending){
                    // Forcing false makes toggleRecording call stopRecording, which finishes the
                    // file before it is read below.
                    nextPressStarts = false;
                    toggleRecording(nextPressStarts);
                    nextPressStarts = true;
                    // Returns sendPending to false, so the next send looks at the text field
                    // again.
                    sendPending = !sendPending;
                    recordButton.setImageResource(R.drawable.recording);

                    try {
                        // Reads the whole clip into memory; the array sized by available() is
                        // replaced by the result of readStreamBytes.
                        InputStream audioStream = getActivity().getContentResolver().openInputStream(Uri.fromFile(new File(audioFilePath)));
                        byte[] audioBytes = new byte[audioStream.available()];
                        audioBytes = AppUtils.readStreamBytes(audioStream);
                        // Constructing VoiceMessageSender with the activity, this fragment,
                        // preferences, the audio bytes, position and appPath is the only send step
                        // here.
                        new VoiceMessageSender(getActivity(), ChatFragment.this, preferences, audioBytes, position, appPath);
                        timerText.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }else if (!messageInput.getText().toString().matches("")) { //text message
                    String message = messageInput.getText().toString();
                    new ChatMessageSender(getActivity(), ChatFragment.this, preferences, message, position, appPath);
                }else {
                    // With neither audio nor text, only a translated warning toast is shown.
                    Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(preferences), "@cs_toast_warn"),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Touching the list hides the keyboard; returning false leaves the touch to the list so it
        // still scrolls.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        // An existing shared adapter is reused. Otherwise chat history is fetched, and its result
        // arrives through onComplete.
        if (App.chatHistory != null && App.conversationRecycleAdapter != null)
            onComplete(App.conversationRecycleAdapter);
        else {
            historyTask = new LoadChatTask(getActivity(), this, AppUtils.getAndroidId(getActivity()), App.channelName);
            historyTask.execute();
            // Logs that no cached adapter existed and a fresh load was started.
            AppUtils.logEvent("getReformabitTalkHistoryAdapter", "IS NULL");
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            // The URI is turned into a path first, and that path is what loadRotatedBitmap
            // receives.
            Bitmap selectedBitmap = AppUtils.loadRotatedBitmap(getActivity(), AppUtils.getRealPathFromUri(getActivity(), imageUri));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            imageBytes = stream.toByteArray();

            if (AppUtils.isOnline(getActivity())) {
                AppUtils.logEvent("Camera", "Camera");
                RequestParams params = new RequestParams();
                ByteArrayInputStream imageStream;

                // A stored member id selects the logged-in form, where loginType, loginId and
                // videoId carry the user and chat label. Without it, the label goes in
                // NavigationName and no login fields are sent. Both forms send the fixed text
                // [Image] and this device's id as uuid.
                if (preferences.getString("Member_id", null) != null) {
                    params.put("loginType", "FB");
                    params.put("OrderCurrency", "HKD");
                    params.put("videoId", App.navigation.getLabel(position));
                    params.put("MessageEditText", "[Image]");
                    params.put("OrderEditText", "");
                    params.put("OrderAmountEditText", "");
                    params.put("PhoneEditText", "");
                    params.put("NameEditText", "");
                    params.put("uuid", AppUtils.getAndroidId(getActivity()));
                    params.put("loginId", preferences.getString("Member_id", "000000"));
                    imageStream = new ByteArrayInputStream(imageBytes);
                } else {
                    params.put("OrderCurrency", "HKD");
                    params.put("NavigationName", App.navigation.getLabel(position));
                    params.put("MessageEditText", "[Image]");
                    params.put("OrderEditText", "");
                    params.put("OrderAmountEditText", "");
                    params.put("PhoneEditText", "");
                    params.put("NameEditText", "");
                    params.put("uuid", AppUtils.getAndroidId(getActivity()));

                    imageStream = new ByteArrayInputStream(imageBytes);
                }

                // Attached as the multipart file part image with the filename inbound.jpg.
                params.put("image", imageStream, "inbound.jpg");
                // The ":app_id" placeholder in the query is replaced by App.appCode.
                String url = App.apiBaseUrl + "?action=addChat&appId=:app_id";
                // With an appCode of abc, the URL ends in ?action=addChat&appId=abc.
                url = url.replace(":app_id", App.appCode);
                AsyncHttpClient client = new AsyncHttpClient();
                client.post(url, params, new AsyncHttpResponseHandler() {
                    // Created in onStart, which the client calls before the request, and closed in
                    // onSuccess or onFailure.
                    LoadingDialog loadingDialog;

                    @Override
                    public void onRetry(int retryCount) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(preferences), "@cs_toast_success"), Toast.LENGTH_LONG).show();
                        // Clears the photo, then refetches the history so the new image appears in
                        // the list.
                        imageBytes = null;
                        if (loadingDialog.isShowing())
                            loadingDialog.cancel();
                        if (messageList.getAdapter() != null && App.conversationRecycleAdapter != null) {
                            historyTask = new LoadChatTask(getActivity(), AppUtils.getAndroidId(getActivity()), App.channelName, ChatFragment.this, null);
                            historyTask.execute();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        // On failure imageBytes is kept and nothing is refetched.
                        Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(preferences), "@cs_toast_fail"), Toast.LENGTH_LONG).show();
                        if (loadingDialog.isShowing())
                            loadingDialog.cancel();
                    }

                    @Override
                    public void onStart() {
                        loadingDialog = new LoadingDialog(getActivity(), "talkdialog", App.themeManager);
                        if (!loadingDialog.isShowing())
                            loadingDialog.show();
                    }
                });
            } else {
                // Offline, the photo has been encoded but is not sent, and imageBytes stays set.
                NoNetworkDialog.showNoNetworkDialog(getActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ADJUST_PAN shifts the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        rootView = inflater.inflate(R.layout.talk_list, container, false);
        inputLayout = rootView.findViewById(R.id.RelativeLayout1);
        messageList = rootView.findViewById(R.id.RecycleList);
        messageInput = rootView.findViewById(R.id.EditText);
        recordButton = rootView.findViewById(R.id.recordImage);
        timerText = rootView.findViewById(R.id.talkProgressBar);
        cameraButton = rootView.findViewById(R.id.feedImage);
        sendButton = rootView.findViewById(R.id.submitButton);
        // Asks for every permission the app uses as soon as the view is built.
        AppUtils.requestAllPermissions(getActivity());
        switch (AppUtils.getAppId(getActivity())) {
            case "org.example.storefront":
            default:
                break;

        }
        // The record button and timer label start hidden; startRecording shows the timer and
        // stopRecording hides it again.
        recordButton.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (historyTask != null) {
            historyTask.cancel(true);
            historyTask = null;
        }
        App.getRefWatcher(getActivity()).watch(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logEvent(logTag, "onPause");
        if(recorder != null) {
            // stop() throws when the timer already stopped the recorder at one minute.
            try {
                recorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if(recordTimer != null){
            recordTimer.cancel();
        }
        // rootView is set in onCreateView, so its window token is available here.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        // The shared adapter's player is released and the fragment is unregistered from App,
        // matching setUserReloadListener(this) in onResume.
        if (App.conversationRecycleAdapter != null) {
            App.conversationRecycleAdapter.releasePlayer();
            App.setUserReloadListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logEvent(logTag, "onResume");

        // Clears notification counters and posted notifications only when either counter is
        // non-zero.
        if (MyFirebaseMessagingService.notificationId != 0 || NotificationReceiver.badgeCount != 0) {
            MyFirebaseMessagingService.resetNotificationCounters(getActivity().getApplicationContext());
            MyFirebaseMessagingService.cancelAllNotifications(getActivity());
        }

        // Registers only when the shared adapter exists; otherwise onComplete registers once it
        // creates one.
        if (App.conversationRecycleAdapter != null)
            App.setUserReloadListener(this);

        // layoutManager is set only in onComplete, so this check skips scrolling before the list
        // is bound.
        if (layoutManager != null && layoutManager.findLastVisibleItemPosition() != messageList.getAdapter().getItemCount() - 1)
            messageList.scrollToPosition(messageList.getAdapter().getItemCount() - 1);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mPos", position);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(logTag, "onStart");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        AppUtils.logEvent(logTag, "onViewStateRestored");
    }
}
