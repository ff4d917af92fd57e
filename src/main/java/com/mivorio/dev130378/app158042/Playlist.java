/*
 * Keeps an ordered track list with a current index, plus the repeat and shuffle modes that
 * previous and advance follow. PlaylistExpander builds a list from parallel resource arrays,
 * fetching any playlist-type entry over HTTP and splicing in its streams. PlaylistLoader saves a
 * list as JSON in private files and reads it back. Both share Work, a state field that the main
 * thread can set to CANCELLED while a worker thread checks it between steps and has its later
 * state moves refused.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index. Identity is the object itself (equals is not
 * overridden); isSamePlaylist compares the owner ids.
 */
public class Playlist {

    /**
     * move wraps only for ALL_TRACKS; ONE_TRACK steps just like OFF there.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum LoadMode { AUTOMATIC }

    /** Class name of the screen that owns the list. */
    public String id;
    public String title;
    /** Asset folder of the list's ASSET tracks. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Read by PlaylistAdapter to mark the current row; toJson does not write it, so a loaded list
     * starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.fromJson; both give every item a
     * non-null uri.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Index of the first track that is the same as item (same uri and title), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // uri is never null here because the builders store "" for missing ones; a null
            // argument simply matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public void previous() {
        move(-1);
    }

    /**
     * reason is not read; both directions go through move.
     */
    public void advance(AdvanceReason reason) {
        move(1);
    }

    /**
     * SHUFFLE picks another index at random. Otherwise the index steps by one; past either end it
     * wraps only when repeating all tracks, else it stays.
     */
    private void move(int step) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // count > 1 is needed because nextInt(0) throws; a one-track list falls through to the
        // sequential step.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            int next = random.nextInt(count - 1);
            // Draws from count-1 values and skips over the current one, so the current index never
            // repeats: with count 5 and current 2, draws 0,1,2,3 map to 0,1,3,4.
            currentIndex = next >= currentIndex ? next + 1 : next;
            return;
        }
        int next = currentIndex + step;
        // Past an end without ALL_TRACKS the index stays put: index 3 of 4 stays 3 on advance.
        if (next < 0 || next >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            // Adding count makes -1 wrap to the last index: (-1+4)%4 is 3, and 4 wraps to (4+4)%4,
            // which is 0.
            next = (next + count) % count;
        }
        currentIndex = next;
    }

    /**
     * Both ids are set and equal: the lists belong to the same screen.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids are never the same.
        return other != null && id != null && other.id != null && id.equals(other.id);
    }

    /**
     * Called by the screens before they compare playlists; there is no state to check.
     */
    public static void checkState() {
    }

    /**
     * True when an entry of the types array is a playlist, whose tracks must be fetched (EXPAND).
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Stops at the shorter array, so a type without a matching file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int index) {
        // Missing or null entries become "", so shorter titles, descriptions or types arrays still
        // work: titles of length 2 at index 3 give "".
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Builds a Playlist from the four track arrays. The screens use it for lists without a
     * playlist entry (fromResources on the main thread); the playlist managers use it on their
     * worker thread, where each playlist entry is fetched over HTTP and replaced by the streams it
     * lists.
     */
    public static class PlaylistExpander extends Work {

        /**
         * Copied into the playlist's folder.
         */
        public String path;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        /**
         * Groups: File or Title in any case, an entry number of 1 to 4 digits, then the value;
         * File2=x gives File, 2, x.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d{1,4})=(.*)");

        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * Takes nothing from context; id and title stay null.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
        }

        /**
         * Each of the four ids must name a string array resource.
         */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            return addTracks(context.getResources().getStringArray(filesArrayId), context.getResources().getStringArray(titlesArrayId),
                    context.getResources().getStringArray(descriptionsArrayId), context.getResources().getStringArray(typesArrayId));
        }

        /**
         * Keeps the caller's arrays themselves; the files array sets the track count in build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled or when a playlist entry cannot be fetched or lists nothing.
         */
        public Playlist build() {
            // Fails only when cancel came before build started.
            if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = path;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (int i = 0; files != null && i < files.length; i++) {
                    // Checked between entries; a fetch already under way is not interrupted,
                    // though expand stops reading lines once cancelled.
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem item = new AudioItem();
                    item.uri = at(files, i);
                    item.title = at(titles, i);
                    item.description = at(descriptions, i);
                    item.type = AudioItem.TrackType.fromName(at(types, i));
                    if (item.type == AudioItem.TrackType.PLAYLIST) {
                        // One playlist entry may add several streams; expand throws rather than
                        // add none.
                        playlist.items.addAll(expand(item));
                    }
                    else {
                        playlist.items.add(item);
                    }
                }
            }
            catch (IOException e) {
                // A failed fetch fails the whole list, not just its entry; a malformed URL lands
                // here too.
                e.printStackTrace();
                moveTo(PlaylistLoader.LoadState.FAILED);
                return null;
            }
            // A cancel after the last entry still discards the list.
            if (!moveTo(PlaylistLoader.LoadState.DONE)) {
                return null;
            }
            // Starts at the first track, or at -1 when nothing was added.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * Fetches a .pls (FileN=/TitleN=) or .m3u (every line not starting with #) and makes one
         * stream per entry; an entry without a title keeps the array's title.
         */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading may each wait up to 15 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> uris = new ArrayList<>();
            List<String> names = new ArrayList<>();
            try {
                // Any status other than 200 fails the entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                boolean pls = false;
                Matcher entryMatcher = PLS_ENTRY.matcher("");
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // The [playlist] header switches to .pls parsing for the rest of the body;
                    // lines before it are taken as .m3u entries.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    }
                    else if (pls && entryMatcher.reset(line).matches() && Integer.parseInt(entryMatcher.group(2)) > 0) {
                        List<String> target = entryMatcher.group(1).equalsIgnoreCase("File") ? uris : names;
                        int number = Integer.parseInt(entryMatcher.group(2));
                        // Padding with "" lets entries arrive in any order: File3 first gives "",
                        // "", value; a repeated number overwrites its slot.
                        while (target.size() < number) {
                            target.add("");
                        }
                        target.set(number - 1, entryMatcher.group(3).trim());
                    }
                    else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // A relative line is resolved against the playlist's own URL; a bad one
                        // throws MalformedURLException, which fails the build.
                        uris.add(new URL(url, line).toString());
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            List<AudioItem> result = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                // Empty slots left by padding are dropped; a title pairs with the file of the same
                // number, so Title2 names File2's stream.
                if (uris.get(i).length() > 0) {
                    AudioItem item = new AudioItem();
                    item.uri = uris.get(i);
                    item.title = i < names.size() && names.get(i).length() > 0 ? names.get(i) : entry.title;
                    item.description = entry.description;
                    item.type = AudioItem.TrackType.STREAM;
                    result.add(item);
                }
            }
            // A cancelled fetch returns what it has; build then returns null through its own
            // cancel checks.
            if (result.isEmpty() && !isCancelled()) {
                throw new IOException("No entries in " + entry.uri);
            }
            return result;
        }

        /**
         * Sets the state directly; being synchronized with moveTo, it cannot be overwritten by a
         * move, and moveTo refuses all later ones.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file (UTF-8 JSON) in the app's private files. load throws
     * FileNotFoundException for a missing file and IOException for any other failure; a load
     * cancelled through state stops early and leaves no playlist.
     */
    public static class PlaylistLoader extends Work {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Save time of the file that was loaded or written (ms). */
        long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            // Cancelled before start: returns without error and keeps the old playlist.
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // try-with-resources closes the file even when a read throws.
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // A cancel between 8 KB reads returns silently, leaving the playlist as it
                        // was.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                }
                // The whole file must be a single JSON object in UTF-8.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                File file = context.getFileStreamPath(fileName);
                // Uses the saved timestamp, or the file's modification time when the key is
                // missing.
                timestamp = json.optLong("timestamp", file.lastModified());
                Playlist result = fromJson(json);
                // A cancel during parsing drops the result.
                if (moveTo(LoadState.DONE)) {
                    playlist = result;
                }
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                // IOExceptions keep their type, so FileNotFoundException reaches the caller; other
                // failures are wrapped with their cause.
                throw e instanceof IOException ? (IOException) e : new IOException("Bad playlist file " + fileName, e);
            }
        }

        /**
         * The playlist read by load (never null).
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Throws until a load has succeeded, unless the constructor was given a playlist;
            // context is not read.
            if (playlist == null) {
                throw new IOException("No playlist loaded");
            }
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // The result is not checked: a cancelled loader still writes the file and stays
            // CANCELLED.
            moveTo(LoadState.RUNNING);
            try {
                // One value goes into both the file and the field, so a later load reports the
                // same time.
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier contents.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                timestamp = now;
                moveTo(LoadState.DONE);
            }
            catch (IOException | JSONException e) {
                moveTo(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException("Cannot write " + fileName, e);
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", 1);
            json.put("timestamp", timestamp);
            // org.json's put removes a key whose value is null, so null fields are left out;
            // fromJson reads them back as null for the playlist but as "" for items.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("loadMode", playlist.loadMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("genre", item.genre);
                entry.put("bitrate", item.bitrate);
                entry.put("metadata", item.metadata);
                // Stored as TrackType.value and read back through TrackType.fromName.
                entry.put("type", item.type.value);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            // getString throws JSONException for a missing key, and valueOf throws
            // IllegalArgumentException for an unknown name; load turns both into IOException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                // optString gives "" for a missing key, so item fields are never null.
                item.uri = entry.optString("uri");
                item.title = entry.optString("title");
                item.description = entry.optString("description");
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                item.genre = entry.optString("genre");
                item.bitrate = entry.optString("bitrate");
                item.metadata = entry.optString("metadata");
                item.type = AudioItem.TrackType.fromName(entry.optString("type"));
                playlist.items.add(item);
            }
            int index = json.optInt("currentIndex", 0);
            // An out-of-range saved index falls back to 0, or to -1 for an empty list: 7 with 3
            // items becomes 0.
            playlist.currentIndex = playlist.isValidIndex(index) ? index : (playlist.items.isEmpty() ? -1 : 0);
            return playlist;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * The state of a loader or expander. The main thread may set CANCELLED at any time; once
     * cancelled, the worker's later moves are refused.
     */
    abstract static class Work {
        /**
         * volatile, so the worker's isCancelled sees a cancel from the main thread without taking
         * the lock.
         */
        volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        synchronized boolean moveTo(PlaylistLoader.LoadState next) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            // Only CANCELLED blocks moves; any other state may go to any state, RUNNING after DONE
            // included.
            state = next;
            return true;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
