/*
 * Callback for a background load: onLoadFinished hands over the loaded RSS entries, and
 * onConnectionInternet is a separate signal.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.interfaces;

import com.ixrerel.skinsforgirlforminecraftswimsuit.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> rssEntriesList);
    void onConnectionInternet();
}
