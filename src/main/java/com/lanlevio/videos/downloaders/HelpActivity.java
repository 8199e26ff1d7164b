/*
 * Shows the help layout with an up arrow and the same ad logic as the gallery screen. When offline
 * it offers a retry snackbar. When online it reads the ad type from the ResDetails preferences
 * into the shared AppUtils.ad_type, loads a banner into the top container for fb types and
 * otherwise shows the bottom container. onCreate must bind prefs and both containers before
 * loadAds runs, and onDestroy releases the banner if one was made.
 */
package com.lanlevio.videos.downloaders;

import utils.AppUtils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class HelpActivity extends AppCompatActivity {

    SharedPreferences prefs;
    String prefsName = "ResDetails", bannerId = null;
    CoordinatorLayout coordinatorLayout;

    AdView adView;
    LinearLayout topAdContainer, bottomAdContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.help));
        }

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        topAdContainer = findViewById(R.id.lyt_ad_view_1);
        bottomAdContainer = findViewById(R.id.lyt_ad_view_2);

        loadAds();
    }

    void loadAds(){
        // Each RETRY tap reruns this whole method, so an online retry requests the banner afresh.
        if (!AppUtils.isNetworkConnected(this)){
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadAds();
                        }
                    });

            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
            snackbar.show();
            snackbar.setActionTextColor(Color.YELLOW);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

        } else {
            String sAdType =  prefs.getString("ad_type", null);
            // Only a non-empty stored type replaces the static value, so a type set earlier by
            // another screen survives a missing preference.
            if (sAdType != null && !sAdType.isEmpty()){
                AppUtils.ad_type = sAdType;
            }

            // Any type other than "fb" or "fb_banner", including none, skips the banner and shows
            // the bottom container.
            if (AppUtils.ad_type != null && !AppUtils.ad_type.isEmpty() && (AppUtils.ad_type.equals("fb_banner") || AppUtils.ad_type.equals("fb"))){
                // Falls back to the bundled banner id when none is stored
                bannerId =  prefs.getString("fb_banner", null);
                if (bannerId != null && !bannerId.isEmpty()){
                    adView = new AdView(this, bannerId, AdSize.BANNER_HEIGHT_50);
                }else {
                    adView = new AdView(this, getResources().getString(R.string.fb_banner_ads), AdSize.BANNER_HEIGHT_50);
                }

                // The banner is added before it loads, so the top container holds it from the
                // start.
                topAdContainer.addView(adView);
                adView.setAdListener(new AdListener(){
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        topAdContainer.setVisibility(View.GONE);
                        bottomAdContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {}

                    @Override
                    public void onAdClicked(Ad ad) {}

                    @Override
                    public void onLoggingImpression(Ad ad) {}
                });
                adView.loadAd();
            }else {
                topAdContainer.setVisibility(View.GONE);
                bottomAdContainer.setVisibility(View.VISIBLE);
            }
            // Called on every online pass, whichever branch ran.
            AppUtils.viewADS(this);
        }
    }

    @Override
    protected void onDestroy() {
        // adView is null when offline or for non-fb types, so the guard is needed.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {

        int id = item.getItemId();
        // The up arrow enabled in onCreate ends this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
