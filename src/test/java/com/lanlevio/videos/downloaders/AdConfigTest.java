/*
 * Runs MainActivity against a local ConfigServer or a hand-built HttpServer by pointing
 * AppUtils.config_url at it before each launch. The checks: the first launch fetches the config,
 * shows its notice with the markup stripped, caches the weekday and the JSON under ResDetails, and
 * applies the ad fields to AppUtils; a second launch on the same weekday uses the cache without a
 * request; a failed fetch toasts the server error and caches nothing; recreating mid-load closes
 * the old dialog and shows one notice; and a cached is_splash makes the next launch load that
 * StartApp interstitial.
 */
package com.lanlevio.videos.downloaders;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import utils.AppUtils;

import static com.lanlevio.videos.downloaders.AppDriver.launch;
import static com.lanlevio.videos.downloaders.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily ad and notice config, and the splash ad it can switch on. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    /**
     * Left without its closing brace so tests can append fields, as the splash test adds
     * is_splash, before closing it. Every value is a string, including code and the view counts.
     */
    private static final String CONFIG = "{\"code\":\"1\",\"ad_type\":\"fb\",\"fb_banner\":\"B7\",\"fb_interstitial\":\"I7\","
            + "\"first_view\":\"4\",\"last_view\":\"6\",\"share_app_url\":\"https://share.test/app\","
            + "\"more_app_url\":\"https://more.test/apps\",\"notice_message\":\"<b>New</b> version\"";

    private ConfigServer server;

    @After
    public void stopServer() {
        // Stops any server a test started, even when an assertion failed first.
        if (server != null)
            server.stop();
    }

    private MainActivity launchAgainst(String config) throws Exception {
        server = new ConfigServer(0, config);
        // Set before launch so that the launched screen's fetch goes to this server.
        AppUtils.config_url = server.url();
        return launch();
    }

    private static String noticeShown() throws InterruptedException {
        // Waits for a dialog holding the notice's txt_desc view, so another dialog shown earlier
        // does not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_desc) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        return ((TextView) notice.findViewById(R.id.txt_desc)).getText().toString();
    }

    @Test
    public void firstLaunchFetchesAndCachesTheConfigSecondLaunchOnTheSameWeekdayUsesTheCache() throws Exception {
        MainActivity home = launchAgainst(CONFIG + "}");
        assertEquals("New version", noticeShown());
        // Exactly one request shows the notice came from this fetch.
        assertEquals(1, server.requests.get());

        SharedPreferences prefs = home.getSharedPreferences("ResDetails", 0);
        // The cache is keyed by the English weekday name, which is what lets the second launch
        // skip fetching.
        assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()), prefs.getString("DAY_NAME", null));
        // The raw config is cached as JSON under LANGUAGES.
        assertEquals("I7", new JSONObject(prefs.getString("LANGUAGES", null)).getString("fb_interstitial"));
        assertEquals("fb", AppUtils.ad_type);
        // The string values "4" and "6" must arrive in AppUtils as ints.
        assertEquals(4, AppUtils.first_view);
        assertEquals(6, AppUtils.last_view);
        home.findViewById(R.id.lyt_share_app).performClick();
        // Share must use the config's share_app_url, not the store-page fallback.
        assertEquals("https://share.test/app", shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Cleared so noticeShown waits for the second launch's notice instead of finding the
        // first.
        ShadowDialog.reset();
        MainActivity again = launch();
        assertEquals("New version", noticeShown());
        again.findViewById(R.id.lyt_more_app).performClick();
        assertEquals(Uri.parse("https://more.test/apps"), shadowOf(again).getNextStartedActivity().getData());
        // Still one request, so the second launch read the cache.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void refusedOrUnreachableServerToastsTheServerError() throws Exception {
        String serverError = RuntimeEnvironment.getApplication().getString(R.string.server_error_msg);
        server = new ConfigServer(0, CONFIG + "}");
        // A different path on the running server is the first failure case; the stopped server
        // below is the second.
        AppUtils.config_url = server.url().replace(ConfigServer.PATH, "/refused");
        launch();
        waitUntil(() -> serverError.equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        AppUtils.config_url = server.url();
        server.stop();
        MainActivity home = launch();
        waitUntil(() -> serverError.equals(ShadowToast.getTextOfLatestToast()));
        // A failed fetch leaves no cached config behind.
        assertNull(home.getSharedPreferences("ResDetails", 0).getString("LANGUAGES", null));
    }

    @Test
    public void recreatedWhileTheConfigLoadsTheOldScreenDropsItsDialogAndTheNoticeShowsOnce() throws Exception {
        // Every answer is held until this latch opens, so the config is still loading when the
        // screen is recreated.
        CountDownLatch answer = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each pending request its own thread, so both can block on the latch
        // at once.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // An interrupted handler gives up without replying.
                return;
            }
            byte[] body = (CONFIG + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the reply is sent, so a count of 2 means both the original
            // screen's request and the recreated screen's request were answered.
            answered.incrementAndGet();
        });
        slow.start();
        // Any path is served, since the context is "/".
        AppUtils.config_url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        home.recreate();
        // Recreation must dismiss the old screen's loading dialog.
        assertFalse(loading.isShowing());
        answer.countDown();
        waitUntil(() -> answered.get() == 2);
        assertEquals("New version", noticeShown());
        // Idles the looper ten more times, 20 ms apart, so that a late result from the first
        // screen has time to show a second notice.
        for (int i = 0; i < 10; i++, Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        // Only dialogs holding txt_desc are notices, and exactly one may have been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.txt_desc) != null).count());
        slow.stop(0);
    }

    @Test
    public void fetchedSplashTypeShowsThatStartAppInterstitialOnTheNextLaunch() throws Exception {
        // Each pair holds an is_splash value and the mode that the StartApp log must name.
        String[][] splashes = {{"interstitial", "mode=AUTOMATIC"}, {"video", "mode=VIDEO"}};
        for (String[] splash : splashes) {
            // Clearing preferences forces a fresh fetch each round. Clearing dialogs and logs
            // keeps the previous round's notice and StartApp entries from counting.
            RuntimeEnvironment.getApplication().getSharedPreferences("ResDetails", 0).edit().clear().commit();
            ShadowDialog.reset();
            ShadowLog.clear();
            launchAgainst(CONFIG + ",\"is_splash\":\"" + splash[0] + "\"}");
            noticeShown();
            // With the server stopped, the next launch has only the cache.
            server.stop();
            // The launch that fetched the value must not show the splash itself.
            assertFalse(startAppAsked(splash[1]));

            launch();
            // The splash type is the assertion message, so a failure names its round.
            assertTrue(splash[0], startAppAsked(splash[1]));
        }
    }

    private static boolean startAppAsked(String mode) {
        // The match must be exact: the message is "interstitial loadAd" followed by the mode.
        return ShadowLog.getLogsForTag("StartApp").stream().anyMatch(log -> log.msg.equals("interstitial loadAd " + mode));
    }
}
