/*
 * Plays one video full screen in its own activity. It reads the start position, source kind and
 * file name from the launching intent, attaches a FullScreenMediaController with a minimize icon,
 * and resumes at the passed position once the player is prepared. Tapping the icon stores the
 * current position on MobVideoView.lastFullScreenView and finishes with RESULT_OK.
 */
package com.beldevio.android.appexe.fullvideos;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;

public class VideoFullActivity extends MAMAppCompatActivity {

    private VideoView videoView;
    private int startPosition;
    private String srcLocation;
    private String fileName;


    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_video);

        videoView = (VideoView) findViewById(R.id.videoView);
        startPosition = getIntent().getIntExtra("currentPosition", 0);
        srcLocation = getIntent().getStringExtra("srcLocation");
        fileName = getIntent().getStringExtra("fileName");
        if (fileName != null) {
            if (srcLocation.equalsIgnoreCase("bundle")) {
                videoView.setVideoPath("content://" + AppExeMain.getInstance().getPackageName() + "/" + fileName);
            }else {
               videoView.setVideoURI(Uri.parse(fileName));
            }
        }
        FullScreenMediaController fullScreenMediaController = new FullScreenMediaController(this, new FullScreenMediaController.FullScreenListener() {
            @Override
            public void onToggle(boolean fullScreen) {
                // The position goes back through a shared static field, since the result intent is
                // empty. lastFullScreenView must therefore be set before this activity starts.
                MobVideoView.lastFullScreenView.currentPosition = videoView.getCurrentPosition();
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();

            }
        }, R.drawable.full_minimize);
        fullScreenMediaController.setAnchorView(videoView);
        videoView.setMediaController(fullScreenMediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        // perform set on prepared listener event
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Playback starts only after the seek completes, and the listener removes itself
                // so later seeks do not restart play. An intent without the extra gives 0 and
                // plays from the start; -1 jumps to the end and pauses; other negative values
                // leave the video unstarted.
                if (startPosition >= 0) {
                    videoView.seekTo(startPosition);
                   mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            videoView.start();
                            mp.setOnSeekCompleteListener(null);
                        }
                    });
                } else if (startPosition == -1) {
                    mp.seekTo(videoView.getDuration());
                    videoView.pause();
                }
            }
        });


    }


}
