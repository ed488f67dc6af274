/*
 * Tests PlayerService under Robolectric by driving it through its start intent, its notification's
 * buttons, its binder and PreviewActivity. Each test gets three fresh tracks, the second with a
 * space in its url, and a media info provider that gives every source 180,000 ms. play(millis)
 * advances the main looper's clock, which lets playback progress and runs posted work. The helpers
 * inflate the last foreground notification to read or click it, and they check the static
 * PlayerService.mediaPlayer and the most recent broadcast.
 */
package com.brisania.mystyle.waktukaca.russia.timati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.IOException;
import java.security.Permission;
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
        // The provider is static, so a test that needs another duration replaces it after this
        // runs, as boundClientSeeksAndReadsPosition does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    private Intent startIntent(int selected, String activity) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private ServiceController<PlayerService> start(int selected, String activity) {
        ServiceController<PlayerService> controller = Robolectric
                .buildService(PlayerService.class, startIntent(selected, activity)).create().startCommand(0, 1);
        // Runs the work the start posted, so the selected track is already playing when start
        // returns.
        play(0);
        return controller;
    }

    private static void play(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then. With 0
        // it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View notificationView(PlayerService service) {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void press(PlayerService service, int button) {
        // The view is built from the current notification each time, so a press after a restart
        // hits the new buttons.
        notificationView(service).findViewById(button).performClick();
        play(0);
    }

    private boolean shows(PlayerService service, int button) {
        return notificationView(service).findViewById(button).getVisibility() == View.VISIBLE;
    }

    private String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private Intent lastBroadcast() {
        // On an empty list, sent.get(-1) throws IndexOutOfBoundsException, so callers assume at
        // least one broadcast was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static boolean plays(String url) {
        // True only when the player is playing and its data source equals the one built from url,
        // so a paused player or the wrong track both fail.
        return PlayerService.mediaPlayer.isPlaying()
                && shadowOf(PlayerService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(url));
    }

    private void assertChangedTo(PlayerService service, int index) {
        ItemListTrack track = songs.get(index);
        assertEquals("PLAY_CHANGE", lastBroadcast().getAction());
        assertEquals(index, lastBroadcast().getIntExtra("SELECT", -1));
        assertEquals(track.getTrackId(), lastBroadcast().getStringExtra("TRACKID"));
        assertEquals(track.getTrackLyrics(), lastBroadcast().getStringExtra("LYRICS"));
        assertTrue(plays(track.getTrackUrl()));
        assertEquals(track.getTrackName(), shownName(service));
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        PlayerService service = start(1, "online").get();
        // In "online" mode the space in "/music/song two.mp3" is expected as %20, while the
        // "offline" test below expects it unchanged.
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
        // Fires the notification's content PendingIntent. The activity intent it starts is then
        // used to build PreviewActivity.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        PreviewActivity preview = Robolectric
                .buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("lyrics 2", ((TextView) preview.findViewById(R.id.lyrics)).getText().toString());
        preview.findViewById(R.id.play_pause).performClick();
        play(0);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // After the pause, the preview's button is expected to show the playys image.
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseThenPlayResumesWherePaused() {
        PlayerService service = start(1, "offline").get();
        // 60 s of playback puts the position at 60,000 ms. The 5 s spent paused must not move it,
        // so after resuming it still reads 60,000.
        play(60_000);
        press(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(shows(service, R.id.player_play) && !shows(service, R.id.player_pause));
        play(5_000);
        press(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(60_000, service.currentPositions());
        assertTrue(shows(service, R.id.player_pause) && !shows(service, R.id.player_play));
    }

    @Test
    public void nextAndPreviousWrapAround() {
        // With three tracks, next from index 2 wraps to 0 and previous from 0 wraps back to 2.
        PlayerService service = start(2, "offline").get();
        press(service, R.id.player_next);
        assertChangedTo(service, 0);
        press(service, R.id.player_previous);
        assertChangedTo(service, 2);
    }

    @Test
    public void shuffleReportsTheTrackItPlays() {
        PlayerService service = start(0, "main").get();
        // No particular index is asserted in "main" mode. Each of 12 presses checks only that
        // SELECT and TRACKID name the same track.
        for (int i = 0; i < 12; i++) {
            press(service, R.id.player_next);
            int select = lastBroadcast().getIntExtra("SELECT", -1);
            assertEquals(songs.get(select).getTrackId(), lastBroadcast().getStringExtra("TRACKID"));
        }
    }

    @Test
    public void secondStartReplacesPlayerAndButtons() {
        ServiceController<PlayerService> controller = start(0, "offline");
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start command, with start id 2, goes to the same service instance. The first
        // player must end in state END, track 3 must play, and next from index 2 must reach 0.
        controller.withIntent(startIntent(2, "offline")).startCommand(0, 2);
        play(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(plays("/music/three.mp3"));
        press(controller.get(), R.id.player_next);
        assertChangedTo(controller.get(), 0);
    }

    @Test
    public void trackEndPlaysNextAndReportsIt() {
        start(2, "offline");
        // 181,000 ms runs past the 180,000 ms duration, so the track completes. From the last
        // index, the next track is index 0 ("t1").
        play(181_000);
        assertEquals(PlayerService.ACTION_PLAY_COMPLETED, lastBroadcast().getAction());
        assertEquals(0, lastBroadcast().getIntExtra("SELECT", -1));
        assertEquals("t1", lastBroadcast().getStringExtra("TRACKID"));
        assertTrue(plays("/music/one.mp3"));
    }

    @Test
    public void boundClientSeeksAndReadsPosition() {
        // 95,000 differs from the default 180,000, so maxDurations can be shown to report this
        // source's duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95_000, 0));
        ServiceController<PlayerService> controller = start(0, "offline");
        // A bound client gets the service through the PlayerBinder that onBind returns.
        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();
        assertEquals(95_000, service.maxDurations());
        service.seekPosition(30_000);
        // Runs the posted seek work before the position is read.
        play(0);
        assertEquals(30_000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void closeEndsTheProcess() {
        PlayerService service = start(0, "offline").get();
        // Allows every permission, including the one setSecurityManager(null) needs below. Only
        // exit is refused, so System.exit(status) becomes an exception whose message carries the
        // status, here 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class,
                    () -> press(service, R.id.player_close)).getMessage());
        } finally {
            // Removed in finally so a failed assertion does not leave exits blocked for the
            // following tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void stopReleasesPlayerAndIgnoresButtons() {
        ServiceController<PlayerService> controller = start(0, "offline");
        MediaPlayer player = PlayerService.mediaPlayer;
        // Inflated before destroy, so its buttons keep the notification's PendingIntents
        // afterwards.
        View buttons = notificationView(controller.get());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        buttons.findViewById(R.id.player_next).performClick();
        play(0);
        // The click still broadcasts NOTIFY_NEXT, but the released player must not come back and
        // mediaPlayer stays null.
        assertEquals(PlayerService.NOTIFY_NEXT, lastBroadcast().getAction());
        assertNull(PlayerService.mediaPlayer);
    }

    @Test
    public void unreadableTrackLeavesServiceRunningWithoutPlayback() {
        // Setting this source throws IOException. The service must still show the track's name and
        // stay running, but not play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/one.mp3"), new IOException("unreadable"));
        PlayerService service = start(0, "offline").get();
        assertEquals("Song 1", shownName(service));
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }
}
