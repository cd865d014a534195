package com.ixrerel.skinsforgirlforminecraftswimsuit.db.tables.items;

/**
 * One sound the player can play: its id and its value, the path of its file in assets.
 */
public class Sound {

    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
