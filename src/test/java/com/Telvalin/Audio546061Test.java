/*
 * Robolectric tests that drive the Audio546061 player screen the way a user would, against an
 * AppHost that is made before each test, is kept across screen restarts, and is stopped after each
 * test. Each action goes through host.settle before the test reads the screen. Rows are read from
 * the RecyclerView, and text() gives null for a hidden field. Context-menu entries are picked by
 * their title. Restarts destroy the activity and build a new one against the same host, so what
 * must outlast the screen (repeat mode, downloads, cache status) is checked on the fresh activity.
 */
package com.Telvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tall-screen qualifier gives the RecyclerView room to lay out every row a test reads, up to
 * index 4, because row() only sees child views that are attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio546061Test
{
    /**
     * URL of the streamed Tone track. The cache is keyed by it, and it ends the share text.
     */
    private static final String TONE = "http://localhost:8765/tone.wav";

    /**
     * The host lives for one whole test, while controller and screen are replaced on each
     * restart().
     */
    private AppHost host;
    private ActivityController<Audio546061> controller;
    private Audio546061 screen;

    @Before
    public void launch() throws Exception
    {
        host = new AppHost();
        restart();
    }

    @After
    public void stop()
    {
        host.stop();
    }

    private void restart() throws Exception
    {
        // Every test screen starts from a launcher intent, except the last test, which builds one
        // without it and expects no playlist.
        controller = Robolectric.buildActivity(Audio546061.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // restart() reassigns screen, so any view found before a restart must be looked up again
        // afterwards.
        screen = controller.get();
        host.settle();
    }

    private View row(int index)
    {
        // The index counts attached child views, which matches track position only while the first
        // track is the first child.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(View view) throws Exception
    {
        view.performClick();
        host.settle();
    }

    private void click(int id) throws Exception
    {
        click(screen.findViewById(id));
    }

    private String text(View parent, int id)
    {
        View view = parent.findViewById(id);
        // A view that is not visible yields null, so assertNull checks that a field is hidden
        // rather than empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String title()
    {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void chooseFromContextMenu(int index, String title) throws Exception
    {
        // The context menu is built for the row the same way a long press would build it, and the
        // chosen item is then passed straight to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title))
            {
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        // A missing entry fails with both the title and the row index, so a renamed menu item
        // shows up at once.
        throw new AssertionError("no " + title + " in the menu of track " + index);
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception
    {
        // Row 1 is Tone. Tapping it starts playback, so pause shows and play is gone.
        click(row(1));
        assertEquals("Tone", title());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next from Tone lands on Live mount, and prev returns to Tone, which shows neighbouring
        // playlist order.
        click(R.id.next);
        assertEquals("Live mount", title());
        click(R.id.prev);
        assertEquals("Tone", title());
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKeptAcrossARestart() throws Exception
    {
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The first tap on repeat picks the single-track mode, shown both by the toast and by the
        // repeat-one icon.
        click(repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The full pause, stop, destroy sequence runs before restart() builds a new activity
        // against the same host.
        controller.pause().stop().destroy();
        restart();
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The new screen still shows repeat-one, so the mode was kept. The next taps continue from
        // the saved modes: all tracks, and shuffle off.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        // a download removed behind the app's back is found out when the playlist comes again
        AudioCacheService cache = host.service(AudioCacheService.class);
        chooseFromContextMenu(1, "Download");
        // The file is removed directly, so the cache service is not told about it.
        assertTrue(new File(cache.getPath(TONE)).delete());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The options item is selected directly, and the expanded action view marks the refresh as
        // under way until host.settle lets it finish.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio546061_PlaylistManager.readStatus(screen));
        // Row 4 exists only once the playlist has been expanded again, and the cache no longer
        // reports Tone as cached.
        assertEquals("Live mount (from the playlist)", text(row(4), R.id.row_title));
        assertFalse(cache.isCached(TONE));
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception
    {
        click(row(1));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share text is "Listening to", then the playing title, a space, and its URL.
        assertEquals("Listening to Tone " + TONE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamTrackDownloadsFromItsContextMenuAndIsDeleted() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        chooseFromContextMenu(1, "Download");
        // A download from the context menu ends as DOWNLOADED, with a real file at the cache path.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(TONE).status);
        File file = new File(cache.getPath(TONE));
        assertTrue(file.exists());

        // the next start checks the cache against the playlist and keeps the download
        controller.pause().stop().destroy();
        restart();
        // After the restart the entry is still cached, and the same file is later removed by
        // Delete download.
        assertTrue(cache.isCached(TONE));

        chooseFromContextMenu(1, "Delete download");
        assertFalse(file.exists());
        assertFalse(cache.isCached(TONE));
    }

    private DataSource playing()
    {
        // Reads AudioService's private player through reflection, then asks the Robolectric shadow
        // which data source it was given. A URL means streaming and a file path means the cached
        // copy.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(host.service(AudioService.class), "player")).getDataSource();
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheOthersStream() throws Exception
    {
        // the playlist's own Tone (row 3) shares the URL of row 1; the cache follows the playing row
        AudioCacheService cache = host.service(AudioCacheService.class);
        click(row(3));
        // Before any download, the shared URL plays as a stream.
        assertEquals(DataSource.toDataSource(TONE), playing());
        controller.pause().stop().destroy();
        restart();
        // The cache status is read on a fresh screen: STREAMING after the plain play, and PLAYING
        // after Download and play.
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getItem(TONE).status);

        chooseFromContextMenu(3, "Download and play");
        // Download and play switches the player to the cached file's path.
        assertEquals(DataSource.toDataSource(cache.getPath(TONE)), playing());
        controller.pause().stop().destroy();
        restart();
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem(TONE).status);

        // again, once downloaded: it plays at once and no download stays counted
        chooseFromContextMenu(3, "Stop");
        chooseFromContextMenu(3, "Download and play");
        assertEquals(DataSource.toDataSource(cache.getPath(TONE)), playing());
        // Downloading a track that is already cached plays it from the file right away, and the
        // cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void trackInfoShowsTagsOrWhatTheTrackHas() throws Exception
    {
        // the bundled track carries tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio546061/chime.wav"))
        {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Tags are registered on the shadow retriever for that data source only, so the stream
            // track gets none.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        chooseFromContextMenu(0, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("Chimes", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short chime bundled with the app", text(info, R.id.description_text));
        // Dismissing first keeps the next getLatestDialog call from returning this dialog again.
        ShadowDialog.getLatestDialog().dismiss();

        // the stream track has none
        chooseFromContextMenu(1, "Track info");
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone", text(info, R.id.title_text));
        // The stream track has no tags, so its artist and year fields are hidden and text()
        // returns null.
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("A one-second tone, downloadable", text(info, R.id.description_text));
    }

    @Test
    public void liveTrackInfoShowsTheHostsStatusOrSaysItCannot() throws Exception
    {
        // another track's info first: the dialog is reused
        chooseFromContextMenu(1, "Track info");
        ShadowDialog.getLatestDialog().dismiss();
        // The host's show title is set before the live track's info is asked for, so the dialog
        // must fetch it at that moment.
        host.streamHost.title = "Evening show";
        chooseFromContextMenu(2, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String nl = System.lineSeparator();
        // The title field holds the track title, a blank line, then the show title. The status
        // lines below are joined with the platform line separator.
        assertEquals("Live mount" + nl + nl + "Evening show", text(info, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 0 of 0" + nl + "Peak listeners: 0" + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps",
            text(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        // With the host stopped, the info request fails with a toast, and no managed dialog with
        // id 3 exists.
        host.stop();
        chooseFromContextMenu(2, "Track info");
        assertEquals("Unable to get show info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsIt() throws Exception
    {
        chooseFromContextMenu(0, "Set as ringtone");
        // the user lets the app change system settings on the system's page
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app op is allowed before the result is delivered, so the screen sees permission to
        // write settings once it gets RESULT_OK.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // and grants the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage permission the screen asked for is granted in the shadow before the result
        // callback, so a check inside the callback passes.
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        // The chime is copied into the public Ringtones folder in full, at 8044 bytes.
        assertEquals(8044, file.length());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // Media row ids start at 1 while the host's list starts at 0, hence the minus one. The
        // default ringtone points at the row holding the copied file.
        assertEquals(file.getAbsolutePath(), host.media.rows.get((int) ContentUris.parseId(ringtone) - 1).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void nextWithNoPlaylistYetSaysSo() throws Exception
    {
        // Built without the launcher intent and without host.settle, so the screen has no playlist
        // when next is tapped.
        Audio546061 early = Robolectric.buildActivity(Audio546061.class).setup().get();
        early.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }
}
