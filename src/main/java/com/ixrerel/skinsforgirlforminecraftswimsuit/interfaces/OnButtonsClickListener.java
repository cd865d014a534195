/*
 * Playback commands sent from notification buttons; MusicPlayer implements them and
 * SwitchButtonListener calls them.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.interfaces;

public interface OnButtonsClickListener {

    void pause();

    void next();

    void back();

    void startPlay();

    void stopPlay();
}
