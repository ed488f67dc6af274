package com.brisania.mystyle.waktukaca.russia.timati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The track's screen, opened from the player notification: shows the lyrics and a play/pause
 * button whose image PlayerService.pauseTrack() keeps in step with playback.
 */
public class PreviewActivity extends Activity {
    /**
     * Static so PlayerService.pauseTrack() can reach it. It holds the button of the most recently
     * created preview and stays null until one is created.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same broadcast as the notification's buttons, so the service toggles playback.
                sendBroadcast(new Intent(PlayerService.mediaPlayer.isPlaying()
                        ? PlayerService.NOTIFY_PAUSE : PlayerService.NOTIFY_PLAY));
            }
        });
    }
}
