/*
 * Shows one server-configured prompt at a time as an alert dialog and records which prompts have
 * been shown. When startup settings are updated, dataUpdated scans the "prompts" list and picks
 * the first entry that has no shown record, or whose record is older than its modifiedDateTime. It
 * then posts displayAlert through bfgManager. displayAlert waits if a branding screen is on top
 * and retries 500 ms after branding completes; it drops the prompt if the top activity is
 * finishing, and otherwise builds the dialog. Every button press or dismissal ends in alertView,
 * which follows the link, logs the choice, stores the shown date in the "notificationsshown.pb"
 * pasteboard item and posts the closed notification.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgNotificationUI implements DialogInterface.OnDismissListener {
    private static bfgNotificationUI z_sharedInstance = null;
    /**
     * Pasteboard item that maps a messageId string to a table. Each table's key is either
     * "showOncePerUser" or the app identifier, and its value is the prompt's modifiedDateTime at
     * the time it was shown.
     */
    private static final String z_NotificationsShown = "notificationsshown.pb";
    private static final String z_NotificationsMessageID = "messageId";
    private static final String z_NotificationsShowOnce = "showOncePerUser";
    private static final String z_NotificationsModifiedTime = "modifiedDateTime";

    public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";

    /**
     * The prompt selected for display, or null when nothing is pending.
     */
    Hashtable<String, Object> m_alertData;
    /**
     * Non-null while a dialog is open. dataUpdated does nothing during that time.
     */
    AlertDialog m_alertView;
    Runnable m_displayAlertRunner;

    public bfgNotificationUI() {
        // The observer method is named by a string, so it must match the dataUpdated method below.
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
        m_displayAlertRunner = new Runnable() {
            public void run() {
                displayAlert();
            }
        };
    }

    /**
     * Both the cancel listener and onDismiss pass 0 explicitly. The positive button passes
     * Android's DialogInterface.BUTTON_POSITIVE (-1), so it reaches the default branch.
     */
    private void alertView(DialogInterface dialog, int which) {
        switch( which )
        {
            case 0:
                Hashtable<String, Object> analyticsData = new Hashtable<String, Object>();
                analyticsData.put("button", "no");
                bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE, "cancel");
                break;
            default: {
                Hashtable<String, Hashtable<String, String>> buttons = (Hashtable<String, Hashtable<String, String>>)m_alertData.get("otherButtonTitle");
                String link = null;
                String linkType = null;
                // we only take the first button.
                Iterator<String> i = buttons.keySet().iterator();
                if (i.hasNext()) {
                    String key = i.next();
                    Hashtable<String, String> button = buttons.get(key);
                    if (button != null) {
                        link = button.get( "link" );
                        linkType = button.get( "linkType");
                    }
                }
                if (link != null) {
                    // An "internal" link opens in the in-app browser. Any other or missing link type first
                    // sets the session end event to "notification" and then navigates away through
                    // navigateToURL.
                    if ("internal".equalsIgnoreCase( linkType )) {
                        bfgManager.sharedInstance().showWebBrowser( link );
                    }
                    else {
                        bfgManager.sharedInstance().setSessionEndEvent("notification");
                        bfgManager.sharedInstance().navigateToURL( link );
                    }
                }
                analyticsData = new Hashtable<String, Object>();
                analyticsData.put("button", "yes");
                bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE, "yes");
                break;
            }
        }
        // Cleared before the result is recorded. Android dismisses the dialog after a button
        // click, and the null reference makes onDismiss skip a second pass through this method.
        m_alertView = null;
        Hashtable<String, Object> shownData = bfgUtils.getPasteboardItem(z_NotificationsShown);
        Object messageId = m_alertData.get(z_NotificationsMessageID);
        Hashtable<String, Object> shownRecord = null;
        Object data = shownData.get(messageId.toString());
        if (data instanceof Hashtable<?, ?>) {
            // The existing record is cloned, so a date already stored under the other key
            // survives.
            shownRecord = (Hashtable<String, Object>)((Hashtable<?, ?>)data).clone();
        }
        else {
            shownRecord = new Hashtable<String, Object>();
        }
        boolean once = bfgUtils.readBooleanFromDictionary(m_alertData, z_NotificationsShowOnce, false);
        Object modDate = m_alertData.get(z_NotificationsModifiedTime);
        // Example: if showOncePerUser is false, the key is the app identifier and the value is the
        // prompt's modifiedDateTime string. The next dataUpdated compares this string with the
        // prompt's current modifiedDateTime.
        shownRecord.put(getBundleKey(once), modDate);
        shownData.remove(messageId.toString());
        // Stored under messageId.toString(), the key that dataUpdated looks the prompt up by.
        shownData.put(messageId.toString(), shownRecord);
        bfgUtils.setPasteboardItem(z_NotificationsShown, shownData);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0);

    }
        
    /**
     * Unregisters the instance and drops all of its references. This only releases the dialog
     * reference; nothing is called on the dialog itself.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance.m_alertData = null;
            z_sharedInstance.m_alertView = null;
            z_sharedInstance.m_displayAlertRunner = null;
            z_sharedInstance = null;
        }
    }

    private String getBundleKey(boolean once) {
        // A once-only prompt is tracked under the fixed key "showOncePerUser", whatever the app
        // identifier. Other prompts are tracked under this app's identifier.
        return (once ? z_NotificationsShowOnce : bfgUtils.getAppIdentifier());
    }

    public static void initialize() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgNotificationUI();
        }
    }
    
    public static bfgNotificationUI sharedInstance() {
        return z_sharedInstance;
    }

    public void _handleBrandingSequenceComplete(NSNotification notification) {
        // we want to always delay the notification after a branding screen.
        bfgManager.postDelayed(new Runnable() {
            public void run() {
                NSNotificationCenter.defaultCenter().removeObserver(bfgNotificationUI.this, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                dataUpdated(null);
            }
        }, 500);
    }

    public void dataUpdated(NSNotification notification) {
        // While a dialog is open, updates are ignored. A new prompt is picked only on a later
        // update.
        if (m_alertView == null) {
            // Reset first, so that if no prompt qualifies, m_alertData stays null and nothing is
            // posted.
            m_alertData = null;
            Vector<Object> settingsPrompts = (Vector<Object>)bfgSettings.get("prompts");
            if (settingsPrompts != null) {
                Hashtable<String, Object> shownData = bfgUtils.getPasteboardItem(z_NotificationsShown);
                for (int i = 0; i < settingsPrompts.size(); i++) {
                    Hashtable<String, Object> entry = (Hashtable<String, Object>)settingsPrompts.elementAt(i);
                    Hashtable<String, String> shownDataEntry = (Hashtable<String, String>)shownData.get(entry.get(z_NotificationsMessageID).toString());
                    if (shownDataEntry != null) {
                        // Reads the date stored under the same key that alertView writes for this
                        // prompt's showOncePerUser setting.
                        String shownDateString = shownDataEntry.get(getBundleKey(bfgUtils.readBooleanFromDictionary(entry, z_NotificationsShowOnce, false)));
                        if (shownDateString != null) {
                            try {
                                DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
                                Date shownDate = dateFormatter.parse(shownDateString);
                                Date modDate = dateFormatter.parse((String)entry.get(z_NotificationsModifiedTime));
                                int rt = shownDate.compareTo(modDate);
                                // A result of 0 or more means the recorded date is not earlier
                                // than the prompt's modification date. If the prompt is edited
                                // later, its modifiedDateTime moves ahead and it qualifies again.
                                if (rt >= 0) {
                                    // already shown since its last modification.
                                    continue;
                                }
                            } catch (Exception e) {
                                Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
                                // error parsing, show alert anyway.
                            }
                        }
                    }
                    // we have a new message to show.
                    m_alertData = entry;
                    break;
                }
                if (m_alertData != null) {
                    // If bfgManager has no shared instance, the post is dropped and the prompt is
                    // not shown.
                    bfgManager.post(m_displayAlertRunner);
                }
            }
        }
    }

    public void displayAlert() {
        if (m_alertData != null) {
            Activity topViewController = bfgManager.sharedInstance().getTopMostViewController();
            if (topViewController != null) {
                if (topViewController instanceof bfgBrandingViewController) {
                    // The selection is cleared instead of kept. Once branding completes,
                    // dataUpdated chooses again from current settings.
                    m_alertData = null;
                    NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                    // Branding completion will trigger dataUpdated again.
                }
                else if (topViewController.isFinishing()) {
                    // stop and clear data.
                    m_alertData = null;
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
                    
                    String title = (String)m_alertData.get( "title" );
                    String message = (String)m_alertData.get( "message" );
                    String cancelButtonTitle = (String)m_alertData.get( "cancelButtonTitle" );
                    
                    if (title != null) {
                        builder.setTitle( title );
                    }
                    if (message != null) {
                        builder.setMessage(message);
                    }
                    if (cancelButtonTitle != null) {
                        // The cancel button exists only if cancelButtonTitle is present. It routes
                        // to the same path as a dismissal.
                        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bfgNotificationUI.this.alertView(dialog, 0);
                            }
                        });
                    }
                    Hashtable<String, Object> otherButtons = (Hashtable<String, Object>)m_alertData.get( "otherButtonTitle");
                    if (otherButtons != null) {
                        Set<String> keys = otherButtons.keySet();
                        if (keys.size() > 0) {
                            // Only the first key becomes the positive button, and its label is the
                            // key itself. The nested table under that key supplies link and
                            // linkType in alertView.
                            builder.setPositiveButton(keys.toArray()[0].toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bfgNotificationUI.this.alertView(dialog, which);
                                }
                            });
                        }
                    }
                    m_alertView = builder.create();
                    m_alertView.setOwnerActivity(topViewController);
                    // let's catch back button behaviors just in case.
                    m_alertView.setOnDismissListener(this);
                    bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_SHOWN_ID, m_alertData.get("messageId").toString());
                    // The opened notification and the log entry go out before show(), and the
                    // closed notification is posted later from alertView.
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0);
                    m_alertView.show();
                }
            }
            else {
                // stop and clear data.
                m_alertData = null;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The identity check ignores other dialogs and any dismissal that happens after alertView
        // has already cleared m_alertView.
        if (m_alertView != null && m_alertView == dialog) {
            alertView(dialog, 0);
        }
    }
}
