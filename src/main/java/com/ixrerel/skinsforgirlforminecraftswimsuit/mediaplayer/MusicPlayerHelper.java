/*
 * Keeps one app-wide MusicPlayer in a static field: initMusicPlayer creates or replaces it, and
 * getMusicPlayer and stopMusicPlayer use it afterwards.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {

    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    /**
     * Requires an earlier initMusicPlayer call, because the field is used without a null check.
     */
    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }


}
