package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

// This class allows scheduling and display of local notifications.
public class bfgLocalNotificationManager {

	protected static final String TAG = "LocalNotifications";
	
	static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";
	
	// Hashtable keys for the notification set.
	static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
	static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
	static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
	static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
	static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
	static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
	static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
			
	// Singleton.
	protected static bfgLocalNotificationManager _shared_instance = null;
	
	// Used to create a unique URI path for every scheduled alarm.
	protected long _local_notification_sequence_id = -1;
	
	// The package name the application uses in its manifest, e.g. com.bfg.MyGame.
	protected String _application_package_name;
	
	// This set contains a dictionary object for each notification that has been scheduled
	// and needs to be maintained across app launches.
	// Each dictionary stores its notification ID under NOTIFICATION_ATTRIBUTE_ID to aid in retrieval & cancellation.
	// Scheduled alarms are stored in _local_notification_set before their time has come so
	// they can be set again later.
	protected Vector<Hashtable<String, Object>> _local_notification_set = null;
	
	
	/**
	 * Protected constructor - this is a singleton class. Use bfgLocalNotificationManager.sharedInstance() to access the singleton.
	 */
	protected bfgLocalNotificationManager(Context workingContext)
	{
		bfgManager.setWorkingContext(workingContext);
		if(bfgManager.getWorkingContext() == null)
		{
			Log.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
		}
		else
		{
    		_application_package_name = bfgManager.getWorkingContext().getPackageName();
    		bfgSettings.initialize();
    		
    		// Restore _local_notification_sequence_id from settings storage.
    		_local_notification_sequence_id = bfgSettings.getLong("local_notification_sequence_id", -1);
    		
    		// Restore _local_notification_set from settings storage.
    		_local_notification_set = bfgSettings.getDictionaryArray("local_notification_set", null);
    		if(_local_notification_set == null)
    		{
    			_local_notification_set = new Vector<Hashtable<String, Object>>();
    			// Save new _local_notification_set to settings storage.
    			bfgSettings.set("local_notification_set", _local_notification_set);
    		}
		}
	}
	
	
	/**
	 * Invoke this method to clean up the singleton.
	 */
	public static void destroy()
	{
		if(_shared_instance != null)
		{
			_shared_instance.onDestroy();
			_shared_instance = null;
		}
	}

	
	/**
	 * Initializes the singleton object.
	 * This must be called before sharedInstance() is called.
	 */
	public static boolean initializeWithContext(Context workingContext)
	{
		boolean returnValue = true;
		
		if(_shared_instance != null)
		{
			Log.d(TAG, "Skipping bfgLocalNotificationManager initialization: Already initialized.");
		}
		else
		{
    		if(workingContext == null)
    		{
    			returnValue = false;
    			Log.d(TAG, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.");
    		}
    		else
    		{
    			_shared_instance = new bfgLocalNotificationManager(workingContext);
    		}
		}
		
		return returnValue;
	}

	
	// Returns the one and only bfgLocalNotificationManager.
	public static bfgLocalNotificationManager sharedInstance()
	{
		return _shared_instance;
	}
	
	
	// Cancels the notification with the specified ID.
	public void cancelNotification(long notificationId)
	{
		// Cancel queued notifications that have not yet displayed.
		PendingIntent pendingIntent = getPendingIntentFromId(notificationId);
		AlarmManager am = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		// Delete the notification from _local_notification_set, if it exists, and write the settings.
		Hashtable<String, Object> notification = findNotification(notificationId);
		if(notification != null)
		{
			_local_notification_set.remove(notification);
			bfgSettings.write();
		}

		// Clear the notification if it has been displayed.
		NotificationManager nm = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel((int)notificationId);
	}
	
	
	// Return the notification whose ID is specified, or null if not found.
	protected Hashtable<String, Object> findNotification(long notificationId)
	{
		Hashtable<String, Object> foundIt = null;
		
		if(_local_notification_set == null)
		{
			Log.d(TAG, "findNotification skipping notification search: _local_notification_set is null");
		}
		else
		{
			Iterator<Hashtable<String, Object>> localNotificationSetIterator = _local_notification_set.iterator();
			while(localNotificationSetIterator.hasNext())
			{
				Hashtable<String, Object> nextNotification = localNotificationSetIterator.next();
				if(nextNotification != null)
				{
					long idToCheck = ((Number)nextNotification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
					if(notificationId == idToCheck)
					{
						foundIt = nextNotification;
						break;
					}
				}
			}
		}
		
		return foundIt;
	}
	
	
	// Returns the PendingIntent for the given notification ID.
	protected PendingIntent getPendingIntentFromId(long notificationId)
	{
		String notificationIdAsString = Long.toString(notificationId);
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https").authority(_application_package_name).appendPath(notificationIdAsString);
		Intent intent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
		intent.setData(builder.build());		
		return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	// Called by destroy() to write the settings.
	protected void onDestroy()
	{
		bfgSettings.write();
	}
	
	
	// This method is called by the broadcast receiver when an alarm goes off.
	protected void processAlarmIntent(Intent intent)
	{
		// Ensure that the alarm was set by this application.
		Uri alarmUri = intent.getData();
		String appAuthority = alarmUri.getAuthority();
		if(!_application_package_name.equalsIgnoreCase(appAuthority))
		{
			Log.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
		}
		else
		{
			// Reduce the URI to a notification id string.
			String notificationIdAsString = alarmUri.getPath().substring(1);

			// Look for the matching notification in the internal set of local notifications.
			long notificationId = Long.parseLong(notificationIdAsString);
			Hashtable<String, Object> notification = findNotification(notificationId);
			if(notification == null)
			{
				Log.d(TAG, "processAlarmIntent failed to find matching notification." );
			}
			else
			{
				String title = (String)notification.get(NOTIFICATION_ATTRIBUTE_TITLE);
				String contentString = (String)notification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
				int iconResourceId = ((Integer)notification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID)).intValue();
				String intentString = (String)notification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
				boolean autoCancel = ((Boolean)notification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL)).booleanValue();
				
				Intent developerProvidedIntent = null;
				if(!intentString.equalsIgnoreCase(""))
				{
					try
					{
						developerProvidedIntent = Intent.parseUri(intentString, 0);
					}
					catch (URISyntaxException e)
					{
						Log.d(TAG, "Error parsing string representation of developer-provided notification intent");
					}
				}
				
				// Same int conversion as cancelNotification uses for the displayed notification.
				submitNotificationInternal(title, contentString, iconResourceId, (int)notificationId, developerProvidedIntent, autoCancel);
				
				// Remove the notification from _local_notification_set and write the settings.
				_local_notification_set.remove(notification);
				bfgSettings.write();
			}
		}
	}

	
	// Schedule a new notification at the given time.
	// Passing an epoch time that's less than or equal to the current device time will cause immediate notification display.
	// The notification behavior is as follows:
	// * If the specified intent is null, the notification is shown without a content intent.
	// * If the specified intent is non-null, it gets a boolean extra called "openedFromLocal" set to true and is
	// launched when the user taps the notification.
    // Function arguments:
	// title - a short, descriptive title for the notification.
	// contentString - the string that will be used as body text for the notification.
	// iconResourceId - the id of the icon resource to associate with the notification.
	// notificationId - an identifier for later referencing this notification, e.g. for cancellation.
	// developerProvidedIntent - the intent to launch when the user taps the notification, or null.
	// epochTimeInMilliseconds - the epoch time in milliseconds at which to trigger the local notification.
	// autoCancel - whether the notification is dismissed when the user taps it.
	public long scheduleNotification(String title, String contentString, int iconResourceId, long notificationId,  Intent developerProvidedIntent, long epochTimeInMilliseconds, boolean autoCancel)
	{
		// Cancel if it already exists in _local_notification_set.
		cancelNotification(notificationId);
		
		// Stringize the developer-provided intent so it can be persisted in the settings.
		String devProvidedIntentUri = "";
		if(developerProvidedIntent != null)
		{
			devProvidedIntentUri = developerProvidedIntent.toUri(0);
		}
		
		// Add to _local_notification_set and write the settings.
		Hashtable<String, Object> notificationToSchedule = new Hashtable<String, Object>();
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_ID, notificationId);
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_CONTENT, contentString);
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, iconResourceId);
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, devProvidedIntentUri);
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epochTimeInMilliseconds);
		notificationToSchedule.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoCancel);
		_local_notification_set.add(notificationToSchedule);
		bfgSettings.write();
		
		// Set the alarm for this notification.
		setNotificationAlarm(notificationToSchedule);
		
		return notificationId;
	}
	
	
	// Schedule a new notification at the given time.
	// This method takes the notification ID from the stored local notification sequence ID.
	// To cancel a notification, pass the ID to cancelNotification.
	// The notification behavior is as follows:
	// * If the specified intent is null, the notification is shown without a content intent.
	// * If the specified intent is non-null, it gets a boolean extra called "openedFromLocal" set to true and is
	// launched when the user taps the notification.
    // Function arguments:
	// title - a short, descriptive title for the notification.
	// contentString - the string that will be used as body text for the notification.
	// iconResourceId - the id of the icon resource to associate with the notification.
	// developerProvidedIntent - the intent to launch when the user taps the notification, or null.
	// epochTimeInMilliseconds - the epoch time in milliseconds at which to trigger the local notification.
	// autoCancel - whether the notification is dismissed when the user taps it.
	// Returns the notification ID used.
	public long scheduleNotification(String title, String contentString, int iconResourceId, Intent developerProvidedIntent, long epochTimeInMilliseconds, boolean autoCancel)
	{
		long notificationIdToUse = _local_notification_sequence_id;
		
		// The local notification sequence ID decrements with each local notification scheduled.
		_local_notification_sequence_id--;
		bfgSettings.set("local_notification_sequence_id", _local_notification_sequence_id);
		
		return scheduleNotification(title, contentString, iconResourceId, notificationIdToUse, developerProvidedIntent, epochTimeInMilliseconds, autoCancel);
	}

	
	// Resets all alarms from the internal local notification set.
	protected void setAllNotificationAlarms()
	{
		if(_local_notification_set != null)
		{
			Iterator<Hashtable<String, Object>> localNotificationSetIterator = _local_notification_set.iterator();
			while(localNotificationSetIterator.hasNext())
			{
				Hashtable<String, Object> nextNotification = localNotificationSetIterator.next();
				if(nextNotification != null)
				{
					setNotificationAlarm(nextNotification);
				}
			}
		}
	}
	
	
	// Sets an alarm for a single notification.
	protected void setNotificationAlarm(Hashtable<String, Object> notificationToSchedule)
	{
		if(notificationToSchedule == null)
		{
			Log.d(TAG, "setNotificationAlarm was called with a null argument");
		}
		else if(notificationToSchedule != null)
		{
			long notificationId = ((Number)notificationToSchedule.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
			long epochTimeInMilliseconds = ((Number)notificationToSchedule.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();
			PendingIntent pendingIntent = getPendingIntentFromId(notificationId);
			
			// Set an alarm to deliver the local notification at the appropriate time.
			AlarmManager am = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, epochTimeInMilliseconds, pendingIntent);
		}
	}
	
	
	// This method performs the work of generating the notification itself.
	protected void submitNotificationInternal(String title, String contentString, int iconResourceId, int notificationId, Intent developerProvidedIntent, boolean autoCancel)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(bfgManager.getWorkingContext());
		builder.setContentTitle(title);
		builder.setContentText(contentString);
		builder.setSmallIcon(iconResourceId);
		
		// Set the intent for when the user taps the text notification.
		if(developerProvidedIntent != null)
		{
			// Set the extra used to indicate that the application was launched via a local notification.
			developerProvidedIntent.putExtra("openedFromLocal", true);
			builder.setContentIntent(PendingIntent.getActivity(bfgManager.getWorkingContext(), notificationId, developerProvidedIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		builder.setAutoCancel(autoCancel);
		
		NotificationManager notifier = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notifier.notify(notificationId, builder.build());
	}
}
