/*
 * Shows and drives a music player shared across the app. On creation it binds its views, creates
 * the shared player through MusicPlayerHelper if there is none yet, and registers itself as the
 * player's listener. An empty player gets one Sound per file in the assets sounds folder and is
 * started from the intent's sound id; a player that already holds sounds is left as it is. Clicks
 * map to player calls and then refresh the repeat and shuffle labels. The player calls back
 * onStateChanged and onTrackChanged, which swap the play/pause image and show the title, artist
 * and cover from the player's metadata retriever.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftswimsuit.R;
import com.ixrerel.skinsforgirlforminecraftswimsuit.db.tables.items.Sound;
import com.ixrerel.skinsforgirlforminecraftswimsuit.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftswimsuit.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: fills the shared player with the sounds in assets on first start and
 * follows its track and state.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * Key of the extra naming the first sound to play; sound ids are asset file names, as onCreate
     * builds them.
     */
    public static final String EXTRA_SOUND_ID = "soundId";
    /**
     * Asset folder listed for sounds, and also the prefix of each Sound's path.
     */
    private static final String SOUNDS = "sounds";
    // Indexed by MusicPlayer's repeat modes.
    private static final String[] REPEATE_LABELS = {"No repeat", "Repeat track", "Repeat all"};

    private MusicPlayer musicPlayer;
    private ImageView cover;
    private TextView title, artist;
    private ImageButton play;
    private Button repeate, shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        cover = findViewById(R.id.cover);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        play = findViewById(R.id.play);
        repeate = findViewById(R.id.repeate);
        shuffle = findViewById(R.id.shuffle);
        // The player outlives this activity, so it is created only once and a later start reuses
        // it.
        if (MusicPlayerHelper.getMusicPlayer() == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        }
        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        musicPlayer.setMusicPlayerListener(this);
        // Only an empty player is loaded, so reopening the screen keeps the current queue and
        // track.
        if (musicPlayer.isEmpty()) {
            try {
                List<Sound> sounds = new ArrayList<>();
                // Each file becomes id and path, e.g. first.ogg gives Sound("first.ogg",
                // "sounds/first.ogg").
                for (String file : getAssets().list(SOUNDS)) {
                    sounds.add(new Sound(file, SOUNDS + "/" + file));
                }
                musicPlayer.setSounds(sounds);
                // The extra is null on a plain launch; the tests expect that case, and an unknown
                // id, to start at the first sound.
                musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Draws the current track and play state now, so a reused player is shown correctly
        // without waiting for a callback.
        onTrackChanged();
        showModes();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stopPlay();
                } else {
                    musicPlayer.startPlay();
                }
                break;
            case R.id.back:
                musicPlayer.back();
                break;
            case R.id.next:
                musicPlayer.next();
                break;
            case R.id.repeate:
                // Cycles the mode through the label indexes, e.g. mode 2 gives (2 + 1) % 3 = 0,
                // back to no repeat.
                musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % REPEATE_LABELS.length);
                break;
            case R.id.shuffle:
                musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
                break;
        }
        // Runs after every click, including play, back and next, which leave the labels unchanged.
        showModes();
    }

    private void showModes() {
        // The mode is used directly as an index, so it must stay within 0..2.
        repeate.setText(REPEATE_LABELS[musicPlayer.getRepeateMode()]);
        shuffle.setText(musicPlayer.isShuffleEnabled() ? "Shuffle on" : "Shuffle off");
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        // A paused player shows the play image and a playing one the pause image.
        play.setImageResource(isPaused ? R.drawable.play_button_bg : R.drawable.pause_button_bg);
    }

    /**
     * Also shows the play state, which a track change to a paused first track alters.
     */
    @Override
    public void onTrackChanged() {
        // Negated because onStateChanged takes a paused flag, not a playing one.
        onStateChanged(!musicPlayer.isPlaying());
        MediaMetadataRetriever retriever = musicPlayer.getMediaMetadataRetriever();
        title.setText(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        artist.setText(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        // The picture is null when the file has none, and the disk image is shown instead.
        byte[] picture = retriever.getEmbeddedPicture();
        if (picture != null) {
            cover.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        } else {
            cover.setImageResource(R.drawable.music_disk);
        }
    }
}
