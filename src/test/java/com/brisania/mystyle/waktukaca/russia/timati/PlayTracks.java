/*
 * Reads tracks from the tab-separated file named by the "tracks" system property and starts
 * PlayerService under Robolectric with them, the "selected" index and the "activity" mode. It then
 * clicks the notification buttons named in "press", one after another. After the start and after
 * each press, report prints one line: the song name on the notification, whether Pause is visible,
 * the player's data source and playing state, and the broadcasts that arrived since the previous
 * line. The field broadcastsSeen carries that position between reports.
 */
package com.brisania.mystyle.waktukaca.russia.timati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts PlayerService as Android would, and its MediaPlayer stands in for
 * the device's player. Run with
 * mvn -B test -Dtest=PlayTracks -Dtracks=FILE [-Dselected=N] [-Dactivity=MODE] [-Dpress=pause,play,next,previous,close]
 * where FILE has one track a line: id, name, url, lyrics, tab-separated.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTracks {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index into the app's broadcast list where the next report starts reading; it is zero before
     * the first report.
     */
    private int broadcastsSeen;

    @Test
    public void play() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tracks")))) {
            // A limit of -1 keeps trailing empty fields, so "a\tb\tc\t" splits into
            // ["a","b","c",""] and still gives a track with empty lyrics.
            String[] field = line.split("\t", -1);
            // Lines with fewer than four fields, such as blank lines, are skipped, and fields past
            // the fourth are ignored.
            if (field.length >= 4) {
                songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
            }
        }
        // Every data source reports a duration of 180,000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // Without the properties, the index defaults to 0 and the mode to "offline".
        Intent start = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.getInteger("selected", 0))
                .putExtra("ACTIVITY", System.getProperty("activity", "offline"));
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, giving a started service like the platform would.
        PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        // Runs the work already posted to the main looper, without moving its clock, so the state
        // is settled before the first report.
        shadowOf(Looper.getMainLooper()).idle();
        report("start", service);
        for (String name : System.getProperty("press", "").split(",")) {
            // Skips the single empty entry that an absent "press" splits into, and the empty
            // entries between doubled commas.
            if (!name.isEmpty()) {
                // The button is looked up by name, so "next" becomes the id player_next. A fresh
                // view is inflated for each press so the click uses the current notification's
                // intents.
                notificationView(service).findViewById(app.getResources()
                        .getIdentifier("player_" + name, "id", app.getPackageName())).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                report(name, service);
            }
        }
    }

    /**
     * Turns the RemoteViews of the most recent startForeground notification into real views that
     * can be read and clicked. The service must already have posted one.
     */
    private View notificationView(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void report(String step, PlayerService service) {
        View view = notificationView(service);
        // The data source is read from the DataSource's "dataSource" field through reflection.
        // "Pause" means the notification currently shows its pause button.
        StringBuilder line = new StringBuilder(step).append(": shows \"")
                .append(((TextView) view.findViewById(R.id.player_song_name)).getText()).append("\" with ")
                .append(view.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE ? "Pause" : "Play")
                .append("; plays ").append((Object) ReflectionHelpers.getField(
                        shadowOf(PlayerService.mediaPlayer).getDataSource(), "dataSource"))
                .append(PlayerService.mediaPlayer.isPlaying() ? " (playing)" : " (not playing)")
                .append("; broadcasts:");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent sent : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            // Leaves out broadcasts whose action starts with INTENT_BASE_NAME + "musicplayer" and
            // keeps the rest with their extras.
            if (!sent.getAction().startsWith(PlayerService.INTENT_BASE_NAME + "musicplayer")) {
                line.append(' ').append(sent.getAction()).append(' ').append(sent.getExtras());
            }
        }
        // Marks everything listed so far as seen, so the next report shows only the broadcasts
        // that came later.
        broadcastsSeen = broadcasts.size();
        System.out.println(line);
    }
}
