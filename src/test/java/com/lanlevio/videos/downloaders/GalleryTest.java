/*
 * Seeds the download folder with two .mp4 files and a text file, each with its own modification
 * time and, for the videos, a duration the shadow retriever reports. The tests then drive the app
 * from the home screen into the gallery and the player. The gallery tests cover order, layout, the
 * empty and denied cases, recreation while loading, and deleting with confirmation. The player
 * tests cover which file plays as the user taps, skips, finishes a video, rotates and presses
 * back, read back from the VideoView shadow and the action bar title.
 */
package com.lanlevio.videos.downloaders;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.AppUtils;

import static com.lanlevio.videos.downloaders.AppDriver.follow;
import static com.lanlevio.videos.downloaders.AppDriver.launch;
import static com.lanlevio.videos.downloaders.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery of saved videos, deleting one, and playing them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The same folder the app saves into, so the files written here are what the gallery lists.
     */
    private final File folder = new File(AppUtils.folder_path);
    private File newest, note, oldest;

    @Before
    public void savedFiles() throws Exception {
        folder.mkdirs();
        // Removes what an earlier test left, so each test starts with exactly the three files
        // below.
        for (File old : folder.listFiles())
            old.delete();
        // Times 20 and 10 seconds apart set the newest-first order: newer.mp4, notes.txt,
        // older.mp4.
        long now = System.currentTimeMillis();
        oldest = saved("older.mp4", now - 20000, "65000");
        note = saved("notes.txt", now - 10000, null);
        newest = saved("newer.mp4", now, "3725000");
        // Only write is granted; the denied case revokes it inside its own test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File saved(String name, long modified, String durationMs) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is just the name; durations come from the shadow metadata, not from the
            // bytes.
            out.write(name.getBytes());
        }
        // Set after the stream is closed, since writing would otherwise leave the time at now.
        file.setLastModified(modified);
        if (durationMs != null)
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    private static GalleryActivity openGallery() throws InterruptedException {
        MainActivity home = launch();
        home.findViewById(R.id.lyt_gallery).performClick();
        GalleryActivity gallery = follow(home, GalleryActivity.class);
        // The adapter exists only once the background load has finished.
        waitUntil(() -> gallery.adapter != null);
        return gallery;
    }

    private static View row(GalleryActivity gallery, int position, int viewId) {
        RecyclerView list = gallery.findViewById(R.id.my_recycler_view);
        // Measuring and laying out at 480 by 800 makes the list bind its rows, so a view holder
        // exists for the position asked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    @Test
    public void galleryListsSavedFilesNewestFirstInTwoColumnsWithMp4Durations() throws Exception {
        GalleryActivity gallery = openGallery();

        RecyclerView list = gallery.findViewById(R.id.my_recycler_view);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.txt_data_not_found).getVisibility());
        // videos is read directly so the order can be checked by path.
        GalleryAdapter adapter = (GalleryAdapter) gallery.adapter;
        assertEquals(3, adapter.getItemCount());
        assertEquals(newest.getAbsolutePath(), adapter.videos.get(0).getPath());
        assertEquals(note.getAbsolutePath(), adapter.videos.get(1).getPath());
        // 3725000 ms is 1:02:05 in the hour form; older.mp4's 65000 ms below is 01:05.
        assertEquals("1:02:05", ((TextView) row(gallery, 0, R.id.txt_time)).getText().toString());
        // The text file's row hides its duration footer.
        assertEquals(View.GONE, row(gallery, 1, R.id.frm_footer).getVisibility());
        assertEquals("01:05", ((TextView) row(gallery, 2, R.id.txt_time)).getText().toString());
    }

    @Test
    public void emptyFolderShowsTheEmptyTextAndNoPermissionShowsNoList() throws Exception {
        // Empties the folder seeded in savedFiles before the gallery opens.
        for (File file : folder.listFiles())
            file.delete();
        GalleryActivity gallery = openGallery();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.txt_data_not_found).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.my_recycler_view).getVisibility());

        // Revoking write makes the permission check fail, so the gallery toasts and builds no
        // adapter.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryActivity denied = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals("Please all read file permission", ShadowToast.getTextOfLatestToast());
        assertNull(denied.adapter);
    }

    @Test
    public void galleryRecreatedWhileLoadingClosesItsDialogAndLoadsAgain() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Queues the background loads instead of running them, so the loading dialog is still up
        // when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity home = launch();
        home.findViewById(R.id.lyt_gallery).performClick();
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // The recreated screen queues a load of its own.
        gallery.recreate();
        assertFalse(loading.isShowing());
        // Running every queued load, old and new, must still leave the recreated screen with an
        // adapter of three items.
        loads.forEach(Runnable::run);
        waitUntil(() -> gallery.get().adapter != null);
        assertEquals(3, gallery.get().adapter.getItemCount());
    }

    @Test
    public void deleteAsksFirstThenYesDeletesTheFileAndRowAndNoKeepsThem() throws Exception {
        GalleryActivity gallery = openGallery();

        row(gallery, 0, R.id.img_delete).performClick();
        // The negative button cancels, and neither the file nor the row changes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(newest.exists());
        assertEquals(3, gallery.adapter.getItemCount());

        row(gallery, 0, R.id.img_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this File?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so that whatever the click posted has run before checking.
        ShadowLooper.idleMainLooper();
        assertFalse(newest.exists());
        assertEquals(2, gallery.adapter.getItemCount());
        assertEquals("File was Deleted", ShadowToast.getTextOfLatestToast());

        // After the delete, position 1 is older.mp4, which shows that taps follow the shortened
        // list.
        row(gallery, 1, R.id.img_video_thumb).performClick();
        assertEquals(oldest.getAbsolutePath(), playing(follow(gallery, VideoPlayerActivity.class)));
    }

    /** The media controller's button, once the controller is anchored as VideoView anchors it when its surface is ready. */
    private static View controllerButton(VideoPlayerActivity player, String name) throws Exception {
        // mediaController is private, so reflection reads it.
        Field field = VideoPlayerActivity.class.getDeclaredField("mediaController");
        field.setAccessible(true);
        MediaController controller = (MediaController) field.get(player);
        // Anchoring builds the controller's views, so the next and prev buttons can be found by
        // their platform id names.
        controller.setAnchorView(player.findViewById(R.id.videoView));
        return controller.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
    }

    private static String playing(VideoPlayerActivity player) {
        VideoView video = player.findViewById(R.id.videoView);
        String path = shadowOf(video).getVideoPath();
        // The action bar title must be the playing file's name.
        assertEquals(new File(path).getName(), player.getSupportActionBar().getTitle());
        return path;
    }

    @Test
    public void thumbnailPlaysTheTappedVideoAndNextPreviousAndCompletionMoveWithinTheList() throws Exception {
        GalleryActivity gallery = openGallery();
        row(gallery, 0, R.id.img_video_thumb);
        row(gallery, 2, R.id.img_video_thumb).performClick();
        // peek leaves the intent in place so that follow can still take it; the position travels
        // as a string.
        Intent tapped = shadowOf(gallery).peekNextStartedActivity();
        assertEquals("2", tapped.getStringExtra("position"));
        VideoPlayerActivity player = follow(gallery, VideoPlayerActivity.class);

        assertEquals(oldest.getAbsolutePath(), playing(player));
        // On the last item, next stays on it.
        controllerButton(player, "next").performClick();
        assertEquals(oldest.getAbsolutePath(), playing(player));
        controllerButton(player, "prev").performClick();
        controllerButton(player, "prev").performClick();
        // Two prevs from index 2 reach newest at 0, and one more prev stays there.
        assertEquals(newest.getAbsolutePath(), playing(player));
        controllerButton(player, "prev").performClick();
        assertEquals(newest.getAbsolutePath(), playing(player));
        // Completion moves to the next item, here from newest to notes.txt, even though that file
        // is not a video.
        shadowOf((VideoView) player.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertEquals(note.getAbsolutePath(), playing(player));
    }

    @Test
    public void landscapeStartsFullscreenBackLeavesItFirstAndTheOffsetSurvivesRecreationForThatVideoOnly() throws Exception {
        // Starts the player directly with two paths and position "1", which is the older file.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putStringArrayListExtra("video_path", new ArrayList<>(Arrays.asList(newest.getAbsolutePath(), oldest.getAbsolutePath())))
                .putExtra("position", "1");
        // Landscape makes the player start fullscreen with the action bar hidden.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        VideoPlayerActivity player = controller.get();
        assertEquals(oldest.getAbsolutePath(), playing(player));
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(player.getSupportActionBar().isShowing());

        ((VideoView) player.findViewById(R.id.videoView)).seekTo(4200);
        controller.recreate();
        player = controller.get();
        VideoView video = player.findViewById(R.id.videoView);
        // Preparing the recreated player restores 4200 ms and leaves it paused.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(4200, video.getCurrentPosition());
        assertFalse(video.isPlaying());
        // Switching video drops the saved offset, so the next one starts at 0 and plays.
        controllerButton(player, "prev").performClick();
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(0, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // The first back leaves fullscreen and shows the action bar; only the second one finishes.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertTrue(player.getSupportActionBar().isShowing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
