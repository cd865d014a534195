/*
 * Robolectric tests that drive the media player screen and the shared player through screen
 * clicks, notification broadcasts and direct calls. setUp clears the static player and the started
 * flag by reflection, so each test's launch builds and loads a fresh player, and it installs the
 * host media info from MediaPlayerStart, which gives every source a 1000 ms duration. launch
 * starts the activity from the launcher intent, optionally naming a sound, and playing()
 * identifies the current track by comparing data sources. tap broadcasts a notification action and
 * runs the main looper, and completeTrack advances that looper past one track's length.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftswimsuit.R;
import com.ixrerel.skinsforgirlforminecraftswimsuit.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftswimsuit.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * playing() recognises only these names, and the next and back checks rely on this order.
     */
    private static final String[] FILES = {"first.ogg", "second.ogg", "third.ogg"};

    private Context context;
    private ShadowNotificationManager notifications;
    private MediaPlayerActivity activity;
    private MusicPlayer player;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        MediaPlayerStart.host();
        // Without this reset the player from an earlier test would be reused, and onCreate would
        // skip loading.
        ReflectionHelpers.setStaticField(MusicPlayerHelper.class, "musicPlayer", null);
        ReflectionHelpers.setStaticField(MusicPlayer.class, "started", false);
    }

    private void startFrom(Intent intent) {
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // Read only after setup(), since onCreate is what creates the shared player.
        player = MusicPlayerHelper.getMusicPlayer();
    }

    private void launch(String soundId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null id sends the launcher intent unchanged, as a plain app start would.
        startFrom(soundId == null ? intent : intent.putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId));
    }

    private String playing() throws IOException {
        for (String file : FILES) {
            // Sources compare equal through the offset transform from host(), so the same asset
            // always matches; null means no listed file is playing.
            if (MediaPlayerStart.asset(context, file).equals(shadowOf(player).getDataSource())) {
                return file;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void tap(String action) {
        context.sendBroadcast(new Intent(action));
        // The broadcast is handled on the main looper, so it is idled before any assertion.
        shadowOf(getMainLooper()).idle();
    }

    private void completeTrack() {
        // 1000 ms equals the duration host() gives every source, so the current track reaches its
        // end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void launchPlaysFirstSoundAndPostsNotification() throws IOException {
        launch(null);
        assertTrue(player.isPlaying());
        assertEquals("first.ogg", playing());
        assertEquals("pause_button_bg", MediaPlayerStart.playImage(activity));
        Notification notification = notifications.getNotification(0);
        assertEquals("Now playing:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // No titles are tagged in this test, so the notification shows its fallback text.
        assertEquals("Unknown artist - Unknown track", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void launchPlaysTheNamedSoundOrElseTheFirst() throws IOException {
        launch("third.ogg");
        assertEquals("third.ogg", playing());
        // Resets the shared player again so the second launch loads and starts afresh.
        setUp();
        launch("unknown.ogg");
        assertEquals("first.ogg", playing());
    }

    @Test
    public void screenControlsDriveThePlayer() throws IOException {
        MediaPlayerStart.tagTitles(context);
        launch(null);
        assertEquals("first.ogg", text(R.id.title));
        click(R.id.play);
        assertFalse(player.isPlaying());
        assertEquals("play_button_bg", MediaPlayerStart.playImage(activity));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("pause_button_bg", MediaPlayerStart.playImage(activity));
        click(R.id.next);
        assertEquals("second.ogg", text(R.id.title));
        click(R.id.back);
        assertEquals("first.ogg", text(R.id.title));
        assertEquals("No repeat", text(R.id.repeate));
        // From no repeat, one click selects single-track repeat, the only mode that sets looping;
        // two more clicks return to no repeat.
        click(R.id.repeate);
        assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player.getRepeateMode());
        assertTrue(player.isLooping());
        click(R.id.repeate);
        assertEquals("Repeat all", text(R.id.repeate));
        assertFalse(player.isLooping());
        click(R.id.repeate);
        assertEquals(MusicPlayer.NO_REPEATE, player.getRepeateMode());
        click(R.id.shuffle);
        assertTrue(player.isShuffleEnabled());
        assertEquals("Shuffle on", text(R.id.shuffle));
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws IOException {
        launch(null);
        tap(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player.isPlaying());
        assertEquals("play_button_bg", MediaPlayerStart.playImage(activity));
        assertEquals(1, notifications.size());
        tap(MusicPlayer.WIDGET_BUTTON);
        assertTrue(player.isPlaying());
        assertEquals("pause_button_bg", MediaPlayerStart.playImage(activity));
        tap(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals("second.ogg", playing());
        tap(MusicPlayer.WIDGET_BUTTON_BACK);
        // Back from second gives first, and back again wraps to third.
        tap(MusicPlayer.WIDGET_BUTTON_BACK);
        assertEquals("third.ogg", playing());
        assertTrue(player.isPlaying());
        tap(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player.isPlaying());
        assertEquals("play_button_bg", MediaPlayerStart.playImage(activity));
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void notificationTapOpensThePlayingTrack() throws IOException {
        launch(null);
        // Moves to second before the notification's intent is reopened.
        player.next();
        Intent intent = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        MusicPlayer shared = player;
        // The shared player is not empty, so onCreate skips loading and the second track keeps
        // playing.
        startFrom(intent);
        assertSame(shared, player);
        assertEquals("second.ogg", playing());
        assertTrue(player.isPlaying());
        assertEquals("pause_button_bg", MediaPlayerStart.playImage(activity));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws IOException {
        launch(null);
        completeTrack();
        assertEquals("second.ogg", playing());
        player.next();
        // From second, next gives third; ending the last track with no repeat wraps to first and
        // stops play.
        completeTrack();
        assertEquals("first.ogg", playing());
        assertFalse(player.isPlaying());
        assertEquals("play_button_bg", MediaPlayerStart.playImage(activity));

        player.startPlay();
        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        completeTrack();
        assertEquals("first.ogg", playing());
        assertTrue(player.isPlaying());

        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        // Back from first wraps to third, and with repeat all its end leads to first while still
        // playing.
        player.back();
        completeTrack();
        assertEquals("first.ogg", playing());
        assertTrue(player.isPlaying());
    }

    @Test
    public void shufflePicksARandomTrack() throws IOException {
        launch(null);
        // nextInt always returns the last index, so every shuffle pick lands on third.ogg,
        // including after back and next.
        ReflectionHelpers.setField(player, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
        player.enableShuffleRepeate(true);
        completeTrack();
        assertEquals("third.ogg", playing());
        player.back();
        assertEquals("third.ogg", playing());
        player.next();
        assertEquals("third.ogg", playing());
    }

    @Test
    public void nextAndBackWrapAround() throws IOException {
        launch(null);
        // Back from the first track wraps to the last, and next from the last wraps to the first.
        player.back();
        assertEquals("third.ogg", playing());
        player.next();
        assertEquals("first.ogg", playing());
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopMusicPlayerRemovesTheNotification() {
        launch(null);
        // Stopping through the helper must both halt play and cancel notification 0.
        MusicPlayerHelper.stopMusicPlayer();
        assertFalse(player.isPlaying());
        assertNull(notifications.getNotification(0));
    }
}
