/*
 * Joins the background music to the app's activities: onCreate sets up MusicManager with the
 * application, then registers lifecycle callbacks that forward only the started and stopped events
 * and leave the other five empty.
 */
package com.cylalin.game

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cylalin.game.audio.MusicManager

/**
 * Starts the process-wide background music and tells it how many activities are visible.
 */
class CylalinApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Initialised first, so the manager is set up before any callback can reach it.
        MusicManager.init(this)
        // Registered in Application.onCreate, before any activity exists, so the first activity's
        // start is counted as well.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = MusicManager.onActivityStarted()
            override fun onActivityStopped(activity: Activity) = MusicManager.onActivityStopped()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
