/*
 * Runs once per process, before any activity starts, so ServiceContainer.getInstance works
 * wherever the app later calls it.
 */
package com.dratarel.conference.library;

import android.app.Application;

/**
 * Sets up the ServiceContainer before any screen asks for it.
 */
public class ConferenceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceContainer.setupInstance(this);
    }
}
