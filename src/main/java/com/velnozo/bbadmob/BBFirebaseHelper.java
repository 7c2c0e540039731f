/*
 * Holds one FirebaseAnalytics instance, obtained in init from the activity, and logs named events
 * with no parameters. Until init runs, logFirebaseEvent drops every event.
 */
package com.velnozo.bbadmob;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BBFirebaseHelper
{
    private static final String TAG = "BBFirebaseHelper";
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    private static Activity mMainActivity = null;

    public static void init(Activity activity)
    {
        mMainActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mMainActivity);
    }

    public static void logFirebaseEvent(String eventName)
    {
        if (mFirebaseAnalytics != null)
        {
            // A null bundle logs only the event name.
            mFirebaseAnalytics.logEvent(eventName, null);
        }
    }

}
