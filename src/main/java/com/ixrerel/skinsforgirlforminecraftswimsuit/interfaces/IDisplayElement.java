/*
 * Single-method callback for an object that can show an element.
 */
package com.ixrerel.skinsforgirlforminecraftswimsuit.interfaces;

public interface IDisplayElement {

    void displayElement();
}
