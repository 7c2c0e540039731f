/*
 * Schedules one-shot alarms that deliver a title and message to BBLocalNotificationReceiver after
 * a delay in seconds, and cancels them in bulk. Each alarm gets its own request code from a static
 * counter that starts at 1000000. The highest code issued is saved in the default shared
 * preferences, so a later process and cancelNotifications know which range of codes is in use.
 * cancelNotifications clears the notification tray, cancels every alarm from the initial code up
 * to the stored maximum, then resets both the counter and the stored value. Both paths take their
 * Context from Cocos2dxHelper.
 */
package com.velnozo.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class BBLocalNotification {
	
	protected static final String TAG = BBLocalNotification.class.getSimpleName();
	
	private static BBLocalNotification sharedLocalNotificationImpl = new BBLocalNotification();
	/**
	 * Next request code to hand out; it is raised from preferences before each use and incremented
	 * after it.
	 */
	private static int sRequestCode = 1000000;
	private static final int sInitialRequestCode = 1000000;
	private static final String MAX_NOTIFICATION_REQUEST_CODE = "MAX_NOTIFICATION_REQUEST_CODE";
	private static final int REQUEST_CODE = 347220394;
	
	private void instanceRegisterNotification (String message, String title, float time) {
		Log.i(TAG,"instanceRegisterNotification, message = " + message + ", time = " + time);
	    
	    Context context = Cocos2dxHelper.getContext();
	    
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
        // A new process goes on after the stored maximum, so alarms still pending keep their codes.
        sRequestCode = Math.max(sRequestCode, sharedPreferences.getInt(MAX_NOTIFICATION_REQUEST_CODE, sInitialRequestCode - 1) + 1);
        // The code about to be used is stored before scheduling, because the cancel loop runs up
        // to and including this value.
        prefsEdit.putInt(MAX_NOTIFICATION_REQUEST_CODE, sRequestCode);
	    prefsEdit.commit();
	    
		Intent intent = new Intent(context, BBLocalNotificationReceiver.class);
    	intent.putExtra("title", title);
    	intent.putExtra("message", message);
    	intent.putExtra("requestCode", sRequestCode);
    	
    	// Each call uses a distinct request code, so each gets its own PendingIntent; reusing a
    	// code would let FLAG_UPDATE_CURRENT overwrite an earlier alarm's extras.
    	PendingIntent sender = PendingIntent.getBroadcast(context, sRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	// getting current time and add the seconds in it
    	AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// The cast binds to time before the multiply, so fractions are dropped: 2.7 becomes 2,
    	// giving a delay of 2000 ms.
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long)time*1000, sender);
    	
    	sRequestCode ++;
	}
	
	public static void registerNotification (String message, String title, float time)
	{
		sharedLocalNotificationImpl.instanceRegisterNotification (message, title, time);
	}
	
	public static void cancelNotifications()
	{
		Context context = Cocos2dxHelper.getContext();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
		// With nothing stored, the loop below still runs once, for 1000000.
		int maxRequestCode = sharedPreferences.getInt(MAX_NOTIFICATION_REQUEST_CODE, sInitialRequestCode); 
		
		//Remove any notifications from the notification tray
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		//Remove any pending alarms
	    Intent intent = new Intent(context, BBLocalNotificationReceiver.class);
	    
	    AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    
	    // Intent equality ignores extras, so this bare intent with the same component and code
	    // matches each scheduled PendingIntent.
	    for ( int i = sInitialRequestCode; i <= (maxRequestCode); i++)
	    {
	    	PendingIntent sender = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	am.cancel(sender);
	    }
	    
	    // The counter goes back to the start and the stored maximum to just below it, so the next
	    // cancel loop covers only alarms scheduled after this point.
	    sRequestCode = sInitialRequestCode;
	    prefsEdit.putInt(MAX_NOTIFICATION_REQUEST_CODE, sRequestCode - 1);
	    prefsEdit.commit();
	}
}
