/*
 * Holds a list of tracks built from four parallel arrays and moves a current index through them,
 * in sequential or shuffled order, under the repeat rules. Expander rewrites those arrays: it
 * fetches each remote .m3u or .pls entry over HTTP, splices in the tracks it lists, and then
 * builds a Playlist from the result. Loader writes a playlist's arrays and modes as JSON to a
 * private app file and reads them back. While reading, it holds the static loadLock so that
 * ensureLoaded can wait for it. A Playlist's items are built once, in the constructor; the
 * navigation methods only change currentIndex and shuffleOrder.
 */
package com.Telvalin;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks made from four parallel arrays (files, titles, descriptions, track types),
 * with a current track and the shuffle and repeat modes that pick the next one.
 */
public class Playlist
{
    /**
     * Read by Expander.expand: under AUTOMATIC each PLAYLIST-typed entry is fetched and replaced
     * by its tracks; under NONE every entry is copied through as given.
     */
    public enum ExpandMode
    {
        NONE,
        AUTOMATIC
    }

    /**
     * Chooses the order that advance and previous walk: SEQUENTIAL uses the identity order 0..n-1,
     * SHUFFLE a random permutation made when first needed.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK affects only automatic advances; ALL_TRACKS makes moveTo wrap past either end
     * instead of stopping.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Only AUTOMATIC honours ONE_TRACK and clears the current track at the end of the list; MANUAL
     * leaves the current index in place there.
     */
    public enum AdvanceMode
    {
        /** The user asked for another track. */
        MANUAL,
        /** The current track has finished. */
        AUTOMATIC
    }

    /**
     * Held by a Loader while it reads a file.
     */
    private static final Object loadLock = new Object();

    /**
     * Compared by matches; a null ID matches nothing.
     */
    public String playlistId;
    public String fileName;
    /**
     * Derived once in the constructor from fileName and not updated if fileName changes later.
     */
    public String folderPath;
    /**
     * Kept as passed and written out by Loader.save; items is built from them once, so later
     * changes to these arrays do not reach items.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    /**
     * One AudioItem per index of files, in the same order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Identity order [0, 1, ..., n-1], used as the play order when SEQUENTIAL and as the source of
     * each shuffle.
     */
    private final List<Integer> sequence = new ArrayList<Integer>();
    /**
     * Null until the first shuffled move or a shuffle() call; it keeps its order across mode
     * switches until shuffle() runs again.
     */
    private List<Integer> shuffleOrder;
    /**
     * An index into items, not a position in play order; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * titles, descriptions and trackTypes must be at least as long as files, and each type must
     * name a SourceType constant, or indexing or valueOf throws.
     */
    Playlist(final String playlistId, final String fileName, final String[] files, final String[] titles,
        final String[] descriptions, final String[] trackTypes)
    {
        this.playlistId = playlistId;
        this.fileName = fileName;
        // For example, "lists/radio.json" gives "lists", while "radio.json" or null gives "".
        this.folderPath = (fileName != null && fileName.indexOf('/') >= 0 ? fileName.substring(0, fileName.lastIndexOf('/')) : "");
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        for (int i = 0; i < files.length; i++)
        {
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.SourceType.valueOf(trackTypes[i])));
            sequence.add(i);
        }
    }

    /**
     * @return True if the playlist in the resources has remote playlists to expand.
     */
    public static boolean loadFromResources(final Context context, final int trackTypesResId, final int filesResId)
    {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Only the types and files arrays are read, and only up to the shorter of the two; the
        // first PLAYLIST type found returns true.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.SourceType.PLAYLIST.name().equals(types[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until a Loader that is reading a file has finished.
     */
    public static void ensureLoaded()
    {
        // Entering blocks while a Loader.load holds loadLock and returns at once otherwise; save
        // does not take this lock.
        synchronized (loadLock)
        {
            // Getting the lock is the wait.
        }
    }

    /**
     * @return True if other is a version of the same playlist (same ID).
     */
    public boolean matches(final Playlist other)
    {
        // Two playlists with null IDs never match, not even a playlist with itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public boolean isSameAs(final Playlist other)
    {
        return this == other;
    }

    /**
     * @return True if other holds the same tracks in the same places.
     */
    public boolean sharesItems(final Playlist other)
    {
        // Sizes are checked first so the loop can index both lists; pairs are then compared by
        // AudioItem.matches, so the same tracks in another order do not count.
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            if (!items.get(i).matches(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(final AudioItem item)
    {
        // Returns the first match by AudioItem.matches, so duplicates resolve to the lowest index;
        // -1 if there is none.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return True if the track can be played (an unexpanded remote playlist cannot).
     */
    public boolean isPlayable(final int index)
    {
        return isValidIndex(index) && items.get(index).sourceType != AudioItem.SourceType.PLAYLIST;
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(final int index)
    {
        // No range check: an out-of-range index makes getCurrentItem return null, and advance then
        // starts from the first position in play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE.
     */
    public void shuffle()
    {
        // Copying sequence leaves the sequential order untouched; each call draws a new
        // permutation, so calling it while shuffled changes what comes next.
        shuffleOrder = new ArrayList<Integer>(sequence);
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SEQUENTIAL)
        {
            return sequence;
        }
        if (shuffleOrder == null)
        {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track in play order.
     * A finished track is played again under ONE_TRACK; past the last track
     * the list starts over under ALL_TRACKS, else it ends (AUTOMATIC: no current track).
     *
     * @return True if there is a track to play.
     */
    public boolean advance(final AdvanceMode mode)
    {
        // Repeating one track leaves currentIndex as it is; this holds only for automatic advances
        // with a valid current track, so a manual skip still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        // Example: with shuffle order [2, 0, 1] and current index 0, indexOf gives 1, so position
        // 2 is chosen and the current index becomes 1. With no current track, indexOf gives -1 and
        // the move goes to position 0.
        return moveTo(playOrder().indexOf(currentIndex) + 1, mode == AdvanceMode.AUTOMATIC);
    }

    /**
     * Moves to the previous track in play order; before the first one
     * to the last under ALL_TRACKS, else it stays.
     *
     * @return True if moved.
     */
    public boolean previous()
    {
        // Math.max maps no current track to position 0, so both that case and the first position
        // step to -1. Under ALL_TRACKS, with size 4, -1 wraps to 3; otherwise the call returns
        // false and keeps the current track.
        return moveTo(Math.max(playOrder().indexOf(currentIndex), 0) - 1, false);
    }

    private boolean moveTo(int position, final boolean stopAtEnd)
    {
        // Returning here also keeps the modulo below from dividing by zero.
        if (items.isEmpty())
        {
            return false;
        }
        if (position < 0 || position >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                // Only automatic advances clear the current track at an end; manual moves and
                // previous leave it set.
                if (stopAtEnd)
                {
                    currentIndex = -1;
                }
                return false;
            }
            // advance and previous step by one, so only one past either end reaches here: with
            // size 5, 5 becomes 0 and -1 becomes 4.
            position = (position + items.size()) % items.size();
        }
        // The position is turned back into an item index through the same play order that produced
        // it.
        currentIndex = playOrder().get(position);
        return true;
    }

    /**
     * Builds a Playlist from the arrays, replacing each remote playlist (.m3u or .pls over http)
     * by the entries it lists.
     */
    public static class Expander
    {
        /**
         * PENDING until expand starts, RUNNING while it fetches, then DONE; cancel can set
         * CANCELLED at any point, and only PENDING lets expand start.
         */
        private enum State
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Splits a PLS key line into key, number and value; for example "File2=song.mp3" gives
         * "File", "2", "song.mp3", matched case-insensitively.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(File|Title|Length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

        public String playlistId;
        public String fileName;
        /**
         * Empty rather than null, so build on a fresh Expander gives an empty Playlist.
         */
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Atomic so that cancel from another thread and the compareAndSet calls in expand cannot
         * both take effect; fetchEntries polls it on each line.
         */
        private final AtomicReference<State> state = new AtomicReference<State>(State.PENDING);

        public Expander(final Context context)
        {
            // Uses the context's class name as the playlist ID and leaves the file name null, so
            // playlists built from the same context class match each other.
            this(context.getClass().getName(), null);
        }

        public Expander(final String playlistId, final String fileName)
        {
            this.playlistId = playlistId;
            this.fileName = fileName;
        }

        public Expander setResources(final Context context, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int trackTypesResId)
        {
            final Resources resources = context.getResources();
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            return this;
        }

        /**
         * Takes the arrays, fetching the entries of each remote playlist in them.
         * A remote playlist that cannot be fetched stays as it is.
         */
        public Expander expand(final String[] files, final String[] titles, final String[] descriptions,
            final String[] trackTypes)
        {
            // A repeated, concurrent or post-cancel call returns this with the fields unchanged.
            if (!state.compareAndSet(State.PENDING, State.RUNNING))
            {
                return this;
            }
            final List<String> newFiles = new ArrayList<String>();
            final List<String> newTitles = new ArrayList<String>();
            final List<String> newDescriptions = new ArrayList<String>();
            final List<String> newTypes = new ArrayList<String>();
            // Checking the state on each entry lets cancel stop the loop between entries.
            for (int i = 0; i < files.length && state.get() == State.RUNNING; i++)
            {
                List<String[]> entries = Collections.emptyList();
                if (expandMode == ExpandMode.AUTOMATIC && AudioItem.SourceType.PLAYLIST.name().equals(trackTypes[i]))
                {
                    try
                    {
                        entries = fetchEntries(files[i]);
                    }
                    catch (final IOException e)
                    {
                        // The error is logged and swallowed; the entry then falls through to being
                        // kept as it is.
                        e.printStackTrace();
                    }
                }
                // A failed fetch, a file with no entries or a read cut short by cancel all leave
                // the original entry as a single row.
                if (entries.isEmpty())
                {
                    entries = Collections.singletonList(new String[] { files[i], titles[i], trackTypes[i] });
                }
                for (final String[] entry : entries)
                {
                    newFiles.add(entry[0]);
                    // A title from the remote file wins over the entry's own title; every row
                    // spliced from one remote playlist carries that entry's description, so one
                    // row listing three streams becomes three rows.
                    newTitles.add(entry[1] != null ? entry[1] : titles[i]);
                    newDescriptions.add(descriptions[i]);
                    newTypes.add(entry[2]);
                }
            }
            // Fails if cancel came in during the loop; the gathered lists are then dropped and the
            // fields keep their earlier arrays.
            if (state.compareAndSet(State.RUNNING, State.DONE))
            {
                this.files = newFiles.toArray(new String[0]);
                this.titles = newTitles.toArray(new String[0]);
                this.descriptions = newDescriptions.toArray(new String[0]);
                this.trackTypes = newTypes.toArray(new String[0]);
            }
            return this;
        }

        /**
         * @return Entries {uri, title or null, track type} listed by an .m3u or .pls file.
         */
        private List<String[]> fetchEntries(final String address) throws IOException
        {
            final URL url = new URL(address);
            // No connection is made yet; it happens at getInputStream below, after the cancel
            // check.
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Each limit is 15 seconds; a timeout reaches expand as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final List<String[]> entries = new ArrayList<String[]>();
            if (state.get() != State.RUNNING)
            {
                // Cancelled before connecting.
                return entries;
            }
            // A TreeMap keyed by number yields PLS entries in numeric order, File2 before File10,
            // whatever order the lines came in.
            final Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            boolean isPls = false;
            String title = null;
            // M3U title and type carry from an #EXTINF line to the next URI line and are then
            // reset.
            String type = AudioItem.SourceType.STREAM.name();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                // Once cancelled, reading stops at the next line, and the entries read so far are
                // still returned.
                while ((line = reader.readLine()) != null && state.get() == State.RUNNING)
                {
                    line = line.trim();
                    final Matcher pls = PLS_LINE.matcher(line);
                    // Lines before a "[playlist]" header are read as M3U; after it, only key lines
                    // count.
                    if (line.equalsIgnoreCase("[playlist]"))
                    {
                        isPls = true;
                    }
                    else if (isPls && pls.matches())
                    {
                        final Integer number = Integer.valueOf(pls.group(2));
                        if (!plsEntries.containsKey(number))
                        {
                            plsEntries.put(number, new String[] { null, null, AudioItem.SourceType.STREAM.name() });
                        }
                        final String[] entry = plsEntries.get(number);
                        final String key = pls.group(1).toLowerCase();
                        if (key.equals("file"))
                        {
                            entry[0] = new URL(url, pls.group(3).trim()).toString();
                        }
                        else if (key.equals("title"))
                        {
                            entry[1] = pls.group(3).trim();
                        }
                        else if (pls.group(3).trim().equals("-1"))
                        {
                            entry[2] = AudioItem.SourceType.LIVE.name();
                        }
                    }
                    else if (!isPls && line.startsWith("#EXTINF:"))
                    {
                        // #EXTINF:seconds,title where -1 seconds is a live stream
                        title = (line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null);
                        // "#EXTINF:-1,News" gives title "News" and type LIVE; "#EXTINF:215,Song"
                        // gives STREAM; a line with no comma gives a null title.
                        type = (line.startsWith("#EXTINF:-1") ? AudioItem.SourceType.LIVE : AudioItem.SourceType.STREAM).name();
                    }
                    else if (!isPls && line.length() > 0 && !line.startsWith("#"))
                    {
                        // Any other non-blank, non-comment line is a track URI, resolved like PLS
                        // files.
                        entries.add(new String[] { new URL(url, line).toString(), title, type });
                        title = null;
                        type = AudioItem.SourceType.STREAM.name();
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            // PLS entries follow any M3U entries read before the header; numbers with a title or
            // length but no File line are dropped.
            for (final String[] entry : plsEntries.values())
            {
                if (entry[0] != null)
                {
                    entries.add(entry);
                }
            }
            return entries;
        }

        public Playlist build()
        {
            // The Playlist keeps these array references; before expand, or after a cancel, they
            // are the unexpanded arrays.
            final Playlist playlist = new Playlist(playlistId, fileName, files, titles, descriptions, trackTypes);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Marks the expansion cancelled: it stops at its next line read or when its read ends.
         */
        public void cancel()
        {
            // The set is unconditional, so it also overrides DONE, leaving isCancelled true while
            // the fields hold the expanded arrays.
            state.set(State.CANCELLED);
        }

        public boolean isPending()
        {
            return state.get() == State.PENDING;
        }

        public boolean isRunning()
        {
            return state.get() == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state.get() == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON to a private file, with the time of saving, and loads it back.
     */
    public static class Loader
    {
        /**
         * load and save set these states; CANCELLED comes only from a caller writing the public
         * state field, which load and save then honour.
         */
        public enum PlaylistFileState
        {
            NONE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a thread polling isLoading and the other checks sees writes from the
         * thread that loads or saves.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NONE;
        /**
         * System.currentTimeMillis at the last successful save, or the value read from the last
         * loaded file.
         */
        public long savedTime;
        /**
         * Null after the no-argument constructor until a load succeeds; save needs it set.
         */
        private Playlist playlist;

        public Loader()
        {
        }

        public Loader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException If there is no such file.
         * @throws IOException If the file cannot be read as a playlist.
         */
        public void load(final Context context, final String filename) throws IOException
        {
            // The read and parse run under loadLock, so ensureLoaded waits for them and concurrent
            // loads run one after another.
            synchronized (loadLock)
            {
                state = PlaylistFileState.LOADING;
                try (InputStream in = context.openFileInput(filename))
                {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The whole file is collected before decoding, so a UTF-8 character split
                    // between two 8 KB reads still decodes correctly.
                    while ((count = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, count);
                    }
                    final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    final Playlist loaded = new Playlist(json.optString("playlistId", null), json.optString("fileName", null),
                        strings(json, "files"), strings(json, "titles"), strings(json, "descriptions"), strings(json, "trackTypes"));
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    // If state was changed to CANCELLED during the read, the parsed result is
                    // discarded and playlist, savedTime and state stay as they were.
                    if (state == PlaylistFileState.LOADING)
                    {
                        savedTime = json.getLong("savedTime");
                        playlist = loaded;
                        state = PlaylistFileState.LOADED;
                    }
                }
                catch (final JSONException | RuntimeException e)
                {
                    // Covers malformed JSON, missing keys, unknown mode or type names, and arrays
                    // shorter than files, which make the Playlist constructor index past their
                    // end.
                    state = PlaylistFileState.FAILED;
                    throw new IOException("Not a playlist: " + filename, e);
                }
                catch (final IOException e)
                {
                    // A missing file arrives here as FileNotFoundException and is rethrown
                    // unchanged.
                    state = PlaylistFileState.FAILED;
                    throw e;
                }
            }
        }

        private static String[] strings(final JSONObject json, final String name) throws JSONException
        {
            final JSONArray array = json.getJSONArray(name);
            final String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = array.getString(i);
            }
            return result;
        }

        public void save(final Context context, final String filename) throws IOException
        {
            // This overwrites a CANCELLED set before the call; only a cancel that lands between
            // here and the check below stops the write.
            state = PlaylistFileState.SAVING;
            try
            {
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("savedTime", now);
                json.put("playlistId", playlist.playlistId);
                json.put("fileName", playlist.fileName);
                json.put("files", new JSONArray(Arrays.asList(playlist.files)));
                json.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
                json.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
                json.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // A cancelled save writes nothing, leaves state CANCELLED and keeps the old
                // savedTime.
                if (state == PlaylistFileState.CANCELLED)
                {
                    return;
                }
                // MODE_PRIVATE replaces any earlier file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // savedTime changes only after the bytes are written and the stream is closed.
                savedTime = now;
                state = PlaylistFileState.SAVED;
            }
            catch (final JSONException e)
            {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            catch (final IOException e)
            {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        public Playlist createPlaylist(final Context context)
        {
            // The context is not used; the result is null if no playlist was passed in or loaded.
            return playlist;
        }

        public boolean isLoading()
        {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving()
        {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isFailed()
        {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }
    }
}
