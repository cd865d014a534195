/*
 * Callback to open a screen named by a string, optionally adding it to the back stack.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.interfaces;

public interface NavigationListener {

    void openScreen(String screen, boolean isAddToBackStack);
}
