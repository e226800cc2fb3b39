/*
 * Immutable holder of a single tab position index, unchecked.
 */
package com.nordedor.app.models;

public class TabMovePosition {

    public final int tabPosition;

    public TabMovePosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }
}
