/*
 * Robolectric tests of the home screen. Each test starts MainActivity with AppDriver.launch,
 * clicks tile views and follows the screens that open with AppDriver.follow. It then reads back
 * what the framework shadows recorded: started intents, permission requests, toasts, log lines and
 * connectivity state. Ad and storage state is shared through AppUtils statics, SharedPreferences
 * and the app's granted permissions, so each test sets what it depends on before launching, and
 * the order of set-up, launch and click matters.
 */
package com.lanlevio.videos.downloaders;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import utils.AppUtils;

import static com.lanlevio.videos.downloaders.AppDriver.follow;
import static com.lanlevio.videos.downloaders.AppDriver.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen and what starts on it: offline notice, banner, help, share, rate, more apps and
 * the storage permission.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application of the running test; its shadow grants or denies permissions and
     * checks started activities for the whole app.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store's web page for this package: the share text, More Apps and the Rate Us fallback
     * are all expected to carry it.
     */
    private final String storePage = "https://play.google.com/store/apps/details?id=com.lanlevio.videos.downloaders";

    /**
     * ad_type is a static field, so a value left by another test in the same run would otherwise
     * reach this test's launch.
     */
    @Before
    public void noStoredAdType() {
        AppUtils.ad_type = "";
    }

    @Test
    public void launcherIntentShowsHomeTilesAndAsksForStorage() {
        MainActivity home = launch();

        assertNotNull(DownloaderApplication.getInstance());
        // Tiles and labels pair up by index; each tile's first child must be its TextView label,
        // or the cast fails.
        int[] tiles = {R.id.lyt_video_searching, R.id.lyt_gallery, R.id.lyt_help, R.id.lyt_rate_us, R.id.lyt_share_app, R.id.lyt_more_app};
        String[] labels = {"Video Search", "Gallery", "Help", "Rate Us", "Share App", "More Apps"};
        for (int i = 0; i < tiles.length; i++) {
            ViewGroup tile = home.findViewById(tiles[i]);
            assertTrue(tile.isShown());
            assertEquals(labels[i], ((TextView) tile.getChildAt(0)).getText().toString());
        }
        // Only the latest permission request is kept; contains lets that request ask for other
        // permissions alongside storage.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void offlineScreensShowTheNoInternetSnackbarAndRetryLoadsOnceOnline() {
        // Granted first so the Gallery tile opens GalleryActivity; with the permission denied it
        // only toasts, as the permission test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Robolectric starts with a connected network; it is kept here so each retry can put it
        // back.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);

        // A null active network reads as offline; it is set before launch so the screen sees it
        // from its first check.
        connectivity.setActiveNetworkInfo(null);
        MainActivity home = launch();
        retryLoadsOnceOnline(home, connectivity, online);
        // The retry left the network online, so it is cleared again before the next screen opens.
        connectivity.setActiveNetworkInfo(null);
        home.findViewById(R.id.lyt_help).performClick();
        retryLoadsOnceOnline(follow(home, HelpActivity.class), connectivity, online);
        connectivity.setActiveNetworkInfo(null);
        home.findViewById(R.id.lyt_gallery).performClick();
        retryLoadsOnceOnline(follow(home, GalleryActivity.class), connectivity, online);
    }

    /**
     * Checks one screen's offline state, then goes online and taps the snackbar's retry; the
     * screen must already have been created while offline.
     */
    private void retryLoadsOnceOnline(Activity screen, ShadowConnectivityManager connectivity, NetworkInfo online) {
        // Runs posted main-thread work so the snackbar is showing before its text is read.
        ShadowLooper.idleMainLooper();
        TextView notice = screen.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.no_internet_connection), notice.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_ad_view_2).getVisibility());

        connectivity.setActiveNetworkInfo(online);
        // The network is restored first, since the retry is expected to bring the second ad layout
        // back.
        screen.findViewById(R.id.snackbar_action).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyt_ad_view_2).getVisibility());
    }

    @Test
    public void bannerFollowsTheStoredAdTypeAndFallsBackOnALoadError() {
        // Each case is {stored ad_type, stored fb_banner id, expected placement in the log, or
        // null when no Audience Network banner is expected}. For example, fb with B5 expects
        // placement=B5, and fb_banner with no stored id expects R.string.fb_banner_ads.
        String[][] cases = {{"fb", "B5", "placement=B5"}, {"fb_banner", null, "placement=" + app.getString(R.string.fb_banner_ads)}, {"startapp", "B5", null}};
        for (String[] stored : cases) {
            // putString with null removes the key, which is how the second case stores no id;
            // commit writes synchronously, so launch reads the new values.
            app.getSharedPreferences("ResDetails", 0).edit().putString("ad_type", stored[0]).putString("fb_banner", stored[1]).commit();
            // Cleared so that a line logged by the previous case cannot match this one.
            ShadowLog.clear();
            MainActivity home = launch();

            LinearLayout banner = home.findViewById(R.id.lyt_ad_view_1);
            boolean fbBanner = stored[2] != null;
            assertEquals(fbBanner, banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AdView);
            // A log line reads like banner loadAd placement=B5 height=50; the space after the id
            // stops B5 from also matching an id such as B50.
            assertEquals(fbBanner, ShadowLog.getLogsForTag("AudienceNetwork").stream().anyMatch(log -> log.msg.startsWith("banner loadAd " + stored[2] + " ")));
            // The stand-in reports no fill, so the fb banner's error listener swaps layouts too.
            assertEquals(View.GONE, banner.getVisibility());
            // Even in the startapp case, where no banner is made, the first layout ends up gone
            // and the second shown.
            assertEquals(View.VISIBLE, home.findViewById(R.id.lyt_ad_view_2).getVisibility());
        }
    }

    @Test
    public void helpTileOpensHelpAndTheUpArrowClosesIt() {
        MainActivity home = launch();
        home.findViewById(R.id.lyt_help).performClick();
        HelpActivity help = follow(home, HelpActivity.class);

        assertEquals("Help", help.getSupportActionBar().getTitle());
        // android.R.id.home is the item the up arrow sends; isFinishing shows that the click led
        // to finish().
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void shareRateAndMoreAppTilesStartTheirIntentsFallingBackToTheStorePage() {
        MainActivity home = launch();

        home.findViewById(R.id.lyt_share_app).performClick();
        // Started intents are taken off a queue in start order, so each tap's intent is read
        // before the next tap.
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(storePage, share.getStringExtra(Intent.EXTRA_TEXT));

        home.findViewById(R.id.lyt_rate_us).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.lanlevio.videos.downloaders"), rate.getData());

        home.findViewById(R.id.lyt_more_app).performClick();
        assertEquals(Uri.parse(storePage), shadowOf(home).getNextStartedActivity().getData());

        // With no store app, Rate Us opens the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(storePage));
        // A resolver entry only for the web page, so the market: link still resolves to nothing;
        // the package and class names just need to be present.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checking on, Robolectric throws ActivityNotFoundException for an intent nothing
        // resolves. The market: intent therefore fails and the app's fallback must start the web
        // page. Checking stays on for the rest of the test, so this is the last step.
        shadowOf(app).checkActivities(true);
        home.findViewById(R.id.lyt_rate_us).performClick();
        assertEquals(Uri.parse(storePage), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void permissionAnswerOpensTheTappedScreenOrToastsTheDenial() {
        String denied = app.getString(R.string.info_permission_denied);
        MainActivity home = launch();
        int[] tiles = {R.id.lyt_video_searching, R.id.lyt_gallery};
        Class<?>[] screens = {VideoSearchActivity.class, GalleryActivity.class};
        // Each pass starts denied and ends granted, so it sets the permission itself rather than
        // relying on the previous pass.
        for (int i = 0; i < 2; i++) {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowToast.reset();
            home.findViewById(tiles[i]).performClick();
            // Tapping while denied toasts at once and requests the permission; asked keeps that
            // request so the answers below can reuse its code.
            assertEquals(denied, ShadowToast.getTextOfLatestToast());
            PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
            while (shadowOf(home).getNextStartedActivity() != null) ;

            // The loop above drains started intents and the toast is reset, so the checks below
            // see only what the denied answer does.
            ShadowToast.reset();
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(denied, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(home).getNextStartedActivity());

            // Granted as well, so the app's permission state agrees with the granted answer passed
            // in.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // The screen that starts matches the tile tapped before the request:
            // VideoSearchActivity on the first pass, GalleryActivity on the second.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
