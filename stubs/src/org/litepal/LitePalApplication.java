/*
 * Small stand-in for LitePal (org.litepal), written for this app: the Application base class that
 * keeps the context the local database is opened from.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    /**
     * Gives null here until an instance exists, where LitePal throws.
     */
    public static Context getContext() {
        return sContext;
    }
}
