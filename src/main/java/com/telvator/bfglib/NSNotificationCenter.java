package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

public class NSNotificationCenter extends Handler {

	private static NSNotificationCenter ms_defaultCenter = null;

	/**
	 * 
	 * Internal class to maintain what listeners are connected to which events
	 * 
	 */
	private static class bfgObserverList {

		/**
		 * List of classes with reflection
		 */
		private Vector<bfgObserverRec> m_vctListeners = null;

		/**
		 * 
		 * Class to hold data each object needs to listen for the event
		 * 
		 */
		private class bfgObserverRec {

			public bfgObserverRec(Object obj, Method selector, Object sender) {
				m_observer = obj;
				m_selector = selector;
				m_sender = sender;
			}
			
			public Object m_observer;
			public Method m_selector;
			public Object m_sender;
		}


		public bfgObserverList(String name) {
			m_vctListeners = new Vector<bfgObserverRec>();
		}

		private bfgObserverRec findObserver(Object o) {
			for (int i = 0; i < m_vctListeners.size(); i++) {
				bfgObserverRec tmp = m_vctListeners.elementAt(i);
				if (tmp.m_observer == o) {
					return tmp;
				}
			}
			return null;
		}

		public void addObserver(Object o, Method m, Object sender) {
			/**
			 * Verify that it's a unique item that isn't already in the list
			 */
			bfgObserverRec found = findObserver(o);
			if (found == null) {
				bfgObserverRec newObs = new bfgObserverRec(o, m, sender);
				m_vctListeners.add(newObs);
			}
		}

		public void notifyObservers(NSNotification notification) {
			for (int i = 0; i < m_vctListeners.size(); i++) {
				bfgObserverRec tmp = m_vctListeners.elementAt(i);
				try {
					tmp.m_selector.invoke(tmp.m_observer, notification);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					Log.e("NSNotificationCenter", "cannot deliver " + notification.getName() + " to " + tmp.m_selector, e);
				} catch (InvocationTargetException e) {
					Log.e("NSNotificationCenter", tmp.m_selector + " failed on " + notification.getName(), e.getCause());
				}
			}
		}

		public void removeAllObservers() {
			m_vctListeners.clear();
		}

		public int removeObserver(Object o, Object sender) {
			bfgObserverRec found = findObserver(o);
			if (found != null) {
				if (sender == null || found.m_sender == sender) {
					m_vctListeners.remove(found);
				}
			}
			return m_vctListeners.size();
		}
	}


	private HashMap<String, bfgObserverList> m_eventObservers = null;
	public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
	public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
	public static final String BFG_NOTIFICATION_APP_STOP =  "bfg_app_stop";

	private NSNotificationCenter() {
		m_eventObservers = new HashMap<String, bfgObserverList>();
	}

	private void clearAllObservers() {
		if (m_eventObservers != null) {
			for (String key : m_eventObservers.keySet()) {
				bfgObserverList list = m_eventObservers.get(key);
				list.removeAllObservers();
			}
			m_eventObservers.clear();
		}
	}


	/**
	 * Returns the singleton.
	 */
	public static NSNotificationCenter defaultCenter() {
		return ms_defaultCenter;
	}


	/**
	 * Safely destroy the singleton. 
	 */
	public static void destroy() {
		if (ms_defaultCenter != null) {
			ms_defaultCenter.clearAllObservers();
			ms_defaultCenter = null;
		}
	}

	/**
	 * Dispatch a notification that we want all listeners/observers
	 * to receive immediately.
	 * @param notification - A NSNotification that we want to dispatch
	 */
	public static void dispatchNotification(NSNotification notification) {
		if (ms_defaultCenter != null) {
			ms_defaultCenter.handleNotification(notification);
		}
	}

	/**
	 * Initialize the singleton. This must be done before any class
	 * tries to add an observer. 
	 */
	public static void initialize() {
		// Allocate our singleton class if it isn't already
		if (ms_defaultCenter == null) {
			ms_defaultCenter = new NSNotificationCenter(); 
		}
	}

	/**
	 * 
	 * @param object The object whose notification selector method is to receive notifications
	 * @param selector The name of the public method called on the object when the notification is posted. This method must take a single argument, an instance of NSNotification.
	 * @param name The name of the notifications the object wants delivered to selector.
	 * @param sender Specifies the sender the observer is registered for.
	 */
	public void addObserver(Object object, String selector, String name, Object sender) {
		synchronized (m_eventObservers) {
			try {
				Method observerMethod = object.getClass().getMethod(selector, NSNotification.class);
				if (observerMethod != null) {
					bfgObserverList list = m_eventObservers.get(name);

					if (list == null) {
						list = new bfgObserverList(name);
					}
					list.addObserver(object, observerMethod, sender);
					m_eventObservers.put(name, list);
				}
			} catch (Exception e) {
				// A missing selector method is ignored.
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof NSNotification) {
			handleNotification((NSNotification) msg.obj);
		}
	}

	public void handleNotification(NSNotification notification) {
		String name = notification.getName();
		if (name != null) {
			bfgObserverList list = m_eventObservers.get(name);
			if (list != null) {
				// Inform all listeners we have a new event
				list.notifyObservers(notification);
			}
		}
	}

	/**
	 * Sets the notification to live on timer.  Once the timers expire, all observed views will receive a 
	 * notification that the event occurred.
	 * @param notification the notification to post
	 * @param lDelay delay in seconds
	 */
	public void postNotification(NSNotification notification, long lDelay) {
		lDelay*=1000;
		// a copy, so the same notification can be posted again while queued or after delivery
		sendMessageDelayed(Message.obtain(notification.getMessage()), lDelay);
	}

	public void removeObserver(Object object) {
		for (String key : m_eventObservers.keySet()) {
			bfgObserverList list = m_eventObservers.get(key);
			list.removeObserver(object, null);
		}

	}

	public void removeObserver(Object object, String name, Object sender) {
		bfgObserverList list = m_eventObservers.get(name);
		if (list != null) {
			list.removeObserver(object, sender);
		}
	}
}
