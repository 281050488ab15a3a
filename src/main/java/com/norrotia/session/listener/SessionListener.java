/*
 * Logs each HTTP session's id to standard output when the container creates it and again when it
 * is destroyed.
 */
package com.norrotia.session.listener;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent se){
		System.out.println("create sessionId : " + se.getSession().getId());
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		System.out.println("destroyed sessionId : " + se.getSession().getId());
	}

}
