/*
 * Plays a list of video paths passed in the launch intent. It starts at the given index and moves
 * through the list when a video completes or when the controller's next and previous buttons are
 * pressed. Each new item sets the action bar title to its file name, and every third index
 * refreshes ads using the ad type MainActivity cached in the shared preferences. Landscape at
 * creation means fullscreen with no action bar, and back first returns the screen to portrait. The
 * playback offset is recorded in onPause, saved for recreation and sought to once the next video
 * is prepared.
 */
package com.lanlevio.videos.downloaders;

import utils.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

public class VideoPlayerActivity extends AppCompatActivity
{
    CoordinatorLayout coordinatorLayout;
    private VideoView videoView;
    private MediaController mediaController;
    /**
     * Mirrors the fullscreen window flag; onBackPressed uses it to leave fullscreen before it
     * finishes the activity.
     */
    private boolean isFullscreen=false;
    ArrayList<String> videoPaths=new ArrayList<String>();
    /**
     * Set only by onRestoreInstanceState and used up once by onPrepared; pausedPosition is the
     * value taken in onPause.
     */
    private int savedPosition=0;
    private int pausedPosition=0;
    /**
     * Index into videoPaths of the playing item; the guards on each change keep it between 0 and
     * size minus 1.
     */
    int currentIndex=0;
    String prefsName="ResDetails";
    String currentPath=null;

    SharedPreferences  prefs;

   @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_pdsfsdf34234);

        initViews();

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.gallery));
        }

        AppUtils.viewADS(VideoPlayerActivity.this);

        if(getIntent()!=null)
        {
            // The position extra arrives as a string; parseInt throws if it is missing or not
            // numeric.
            currentIndex= Integer.parseInt(getIntent().getStringExtra("position"));
            videoPaths=getIntent().getStringArrayListExtra("video_path");

            setupPlayer();
        }

        // The orientation at creation decides fullscreen, since a rotation recreates the activity
        // through this method.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isFullscreen=false;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().show();
            }
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isFullscreen=true;
            if(getSupportActionBar()!=null) {
                getSupportActionBar().hide();
            }
        }

        refreshAds();
    }

    private void initViews()
    {
        prefs=getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        videoView=findViewById(R.id.videoView);
    }

    void refreshAds()
    {
        // Skipped offline. Online, a non-empty cached ad type replaces the static one before
        // viewADS runs.
        if(AppUtils.isNetworkConnected(this))
        {
            String _ad_type=prefs.getString("ad_type", null);
            if(_ad_type!=null && !_ad_type.isEmpty())
                AppUtils.ad_type = _ad_type;
            AppUtils.viewADS(VideoPlayerActivity.this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The offset, taken in onPause before playback stopped, is stored for recreation, for
        // example on rotation. It is restored into savedPosition, which onPrepared seeks to.
        outState.putInt("CurrentPosition",pausedPosition );
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has set up playback; onPrepared then seeks to savedPosition once the
        // player has loaded.
        savedPosition=savedInstanceState.getInt("CurrentPosition");
        videoView.seekTo(savedPosition);
    }

    private void setupPlayer()
    {
        // Only the starting item is checked and must end in ".mp4", case-sensitively, so
        // "clip.MP4" is not played; later items are played without the check.
        String filePath= videoPaths.get(currentIndex);

        if (filePath!=null && !filePath.isEmpty() && filePath.endsWith(".mp4"))
        {
            videoView.setVisibility(View.VISIBLE);

            Log.e("filePath-----------> ","IF====> "+filePath);

            // The null check sets up the controller and its listeners only once.
            if(mediaController==null)
            {
                mediaController = new MediaController(VideoPlayerActivity.this);
                videoView.setMediaController(mediaController);

                playCurrentVideo();

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // Playback stops after the last item: with three paths, completion at
                        // index 2 leaves playback ended.
                        if(currentIndex<videoPaths.size()-1)
                        {
                            currentIndex++;
                            playCurrentVideo();
                        }
                    }
                });

                // The first listener handles next and the second handles previous.
                mediaController.setPrevNextListeners(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(currentIndex < videoPaths.size()-1)
                        {
                            currentIndex++;
                            playCurrentVideo();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(currentIndex>0)
                        {
                            currentIndex--;
                            playCurrentVideo();
                        }
                    }
                });
                // Shows the controls for 10000 ms.
                mediaController.show(10000);
            }
        }
    }

    void playCurrentVideo()
    {
        // Refreshes ads at indices 0, 3, 6 and so on.
        if(currentIndex%3==0)
            refreshAds();

        String currentPath= videoPaths.get(currentIndex);
        Log.e("Play_video--------> ",""+currentIndex+")=====> "+currentPath);

        // Takes the text after the last slash, so "/sdcard/Movies/a.mp4" gives "a.mp4"; a path
        // ending in "/" gives an empty name and the title is kept.
        String filename=currentPath.substring(currentPath.lastIndexOf("/") + 1);
        if(getSupportActionBar()!=null && !filename.isEmpty())
            getSupportActionBar().setTitle(filename);

        try
        {
            videoView.setVideoPath(currentPath);
        }
        catch (Exception e)
        {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        // The listener is set again on every call, so each new path seeks and starts once it is
        // prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mediaPlayer)
            {
               // A non-zero savedPosition seeks but does not start playback. It is set only by a
               // restore and cleared here, so later videos start from the beginning and play.
               videoView.seekTo(savedPosition);
                if(savedPosition==0)
                videoView.start();
                savedPosition=0;

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
                    {
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // In fullscreen, back leaves fullscreen and stays on the video; otherwise it closes the
        // player.
        if(isFullscreen)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Portrait is forced first; after 100 ms the sensor decides again, so the user can
            // still rotate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }, 100);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(getSupportActionBar()!=null) {
                getSupportActionBar().show();
            }

            isFullscreen=false;
        }
        else
            finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

       // The position is read before stopPlayback, which ends playback.
       if(videoView!=null) {
           pausedPosition=videoView.getCurrentPosition();
           videoView.stopPlayback();
       }
       super.onPause();
    }
}
