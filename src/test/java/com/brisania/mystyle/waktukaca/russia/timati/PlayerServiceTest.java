package com.brisania.mystyle.waktukaca.russia.timati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ItemListTrack> songs = new ArrayList<>();

    @Before
    public void threeTracks() {
        songs.add(new ItemListTrack("t1", "Song 1", "/music/one.mp3", "lyrics 1"));
        songs.add(new ItemListTrack("t2", "Song 2", "/music/song two.mp3", "lyrics 2"));
        songs.add(new ItemListTrack("t3", "Song 3", "/music/three.mp3", "lyrics 3"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    private Intent startIntent(int selected, String activity) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private ServiceController<PlayerService> start(int selected, String activity) {
        ServiceController<PlayerService> controller = Robolectric
                .buildService(PlayerService.class, startIntent(selected, activity)).create().startCommand(0, 1);
        play(0);
        return controller;
    }

    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View notificationView(PlayerService service) {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static boolean plays(String url) {
        return PlayerService.mediaPlayer.isPlaying()
                && shadowOf(PlayerService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(url));
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        PlayerService service = start(1, "online").get();
        assertTrue(plays("/music/song%20two.mp3"));
        assertEquals("PLAY_START", lastBroadcast().getAction());
        assertEquals(1, lastBroadcast().getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 2", shownName(service));
    }

    @Test
    public void notificationOpensPreviewWhoseButtonPauses() throws Exception {
        PlayerService service = start(1, "offline").get();
        assertTrue(plays("/music/song two.mp3"));
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        PreviewActivity preview = Robolectric
                .buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("lyrics 2", ((TextView) preview.findViewById(R.id.lyrics)).getText().toString());
        preview.findViewById(R.id.play_pause).performClick();
        play(0);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }
}
