package com.elratec.djlilyalanwalker;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist it is handed, the one to play.
 */
public final class AudioService {
    /**
     * The playlist last handed in for playback
     */
    static volatile Playlist playlist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
