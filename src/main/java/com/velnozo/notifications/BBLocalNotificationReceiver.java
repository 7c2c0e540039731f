/*
 * Handles the alarm broadcast by posting a notification. It reads a small-icon resource id and an
 * activity class name from the "notifications" preferences, which are written elsewhere, and
 * confirms that the class can be loaded. It then builds a notification from the title and message
 * extras; tapping it opens that activity. Nothing is posted if the class name is absent or cannot
 * be found. Any exception is logged to Firebase and printed, not rethrown.
 */
package com.velnozo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velnozo.bbadmob.BBFirebaseHelper;

public class BBLocalNotificationReceiver extends BroadcastReceiver {

	protected static final String TAG = BBLocalNotificationReceiver.class.getSimpleName();
	
    public static final String KSHARED_PREFERENCE = "notifications";
    public static final String KCLASS_NAME = "appClassName";
    public static final String KCLASS_NAME_DEFAULT = "ERROR";
    public static final String kSMALL_ICON = "smallIcon"; 
    
    public static Class sClass;
    
    //In the onReceive() method we handle the intent that comes to the receiver
    @Override
    public void onReceive(Context context, Intent intent) {

        // The catch-all keeps a bad broadcast, such as one with no extras, from crashing the
        // receiver.
        try{
        	BBFirebaseHelper.logFirebaseEvent("Notification_fired");
        	Log.i(TAG, "BBLocalNotificationReceiver::onReceive");
        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
        	SharedPreferences prefs = context.getSharedPreferences(KSHARED_PREFERENCE, Context.MODE_PRIVATE);
        
        	if (prefs == null) {
            	Log.e("BBLocalNotificationReceiver", "Error getting Shared Preferences");
            	return;
        	}
        
        	int smallIconResID = prefs.getInt(kSMALL_ICON, -1);
        	String appClassName = prefs.getString(KCLASS_NAME, KCLASS_NAME_DEFAULT);
        
        	// The default "ERROR" acts as a marker meaning no class name was ever stored.
        	if (appClassName.equals(KCLASS_NAME_DEFAULT))
        	{
            	Log.e("BBLocalNotificationReceiver", "Class Name Not Set");
            	return;
        	}
        
        	try {
            	// The loaded class is discarded; this only checks that the name resolves before
            	// the intent targets it.
            	Class.forName(appClassName);
            	Log.i("BBLocalNotificationReceiver", "Found class: " + appClassName);
        	} 
        	catch (ClassNotFoundException e) {
            	Log.e("BBLocalNotificationReceiver", "System can't find class with given name: " + appClassName);
            	return;
        	}
        
        	Intent myNotifyIntent = new Intent();
        	myNotifyIntent.setClassName(context, appClassName);
        	// NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP brings
        	// an existing instance to the front.
        	myNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        	Bundle bundle = intent.getExtras();
        	String title = bundle.getString("title");
        	String message = bundle.getString("message");
        	// getInt returns 0 when the extra is missing.
        	int requestCode = bundle.getInt("requestCode");
        
        	Log.i(TAG,"Message = " + message + ", Title = " + title);
        	// Request code 0 is used for every notification, so all of them share one activity
        	// PendingIntent.
        	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myNotifyIntent, 20);
        	
        	@SuppressWarnings("deprecation")
			Notification notification = new NotificationCompat.Builder(context).setSmallIcon(smallIconResID).setContentTitle(title).
            	setContentText(message).setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle ().bigText(message)).setAutoCancel(true).getNotification();
	
        	// The id is the alarm's request code, so separate alarms show as separate entries,
        	// while a repeated code replaces the earlier one.
        	notificationManager.notify(requestCode, notification);
	
        }catch(Exception e){
        	BBFirebaseHelper.logFirebaseEvent("Exception::onReceive::Notification");
        	e.printStackTrace();
        }
    }   
}
