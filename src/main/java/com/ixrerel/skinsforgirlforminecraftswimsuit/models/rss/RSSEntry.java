package com.ixrerel.skinsforgirlforminecraftswimsuit.models.rss;

/**
 * One entry of an RSS feed; IAsyncTask hands a list of them on once loading has finished.
 */
public class RSSEntry {
}
