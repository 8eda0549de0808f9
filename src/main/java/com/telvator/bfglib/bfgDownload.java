package com.telvator.bfglib;

/**
 * Tells the game that its "game" download changed. bfgManager calls downloadStatusChanged when
 * bfgDownloadService reports progress or the end of a download whose component is "game"; the
 * game observes BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED and reads the state from
 * bfgManagerInternal.getDownloadDb().
 */
public class bfgDownload {
	public static final String BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED = "BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED";

	public static void downloadStatusChanged() {
		NSNotification note = NSNotification.notificationWithName(BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED, null);
		NSNotificationCenter.dispatchNotification(note);
	}
}
