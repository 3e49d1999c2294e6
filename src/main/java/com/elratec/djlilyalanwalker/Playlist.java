/*
 * Holds a playlist and its tracks and moves it between memory and storage. PlaylistStore parses an
 * xml file from the app's private files into its own Playlist, or writes one out. Its state field
 * can be set to CANCELLED from another thread to stop a load between parser events, and a caller
 * then copies the loaded result with the Playlist(PlaylistStore, Context) constructor.
 * PlaylistExpander fills a fresh Playlist from parallel string arrays, and build() applies its
 * descriptive fields. Tracks are immutable, so copies share Track objects.
 */
package com.elratec.djlilyalanwalker;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks. It is read from and written to an xml file in
 * the app's private files by {@link PlaylistStore}, and built from the app's track arrays by
 * {@link PlaylistExpander}.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so an empty Playlist is made only by the nested store and expander.
     */
    private Playlist() { }

    /**
     * @param store a store that has loaded a playlist
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store's playlist is read as loaded. The track list is a new list holding the same
        // Track objects, so later additions to the store's list do not show here.
        Playlist loaded = store.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        image = loaded.image;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    /**
     * One track of a playlist
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Loads a playlist from, or saves one to, an xml file in the app's private files:
     * <pre>
     * &lt;playlist id="" title="" description="" author="" image="" category="" timestamp="ms"&gt;
     *     &lt;track file="" title="" description="" type=""/&gt;
     * &lt;/playlist&gt;
     * </pre>
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the load loop.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * When the playlist was saved, in ms
         */
        public long timestamp;
        private final Playlist playlist;

        public PlaylistStore() {
            playlist = new Playlist();
        }

        /**
         * The store keeps the given playlist itself, not a copy, so save writes its fields as they
         * are when called.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return PlaylistStoreState.CANCELLED == state;
        }

        /**
         * Reads the file, stopping once cancelled.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            // Errors from opening the file, including FileNotFoundException, are not caught below
            // and leave state RUNNING. Only parse and number errors set FAILED.
            state = PlaylistStoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Only start tags matter. The loop ends at document end or as soon as state
                // becomes CANCELLED, leaving what was read so far in the playlist.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("playlist".equals(parser.getName())) {
                        playlist.id = parser.getAttributeValue(null, "id");
                        playlist.title = parser.getAttributeValue(null, "title");
                        playlist.description = parser.getAttributeValue(null, "description");
                        playlist.author = parser.getAttributeValue(null, "author");
                        playlist.image = parser.getAttributeValue(null, "image");
                        playlist.category = parser.getAttributeValue(null, "category");
                        // Long.parseLong throws NumberFormatException on a missing (null) or
                        // non-numeric timestamp, which becomes FAILED below.
                        timestamp = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                    } else if ("track".equals(parser.getName())) {
                        // Tracks are appended, so loading twice into one store lists each track
                        // twice.
                        playlist.tracks.add(new Track(parser.getAttributeValue(null, "file"),
                                parser.getAttributeValue(null, "title"),
                                parser.getAttributeValue(null, "description"),
                                parser.getAttributeValue(null, "type")));
                    }
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
            // A cancel during the loop is kept; otherwise the load ends FINISHED.
            if (!isCancelled()) {
                state = PlaylistStoreState.FINISHED;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            // The stamp is taken before writing and stays in the timestamp field. load later reads
            // it back from the timestamp attribute.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                attribute(serializer, "id", playlist.id);
                attribute(serializer, "title", playlist.title);
                attribute(serializer, "description", playlist.description);
                attribute(serializer, "author", playlist.author);
                attribute(serializer, "image", playlist.image);
                attribute(serializer, "category", playlist.category);
                attribute(serializer, "timestamp", Long.toString(timestamp));
                for (Track track : playlist.tracks) {
                    serializer.startTag(null, "track");
                    attribute(serializer, "file", track.file);
                    attribute(serializer, "title", track.title);
                    attribute(serializer, "description", track.description);
                    attribute(serializer, "type", track.type);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
            }
            // Reached only when writing succeeds; an exception leaves state RUNNING.
            state = PlaylistStoreState.FINISHED;
        }

        private static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
            // Null values are left out, and load reads an absent attribute back as null, so nulls
            // survive a round trip. timestamp is always written.
            if (value != null) {
                serializer.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds a playlist of the given id and title from the app's track arrays.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public String description;
        public String author;
        public String image;
        public String category;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track for each entry of the arrays, which are read together, stopping once
         * cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistExpanderState.RUNNING;
            // The loop is bounded by files alone, so with three files and two titles the third
            // pass throws ArrayIndexOutOfBoundsException. Extra entries in the other arrays are
            // ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Returns this so build can be chained.
            return this;
        }

        public Playlist build() {
            // The descriptive fields are copied here rather than in the constructor, so values set
            // after addTracks still count. Each call returns the same Playlist.
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.category = category;
            // A cancelled expander still returns its partial playlist but keeps CANCELLED, which
            // callers check.
            if (!isCancelled()) {
                state = PlaylistExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return PlaylistExpanderState.CANCELLED == state;
        }
    }
}
