/*
 * Saves a video from a typed link into the app's download folder. A click hands the trimmed link
 * to DownloadVideoTask, whose background step calls downloadVideo. That opens the link through
 * open, which throws on any status but 200, and then does one of two things: it streams a video
 * response straight to a file, or it reads the whole page, takes the first .mp4 link in it and
 * opens that instead. copy moves the bytes and closes both streams. Every outcome, including any
 * exception, ends as one toast after the progress dialog is dismissed.
 */
package com.lanlevio.videos.downloaders;

import utils.AppUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a video link and saves the video into AppUtils.folder_path. A link that answers with a
 * video is saved as it is; a page is searched for the first .mp4 link, which is saved instead.
 */
public class VideoSearchActivity extends AppCompatActivity {

    /**
     * Matches an http or https link with no whitespace, quotes or angle brackets that ends in
     * .mp4. The lookahead needs a delimiter or the end of text right after it, so a link inside a
     * quoted src attribute matches, while one ending in .mp4?x=1 does not.
     */
    private static final Pattern MP4_LINK = Pattern.compile("https?://[^\\s\"'<>]+\\.mp4(?=[\\s\"'<>]|$)");

    EditText linkText;
    Button searchButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_search);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.video_search));
        }

        linkText = findViewById(R.id.edt_video_link);
        searchButton = findViewById(R.id.btn_search);
        // Trimming first means a link of only spaces counts as empty and gets the prompt instead
        // of a task.
        searchButton.setOnClickListener(v -> {
            String link = linkText.getText().toString().trim();
            if (link.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please enter a video link", Toast.LENGTH_LONG).show();
            } else {
                // A new task is made on each click because an AsyncTask instance can execute only
                // once, so repeated clicks start separate downloads.
                new DownloadVideoTask(VideoSearchActivity.this).execute(link);
            }
        });

        // Counts this screen as one view in the interstitial schedule kept by AppUtils.viewADS.
        AppUtils.viewADS(this);
    }

    /**
     * Fetches off the main thread; the progress dialog stays up until the result is told in a
     * toast.
     */
    class DownloadVideoTask extends AsyncTask<String, Void, String> {

        private Activity activity;
        private ProgressDialog progressDialog;

        public DownloadVideoTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Built here because onPreExecute runs on the main thread just before doInBackground
            // starts.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... links) {
            try {
                // Only the first link passed to execute is used.
                return downloadVideo(links[0]);
            } catch (Exception e) {
                // Every failure, from a non-200 status thrown by open to a timeout or a file that
                // can't be written, becomes the toast text instead of ending the task.
                return "Download failed: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String message) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the message to show: where the video was saved, or that none was found.
     */
    private String downloadVideo(String link) throws Exception {
        HttpURLConnection connection = open(link);
        String contentType = connection.getContentType();
        // A missing Content-Type counts as a page. Only a type starting with "video/" is saved
        // directly, so "video/mp4" is streamed as is, while "text/html" is searched for a link.
        if (contentType == null || !contentType.startsWith("video/")) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            copy(connection.getInputStream(), page);
            // The whole body is held in memory and decoded as UTF-8, whatever charset the server
            // names.
            Matcher matcher = MP4_LINK.matcher(page.toString("UTF-8"));
            // Only the first match is tried; if that link fails, open throws and no later link is
            // attempted.
            if (!matcher.find())
                return "No video found";
            // The link is replaced so that the file name below comes from the .mp4 link, not from
            // the page.
            link = matcher.group();
            connection = open(link);
        }

        File folder = new File(AppUtils.folder_path);
        // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream below
        // throws and the task reports the failure.
        folder.mkdirs();
        // The name is the link's last path segment, so a link ending in /clips/a.mp4 saves a.mp4,
        // and a later download with the same name overwrites it.
        File videoFile = new File(folder, Uri.parse(link).getLastPathSegment());
        copy(connection.getInputStream(), new FileOutputStream(videoFile));
        return "Video saved: " + videoFile.getName();
    }

    private HttpURLConnection open(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // AppUtils.timeout is in seconds; the default of 10 gives 10000 ms for connecting and for
        // each read.
        connection.setConnectTimeout(AppUtils.timeout * 1000);
        connection.setReadTimeout(AppUtils.timeout * 1000);
        // getResponseCode sends the request; any other final status, such as 404 or 204, throws
        // with the code in its message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("HTTP " + connection.getResponseCode());
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Both streams are closed when copying ends or fails, so callers hand over ownership of
        // the streams they pass.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, and writing just n bytes keeps a short final
            // read from adding stale buffer contents.
            for (int n; (n = input.read(buffer)) != -1; )
                output.write(buffer, 0, n);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
