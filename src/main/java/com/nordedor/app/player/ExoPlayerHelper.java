/*
 * Wraps one ExoPlayer for a PlayerView and follows the host's lifecycle calls. prepare only stores
 * the stream URI, onStart builds and prepares the player, onResume and onPause switch
 * play-when-ready, onStop stops playback and release detaches and frees the player. The player
 * field is the shared state: every method but onStart does nothing while it is null. onStart does
 * nothing before prepare has given a URI or while a player exists, so a new URI takes effect only
 * after release.
 */
package com.nordedor.app.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Plays a live HLS stream in the given PlayerView. The ad tag goes with the media item; an empty
 * one means no ads.
 */
public class ExoPlayerHelper {

    private final Context context;
    private final PlayerView playerView;
    private final Uri adTagUri;
    private Uri mediaUri;
    private ExoPlayer player;

    public ExoPlayerHelper(Context context, PlayerView playerView, Uri adTagUri) {
        this.context = context;
        this.playerView = playerView;
        this.adTagUri = adTagUri;
    }

    public void prepare(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    public void onStart() {
        if (player != null || mediaUri == null) return;
        MediaItem.Builder item = new MediaItem.Builder().setUri(mediaUri).setMimeType(MimeTypes.APPLICATION_M3U8);
        if (adTagUri != null && !adTagUri.toString().isEmpty())
            item.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(adTagUri).build());
        player = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
        player.setMediaItem(item.build());
        player.prepare();
    }

    public void onResume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void onPause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void onStop() {
        if (player != null) player.stop();
    }

    public void release() {
        if (player == null) return;
        playerView.setPlayer(null);
        player.release();
        // Clearing the field lets a later onStart build a fresh player.
        player = null;
    }
}
