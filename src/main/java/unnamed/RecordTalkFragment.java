/*
 * A chat screen that sends either a typed message or a recorded voice clip for one chat, then
 * refreshes the shared history list. The record button alternates between startRecording and
 * stopRecording. The fields recordToggle and pendingSend track whether a clip is in progress, and
 * the submit button reads them to choose which post to make. Each post goes to the addChat action
 * through AsyncHttpClient. On success a RefreshTask refreshes App.historyAdapter off the main
 * thread and scrolls to the newest entry. setChatParams has to run before the view is set up,
 * because setupRecycler and both posts use chatId and appId.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;
import com.dralevan.SecondStage.MainActivity;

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
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 * Implements Reloadable so App can call reload while setupRecycler has this fragment registered as
 * its listener; onStop unregisters it.
 */
public class RecordTalkFragment extends Fragment implements Reloadable
{
   private static String logTag = "AudioRecordTest";
   private SweetAlertDialog loadingDialog;
   private RecyclerView recyclerView;
   private RefreshTask refreshTask;
   private String chatId;
   private String appId;
   
   /**
    * Static so getAudioFilePath can return it without an instance. onViewCreated sets it to
    * audio.mp3 in the app's external cache dir, and every recording writes to this one path.
    */
   private static String audioFilePath;
   private ImageButton recordButton;
   private FButton submitButton;
   private EditText messageInput;
   private Timer timer;
   private TextView progressText;
   /**
    * Clock shown while recording. startTimer advances it once per tick, and startRecording resets
    * it to 0:00.
    */
   private int elapsedMinutes;
   private int elapsedSeconds;
   private MediaRecorder recorder = null;
   private MediaPlayer player = null;
   /**
    * Counts the extra attempts made by loadAdapterWithRetry; onCreateView resets it to zero.
    */
   private int retryCount;
   /**
    * True when the next record-button click should start a recording, false while one is running.
    */
   private boolean recordToggle;
   /**
    * True while a clip has been started but not yet sent; the submit button then posts audio
    * instead of text.
    */
   private boolean pendingSend;
   private static int recordLimit = 200;
   private void toggleRecording(boolean start) {
      if (start) {
         startRecording();
      } else {
         stopRecording();
      }
      
   }
   static String getAudioFilePath() {
      return audioFilePath;
   }
   /**
    * Cap passed to MediaRecorder.setMaxDuration: 60000 ms is one minute, matching the "/ 1:00"
    * that startTimer draws.
    */
   int maxDurationMs = 60000;
   
   private void startRecording() {
      // A new Timer is needed on every start because stopRecording cancels the old one, and a
      // cancelled Timer cannot schedule again. Any playing clip and any existing recorder are
      // stopped before a new MediaRecorder is built.
      timer = new Timer();
      if (player!=null && player.isPlaying()) {
         player.stop();
         player.reset();
      }
      if (recorder != null) {
         recorder.stop();
         recorder.reset();
      }
   
      // MediaRecorder requires this call order: source before output format, format before encoder
      // and output file, all of them before prepare, and prepare before start. A different order
      // makes the calls throw. The settings give 44.1 kHz AAC at 96 kbps in an MPEG-4 container.
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setOutputFile(audioFilePath);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioEncodingBitRate(96000);
      recorder.setAudioSamplingRate(44100);
      recorder.setMaxDuration(maxDurationMs);
      
      // A failed prepare is only logged; the later start then throws and is caught below.
      try {
         recorder.prepare();
      } catch (IOException e) {
         Log.e(logTag, "prepare() failed");
      }
      
      // Swaps the text field for the progress text and clears any typed message, so a voice clip
      // and text are never sent together.
      progressText.setVisibility(View.VISIBLE);
      messageInput.setVisibility(View.GONE);
      messageInput.setText("");
      elapsedMinutes=0;
      elapsedSeconds=0;
      startTimer();
      
      // If start fails, stopRecording restores the icon, timer and views as though no recording
      // had begun.
      try {
         recordButton.setImageResource(android.R.drawable.ic_delete);
         recorder.start();
      } catch (Exception e) {
         e.printStackTrace();
         stopRecording();
      }
   }
   
   /**
    * The icon is reset before stop so the button looks idle even when stop throws, which
    * MediaRecorder does if it was not started or recorded no data. Release runs whatever stop
    * does, and the reference is cleared so startRecording and onStop see no live recorder.
    */
   private void stopRecording() {
      try {
         recordButton.setImageResource(R.drawable.recording);
         recorder.stop();
      } catch (Exception e) {
         e.printStackTrace();
      }
         if (recorder !=null) {
            recorder.release();
         }
         recorder = null;
      // Cancels the ticking started in startTimer, hides the progress text and brings the text
      // field back.
      timer.cancel();
   
      progressText.setVisibility(View.GONE);
      messageInput.setVisibility(View.VISIBLE);
   }
   
   /**
    * Asks MainActivity to load the talk history. If App.historyAdapter is still null afterwards,
    * the method calls itself again, and retryCount caps this at three retries, so at most four
    * loads per view. Nothing happens when the host activity is not MainActivity.
    */
   private void loadAdapterWithRetry() {
   
      try {
         if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).loadTalkHistory(true);
            if (App.historyAdapter != null) {
               setupRecycler();
            } else if(retryCount < 3) {
               retryCount++;
               loadAdapterWithRetry();
            }
         
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Narrows the shared adapter to this chat and registers this fragment for reloads. stackFromEnd
    * anchors the list at the bottom, so the newest messages are on screen. The adapter is attached
    * only when its items list exists.
    */
   private void setupRecycler() {
      App.historyAdapter.applyFilter(chatId);
      App.setUserReloadListener(this);
      LinearLayoutManager layoutManager =  new LinearLayoutManager(getActivity());
      layoutManager.setStackFromEnd(true);
      recyclerView.setLayoutManager(layoutManager);
      if (App.historyAdapter.items!=null) {
         AppUtils.logEvent("gv set", "gv set");
         recyclerView.setAdapter(App.historyAdapter);
      }
   }
   
   /**
    * Ticks on the UI thread every 1000 ms after a 1 ms delay and draws the elapsed time as m:ss
    * against a one-minute limit. Seconds below ten get a leading zero, so 7 seconds shows "0:07 /
    * 1:00". On the tick where elapsedSeconds reaches 60, minutes become 1 and seconds 0, the
    * recorder is stopped and the timer cancelled, so the last text drawn is "1:00 / 1:00". Any
    * exception inside the tick is swallowed.
    */
   void startTimer() {
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  try {
                  
                     if (elapsedSeconds == 60) {
                        elapsedMinutes++;
                        elapsedSeconds = 0;
                        recorder.stop();
                        timer.cancel();
                     }
                  
                     if(elapsedSeconds < 10) {
                        progressText.setText(elapsedMinutes + ":0" + elapsedSeconds + " / 1:00");
                     } else {
                        progressText.setText(elapsedMinutes + ":" + elapsedSeconds + " / 1:00");
                     }
                  
                     elapsedSeconds++;
                  }catch(Exception e) {}
               }
            });
         }
      }, 1, 1000);
   }
   
   /**
    * Must be called before onActivityCreated. chatId filters the history, and together with appId
    * it builds every post.
    */
   public void setChatParams(String chatId, String appId) {
      this.chatId = chatId;
      this.appId = appId;
   
   }
   
   /**
    * Copies the stream into a byte array 1024 bytes at a time until read returns -1; an empty
    * stream yields an empty array. The input stream is left open for the caller.
    */
   public byte[] readStream(InputStream is) throws IOException
   {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int len = 0;
   
      while ( len != -1 ) {
         len = is.read(buffer);
      
         if ( len != -1 )
            outputStream.write(buffer, 0, len);
      }
   
      outputStream.close();
      return outputStream.toByteArray();
   }
   
   /**
    * Called through Reloadable after a refresh; scrolls to the last item so the newest message is
    * visible.
    */
   @Override public void reload() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() != null)
            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
      }
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   { // on activity created
      
      super.onActivityCreated(savedInstanceState);
      // Uses the shared adapter at once if it exists; otherwise goes through loadAdapterWithRetry.
      if (App.historyAdapter!=null)
      {
         setupRecycler();
      } else {
         AppUtils.logEvent("getFitappTalkHistoryAdapter", "IS NULL");
         loadAdapterWithRetry();
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   { // on Fragment created
      super.onCreate(savedInstanceState);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {   // inflate the view
      View v = inflater.inflate(R.layout.reformabit_fragment_talk, container, false);
      retryCount = 0;
      recyclerView = v.findViewById(R.id.RecycleList);
      // Touching the list hides the soft keyboard. Returning false passes the touch on to the
      // RecyclerView so it still scrolls.
      recyclerView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
         
            return false;
         }
      });
      messageInput = v.findViewById(R.id.EditText);
      submitButton = v.findViewById(R.id.submitButton);
      recordButton = v.findViewById(R.id.recordImage);
      progressText = v.findViewById(R.id.talkProgressBar);
      
      // Requests permissions up front; the record button checks the audio permission again on each
      // click.
      AppUtils.requestAllPermissions(getActivity());
      return v;
   }
   
   @Override
   public void onDestroy()
   { // when fragment destroyed
      super.onDestroy();
      App.getRefWatcher(getActivity()).watch(this);
   
   }
   
   @Override
   public void onStop()
   { // cleanup player and recorder when fragment is closed
      // Releases the recorder, player and timer so nothing holds the microphone or keeps ticking
      // after the fragment leaves the screen. stop is wrapped because it throws when no recording
      // is running. Clearing the reload listener stops App from calling back into a stopped
      // fragment.
      super.onStop();
      if (recorder != null) {
         try {
            recorder.stop();
         } catch (Exception e) {
            e.printStackTrace();
         }
         recorder.release();
         recorder = null;
      }
   
      if (player != null) {
         player.stop();
         player.release();
         player = null;
      }
      
      if(timer != null)
         timer.cancel();
      
      App.setUserReloadListener(null);
      App.releaseHistoryPlayer();
   }
   
   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      
      submitButton.setText("傳送");
      
      submitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
      submitButton.setButtonColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
      
      submitButton.setShadowEnabled(true);
      submitButton.setShadowHeight(2);
      submitButton.setCornerRadius(12);
   
      
      // The clip path is rebuilt on every view creation; startRecording and the submit handler
      // both need it set first.
      audioFilePath = getActivity().getExternalCacheDir().getAbsolutePath();
      audioFilePath += "/audio.mp3";
      
      // on app started, we assume they will be recording
      recordToggle = true;
      
      // Each permitted click flips between start and stop. For example, the first click starts a
      // recording (recordToggle becomes false, pendingSend true), and a second click stops it
      // (recordToggle true, pendingSend false), which leaves the clip unsent. Without permission,
      // a click only requests permissions again.
      recordButton.setOnClickListener(new View.OnClickListener(){
         public void onClick(View view)
         {
            if (AppUtils.hasAudioPermission(getActivity())) {
               toggleRecording(recordToggle);
               recordToggle = !recordToggle;
               if (!recordToggle) {
                  pendingSend = true;
               
               } else {
                  pendingSend = false;
               }
            
            } else {
               AppUtils.requestAllPermissions(getActivity());
            }
         }
      });
      
      pendingSend = false;
      // Builds a new progress dialog on each throttled click. The dialog is cancelled on failure,
      // when no access token exists, or by RefreshTask after success.
      submitButton.setOnClickListener(new ThrottledClickListener()
         {
            @Override public void onThrottledClick(View view) {
               loadingDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE).setTitleText("Loading");
               if(AppUtils.getAppId(getActivity()).equals("com.example.sports.fitapp"))
                  loadingDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
               loadingDialog.setCancelable(false);
               
               // With a clip pending, recording is stopped first so the file is complete before it
               // is read. The flags then return to the idle state: recordToggle true, pendingSend
               // false.
               if (pendingSend) {
                  // untoggle so dont record again
                  recordToggle = false;
                  toggleRecording(recordToggle);
                  
                  recordToggle = true;
                  pendingSend = !pendingSend;
                  
                  recordButton.setImageResource(R.drawable.recording);
                  loadingDialog.show();
                  byte[] audioPostData = {};
                  
                  try {
                     // Reads the whole file into memory through readStream. If an error occurs,
                     // the post still goes out with whichever array was last assigned.
                     InputStream audioInputStream = getActivity().getContentResolver().openInputStream(Uri.fromFile(new File(getAudioFilePath())));
                  
                     audioPostData = new byte[audioInputStream.available()];
                  
                     audioPostData = readStream(audioInputStream);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               
                  // Without a current AccessToken nothing is sent and the dialog is closed.
                  final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                  if (accessToken != null) {
                     final String loginId = accessToken.getUserId();
                     String loginType = "FB";
                     String token = accessToken.getToken();
                     RequestParams params = new RequestParams();
                     // The clip is sent as a multipart file part named voice.mp3, with "[Audio]"
                     // as the message text. videoId comes from AppUtils.decrypt of chatId, keyed
                     // by loginType plus loginId.
                     params.put("audio", new ByteArrayInputStream(audioPostData), "voice.mp3");
                     params.put("loginType", loginType);
                     params.put("loginId", loginId);
                     params.put("videoId", AppUtils.decrypt(chatId, loginType + loginId));
                     params.put("MessageEditText", "[Audio]");
                  
                  
                     // The :app_id placeholder is replaced by appId; with an appId of "7" the
                     // query ends in "?action=addChat&appId=7".
                     String url = (App.apiBaseUrl + "?action=addChat&appId=:app_id").replace(":app_id", appId);
                     AppUtils.logEvent("encrypted", AppUtils.decrypt(chatId, loginType + loginId));
                     AsyncHttpClient client = new AsyncHttpClient();
                     client.post(url, params, new AsyncHttpResponseHandler()
                     {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                        {
                           Toast.makeText(getActivity(), "SENT_VOICE", Toast.LENGTH_SHORT).show();
                           AppUtils.logEvent("onSuccess", statusCode + "  " + Arrays.toString(headers) + "  " + new String(responseBody));
        
                           // On success the dialog stays up until RefreshTask finishes.
                           refreshTask = new RefreshTask();
                           refreshTask.execute();
                        }
                     
                        @Override
                        public void onRetry(int retryNo)
                        {
                        
                        }
                     
                        @Override
                        public void onFinish()
                        {
                        
                        }
                     
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                        {
                           Toast.makeText(getActivity(), "FAIL", Toast.LENGTH_SHORT).show();
                           loadingDialog.cancel();
                        }
                     });
                  } else {
                     loadingDialog.cancel();
                  }
                  
                  progressText.setVisibility(View.GONE);
               } else {
                  // Only an exactly empty string is skipped; text made only of spaces is still
                  // posted.
                  if(!messageInput.getText().toString().matches("")) {
                     loadingDialog.show();
                     final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                     if(accessToken != null) {
                        final String loginId = accessToken.getUserId();
                        String loginType = "FB";
                        String token = accessToken.getToken();
                        RequestParams params = new RequestParams();
                        params.put("loginType", loginType);
                        params.put("loginId", loginId);
                        params.put("videoId", AppUtils.decrypt(chatId, loginType + loginId));
                        params.put("MessageEditText", messageInput.getText().toString());
            
                        String url = (App.apiBaseUrl + "?action=addChat&appId=:app_id").replace(":app_id", appId);
                        AppUtils.logEvent("encrypted", AppUtils.decrypt(chatId, loginType + loginId));
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(url, params, new AsyncHttpResponseHandler() {
                           @Override
                           public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                              Toast.makeText(getActivity(), "SENT", Toast.LENGTH_SHORT).show();
                              AppUtils.logEvent("onSuccess", statusCode + "  " + Arrays.toString(headers) + "  " + Arrays.toString(responseBody));
   
                              refreshTask = new RefreshTask();
                              refreshTask.execute();
                           }
   
                           @Override
                           public void onRetry(int retryNo) {
                        
                           }
   
                           @Override
                           public void onFinish() {
                        
                           }
   
                           @Override
                           public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                              Toast.makeText(getActivity(), "FAIL", Toast.LENGTH_SHORT).show();
                              loadingDialog.cancel();
                           }
                        });
                     } else {
                        loadingDialog.cancel();
                     }
                  }
               }
            }
         }
      );
   }
   /**
    * Runs App.historyAdapter.refresh off the main thread, then applies the result on the main
    * thread.
    */
   class RefreshTask extends AsyncTask {
      
      private RefreshTask() {
      }
      
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
      }
   
      @Override
      protected Object doInBackground(Object[] params)
      {
         return refreshInBackground(params);
      }
      
      @Override
      protected void onPostExecute(Object result)
      {
         onRefreshed((Reloadable) result);
      }
   
      /**
       * Returns null when there is no shared adapter, which makes onRefreshed skip the list
       * update.
       */
      protected Reloadable refreshInBackground(Object...parameter) {
         if (App.historyAdapter !=null) {
            AppUtils.logEvent("refresh", "refresh");
            return App.historyAdapter.refresh(RecordTalkFragment.this);
         }
         return null;
      }
      
      /**
       * Does nothing when the fragment is no longer attached. Otherwise, for a non-null result it
       * clears the text field, redraws the list and calls reload to scroll to the newest entry.
       * The loading dialog is closed in either case.
       */
      protected void onRefreshed(Reloadable reloadable) {
         super.onPostExecute(reloadable);
         if (getActivity()!=null) {
            if (reloadable != null) {
               messageInput.setText("");
               recyclerView.getAdapter().notifyDataSetChanged();
               if (reloadable != null)
                  reloadable.reload();
            }
         
            loadingDialog.cancel();
         
         }
      }
      
   }
}
