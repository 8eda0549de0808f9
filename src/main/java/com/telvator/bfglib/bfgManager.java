/*
 * Provides static access to one shared manager object that tracks the app's activities, contexts
 * and branding state. Almost every static method casts the shared instance to bfgManagerInternal
 * and forwards to it, and does nothing (or returns false or null) while no instance exists.
 * initializeWithActivity must run first: its first call creates and sets up the instance, and
 * later calls only swap the root activity until destroy clears it. Contexts resolve in order: a
 * context set by setBaseContext, then the root activity, then a cached working context. The
 * abstract methods at the end are the operations the shared instance must provide.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public abstract class bfgManager implements bfgURLConnectionListener {
    /**
     * Single shared instance. It is null until initializeWithActivity runs and is reset to null by
     * destroy. Several static methods read it directly instead of calling sharedInstance(), which
     * has the same effect.
     */
    protected static bfgManager z_sharedInstance;
    /**
     * Override set through setBaseContext. While non-null, getBaseContext returns it instead of
     * the root activity.
     */
    private static Context z_testContext;

    /**
     * Activity returned by getParentViewController and used as the base context. Every call to
     * initializeWithActivity replaces it.
     */
    protected Activity rootController;
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    public static final int BFG_ACTIVITY_STATE_START = 0;
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_RESUME = 2;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
    public static final int BFG_ACTIVITY_STATE_STOP = 4;

    /**
     * closeAllActivities finishes every key here that is an Activity and then empties the table.
     * The Integer values are not read in this class.
     */
    protected Hashtable<Object, Integer> mNewActivityTable;

    /**
     * Fallback used by getWorkingContext only when getBaseContext returns null. It is stored only
     * while no base context exists and is cleared on every initializeWithActivity.
     */
    protected static Context _working_context = null;

    public static Boolean activitiesStateResumed() {
        // The cast assumes the shared instance is a bfgManagerInternal, which is the type
        // initializeWithActivity creates.
        bfgManagerInternal m = (bfgManagerInternal)sharedInstance();
        if (m != null) {
            return m.mActivityStateResumed;
        }
        return false;
    }

    public static void activityCreated(Activity activity) {
        bfgManagerInternal m = (bfgManagerInternal)sharedInstance();
        if (m != null) {
            m._activityCreated(activity);
        }
    }

    public static void activityFinished(Activity activity) {
        bfgManagerInternal m = (bfgManagerInternal)sharedInstance();
        if (m != null) {
            m._activityFinished(activity);
        }
    }

    public static void activityFinished(String activityName) {
        bfgManagerInternal m = (bfgManagerInternal)sharedInstance();
        if (m != null) {
            m._activityFinished(activityName);
        }
    }

    public static void activityStarted(String activityName) {
        bfgManagerInternal m = (bfgManagerInternal)sharedInstance();
        if (m != null) {
            m._activityStarted(activityName);
        }
    }

    public static void closeAllActivities() {
        bfgManager m = sharedInstance();
        // The loop runs over a clone, so it is unaffected if the live table changes while
        // activities finish. The live table is then emptied in one step.
        Hashtable<Object, Integer> activityTable = (m != null ? (Hashtable<Object, Integer>) m.mNewActivityTable.clone() : null);
        if (m != null && activityTable != null) {
            Set<Object> activities = activityTable.keySet();
            for (Object object : activities) {
                // Keys that are not Activity objects are not finished, but the clear below still
                // removes them.
                if (object instanceof Activity) {
                    ((Activity)object).finish();
                }
            }
            m.mNewActivityTable.clear();
        }
    }

    /**
     * cleanup runs before the reference is dropped. Afterwards isInitialized returns false and the
     * forwarding methods do nothing until initializeWithActivity runs again.
     */
    public static void destroy() {
        if(z_sharedInstance != null) {
            ((bfgManagerInternal)z_sharedInstance).cleanup();
            z_sharedInstance = null;
        }
    }

    public static Context getBaseContext()
    {
        // A context from setBaseContext takes precedence. Without one, this returns the root
        // activity, or null before initialization.
        if (z_testContext != null) {
            return z_testContext;
        } else {
            return getParentViewController();
        }
    }

    /**
     * The top most activity that you have control over. This may not be what is visible to the
     * user depending on what features you're using.  If you want to know what is currently being
     * viewed call getTopMostViewController()
     * @return the top most view controller
     */
    public static Activity getParentViewController() {
        bfgManager m = sharedInstance();
        return (m != null ? m.rootController : null);
    }

    /**
     * This returns either the bfgManager base context or a cached reference if the bfgManager context is not initialized.
     * @return The base context that is used by bfg classes
     */
    static Context getWorkingContext()
    {
        Context working_context = bfgManager.getBaseContext();
        // This falls back to the cached context only when neither a test context nor a root
        // activity is available.
        if(working_context == null)
            working_context = _working_context;
        return working_context;
    }

    /**
     * Initialize the bfgManager with an activity.  Do not call this automatically for each new activity.
     * @param rootController    Parent activity that should be set as the bfgManager baseContext
     */
    public static void initializeWithActivity(Activity rootController, Bundle bundle)
    {
        // Any cached fallback is dropped, so it cannot outlive a new initialization.
        _working_context = null;
        // only do full initialization if we haven't ever been initialized.
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgManagerInternal();
            // The root activity is assigned before setup(bundle) runs, so it is already in place
            // during setup. The bundle is used only on this first call and is ignored by later
            // calls.
            z_sharedInstance.rootController = rootController;
            ((bfgManagerInternal)z_sharedInstance).setup(bundle);
        }
        else {
            // Already initialized: just replace the root activity.
            z_sharedInstance.rootController = rootController;
        }

    }

    public static boolean isInitialized()
    {
        if (z_sharedInstance == null) {
            return false;
        } else {
            // An existing instance is not enough. The internal initialized flag decides the
            // result.
            return ((bfgManagerInternal)z_sharedInstance).initialized;
        }
    }

    public static void pause(Activity activity)
    {
        bfgManagerInternal m = (bfgManagerInternal)z_sharedInstance;
        if (m != null) m._pause(activity);
    }

   /**
    * Hands the runnable to the shared manager for posting.
    * @param r the runnable to be executed
    */
    public static void post(Runnable r) {
        bfgManagerInternal m = (bfgManagerInternal)z_sharedInstance;
        // Before initialization the runnable is dropped, not queued.
        if (m != null) m._post(r);
    }

    /**
     * Hands the runnable to the shared manager for delayed posting.
     *
     * @param r the runnable to be executed
     * @param delayMillis the delay (in milliseconds)
     */
    public static void postDelayed(Runnable r, int delayMillis) {
        bfgManagerInternal m = (bfgManagerInternal)z_sharedInstance;
        // The delay is passed through unchanged. As with post, nothing is scheduled when no
        // instance exists.
        if (m != null) m._postDelayed(r, delayMillis);
    }

    /**
     * Hands the runnable to the shared manager's runnable queue.
     * @param r the runnable task to be executed
     */
    public static void postRunnable(Runnable r) {
        bfgManagerInternal m = (bfgManagerInternal)z_sharedInstance;
        if (m != null) m._postRunnable(r);
    }

    public static void resume(Activity activity)
    {
        bfgManagerInternal m = (bfgManagerInternal)z_sharedInstance;
        if (m != null) m._resume(activity);
    }

    public static void setBaseContext(Context baseContext)
    {
        // Passing null removes the override, so getBaseContext goes back to the root activity.
        z_testContext = baseContext;
    }

    static void setWorkingContext(Context cachedContext)
    {
        // don't use cached context if the bfgManager base context is already set
        if(getBaseContext() ==null)
          _working_context=cachedContext;
    }

    public static bfgManager sharedInstance() {
        return z_sharedInstance;
    }

    public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
        // This does nothing before initialization. An ActivityNotFoundException raised by the
        // internal call propagates to the caller.
        if (z_sharedInstance != null) {
            ((bfgManagerInternal)z_sharedInstance)._startActivityWithDataUri(uri);
        }
    }

    public static void stop(Activity activity)
    {
        bfgManagerInternal m = (bfgManagerInternal)z_sharedInstance;
        if (m != null) m._stop(activity);
    }

    public static String transformDeepLinkToRetailLink(Uri deepLink) {
        // The query is kept in its encoded form and appended verbatim to the rewritten URL.
        String params = deepLink.getEncodedQuery();
        String scheme = deepLink.getScheme();
        if (scheme.equals("market")) {
            String host = deepLink.getHost();
            // This is a substring test on the host, so any market host containing "details" takes
            // this branch.
            if (host.contains("details")) {
                // Example: market://details?id=com.example.appid
                return "http://play.google.com/store/apps/details?" + params;
            } else if (deepLink.getPath().contains("collection")) {
                // The last path segment names the collection.
                List<String> pathSegments = deepLink.getPathSegments();
                String collectionName = pathSegments.get(pathSegments.size() - 1);
                return "http://play.google.com/store/apps/collection/" + collectionName;
            } else {
                // Example: market://search?q=keyword
                return "http://play.google.com/store/search?" + params;
            }
        } else if (scheme.equals("amzn")) {
            // Example: amzn://apps/android?p=com.example.appid
            return "http://www.amazon.com/gp/mas/dl/android?" + params;
        } else {
            // Any other scheme, including http and https, is returned unchanged as the full URI
            // string.
            return deepLink.toString();
        }
    }

    public static void useBFGBranding(boolean useBranding) {
        // Before initialization the setting is not stored anywhere, so it is lost.
        if (z_sharedInstance != null) {
            ((bfgManagerInternal)z_sharedInstance).displayBranding = useBranding;
        }
    }

    public static boolean usingBFGBranding() {
        if (z_sharedInstance != null) {
            // Returns true only when branding is enabled and the internal firsttime flag is set.
            // Both must hold.
            return (((bfgManagerInternal)z_sharedInstance).displayBranding && ((bfgManagerInternal)z_sharedInstance).firsttime);
        }
        return false;
    }

    /**
     * Operations the shared instance implements. The static facade above reaches them through
     * sharedInstance().
     */
    public abstract boolean checkForInternetConnection( boolean store );
    public abstract long currentPlaytime();
    public abstract Activity getTopMostViewController();
    public abstract boolean isFirstTime();
    public abstract boolean isWindowed();
    public abstract boolean navigateToURL( String url );
    public abstract void sendMoreGamesClosedMessage();
    public abstract void setParentViewController( Activity controller );
    public abstract void setSessionEndEvent( String eventType);
    public abstract void setWindowed( boolean isWindowed );
    public abstract void showMoreGames();
    public abstract void showPrivacy();
    public abstract void showSupport();
    public abstract void showTerms();
    public abstract void showView( Class<?> view );
    public abstract void showView( Class<?> view, @Nullable Bundle extras );
    public abstract void showWebBrowser( String url );
    public abstract boolean startBranding();
    public abstract long userID();
}
