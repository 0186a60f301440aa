package com.project.xenotictracker;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application class. It keeps the one application object so that code without a
 * context of its own (ApiClient, the local tables, the helpers) can reach one.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
