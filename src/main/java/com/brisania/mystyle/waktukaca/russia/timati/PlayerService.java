/*
 * Plays a list of tracks in an Android service with one shared MediaPlayer, and shows the current
 * track in a foreground notification with previous, play, pause, next and close buttons.
 * onStartCommand reads the track list, start index and mode from the intent, builds the
 * notification, then creates and asynchronously prepares a player that starts once it is ready.
 * Notification buttons send broadcasts to playerReceiver, which is registered in onCreate and
 * unregistered in onDestroy; it toggles playback or moves the index and calls changeTrack, and
 * onCompletion advances in the same way when a track ends. The player, list, index, mode, URL and
 * duration are static, so other classes read and change them directly, while bound clients reach
 * the service through PlayerBinder.
 */
package com.brisania.mystyle.waktukaca.russia.timati;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Shared player for every method here: it is null before the first start command and after
     * onDestroy, and each track change releases it and assigns a new instance.
     */
    public static MediaPlayer mediaPlayer = null;
    public static String trackID;
    /**
     * Mode taken from the ACTIVITY extra: "offline" passes track URLs unchanged, "main" makes
     * changeTrack and onCompletion pick a random index, and other values encode spaces and step
     * through the list in order.
     */
    public static String currentActivity;
    /**
     * Index into songArray of the loaded track; the receiver and onCompletion keep it in [0, size)
     * by wrapping around at either end.
     */
    public static int currentSelected;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * URL handed to setDataSource; outside "offline" mode spaces become %20, so "my song.mp3"
     * becomes "my%20song.mp3".
     */
    public static String track_url_start;
    /**
     * Duration in milliseconds, set in each prepared callback; it is never reset, so it holds 0 at
     * first and then the previous track's length until the new player is prepared.
     */
    public static int durt = 0;
    public static final String INTENT_BASE_NAME = "com.brisania.mystyle.waktukaca.russia.timati.PlayerService";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_COMPLETED = "com.brisania.mystyle.waktukaca.russia.timati.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    RemoteViews contentView;
    /**
     * Built by plain concatenation, so NOTIFY_PLAY ends in "PlayerServicemusicplayer.play";
     * playerReceiver and the onCreate filter compare these full strings.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    /**
     * Builder of the current notification; it is null until noti runs, so changeTrack and
     * onCompletion update the notification only when it is set.
     */
    NotificationCompat.Builder not;
    final IBinder mBinder = new PlayerBinder();

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a serializable SONGS list, SELECTED as a valid index into it and a non-null
        // ACTIVITY; the new list replaces any earlier one.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops the previous foreground notification before noti posts a new one for this start.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Announces the starting index before the player is even created.
        Intent intents = new Intent();
        intents.setAction(PlayerService.ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);

        sendBroadcast(intents);

        noti(PlayerService.songArray, currentSelected);

        // A fresh player is created on every start command, so the previous one is released first.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        // A newly created player is not playing, so this block always runs.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener set next runs when preparation ends,
                // starts playback and records the duration.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        mp.start();
                        durt = mp.getDuration();

                    }
                });
            } catch (Exception e) {
                // An unreadable URL or source is only logged, which leaves an unprepared player
                // that never starts.
                e.printStackTrace();
            }
        }

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    // when the user interacts with the player notification
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOTIFY_PLAY and NOTIFY_PAUSE both call pauseTrack, which toggles playback from the
            // player's own state; they differ only in the button left visible: play shows the
            // pause button, pause shows the play button.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Posting again under id 5 replaces the existing notification rather than adding a
                // second one.
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps from the last index to the first: with 4 tracks, index 3 becomes 0.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                // In "main" mode changeTrack discards this index and picks a random one.
                changeTrack(currentSelected);

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once instead of stopping the service.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Wraps from the first index to the last: with 4 tracks, index 0 becomes 3.
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            }
        }

    };
    /**
     * Toggles playback through mPausePlay, then sets PreviewActivity's button to the pause icon
     * after resuming or the play icon after pausing; without a player it does nothing.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable icon;
            if (mPausePlay(currentSelected)) {
                Resources res = getResources();
                // The theme-taking getDrawable overload exists only from Lollipop on, so older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    icon = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(icon);
                }
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    icon = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(icon);
                }
            }
        }
    }

    /**
     * In "main" mode the requested position is ignored and a random index in [0, size) is chosen,
     * possibly the same track again; the broadcast below reports the chosen index under "SELECT"
     * with its ID and lyrics.
     */
    public void changeTrack(int position) {
        currentSelected = position;

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(PlayerService.ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());

        sendBroadcast(intent);

        // Frees the old player's resources before a new instance replaces it, so one player exists
        // at a time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        mp.start();
                        durt = mp.getDuration();

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Before the first noti call there is no notification to update.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Pauses a playing track, or resumes it where it was paused; the parameter shadows the field
     * of the same name and is not used. Returns true when playback was started, false when it was
     * paused.
     */
    public boolean mPausePlay(int currentSelected) {
        boolean itsPlaying;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            itsPlaying = false;
        } else {
            mediaPlayer.start();
            itsPlaying = true;
        }
        return itsPlaying;
    }

    /**
     * Jumps to position in milliseconds and starts playback, so seeking while paused also resumes.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();

    }

    /**
     * Returns the stored duration instead of asking the player, so it reads 0 or the previous
     * track's length until preparation ends.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Needs a non-null player, which exists only after a start command.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive PlayerBinder and call getService to reach this instance.
        return mBinder;
    }

    /**
     * At the end of a track, advances with wrap-around (last index goes to 0), or picks a random
     * index in "main" mode, then broadcasts ACTION_PLAY_COMPLETED, starts the chosen track and
     * shows its name in the notification.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        // In "main" mode the random pick overwrites the stepped index.
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        // Unlike ACTION_PLAY_CHANGE, this broadcast carries no lyrics.
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        mp.start();
                        durt = mp.getDuration();

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * getService has package access, so only classes in this package can get the service from the
     * binder.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }
    /**
     * Stops the player only while it is playing, then releases it and clears the static reference;
     * a null player is ignored.
     */
    private void release(){
        if(mediaPlayer !=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    @Override
    public void onDestroy() {
        // Frees the player so no audio continues after the service ends.
        if(mediaPlayer !=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Filter
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach playerReceiver.
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);

        // The receiver is registered once per service, as onDestroy unregisters it once.
        registerReceiver(playerReceiver, filter);
    }

    public void noti(ArrayList<ItemListTrack> tracks, int select) {

        // Tapping the notification opens PreviewActivity with the index, lyrics and a NOTI marker.
        Intent notIntent = new Intent(this, PreviewActivity.class);
        notIntent.putExtra("SELECT", select);
        notIntent.putExtra("LYRICS",tracks.get(select).getTrackLyrics());
        notIntent.putExtra("NOTI", "notification");
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras replaced, so the tap always opens the latest track.
        PendingIntent pendInt = PendingIntent.getActivity(getApplicationContext(), 0, notIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification
        contentView =
                new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.player_small_notification);

        // Rebuilt on each noti call; the receiver and the track-change methods reuse this builder
        // to change the song name and repost.
        not = new NotificationCompat.Builder(PlayerService.this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(tracks.get(select).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendInt)
                .setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name, tracks.get(select).getTrackName());

        setListeners(contentView);


        // Show the notification and keep the service in the foreground
        startForeground(5, not.build());
    }

    /**
     * Wires each button of the custom layout to its own broadcast; all five share request code 0
     * but differ by action, so each gets a distinct PendingIntent.
     */
    public void setListeners(RemoteViews view){
        try
        {

            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);

            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);

            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play,PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pPlay);

        }
        catch (Exception e)
        {
            // A failure is only logged, and buttons after the failing one stay unwired.
            e.printStackTrace();
        }
    }


}
