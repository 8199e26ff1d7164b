/*
 * Shows the videos saved in AppUtils.folder_path as a two-column grid, newest first, with a banner
 * ad above or below. onCreate binds views and loads ads, then starts LoadVideosTask only if
 * AppUtils.checkPermission passes. The task shows a progress dialog, lists and sorts the folder in
 * the background, and then fills the grid on the UI thread. loadVideos leaves the raw file array
 * in the files field, and showVideos reads that field to choose between the grid and the
 * empty-state text. onDestroy cancels a running load and releases the ad view.
 */
package com.lanlevio.videos.downloaders;

import model.VideoDetails;

import utils.AppUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends AppCompatActivity {

    SharedPreferences prefs;
    String prefsName = "ResDetails", bannerId = null;
    CoordinatorLayout coordinatorLayout;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;

    TextView emptyText;
    /**
     * Holds the last listing taken by loadVideos, or null when the folder could not be listed;
     * showVideos uses it for the empty check.
     */
    File[] files;
    /**
     * Stays null when the permission check fails, and onDestroy relies on that.
     */
    LoadVideosTask loadVideosTask;

    AdView adView;
    LinearLayout topAdContainer, bottomAdContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        bindViews();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.gallery));
        }

        loadAds();

        // Without permission no task runs, so neither the grid nor the empty text is toggled and
        // only the toast appears.
        if (AppUtils.checkPermission(GalleryActivity.this)) {
            loadVideosTask = new LoadVideosTask(GalleryActivity.this);
            loadVideosTask.execute();
        }else {
            Toast.makeText(getApplicationContext(),"Please all read file permission", Toast.LENGTH_LONG).show();
        }
    }

    void loadAds(){
        // When offline, no ad is requested; the indefinite snackbar's RETRY calls loadAds again,
        // which repeats this check.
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
            // A stored non-empty ad type overwrites the static AppUtils.ad_type, which other
            // screens share; a missing or empty one leaves the current value in place.
            if (sAdType != null && !sAdType.isEmpty()){
                AppUtils.ad_type = sAdType;
            }

            // Only the "fb" and "fb_banner" types get a banner in the top container; any other
            // type, or none, goes straight to the bottom container.
            if (AppUtils.ad_type != null && !AppUtils.ad_type.isEmpty() && (AppUtils.ad_type.equals("fb_banner") || AppUtils.ad_type.equals("fb"))){
                // Falls back to the bundled banner id when none is stored
                bannerId =  prefs.getString("fb_banner", null);
                if (bannerId != null && !bannerId.isEmpty()){
                    adView = new AdView(this, bannerId, AdSize.BANNER_HEIGHT_50);
                }else {
                    adView = new AdView(this, getResources().getString(R.string.fb_banner_ads), AdSize.BANNER_HEIGHT_50);
                }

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
            // Runs on every online call, whichever branch was taken.
            AppUtils.viewADS(this);
        }
    }

    private void bindViews(){
        // Must run before loadAds, which reads prefs and both ad containers.
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        recyclerView = findViewById(R.id.my_recycler_view);
        emptyText = findViewById(R.id.txt_data_not_found);
        topAdContainer = findViewById(R.id.lyt_ad_view_1);
        bottomAdContainer = findViewById(R.id.lyt_ad_view_2);
    }

    /**
     * doInBackground does the folder listing off the UI thread, and onPostExecute hands the result
     * to showVideos.
     */
    class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<VideoDetails>> {

        private Activity activity;
        private ProgressDialog progressDialog;

        public LoadVideosTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        }

        @Override
        protected ArrayList<VideoDetails> doInBackground(Void... params) {
            return loadVideos();
        }

        @Override
        protected void onPostExecute(ArrayList<VideoDetails> videos) {
            showVideos(videos);
        }

        protected void showVideos(ArrayList<VideoDetails> videos) {

            layoutManager = new GridLayoutManager(GalleryActivity.this,2);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets its list from a new loadVideos call made here on the UI thread, and
            // that call also refreshes the files field tested just below.
            adapter = new GalleryAdapter(GalleryActivity.this, loadVideos());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty or unlistable folder hides the grid and shows emptyText instead.
            if (files != null && files.length > 0){
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            }else {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Nulling the dialog stops onDestroy from dismissing it a second time.
                progressDialog = null;
            }
        }
    }


    class NewestFirstComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            // Sorts in descending order of modification time: a file changed at 2000 ms compared
            // with one changed at 1000 ms gives -1, so the newer file comes first. Comparing the
            // values, rather than casting their long difference to int, keeps the sign right for
            // any timestamps.
            return f1.lastModified() > f2.lastModified() ? -1 : f1.lastModified() < f2.lastModified() ? 1 : 0;
        }
    }


    /**
     * Returns an empty list when listFiles() gives null, for example when the folder is missing,
     * or when the folder is empty. Also stores the raw array in this.files.
     */
    private ArrayList<VideoDetails> loadVideos(){

        ArrayList<VideoDetails> videos = new ArrayList<>();

        File myDirectory = new File(AppUtils.folder_path);
        File[] files = myDirectory.listFiles();
        this.files = files;

        if (files != null){

            Arrays.sort(files, new NewestFirstComparator());

            int count = files.length;
            for (int i = 0; i < count; i++) {
                File curMedia = files[i];
                VideoDetails media = new VideoDetails();
                // Labels follow the sorted order, so the newest file is "Saved Stories: 1".
                media.setName("Saved Stories: "+(i + 1));
                media.setFilename(curMedia.getName());
                media.setUri(Uri.fromFile(curMedia));
                media.setPath(files[i].getAbsolutePath());

                // The suffix test is case-sensitive, so "clip.MP4" gets a null duration like any
                // non-mp4 file, and the adapter then hides its footer.
                if (curMedia.getName().endsWith(".mp4")){
                    media.setDuration(AppUtils.getTimeDuration(this, curMedia.getAbsolutePath()));
                }else {
                    media.setDuration(null);
                }
                videos.add(media);
            }
            return videos;
        }
        return videos;
    }

    @Override
    protected void onDestroy() {
        // A load still running would dismiss its dialog on this dead window; a recreated screen
        // loads again.
        if (loadVideosTask != null) {
            // cancel(false) lets doInBackground finish but keeps onPostExecute from running, so
            // showVideos never touches the destroyed views.
            loadVideosTask.cancel(false);
            if (loadVideosTask.progressDialog != null) {
                loadVideosTask.progressDialog.dismiss();
            }
        }
        if (adView != null) {
            // Releases the banner created by loadAds; adView stays null when offline or for non-fb
            // ad types.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {

        int id = item.getItemId();
        // The up arrow enabled in onCreate closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
