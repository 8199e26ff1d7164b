/*
 * Checks when interstitial ads are requested as Help is opened repeatedly from the home screen.
 * Requests are seen only through log lines written by the ad SDK classes, so each view clears the
 * log first. The view counters live in AppUtils statics, which every test resets.
 */
package utils;

import android.content.SharedPreferences;

import com.lanlevio.videos.downloaders.HelpActivity;
import com.lanlevio.videos.downloaders.MainActivity;
import com.lanlevio.videos.downloaders.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.lanlevio.videos.downloaders.AppDriver.follow;
import static com.lanlevio.videos.downloaders.AppDriver.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Interstitials: AppUtils.viewADS counts screen views and asks for interstitials. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * first_view 2 and last_view 3 give requests at views 2, 5 and 8 in the first test.
     */
    @Before
    public void freshCount() {
        AppUtils.ad_type = "";
        AppUtils.first_view = 2;
        AppUtils.last_view = 3;
        AppUtils.screenViews = 0;
    }

    private static boolean asked(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private static void viewHelp(MainActivity home) {
        ShadowLog.clear();
        home.findViewById(R.id.lyt_help).performClick();
        follow(home, HelpActivity.class);
    }

    @Test
    public void startAppInterstitialAtTheFirstViewThenEveryLastViewAfter() {
        MainActivity home = launch();
        for (int view = 1; view <= 8; view++) {
            viewHelp(home);
            // The view number in the message names the failing pass.
            assertEquals("view " + view, view == 2 || view == 5 || view == 8, asked("StartApp", "interstitial loadAd mode=AUTOMATIC"));
        }
    }

    @Test
    public void fbAdTypeAsksTheAudienceNetworkInterstitialWithTheStoredId() {
        MainActivity home = launch();
        SharedPreferences.Editor prefs = home.getSharedPreferences("ResDetails", 0).edit();
        // Written after launch, so the test shows the stored values are read when the view
        // happens.
        prefs.putString("ad_type", "fb").putString("fb_interstitial", "I3").commit();
        // One view is already counted, so the next Help view is view 2, the first_view that asks.
        AppUtils.screenViews = 1;

        viewHelp(home);
        assertTrue(asked("AudienceNetwork", "interstitial loadAd placement=I3"));
        assertFalse(asked("StartApp", "interstitial loadAd mode=AUTOMATIC"));
    }
}
