/*
 * Process-level hook that hands the application to BELSANO.toutiaoInit right after the base
 * onCreate has run.
 */
package com.belsano.main;

import android.app.Application;

public class BELSANOApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BELSANO.getInstance().toutiaoInit(this);
    }
}
