package com.misalin.staahmax;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: state the screens share while the app runs, and which screen is showing.
 */
public class AppClass extends Application implements Application.ActivityLifecycleCallbacks
{
    public String launchData = "";
    public String cachedData = "";
    public String cachedSelection = "";
    public String cachedFilter = "";
    public String cachedResult = "";
    /** "true" while a screen of the app is started, "" once the app is in the background. */
    public String foregroundState = "";
    /** Simple class name of the screen last resumed. */
    public String currentScreen = "";
    public String roomsSelection = "";
    public String roomsSubSelection = "";
    public String stayViewSelection = "";
    public String stayViewSubSelection = "";
    public String selectedRoomId = "";
    public String selectedRoomName = "";
    public String selectedRoomType = "";

    /**
     * Switching screens starts the new screen before the old one stops, so the count stays above 0
     * and the app does not count as in the background.
     */
    private int startedScreens = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is set before any screen is created, so every request goes to the address in
        // resources.
        WebServiceHelper.serviceUrl = getString(R.string.serverUrl);
        registerActivityLifecycleCallbacks(this);
    }

    public void onActivityStarted(Activity activity)
    {
        startedScreens++;
        foregroundState = "true";
    }

    public void onActivityResumed(Activity activity)
    {
        currentScreen = activity.getClass().getSimpleName();
    }

    public void onActivityStopped(Activity activity)
    {
        if (--startedScreens <= 0) {
            // The count is clamped to 0 so that a stop without a matching start cannot leave it
            // negative.
            startedScreens = 0;
            foregroundState = "";
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    public void onActivityPaused(Activity activity) { }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    public void onActivityDestroyed(Activity activity) { }
}
