package com.ixrerel.skinsforgirlforminecraftswimsuit.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftswimsuit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The start: launches the app as Android's launcher does, with Robolectric as the host, and
 * prints what the screen and the notification show. Run with `mvn -q test -Dtest=MediaPlayerStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerStart {

    /**
     * The host's part: media info for every data source the player opens, each asset told apart
     * by its place in the package.
     */
    static void host() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static DataSource asset(Context context, String file) throws IOException {
        try (AssetFileDescriptor descriptor = context.getAssets().openFd("sounds/" + file)) {
            return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }

    /**
     * Gives each sound its file name as title, as the host's media retriever would read a tag.
     */
    static void tagTitles(Context context) throws IOException {
        for (String file : context.getAssets().list("sounds")) {
            ShadowMediaMetadataRetriever.addMetadata(asset(context, file), MediaMetadataRetriever.METADATA_KEY_TITLE, file);
        }
    }

    /**
     * The name of the drawable the screen's play/pause control shows.
     */
    static String playImage(MediaPlayerActivity activity) {
        return activity.getResources().getResourceEntryName(
                shadowOf(((ImageView) activity.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        host();
        tagTitles(context);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        System.out.println("Screen: title '" + ((TextView) activity.findViewById(R.id.title)).getText()
                + "', artist '" + ((TextView) activity.findViewById(R.id.artist)).getText()
                + "', repeat '" + ((TextView) activity.findViewById(R.id.repeate)).getText()
                + "', shuffle '" + ((TextView) activity.findViewById(R.id.shuffle)).getText()
                + "', play control '" + playImage(activity) + "'");
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("Notification 0: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", ongoing " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0));
    }
}
