/*
 * Plays the video at the "Url" extra in a fixed orientation, starting from the "currenttime"
 * offset, with a cancelable progress dialog shown until the player is prepared. When the activity
 * finishes it returns the current playback position under the same "currenttime" key with
 * RESULT_OK, so a caller can resume from where full-screen playback stopped.
 */
package com.dralevan.view.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import unnamed.R;

public class FullScreen extends Activity {

    private VideoView videoView = null;
    private int currentTime = 0;

    private String url = "";
    private ProgressDialog progressDialog;
    private String mode;


    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("currenttime", videoView.getCurrentPosition());
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed both here and on back so it is not left attached to a closing
        // window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        progressDialog.dismiss();
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentTime = extras.getInt("currenttime", 0);
            url = extras.getString("Url");
            mode = extras.getString("mode");

        }


        // Only the exact string "landscape" locks landscape; any other value gives portrait.
        if (mode.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.full);
        progressDialog = ProgressDialog.show(FullScreen.this, "",
                "Loading...", true);
        progressDialog.setCancelable(true);




        videoView = findViewById(R.id.VideoViewfull);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        Uri video = Uri.parse(url);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();

                // seekTo follows start and moves playback to the saved offset in milliseconds;
                // with the default of 0 playback simply begins at the start.
                videoView.start();
                videoView.seekTo(currentTime);
            }
        });

    }
}
