/*
 * Creates one Volley request queue when the application starts and exposes it statically; getQueue
 * returns null if called before onCreate has run.
 */
package de.fendania.shop;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class App extends Application {

    private static RequestQueue sRequestQueue;

    public static RequestQueue getQueue() {
        return sRequestQueue;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        sRequestQueue = Volley.newRequestQueue(this);
    }
}
