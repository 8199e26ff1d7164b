package com.lanlevio.videos.downloaders;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentShowsHomeTilesAndAsksForStorage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNotNull(DownloaderApplication.getInstance());
        int[] tiles = {R.id.lyt_video_searching, R.id.lyt_gallery, R.id.lyt_help, R.id.lyt_rate_us, R.id.lyt_share_app, R.id.lyt_more_app};
        String[] labels = {"Video Search", "Gallery", "Help", "Rate Us", "Share App", "More Apps"};
        for (int i = 0; i < tiles.length; i++) {
            ViewGroup tile = home.findViewById(tiles[i]);
            assertEquals(View.VISIBLE, tile.getVisibility());
            assertEquals(labels[i], ((TextView) tile.getChildAt(0)).getText().toString());
        }
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
