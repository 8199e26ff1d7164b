/*
 * Static state and helpers shared by the screens. Callers read the mutable fields folder_path,
 * ad_type, first_view, last_view, timeout and config_url on each use, so assigning one, as the
 * tests do with config_url, changes later downloads, ad schedules and fetches. viewADS keeps a
 * process-wide screen-view counter that decides when to load an interstitial, which shows itself
 * once loaded. The other helpers stand alone: a permission request, a connectivity check, a
 * duration formatter, a thumbnail color, and share, rate and more-apps intents that fall back to
 * the app's Play Store page.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.AdEventListener;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.Locale;

/**
 * Shared state and helpers of the app's screens: the download folder, the ad settings that the
 * daily config sets, permission and network checks, interstitials, and the share, rate and
 * more-apps intents.
 */
public class AppUtils {

    /** Videos are saved here, and the gallery lists this folder. */
    public static String folder_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Video Downloader";

    /**
     * Empty until set. Any value other than "fb", empty included, makes viewADS use StartApp.
     */
    public static String ad_type = "";
    /** The screen view that shows the first interstitial. */
    public static int first_view = 2;
    /** After the first, an interstitial every this many screen views. */
    public static int last_view = 3;
    /** Network timeout in seconds. */
    public static int timeout = 10;
    /** The daily config's address; the config_url system property replaces it. */
    public static String config_url = System.getProperty("config_url", "https://config-server.example/ads/ads_video_download.php");

    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * setColor cycles through these four entries, so positions 0, 4 and 8 share a background.
     */
    private static final int[] THUMB_COLORS = {0xFF5C6BC0, 0xFF26A69A, 0xFFEF6C00, 0xFF8E24AA};
    /**
     * Package-private and never reset here, so it counts views for the life of the process across
     * every screen that calls viewADS.
     */
    static int screenViews = 0;

    /**
     * True when the storage permission is granted. Otherwise it is asked for, the answer goes to
     * the activity's onRequestPermissionsResult, and false is returned.
     */
    public static boolean checkPermission(Activity activity) {
        // Only the write permission is checked, although both read and write are requested below.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        // requestPermissions returns at once, and the answer arrives later with request code 100.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Counts a screen view. The first_view-th view and every last_view-th view after it show an
     * interstitial: Audience Network's when ad_type is "fb", StartApp's otherwise.
     */
    public static void viewADS(Activity activity) {
        // Incremented before the check, so the very first call is view 1.
        screenViews++;
        int sinceFirst = screenViews - first_view;
        // With first_view 2 and last_view 3: view 1 is skipped (sinceFirst -1), view 2 shows (0),
        // views 3 and 4 are skipped, view 5 shows (3), then views 8, 11 and so on. A last_view of
        // zero or less shows only the first_view-th, and checking it first avoids a modulo by
        // zero.
        if (sinceFirst < 0 || (sinceFirst > 0 && (last_view <= 0 || sinceFirst % last_view != 0)))
            return;

        if ("fb".equals(ad_type)) {
            // The placement id comes from the fb_interstitial key in the ResDetails preferences,
            // and is empty when no config has stored one.
            String placementId = activity.getSharedPreferences("ResDetails", Context.MODE_PRIVATE).getString("fb_interstitial", "");
            final InterstitialAd interstitialAd = new InterstitialAd(activity, placementId);
            // The ad shows itself from onAdLoaded. A load error is ignored, so a failed load shows
            // nothing, but the view still counted.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {}

                @Override
                public void onAdLoaded(Ad ad) {
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {}

                @Override
                public void onLoggingImpression(Ad ad) {}
            });
            interstitialAd.loadAd();
        } else {
            viewStartAppInterstitial(activity);
        }
    }

    public static void viewStartAppInterstitial(Activity activity) {
        showStartAppAd(activity, StartAppAd.AdMode.AUTOMATIC);
    }

    public static void viewStartAppVideoInterstitial(Activity activity) {
        showStartAppAd(activity, StartAppAd.AdMode.VIDEO);
    }

    /**
     * Loads an ad in the given mode and shows it once it arrives; a failure to receive one is
     * ignored.
     */
    private static void showStartAppAd(Activity activity, StartAppAd.AdMode mode) {
        final StartAppAd startAppAd = new StartAppAd(activity);
        startAppAd.loadAd(mode, new AdEventListener() {
            @Override
            public void onReceiveAd() {
                startAppAd.showAd();
            }

            @Override
            public void onFailedToReceiveAd(String reason) {}
        });
    }

    /**
     * The video's length as "mm:ss", or "h:mm:ss" when it has hours; null when it can't be read.
     */
    public static String getTimeDuration(Context context, String path) {
        // context is not used; the retriever reads the path directly.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration is in milliseconds and the division truncates: 65000 gives 65 seconds,
            // or "01:05", and 3725000 gives 3725 seconds, or "1:02:05". A missing or non-numeric
            // value throws and yields null.
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            // Minutes are reduced mod 60 only in the hour form; below 3600 seconds they can't pass
            // 59.
            if (seconds >= 3600)
                return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return null;
        } finally {
            // release is wrapped so that a failure while releasing can't replace the returned text
            // or the null result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** A thumbnail background that changes with the grid position. */
    public static Drawable setColor(Activity activity, int position) {
        // position must not be negative, since Java's remainder would then be negative and fall
        // outside the array.
        return new ColorDrawable(THUMB_COLORS[position % THUMB_COLORS.length]);
    }

    public static void ShareApp(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A null or empty url shares the app's store page instead.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? storePage(activity) : url);
        activity.startActivity(intent);
    }

    public static void RateUs(Activity activity) {
        try {
            // The market scheme opens the store app. If no app handles it, the catch opens the web
            // page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage(activity))));
        }
    }

    public static void MoreApp(Activity activity, String url) {
        // A null or empty url falls back to the store page, as in ShareApp.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TextUtils.isEmpty(url) ? storePage(activity) : url)));
    }

    private static String storePage(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
