/*
 * Tests video search end to end against a local JDK HttpServer that serves fixed video and page
 * bodies. Each test opens the search screen from the home tile, types a link, taps search and
 * waits for the toast that ends the work. It then checks the files in AppUtils.folder_path and the
 * server's request count. Before each test the folder is emptied and the storage permission
 * granted, so saved-file counts start at zero.
 */
package com.lanlevio.videos.downloaders;

import android.Manifest;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import utils.AppUtils;

import static com.lanlevio.videos.downloaders.AppDriver.follow;
import static com.lanlevio.videos.downloaders.AppDriver.launch;
import static com.lanlevio.videos.downloaders.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Video search: a typed link is fetched and its video saved, against a web server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {

    private final File folder = new File(AppUtils.folder_path);
    /**
     * JUnit makes a new instance per test, so each test's count starts at zero and covers every
     * served path.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer web;
    private String site;

    @Before
    public void startWebServer() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site = "http://127.0.0.1:" + web.getAddress().getPort();
        serve("/clip.mp4", "video/mp4", "direct video bytes");
        serve("/media/inpage.mp4", "video/mp4", "video bytes named by a page");
        // Holds both a video tag and a link to clip.mp4; the first test expects the video tag's
        // inpage.mp4 to be the one saved.
        serve("/page.html", "text/html", "<p>Watch</p><video src=\"" + site + "/media/inpage.mp4\"></video><a href='" + site + "/clip.mp4'>");
        // Mentions only a URL ending in .html rather than .mp4, which the second test expects to
        // give No video found.
        serve("/plain.html", "text/html", "<p>Nothing to watch at " + site + "/clip.mp4.html</p>");
        web.start();
        // Removes files left by earlier tests so that the gallery count of 2 and the empty-folder
        // checks hold.
        for (File old : folder.exists() ? folder.listFiles() : new File[0])
            old.delete();
        // Without it the search tile would toast a denial instead of opening the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void serve(String path, String type, String body) {
        web.createContext(path, exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // A positive length sends the body with a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stopWebServer() {
        web.stop(0);
    }

    private static VideoSearchActivity openSearch() {
        MainActivity home = launch();
        home.findViewById(R.id.lyt_video_searching).performClick();
        return follow(home, VideoSearchActivity.class);
    }

    private static void search(VideoSearchActivity screen, String link, String toast) throws InterruptedException {
        // Reset so the wait cannot succeed on the previous search's toast; startsWith allows for
        // the text that follows Download failed: .
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.edt_video_link)).setText(link);
        screen.findViewById(R.id.btn_search).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(toast));
    }

    private byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    @Test
    public void directLinkAndPageLinkSaveTheVideoThatTheGalleryThenLists() throws Exception {
        VideoSearchActivity screen = openSearch();
        assertEquals("Video Search", screen.getSupportActionBar().getTitle());

        search(screen, site + "/clip.mp4", "Video saved: clip.mp4");
        assertArrayEquals("direct video bytes".getBytes(), saved("clip.mp4"));
        // Spaces around the link are expected to be trimmed, and the file name of the page's video
        // is the one saved.
        search(screen, " " + site + "/page.html ", "Video saved: inpage.mp4");
        assertArrayEquals("video bytes named by a page".getBytes(), saved("inpage.mp4"));

        MainActivity home = launch();
        home.findViewById(R.id.lyt_gallery).performClick();
        GalleryActivity gallery = follow(home, GalleryActivity.class);
        // The adapter is set some time after the screen opens, so the test waits before counting.
        waitUntil(() -> gallery.adapter != null);
        // Two items: clip.mp4 and inpage.mp4, saved above.
        assertEquals(2, gallery.adapter.getItemCount());
    }

    @Test
    public void emptyLinkPageWithoutVideoAndUnreachableLinkAreToldAndSaveNothing() throws Exception {
        VideoSearchActivity screen = openSearch();

        ((EditText) screen.findViewById(R.id.edt_video_link)).setText("  ");
        // A blank link is refused before any fetch, so the toast is there at once and the request
        // count stays 0.
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals("Please enter a video link", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests.get());

        search(screen, site + "/plain.html", "No video found");
        // Only the page itself is fetched; the .html URL in its text is not followed.
        assertEquals(1, requests.get());
        // The folder may not exist at all, which also counts as nothing saved.
        assertFalse(folder.exists() && folder.list().length > 0);

        // With the server stopped the connection fails, and the failure must leave no file behind.
        web.stop(0);
        search(screen, site + "/clip.mp4", "Download failed: ");
        assertFalse(folder.exists() && folder.list().length > 0);
    }
}
