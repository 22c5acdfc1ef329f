/*
 * Robolectric tests for the media screen. setUp registers MediaProvider, inserts four image rows,
 * three video rows and two thumbnail rows, and only then builds MediaManagment, so its photo and
 * video fragments load that data. It then waits for both fragments and their adapters. Each test
 * reads grid cells, selects one, and clicks delete or refresh; the task behind that click runs on
 * the shared paused executor, which keeps the list unchanged until the test releases the work.
 * Afterwards the tests check the file on disk, the provider row and the shown totals.
 */
package com.galvolix.memory.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resolver of the Robolectric application; it reaches MediaProvider once setUp has registered
     * the provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private PhotosFragment photos;
    private VediosFragment videos;
    /**
     * Paused executor shared by all tests: AsyncTask work routed here waits until runAll is
     * called.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * Inserts one row into the given MediaStore table and returns its content Uri. A null name
     * leaves out DATA, so that row has no file. A negative duration leaves out DURATION, which
     * suits image rows.
     */
    private Uri add(Uri table, String name, long size, long modified, long duration) throws IOException {
        ContentValues values = new ContentValues();
        if (name != null) {
            // TemporaryFolder.newFile creates a real empty file, so file-existence checks see it
            // until something deletes it.
            values.put(MediaStore.MediaColumns.DATA, folder.newFile(name).getPath());
        }
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        if (duration >= 0) {
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        }
        return resolver.insert(table, values);
    }

    @Before
    public void setUp() throws IOException {
        // Registers MediaProvider under the "media" authority; it must come before the inserts
        // below or they would have no provider to reach.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Three photos with files, plus one with no DATA below; the photos test expects 3 listed,
        // so that row is not shown.
        add(images, "a.jpg", 3000, 3, -1);
        add(images, "b.jpg", 2500000, 1, -1);
        add(images, "c.jpg", 500, 2, -1);
        add(images, null, 9000, 4, -1);
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri clip = add(video, "clip.mp4", 1000, 1, 2000);
        Uri movie = add(video, "movie.mp4", 5000000, 2, 1000);
        // A zero duration: the videos test expects only 2 of these 3 videos listed, so this one is
        // not shown.
        add(video, "still.mp4", 7000000, 3, 0);
        ContentValues thumb = new ContentValues();
        // The thumbnail for movie.mp4 points at a file that exists, so its cell shows the loaded
        // picture.
        thumb.put(MediaStore.Video.Thumbnails.DATA, folder.newFile("movie.jpg").getPath());
        thumb.put(MediaStore.Video.Thumbnails.VIDEO_ID, ContentUris.parseId(movie));
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        ContentValues missing = new ContentValues();
        // The thumbnail for clip.mp4 points at a path never created, so its cell shows the local
        // placeholder instead.
        missing.put(MediaStore.Video.Thumbnails.DATA, new File(folder.getRoot(), "gone.jpg").getPath());
        missing.put(MediaStore.Video.Thumbnails.VIDEO_ID, ContentUris.parseId(clip));
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, missing);

        MediaManagment screen = Robolectric.buildActivity(MediaManagment.class).setup().get();
        // The fragments are attached after setup, so this waits, with 10000 as the limit, until
        // both are there before they are cast by position.
        Device.waitFor(() -> screen.getSupportFragmentManager().getFragments().size() == 2, 10000);
        photos = (PhotosFragment) screen.getSupportFragmentManager().getFragments().get(0);
        videos = (VediosFragment) screen.getSupportFragmentManager().getFragments().get(1);
        // The adapters are set only once each fragment's load ends.
        Device.waitFor(() -> photos.adapter != null && videos.adapter != null, 10000);
    }

    /**
     * Builds a fresh cell (null convertView) for the position and reads the text of the given
     * child view.
     */
    private static String cellText(GridView grid, int position, int id) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static String total(TextView value, TextView unit) {
        return value.getText().toString() + unit.getText();
    }

    /**
     * Clicks the cell through the grid's item-click path and checks that the selection mark
     * becomes visible.
     */
    private void select(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.rl_check).getVisibility());
    }

    /**
     * Clicks a button that starts a background task; the list that the grid shows stays as it is
     * until the task is back on the main thread.
     */
    private void runTheTaskOf(View button, GridView grid) {
        // Routes AsyncTask background work to the paused executor, so the click below only queues
        // the task.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ListAdapter shown = grid.getAdapter();
        button.performClick();
        // Right after the click, and again after the background part, the grid still reports as
        // many items as the adapter it showed before the click.
        assertEquals(grid.getCount(), shown.getCount());
        background.runAll();
        assertEquals(grid.getCount(), shown.getCount());
        // Runs the main-thread part of the task, where the list and totals change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when at least one row of the table has exactly this DATA path.
     */
    private boolean exists(Uri table, String path) {
        try (Cursor cursor = resolver.query(table, null, MediaStore.MediaColumns.DATA + "=?",
                new String[] {path}, null)) {
            return cursor.moveToFirst();
        }
    }

    @Test
    public void listsThePhotosLargestFirstAndDeletesTheSelected() {
        // Biggest first: b.jpg's 2,500,000 bytes at the top, then 3000 and 500. The total 2.4 MB
        // covers 2,503,500 bytes.
        assertEquals(3, photos.adapter.getCount());
        assertEquals("2.4MB", cellText(photos.grid_photos, 0, R.id.photo_size));
        assertEquals("3.0KB", cellText(photos.grid_photos, 1, R.id.photo_size));
        assertEquals("500B", cellText(photos.grid_photos, 2, R.id.photo_size));
        assertEquals("2.4 MB", total(photos.total_size_value, photos.total_size_unit));

        Dialog loading = ShadowDialog.getLatestDialog();
        // With nothing selected, delete opens no new dialog, so the latest dialog stays the same
        // object.
        photos.rlKill_Selected.performClick();
        assertSame(loading, ShadowDialog.getLatestDialog());
        // Captures the largest photo's path before deleting, so its file and provider row can be
        // checked afterwards.
        String path = photos.adapter.getItem(0).path;
        select(photos.grid_photos, 0);
        runTheTaskOf(photos.rlKill_Selected, photos.grid_photos);
        // Waits until the progress dialog is gone and the grid has laid out the two cells that
        // remain.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                && photos.grid_photos.getChildCount() == 2, 10000);

        assertFalse(new File(path).exists());
        assertFalse(exists(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path));
        assertEquals("3.0KB", cellText(photos.grid_photos, 0, R.id.photo_size));
        // Left are 3000 and 500 bytes, so the total drops to 3.5 KB.
        assertEquals("3.5 KB", total(photos.total_size_value, photos.total_size_unit));

        // Refresh reloads from the provider; a count of 2 proves the row is gone there too.
        runTheTaskOf(photos.rl_refresh, photos.grid_photos);
        assertEquals(2, photos.adapter.getCount());
    }

    @Test
    public void listsTheVideosWithTheirThumbnailsAndDeletesTheSelected() {
        // movie.mp4 (5,000,000 bytes) first, then clip.mp4 (1000 bytes).
        assertEquals(2, videos.adapter.getCount());
        assertEquals("4.9MB", cellText(videos.grid_videos, 0, R.id.video_size));
        assertEquals("1.0KB", cellText(videos.grid_videos, 1, R.id.video_size));
        assertEquals("4.9 MB", total(videos.total_size_value, videos.total_size_unit));
        View movie = videos.adapter.getView(0, null, videos.grid_videos);
        assertEquals(View.VISIBLE, movie.findViewById(R.id.photo).getVisibility());
        assertEquals(View.INVISIBLE, movie.findViewById(R.id.local_photo).getVisibility());
        // clip.mp4's thumbnail file is missing, so its placeholder image is shown.
        View clip = videos.adapter.getView(1, null, videos.grid_videos);
        assertEquals(View.VISIBLE, clip.findViewById(R.id.local_photo).getVisibility());

        // Position 1 is clip.mp4, the one whose thumbnail path points at no file.
        String path = videos.adapter.getItem(1).filePath;
        select(videos.grid_videos, 1);
        runTheTaskOf(videos.rlKill_Selected, videos.grid_videos);
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                && videos.grid_videos.getChildCount() == 1, 10000);

        assertFalse(new File(path).exists());
        assertFalse(exists(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path));
        // The other video's row survives the delete.
        assertTrue(exists(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos.adapter.getItem(0).filePath));
        // The deleted clip held only 1000 bytes, so the total still shows 4.9 MB.
        assertEquals("4.9 MB", total(videos.total_size_value, videos.total_size_unit));

        runTheTaskOf(videos.rl_refresh, videos.grid_videos);
        assertEquals(1, videos.adapter.getCount());
    }

    @Test
    public void leavingTheScreenWhileItLoadsLetsTheLoadsEnd() {
        // Set before the screen is built, so both fragments' loads queue on the paused executor
        // and have not run when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MediaManagment> controller = Robolectric.buildActivity(MediaManagment.class).setup();
        Device.waitFor(() -> controller.get().getSupportFragmentManager().getFragments().size() == 2, 10000);
        PhotosFragment leftPhotos = (PhotosFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        VediosFragment leftVideos = (VediosFragment) controller.get().getSupportFragmentManager().getFragments().get(1);
        // Destroys the screen while its loads are still queued.
        controller.pause().stop().destroy();

        // Runs the queued loads after destroy and delivers their results; both adapters still fill
        // with 3 photos and 2 videos.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, leftPhotos.adapter.getCount());
        assertEquals(2, leftVideos.adapter.getCount());
    }
}
