/*
 * Keeps a static reference to the running application, set in onCreate, and one Volley request
 * queue that is created on first use and then shared by every caller of addToRequestQueue.
 * MultiDex is installed while the base context is attached, which happens before onCreate runs.
 */
package com.lanlevio.videos.downloaders;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class DownloaderApplication extends Application {

    public static final String TAG = "APC001";

    private RequestQueue mRequestQueue;

    private static DownloaderApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    public static synchronized DownloaderApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so all such requests share one tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
