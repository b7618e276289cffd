/*
 * Plays the "url" extra in a VideoView with a MediaController anchored to it. Playback starts from
 * the prepared callback, and any playback error shows a toast and closes the screen.
 */
package com.renvofen.malayalamtalkies.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.renvofen.malayalamtalkies.R;

/**
 * Plays the stream in the "url" extra full screen, with the standard playback controls.
 */
public class PlayerVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before the content view so the video fills the display
        // without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player_video);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback once the stream is ready; the VideoView does not start on its
                // own.
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(PlayerVideoActivity.this, R.string.video_play_error, Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        // The URI is set after both listeners so that neither the prepared nor the error callback
        // is missed.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
    }
}
