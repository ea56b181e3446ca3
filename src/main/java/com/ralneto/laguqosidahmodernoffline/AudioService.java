/*
 * Plays tracks for the app's screens from a Playlist object it shares with them. play opens each
 * track according to its type and calls prepareAsync; onPrepared asks for audio focus and starts
 * the track. Every state change goes through setPlaybackState, which copies the state into the
 * playlist and broadcasts STATE_CHANGED with the current item. Track ends, skips and rewinds ask
 * the playlist to advance, so its repeat and shuffle modes pick the next track. A foreground
 * notification is shown while playing; a pause keeps it, and a stop removes it.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import playback.PlayerCommand;

/**
 * Plays the tracks of the playlist the screens hand over (assets under the playlist's folder,
 * files, remote files and live streams) on a MediaPlayer. The screens bind it, call it directly and
 * send it the audio.action.* intents; it tells them what happens by the broadcast.* broadcasts.
 * Repeat and shuffle are the playlist's own modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync to onPrepared. Paused can also hold a track
     * whose preparing has not yet finished.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Records whether the service believes it holds audio focus, so requestAudioFocus and
     * abandonAudioFocus can skip repeated calls.
     */
    enum AudioFocusState {
        NoFocus,
        Focused
    }

    /**
     * The MediaPlayer, and whether it holds a prepared track: only then can it seek and tell its
     * position and duration. A track prepared while paused waits, and play hands it to onPrepared.
     */
    class Player {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        boolean prepared = false;
        boolean waiting = false;

        Player()
        {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    prepared = true;
                    waiting = playbackState == PlaybackState.Paused;
                    if (!waiting) {
                        AudioService.this.onPrepared(mp);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(AudioService.this);
            mediaPlayer.setOnErrorListener(AudioService.this);
        }

        boolean canPerform(PlayerCommand command)
        {
            // SEEK_TO is the only command that can return true, and only after preparing has
            // ended. A MediaPlayer that is not prepared cannot seek.
            return command == PlayerCommand.SEEK_TO && prepared;
        }

        void seekTo(int millis)
        {
            mediaPlayer.seekTo(millis);
        }

        void reset()
        {
            // reset returns the MediaPlayer to its idle state, where setDataSource may be called
            // again. Both flags are cleared along with it because nothing is prepared any more.
            prepared = false;
            waiting = false;
            mediaPlayer.reset();
        }
    }

    /**
     * Asks for and gives up audio focus. A lost focus pauses; after a short loss playback resumes
     * when the focus comes back, unless autoPlay was cleared meanwhile.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when onCreate builds the listener, by which time the service has its context.
         */
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request)
        {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * From API 26 on, the AudioFocusRequest overloads are used. The stream-type overloads are
         * the older calls and register this listener directly.
         */
        boolean requestFocus(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request)
        {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Only a full gain resumes playback, and only when a short loss set autoPlay while the
            // service was Paused. autoPlay is cleared before resuming, so a single gain resumes
            // once.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocusState.Focused;
                if (autoPlay && playbackState == PlaybackState.Paused) {
                    autoPlay = false;
                    resume();
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // On a lasting loss the focus is already gone, so the pause passes false and does
                // not abandon it again. autoPlay keeps its value.
                focusState = AudioFocusState.NoFocus;
                pause(false);
            }
            else if (playbackState == PlaybackState.Playing) {
                // A short loss: pause until the focus comes back
                autoPlay = true;
                pause(false);
            }
        }
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusListener audioFocusListener;
    /** Set to 0 by the screens whenever they hand over a list or a command; the service keeps no count in it. */
    int startIndex;

    /**
     * Shared with the screen that hands it over, and may be null. Without a playlist only a track
     * played by address can run, and the repeat and shuffle getters fall back to their defaults.
     */
    private Playlist playlist;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    /** Resume when the audio focus comes back after a short loss. */
    private boolean autoPlay;

    @Override
    public void onCreate()
    {
        super.onCreate();
        player = new Player();
        audioFocusListener = new AudioFocusListener();
    }

    @Override
    public void onDestroy()
    {
        // The MediaPlayer is released first. None of the later teardown steps touch it.
        player.mediaPlayer.release();
        abandonAudioFocus();
        onReleaseState();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // START (the screens' bind intent) needs nothing more than the running service.
            if (getPlayAction().equals(action)) {
                restart(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.ralneto.laguqosidahmodernoffline.audio.action.URL".equals(action)) {
                playFromUrl(intent);
            }
            else if ("com.ralneto.laguqosidahmodernoffline.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.ralneto.laguqosidahmodernoffline.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new intent arrives.
        return Service.START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return "com.ralneto.laguqosidahmodernoffline.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.ralneto.laguqosidahmodernoffline.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.ralneto.laguqosidahmodernoffline.audio.action.STOP";
    }

    public String getSkipAction()
    {
        return "com.ralneto.laguqosidahmodernoffline.audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return "com.ralneto.laguqosidahmodernoffline.audio.action.REWIND";
    }

    /**
     * Next and previous reuse the skip and rewind actions, so either name reaches the same
     * handler.
     */
    public String getNextAction()
    {
        return getSkipAction();
    }

    public String getPrevAction()
    {
        return getRewindAction();
    }

    /** 0 for this service; sent as PLAYER_TYPE with each state change. */
    int getServiceType()
    {
        return 0;
    }

    /** The id of this service's notification. */
    int getNotificationType()
    {
        return 1;
    }

    /**
     * PLAY: plays the track at TRACK_INDEX (default: the playlist's current one) and makes it
     * current. The track already in the player resumes when paused and goes on when playing; with
     * no playlist (a track played by address), a paused track resumes.
     */
    void restart(Intent intent)
    {
        if (playlist != null) {
            int index = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", playlist.getCurrentIndex());
            AudioItem item = playlist.getItem(index);
            // When the playlist has no item for the index, nothing changes, not even the current
            // index.
            if (item != null) {
                playlist.setCurrentIndex(index);
                // A different track, or any track while Stopped, plays from the start. The same
                // track while Playing or Preparing is left alone. For example, PLAY with index 3
                // while track 3 plays does nothing, while index 4 starts track 4.
                if (playbackState == PlaybackState.Stopped || !AudioItem.areSameTrack(item, currentItem)) {
                    play(item);
                }
                else if (playbackState == PlaybackState.Paused) {
                    resume();
                }
            }
        }
        else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /** Plays a remote address (the intent's data) that need not be in the playlist. */
    void playFromUrl(Intent intent)
    {
        String url = intent.getDataString();
        if (url != null) {
            // The address doubles as the title and the type is FILE, so play hands it to
            // setDataSource directly. The playlist's current index is not touched.
            play(new AudioItem(url, url, "", AudioItem.TrackType.FILE));
        }
    }

    /** A pause while preparing holds: the track does not start when preparing ends. */
    void pause(boolean abandonFocus)
    {
        // Stopped and Paused are left as they are, so a second pause does nothing. While
        // Preparing, the MediaPlayer is not yet prepared and cannot pause, so only the state
        // changes; the prepared listener then finds Paused and holds the track.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (player.prepared) {
                player.mediaPlayer.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            onPauseState();
            // A user pause passes true and gives up focus. A pause caused by losing focus passes
            // false, so the listener stays registered for a later gain.
            if (abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    void pauseIfPlaying()
    {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent)
    {
        // Acts only when Paused, so PLAY_IF_PAUSED never starts a stopped track or disturbs one
        // that is running.
        if (isPaused()) {
            restart(intent);
        }
    }

    /** Stops and forgets the track. */
    void stop()
    {
        // The player is reset and currentItem cleared before the state broadcast, so STATE_CHANGED
        // carries a null CURRENT_ITEM.
        player.reset();
        currentItem = null;
        nowPlayingText = "";
        setPlaybackState(PlaybackState.Stopped);
        onStopState();
        abandonAudioFocus();
    }

    /** The next track in play order; past the last one only when the playlist repeats. */
    void skip()
    {
        // advance changes the playlist's current index itself. When it returns false, nothing is
        // played and the current track goes on.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem());
        }
    }

    /** The previous track in play order; before the first one only when the playlist repeats. */
    void rewind()
    {
        // previous moves the playlist's current index. When it returns false, nothing changes.
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentItem());
        }
    }

    private void play(AudioItem item)
    {
        // The reset puts the player in its idle state before setDataSource. currentItem and the
        // title are set before anything can fail, so playError can name the track.
        player.reset();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset paths are relative to the playlist's folder. With no playlist, or with a
                // null or empty folder, the uri itself is the asset path. For example, folder
                // "songs" and uri "a.mp3" open "songs/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                // openFd works only for assets stored uncompressed in the package. The descriptor
                // carries the offset and length within it, and it is closed once setDataSource has
                // returned.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.mediaPlayer.setDataSource(descriptor);
                descriptor.close();
            }
            else {
                // Local paths and http or https addresses both go straight to the MediaPlayer.
                player.mediaPlayer.setDataSource(item.uri);
            }
        }
        catch (IOException | IllegalArgumentException | SecurityException e) {
            // A track that fails to open stops the service and broadcasts ERROR without ever
            // entering Preparing.
            playError();
            return;
        }
        // Preparing is announced before prepareAsync, so the screens show the new track while it
        // loads. prepareAsync returns at once, and the result arrives in onPrepared or onError.
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(nowPlayingText);
        player.mediaPlayer.prepareAsync();
    }

    /** Starts the paused track, or, while it still prepares or waits, lets onPrepared start it. */
    private void resume()
    {
        // While not yet prepared, setting Preparing makes the Player's listener see a state other
        // than Paused when preparing ends, so it starts the track.
        if (!player.prepared) {
            setPlaybackState(PlaybackState.Preparing);
            return;
        }
        // The track finished preparing during a pause; now that play is asked for, it goes through
        // the normal start path.
        if (player.waiting) {
            player.waiting = false;
            onPrepared(player.mediaPlayer);
            return;
        }
        startPlayer();
        setPlaybackState(PlaybackState.Playing);
        onResumeState();
    }

    void startPlayer()
    {
        // Focus is requested first, but start runs whether or not the request is granted.
        requestAudioFocus();
        player.mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Playing is set before the start. Setting the notification text puts the service in the
        // foreground each time a track begins.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        startPlayer();
    }

    /** A finished track makes way for the next one by the playlist's rules, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // COMPLETED lets the playlist apply its repeat and shuffle modes. When it has no further
        // track, stop clears the track and removes the notification.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        playError();
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then broadcasts ERROR (after Stopped, which clears the screens' title). */
    private void playError()
    {
        // The message is built before stop, because stop clears nowPlayingText.
        String message = getString(R.string.unable_to_play, nowPlayingText);
        stop();
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null) {
            // Copied into the shared playlist object, so the state it holds matches the service's.
            playlist.playbackState = state;
        }
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE", state.name());
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", getServiceType());
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    protected void onTrackChanged(String name)
    {
        // TRACK_CHANGED carries no extras; the new title follows in NOW_PLAYING_TEXT_CHANGED.
        broadcast(new Intent("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED"));
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT", name);
        broadcast(intent);
    }

    protected void onPositionChanged(String positionText, long positionMillis)
    {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
        // Only the millisecond value is sent, cast to int; positionText is not put in the intent.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", (int) positionMillis);
        broadcast(intent);
    }

    /** Paused: the notification stays, but the service is no longer in the foreground. */
    protected void onPauseState()
    {
        // false keeps the notification on screen while the service leaves the foreground.
        stopForeground(false);
    }

    protected void onResumeState()
    {
        // Posts the last text again, which brings the service back into the foreground.
        setNotificationText(notificationText);
    }

    protected void onStopState()
    {
        stopForeground(true);
    }

    protected void onReleaseState()
    {
        stopForeground(true);
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void setNotificationText(String text)
    {
        notificationText = text;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Repeating the call with the same id adds no second channel, so this runs on every
            // update.
            manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // A tap opens the screen that handed over the playlist
        if (playlist != null && playlist.className != null) {
            Intent screen = new Intent().setClassName(this, playlist.className);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update reuses one PendingIntent,
            // pointed at the current screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The id is fixed, so each call replaces the one notification instead of adding another.
        startForeground(getNotificationType(), builder.build());
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest()
    {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusListener)
                .build();
    }

    void requestAudioFocus()
    {
        // When already Focused, nothing is asked for again. A refused request leaves NoFocus, so
        // the next start asks again.
        if (focusState != AudioFocusState.Focused) {
            boolean granted = Build.VERSION.SDK_INT >= 26
                    ? audioFocusListener.requestFocus(getAudioFocusRequest())
                    : audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = AudioFocusState.Focused;
            }
        }
    }

    void abandonAudioFocus()
    {
        // Only focus the service believes it holds is given up. If abandoning is refused, the
        // state stays Focused.
        if (focusState == AudioFocusState.Focused) {
            boolean abandoned = Build.VERSION.SDK_INT >= 26
                    ? audioFocusListener.abandonFocus(getAudioFocusRequest())
                    : audioFocusListener.abandonFocus();
            if (abandoned) {
                focusState = AudioFocusState.NoFocus;
            }
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The service keeps this very object, so the screen and the service share its current index. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the track in the player comes from a remote address. */
    public boolean isStreaming()
    {
        // Decided by the address alone, so a remote track counts even while it is Preparing or
        // Paused.
        return currentItem != null && currentItem.isDownloadable();
    }

    /** True when a track is prepared, so that its position and duration are known. */
    public boolean hasTrack()
    {
        return player.prepared;
    }

    /** Milliseconds, -1 with no prepared track. */
    public int getPosition()
    {
        // Guarded by prepared because a MediaPlayer's position and duration are not available
        // before preparing ends. Right after play starts a track, both getters return -1.
        return player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 with no prepared track. */
    public int getDuration()
    {
        return player.prepared ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        if (player.canPerform(PlayerCommand.SEEK_TO)) {
            player.seekTo(millis);
            // Only a prepared player seeks, and only then is POSITION_CHANGED broadcast. A seek
            // asked for before preparing ends is dropped, not queued.
            onPositionChanged(TimeFormatter.format(millis), millis);
        }
    }

    /** The title of the track in the player, "" when stopped. */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the repeat mode reads OFF and the shuffle mode SEQUENTIAL, and
        // setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            // Kept on the playlist itself, so a playlist handed over later brings its own mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
