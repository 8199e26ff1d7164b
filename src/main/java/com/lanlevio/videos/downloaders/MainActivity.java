/*
 * Runs the home screen: six tiles open video search, the gallery or help, or share the app, rate
 * it and list more apps, and the first two screens open only after AppUtils.checkPermission
 * passes. When the device is online it sets up a banner and an optional splash interstitial, then
 * gets a JSON config. The config is reused from SharedPreferences while its stored weekday name
 * matches today's, and otherwise is posted for with Volley and cached. The config fills the share
 * and more-app links, the first_view, last_view and ad_type statics in AppUtils, and an optional
 * HTML notice shown in a dialog.
 */
package com.lanlevio.videos.downloaders;

import utils.AppUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as the click listener for all six tiles in initViews, so onClick must tell them apart
 * by the view it receives.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private FrameLayout videoSearchLayout,galleryLayout,helpLayout,rateUsLayout,shareAppLayout,moreAppLayout;
    /**
     * Which permission-gated screen to open once a grant arrives: 0 for none, 1 for video search,
     * 2 for gallery. openSection sets it before checking, so onRequestPermissionsResult can finish
     * the action later.
     */
    private int pendingSection=0;
    /**
     * The first layout holds the banner; the second is shown in its place when no banner is built
     * or the banner fails to load.
     */
    LinearLayout adViewLayout1,adViewLayout2;
    AdView adView;

    CoordinatorLayout coordinatorLayout;

    /**
     * The SharedPreferences file that caches the config; VideoPlayerActivity opens the same name
     * to read the ad type back.
     */
    String prefsName="ResDetails";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * dayName is today's English weekday name, saved next to the config so a later launch can tell
     * whether the cache was written today.
     */
    String dayName=null,configJson=null,savedDayName=null,fbBannerId=null;
    String splashType=null;
    /**
     * These are filled only from a cached or fetched config, so they stay null until one has been
     * read and are passed on as they are.
     */
    String moreAppUrl=null,shareAppUrl=null;

    /**
     * Tag on the config request, so onDestroy can cancel it by the same value.
     */
    String requestTag="string_req";
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_msdfdfsdf32434);

        // The ad SDKs are set up before checkConnectionAndLoad, which may build a banner and show
        // an interstitial straight away.
        AudienceNetworkAds.initialize(this);
        // Turns off the SDK's own splash ad; the splash shown is picked instead from the cached
        // is_splash value.
        StartAppAd.disableSplash();
        StartAppSDK.init(this, getResources().getString(R.string.start_app_ads_id),true);

        // Must come before checkConnectionAndLoad, which reads prefs and anchors its snackbar to
        // coordinatorLayout.
        initViews();

        // The result is ignored here. A grant from this call finds pendingSection still at 0, so
        // onRequestPermissionsResult opens nothing.
        AppUtils.checkPermission(MainActivity.this);

        checkConnectionAndLoad();
    }

    private void initViews()
    {
        prefs=getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        coordinatorLayout=findViewById(R.id.coordinatorLayout);
        videoSearchLayout=findViewById(R.id.lyt_video_searching);
        galleryLayout=findViewById(R.id.lyt_gallery);
        helpLayout=findViewById(R.id.lyt_help);
        rateUsLayout=findViewById(R.id.lyt_rate_us);
        shareAppLayout=findViewById(R.id.lyt_share_app);
        moreAppLayout=findViewById(R.id.lyt_more_app);

        adViewLayout1=findViewById(R.id.lyt_ad_view_1);
        adViewLayout2=findViewById(R.id.lyt_ad_view_2);

        videoSearchLayout.setOnClickListener(this);
        galleryLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Views are matched by reference to the fields set in initViews; any other view does
        // nothing.
        if(v == videoSearchLayout)
        {
            openSection(v);
        }
        else if(v == galleryLayout)
        {
            openSection(v);
        }
        else if(v == helpLayout)
        {
            openSection(v);
        }
        else if(v == shareAppLayout)
        {
            // shareAppUrl and moreAppUrl are still null if no config has been read yet.
            AppUtils.ShareApp(MainActivity.this,shareAppUrl);
        }
        else if(v == rateUsLayout)
        {
            AppUtils.RateUs(MainActivity.this);
        }
        else if(v == moreAppLayout)
        {
            AppUtils.MoreApp(MainActivity.this,moreAppUrl);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // A config reply must not reach this dead window; a recreated screen fetches again.
        DownloaderApplication.getInstance().getRequestQueue().cancelAll(requestTag);
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
        if(adView!=null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * Either waits for a network or loads ads and the config. Offline, nothing else is loaded, and
     * the RETRY action calls this method again until a connection is found.
     */
    void checkConnectionAndLoad()
    {
        if(!AppUtils.isNetworkConnected(MainActivity.this))
        {
            // LENGTH_INDEFINITE keeps the bar up until RETRY is tapped, so the user always has a
            // way to try again.
            Snackbar snackbar = Snackbar.make(coordinatorLayout,getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkConnectionAndLoad();
                }
            });
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
            snackbar.show();

            // The text view is found by the design library's snackbar_text id so it can be
            // recoloured white on the red background.
            TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbar.setActionTextColor(Color.YELLOW);
            snackbarText.setTextColor(Color.WHITE);
        }
        else
        {
            // The banner uses the ad type cached by an earlier fetch; on a first run with no
            // cache, AppUtils.ad_type is used as it stands.
            setupBannerAd();
            splashType=prefs.getString("is_splash",null);
            if(splashType!=null && !splashType.isEmpty())
            {
                // Only "interstitial" or "video" shows a splash ad; any other value, or none
                // cached yet, shows nothing.
                if(splashType.equals("interstitial"))
                {
                    AppUtils.viewStartAppInterstitial(MainActivity.this);
                }
                else if(splashType.equals("video"))
                {
                    AppUtils.viewStartAppVideoInterstitial(MainActivity.this);
                }
            }

            configJson=prefs.getString("LANGUAGES", null);
            savedDayName=prefs.getString("DAY_NAME",null);

            //Day of the week in String format
            Date now = Calendar.getInstance().getTime();
            // Locale.ENGLISH keeps the name the same in any device language, so a cached "Monday"
            // still equals today's "Monday" after a language change.
            dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now.getTime());

            // The cache is used only when the saved weekday and the JSON are both present and the
            // weekday is today's. For example, a saved "Monday" read on a Tuesday falls to the
            // else branch and fetches again.
            if(savedDayName!=null && !savedDayName.isEmpty() && savedDayName.equals(dayName) && configJson!=null && !configJson.isEmpty())
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(configJson);

                    // getString throws if code is missing; the catch then leaves the screen with
                    // no fetch and no notice.
                    String code=jsonObject.getString("code");
                    shareAppUrl=jsonObject.optString("share_app_url");
                    moreAppUrl=jsonObject.optString("more_app_url");

                    // Integer.parseInt throws on text such as "5x"; the catch then skips every
                    // later step, including any fetch.
                    String _first_view = jsonObject.optString("first_view");
                    if(_first_view!=null && !_first_view.isEmpty())
                        AppUtils.first_view = Integer.parseInt(_first_view);

                    String _last_view = jsonObject.optString("last_view");
                    if(_last_view!=null && !_last_view.isEmpty())
                        AppUtils.last_view = Integer.parseInt(_last_view);

                    String _ad_type = jsonObject.optString("ad_type");
                    if(_ad_type!=null && !_ad_type.isEmpty())
                        AppUtils.ad_type = _ad_type;

                    // Code "1" accepts the cached config, and its notice is shown again on each
                    // launch that uses it; any other code throws the cache away and fetches.
                    if(code.equals("1"))
                    {
                        String notice_message = jsonObject.optString("notice_message");
                        if(notice_message!=null && !notice_message.isEmpty())
                            showNoticeDialog(notice_message);
                    }
                    else
                    {
                        fetchAdConfig();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                fetchAdConfig();
            }
        }
    }

    /**
     * Posts to AppUtils.config_url behind a blocking progress dialog, then caches the reply with
     * today's weekday, so checkConnectionAndLoad reuses it for the rest of that day.
     */
    void fetchAdConfig()
    {
        progressDialog = new ProgressDialog(MainActivity.this);
        // The dialog can't be cancelled by the user; only the response or error listener dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        StringRequest postReq = new StringRequest(Request.Method.POST, AppUtils.config_url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.e("response------> ",""+response);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        try
                        {
                            JSONObject jsonObj = new JSONObject(response);

                            // ad_type, fb_banner, fb_interstitial, first_view and last_view are
                            // read with getString. A reply missing any of them throws before
                            // anything is saved, and the old cache stays.
                            String ad_type=jsonObj.getString("ad_type");
                            String fb_banner=jsonObj.getString("fb_banner");
                            String fb_interstitial=jsonObj.getString("fb_interstitial");
                            shareAppUrl=jsonObj.optString("share_app_url");
                            moreAppUrl=jsonObj.optString("more_app_url");

                            String _first_view = jsonObj.getString("first_view");
                            if(_first_view!=null && !_first_view.isEmpty())
                                AppUtils.first_view = Integer.parseInt(_first_view);

                            String _last_view = jsonObj.getString("last_view");
                            if(_last_view!=null && !_last_view.isEmpty())
                                AppUtils.last_view = Integer.parseInt(_last_view);

                            // The whole reply is stored under LANGUAGES, the key the cached path
                            // reads, and DAY_NAME marks it as today's.
                            editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                            editor.putString("LANGUAGES", jsonObj.toString());
                            editor.putString("DAY_NAME", dayName);
                            editor.putString("ad_type", ad_type);
                            editor.putString("fb_banner", fb_banner);
                            editor.putString("fb_interstitial", fb_interstitial);
                            // optString stores an empty string when is_splash is absent, and the
                            // splash check treats that as no splash.
                            editor.putString("is_splash", jsonObj.optString("is_splash"));
                            AppUtils.ad_type = ad_type;
                            // apply writes to disk in the background but updates the in-memory
                            // values at once, so later reads in this process see them.
                            editor.apply();

                            // This getString runs after apply, so a missing notice_message only
                            // skips the dialog; the config is already saved.
                            String notice_message = jsonObj.getString("notice_message");
                            if(notice_message!=null && !notice_message.isEmpty())
                                showNoticeDialog(notice_message);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Runs once Volley's retries are used up; the cache is left as it was and
                        // the user gets a toast.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error_msg), Toast.LENGTH_LONG).show();
                    }
                })
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", "YOUR_PARAM_TOKEN");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", "YOUR_HEADER_TOKEN");
                return params;
            }
        };

        // The timeout is given in seconds and turned into milliseconds, with up to 3 retries.
        // Volley adds the current timeout times the multiplier on each retry, so 1.0 doubles it: a
        // timeout of 10 gives 10, 20, 40 and 80 seconds.
        postReq.setRetryPolicy(new DefaultRetryPolicy(AppUtils.timeout*1000, 3, 1.0f));
        // Adding request to request queue
        DownloaderApplication.getInstance().addToRequestQueue(postReq,requestTag);
    }

    private void showNoticeDialog(String message)
    {
        // For example, a screen 1080 px wide gives a dialog 864 px wide; the height wraps the
        // content.
        double dialogWidth = getResources().getDisplayMetrics().widthPixels;

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_msdfdf);
        dialog.getWindow().setLayout((int) (dialogWidth*0.80), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background shows the layout's own background without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back or a touch outside also closes the dialog, as well as the OK text.
        dialog.setCancelable(true);

        TextView txt_desc = dialog.findViewById(R.id.txt_desc);
        // The overload with flags needs API 24; older releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            txt_desc.setText(Html.fromHtml(""+message, Html.FROM_HTML_MODE_COMPACT));
        else
            txt_desc.setText(Html.fromHtml(""+message));

        TextView txt_ok = dialog.findViewById(R.id.txt_ok);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a banner only when the ad type is "fb_banner" or "fb". In any other case, and when
     * the banner fails to load, the first ad layout is hidden and the second is shown.
     */
    void setupBannerAd()
    {
        // A non-empty cached ad type replaces the static one; otherwise the current static value
        // decides.
        String _ad_type=prefs.getString("ad_type", null);
        if(_ad_type!=null && !_ad_type.isEmpty())
            AppUtils.ad_type = _ad_type;

        if(AppUtils.ad_type!=null && !AppUtils.ad_type.isEmpty() && (AppUtils.ad_type.equals("fb_banner") || AppUtils.ad_type.equals("fb")))
        {
            fbBannerId=prefs.getString("fb_banner", null);
            // When no banner id has been cached, the id in the string resources is used.
            if(fbBannerId!=null && !fbBannerId.isEmpty())
                adView = new AdView(MainActivity.this, fbBannerId, AdSize.BANNER_HEIGHT_50);
            else
                adView = new AdView(MainActivity.this, getResources().getString(R.string.fb_banner_ads), AdSize.BANNER_HEIGHT_50);

            adViewLayout1.addView(adView);

            adView.setAdListener(new AdListener()
            {
                @Override
                public void onError(Ad ad, AdError adError)
                {
                    // A failed load swaps the layouts the same way as the no-banner branch below.
                    adViewLayout1.setVisibility(View.GONE);
                    adViewLayout2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded(Ad ad)
                {

                }

                @Override
                public void onAdClicked(Ad ad)
                {
                }

                @Override
                public void onLoggingImpression(Ad ad)
                {

                }
            });

            // onDestroy destroys this view.
            adView.loadAd();
        }
        else
        {
            adViewLayout1.setVisibility(View.GONE);
            adViewLayout2.setVisibility(View.VISIBLE);
        }
    }

    private void openSection(View v)
    {
        if(v == videoSearchLayout)
        {
            // Set before the check, so a grant that arrives later through
            // onRequestPermissionsResult still opens this screen.
            pendingSection = 1;
            boolean permissionVal = AppUtils.checkPermission(MainActivity.this);
            if(permissionVal)
            {
                startActivity(new Intent(MainActivity.this, VideoSearchActivity.class));
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
        else if(v == galleryLayout)
        {
            pendingSection = 2;
            boolean permissionVal = AppUtils.checkPermission(MainActivity.this);
            if(permissionVal)
            {
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
        else if(v == helpLayout)
            startActivity(new Intent(MainActivity.this, HelpActivity.class));
        else if(v == shareAppLayout)
            AppUtils.ShareApp(MainActivity.this,shareAppUrl);
        else if(v == rateUsLayout)
            AppUtils.RateUs(MainActivity.this);
        else if(v == moreAppLayout)
            AppUtils.MoreApp(MainActivity.this,moreAppUrl);
    }

    /**
     * Only the first result is read and requestCode is not compared, so any grant opens the screen
     * held in pendingSection. For example, tapping gallery and then granting gives pendingSection
     * 2, which opens GalleryActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        // results is empty when the permission request was interrupted
        if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        {
            // pendingSection is not reset here, so a later grant opens the last gated screen that
            // was chosen.
            if(pendingSection == 1)
                startActivity(new Intent(MainActivity.this, VideoSearchActivity.class));
            else if(pendingSection == 2)
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
        }
        else
        {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
        }
    }
}
