/*
 * Plays a list of audio tracks stored in the app's assets and mirrors playback in a status-bar
 * notification with play, next, back and close buttons. init or loadTrack opens the current asset,
 * reads its title, artist and cover with a MediaMetadataRetriever, fills the notification's
 * RemoteViews and prepares the player; start then posts the notification. Track order follows
 * currentSound together with the repeat mode and the shuffle flag, both in onCompletion and in
 * next and back. Button broadcasts reach the nested SwitchButtonListener, which calls back into
 * the player through OnButtonsClickListener, and the two share the static started flag to choose
 * between play and pause. A MusicPlayerListener must be set before any track change or pause,
 * because it is called without a null check.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrerel.skinsforgirlforminecraftswimsuit.R;
import com.ixrerel.skinsforgirlforminecraftswimsuit.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftswimsuit.db.tables.items.Sound;
import com.ixrerel.skinsforgirlforminecraftswimsuit.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener,OnButtonsClickListener {

    /**
     * Repeat modes read by onCompletion; SINGLE_TRACK_REPEATE also switches on MediaPlayer looping
     * in setRepeateMode.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    /**
     * Broadcast actions attached to the notification buttons and matched in
     * SwitchButtonListener.onReceive.
     */
    public static final String WIDGET_BUTTON = "com.ixrerel.skinsforgirlforminecraftswimsuit.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.ixrerel.skinsforgirlforminecraftswimsuit.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.ixrerel.skinsforgirlforminecraftswimsuit.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "com.ixrerel.skinsforgirlforminecraftswimsuit.WIDGET_BUTTON_BACK";
    /**
     * Static so the static receiver can read it. It is true after start or startPlay, and false
     * after stop, pause, stopPlay or reaching the end of the list with no repeat. loadTrack checks
     * it to decide whether a newly loaded track plays at once.
     */
    private static boolean started;
    private final Context context;
    private List<Sound> sounds;
    /**
     * Index into sounds of the loaded track; every move keeps it between 0 and size-1.
     */
    private int currentSound = 0;
    private int repeateMode = NO_REPEATE;
    private MusicPlayerListener musicPlayerListener;
    private MediaMetadataRetriever metadataRetriever;
    private NotificationManager mNotificationManager;
    private Notification musicNotification;
    private PendingIntent resultPendingIntent;
    /**
     * Expanded notification layout. loadTrack and init fill its cover and text, and the play
     * button icon is swapped here before the notification is posted again.
     */
    private RemoteViews view;
    /**
     * Filled from metadata; name is "artist - track" as built by setName for the notification
     * text.
     */
    private String name, artist, track;
    public boolean shuffleEnabled = false;
    private Random random = new Random();

    /**
     * Builds the pieces reused by every notification: the content intent, which opens
     * MediaPlayerActivity with its parent stack, and the RemoteViews layout. The receiver gets
     * this player as its static click listener, so the player built most recently handles button
     * presses.
     */
    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        // Looping stays off until setRepeateMode asks for a single-track repeat, so that
        // completion events reach onCompletion.
        this.setLooping(false);
        this.setOnCompletionListener(this);
        SwitchButtonListener switchButtonListener = new MusicPlayer.SwitchButtonListener();
        switchButtonListener.setListener(this);
        context.registerReceiver(switchButtonListener, new IntentFilter());
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * Picks the next track when playback ends. Shuffle draws any index, which may be the one just
     * played; without shuffle the index moves forward and wraps to 0. Example with three sounds at
     * index 2: NO_REPEATE loads index 0 but leaves it stopped, while REPEATE_ALL loads index 0 and
     * plays it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (repeateMode == SINGLE_TRACK_REPEATE) {
            // the player loops the current track itself
        } else if (shuffleEnabled) {
            // Throws IllegalArgumentException if sounds is empty, because nextInt needs a positive
            // bound.
            currentSound = random.nextInt(sounds.size());
            try {
                loadTrack();
                musicPlayerListener.onTrackChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            switch (repeateMode) {
                case NO_REPEATE:
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentSound = 0;
                        // Cleared before loadTrack so the first track is loaded and shown but not
                        // started, which ends the list.
                        started = false;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REPEATE_ALL:
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentSound = 0;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The list is stored as given and currentSound is left unchanged, so the index must still fit
     * the new list before the next load.
     */
    public void setSounds(List<Sound> list) {
        sounds = list;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Points currentSound at the first sound whose id matches; with no match the index keeps its
     * previous value.
     */
    private void getSound(String soundId) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(soundId)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the player to the sound at currentSound. Metadata and cover are read first, then
     * the player is reset, because setDataSource is only allowed in the idle state, and then it is
     * prepared synchronously. Playback resumes only if the player was playing before, so a track
     * change made while paused stays paused.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor descriptor = context.getAssets().openFd(sounds.get(currentSound).getValue());
        // Each load uses a fresh retriever; the old one is released first to free its native
        // resources.
        if (metadataRetriever != null) {
            metadataRetriever.release();
        }
        metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        track = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        reset();
        setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        prepare();
        setName();
        byte[] bitmap = metadataRetriever.getEmbeddedPicture();
        // Without embedded art, the notification falls back to the bundled disk image.
        if (bitmap != null) {
            InputStream is = new ByteArrayInputStream(metadataRetriever.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        if (started) {
            start();
        }
    }

    /**
     * Loads and starts a track chosen by id, or the current index when soundId is null or empty.
     * Unlike loadTrack it does not reset the player, so the player must be in its idle state, as
     * it is right after construction. It always starts playback at full volume on both channels.
     */
    public void init(String soundId) throws IOException {
        if (!TextUtils.isEmpty(soundId)) {
            getSound(soundId);
        }
        AssetFileDescriptor descriptor = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (metadataRetriever != null) {
            metadataRetriever.release();
        }
        metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        track = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Runs before the notification text is set, so a missing artist or title gets its default
        // label.
        setName();
        byte[] bitmap = metadataRetriever.getEmbeddedPicture();
        if (bitmap != null) {
            InputStream is = new ByteArrayInputStream(metadataRetriever.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        prepare();
        setVolume(1, 1);
        // The overridden start posts the notification and marks the player as started.
        start();
    }

    /**
     * Returns the retriever of the loaded track; it is released and replaced on every load, so a
     * reference a caller keeps is released at the next load.
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return metadataRetriever;
    }

    public void setMusicPlayerListener(MusicPlayerListener listener) {
        musicPlayerListener = listener;
    }

    /**
     * Fills missing metadata with defaults and builds the display name. Example: artist null and
     * track "Sea" give "Unknown artist - Sea".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE turns on looping. Any other value turns looping off, and a value
     * outside the three constants then matches no case in onCompletion, so playback simply stops
     * at the end of the track.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
        }
    }

    /**
     * In onCompletion, next and back, shuffle takes precedence over NO_REPEATE and REPEATE_ALL,
     * but not over SINGLE_TRACK_REPEATE.
     */
    public void enableShuffleRepeate(boolean isEnabled) {
        shuffleEnabled = isEnabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Starts playback and then posts the notification: a plain one before API 16, and one with the
     * custom expanded layout and buttons from API 16. The text shown is the name from the last
     * setName call.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        // Each button gets a broadcast with its own action; all four use request code 0, but their
        // different actions keep the PendingIntents apart.
        Intent intent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);
        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();
        // The play button shows the pause icon because the track is now playing.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        // Id 0 is reused, so each post replaces the previous player notification.
        mNotificationManager.notify(0, musicNotification);

    }

    /**
     * Notification for versions before API 16: text only, no buttons, and tapping it opens the
     * player activity.
     */
    private void addNotification() {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Removes the notification, stops playback and leaves the play icon in the stored layout for
     * the next post. cancelAll clears every notification of this app, not just id 0.
     */
    @Override
    public void stop() {
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Handles the notification close button: it removes the notification, pauses playback and
     * reports the paused state to the listener.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Moves to the next track, wrapping from the last one to index 0, or to a random one when
     * shuffle is on, and reloads it; loadTrack keeps the playing or paused state. The listener is
     * told of the change even if loading failed.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound < sounds.size() - 1) {
            currentSound++;
        } else {
            currentSound = 0;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Mirror of next: from index 0 of four sounds it wraps to index 3.
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound > 0) {
            currentSound--;
        } else {
            currentSound = sounds.size() - 1;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes through super.start, so the notification is not rebuilt. Only the icon in the stored
     * layout is swapped, and the last built notification is posted again, which requires an
     * earlier start on API 16 or higher.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }

        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Unlike pause, this keeps the notification, so its play button stays reachable in the status
     * bar.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Callbacks to the UI: onStateChanged receives true when playback is paused, and
     * onTrackChanged fires after each track switch.
     */
    public interface MusicPlayerListener {
        void onStateChanged(boolean isPaused);

        void onTrackChanged();
    }

    /**
     * The listener is static, so every instance of this receiver forwards to the player that
     * registered last.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        public SwitchButtonListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play button toggles: the shared started flag picks stopPlay while playing and
            // startPlay otherwise.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if(clickListener!=null) {
                    clickListener.next();
                }
            }
            else if(intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if(clickListener!=null) {
                    clickListener.back();
                }
            }
            else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if(clickListener!=null) {
                    clickListener.pause();
                }
            }

            // Logs every action, including ones that match no button.
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }
}
