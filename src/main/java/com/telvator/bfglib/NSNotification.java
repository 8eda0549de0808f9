/*
 * Holds a named notification with an optional payload object, plus a pooled Android Message whose
 * obj field points back at the notification so a Handler can carry it and cast it back on
 * delivery.
 */
package com.telvator.bfglib;

import android.os.Message;

public class NSNotification {

	public static final String BFG_NOTIFICATION_DATA = "notification_data";
	public static final String BFG_NOTIFICATION_NAME = "notification_name";
	private String m_aName;
	private Message m_message;
	private Object m_anObject;


	public static final NSNotification notificationWithName(String aName, Object o) {
		NSNotification self = new NSNotification();
		self.m_aName = aName;
		self.m_anObject = o;

		Message m = Message.obtain();

		m.obj = self;
		self.m_message = m;

		return self;
	}

	/**
	 * Matches on name, ignoring case, and on payload: two null payloads match, and otherwise this
	 * payload must be non-null and equals() the other one; the Message is never compared, and a
	 * null name on the argument throws NullPointerException.
	 */
	public boolean equalsIgnoreMessage(Object o) {
		if (o instanceof NSNotification) {
			if (((NSNotification)o).getObject() == null && getObject() == null)
				return ((NSNotification)o).getName().equalsIgnoreCase(getName());
			if (((NSNotification)o).getName().equalsIgnoreCase(getName())
					&& getObject() != null && getObject().equals(((NSNotification)o).getObject()))
				return true;
		}
		return false;
	}


	public Message getMessage() {
		return m_message;
	}

	public String getName() {
		return m_aName;
	}

	public Object getObject() {
		return m_anObject;
	}

}
