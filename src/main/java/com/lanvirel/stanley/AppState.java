/*
 * Starts the Live555Controller when the application object is created and shuts it down in
 * onTerminate, so its lifetime follows the application's own.
 */
package com.lanvirel.stanley;

import android.app.Application;

import com.ralvotec.videoedge.live555client.Live555Controller;

public class AppState extends Application {

    // TAG
    public static final String TAG = AppState.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise live555 controller
        Live555Controller.init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Shutdown live555 controller
        Live555Controller.shutdown();
    }
}
