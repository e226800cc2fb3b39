/*
 * One method passes a channel's title, link, text counts, index and open flag.
 */
package com.nordedor.app.utils;

/**
 * Called when a channel card is tapped.
 */
public interface ChannelClickListener {

    void playChannel(String title, String channelLink, String viewCount, String commCount, int selectedIndex, boolean isChannelOpen);
}
