/*
 * Callback to swap the shown fragment, optionally onto the back stack, with a title and icon.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.interfaces;

public interface FragmentListener {

    void changeFragment(String tag, boolean addToBackStack, String title, String icon);
}
