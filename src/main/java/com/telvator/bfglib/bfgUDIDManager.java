package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Keeps the BFGUDID, the 40 hex digit identifier of this install, in the setting "BFGUDID".
 * updateBFGUDID makes one when none is stored yet and posts BFUDID_NOTIFICATION_UPDATED with a
 * Boolean telling whether it changed. While the app runs it keeps the reachability notifier
 * started, which posts kBFGReachabilityChangedNotification; stopNotifiers stops it.
 */
public class bfgUDIDManager {
	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

	private static bfgUDIDManager z_sharedInstance = null;

	private bfgReachability m_reachability = null;

	private bfgUDIDManager() {
	}

	public static bfgUDIDManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static void destroy() {
		if (z_sharedInstance != null) {
			z_sharedInstance.stopNotifiers();
			z_sharedInstance = null;
		}
	}

	public void updateBFGUDID() {
		boolean changed = false;
		String udid = bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, null);
		if (udid == null || !udid.matches("[0-9a-f]{40}")) {
			try {
				udid = bfgUtils.sha1StringAsHex(UUID.randomUUID().toString());
			} catch (NoSuchAlgorithmException e) {
				// every Java platform has SHA-1
				throw new IllegalStateException(e);
			}
			bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, udid);
			bfgSettings.write();
			changed = true;
		}

		if (m_reachability == null) {
			m_reachability = bfgReachability.reachabilityForInternetConnection();
			if (!m_reachability.startNotifier()) {
				m_reachability = null;
			}
		}

		NSNotification note = NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, Boolean.valueOf(changed));
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
	}

	public void stopNotifiers() {
		if (m_reachability != null) {
			m_reachability.stopNotifier();
			m_reachability = null;
		}
	}
}
