package com.norrotia.session.listener;

import com.norrotia.session.manager.SessionManager;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Keeps SessionManager in step with the "usrno" attribute, keyed by its String value.
 */
public class SessionAttributeListener implements HttpSessionAttributeListener {
	
	/**
	 * 세션에 권한에 해당하는 속성이 셋팅될 때 관리자세션에 등록하는 메소드
	 */
	@Override
	public void attributeAdded(HttpSessionBindingEvent se){

		if("usrno".equals(se.getName())){
			SessionManager sessionManager = SessionManager.getInstance();
			// A later session with the same usrno replaces the earlier entry.
			sessionManager.setSessionInfo((String)se.getValue(), se.getSession());
		}
	}

	/**
	 * 세션에 권한에 해당하는 속성이 삭제될 때 관리자세션에서 삭제하는 메소드
	 */
	@Override
	public void attributeRemoved(HttpSessionBindingEvent se) {

		if("usrno".equals(se.getName())){
			SessionManager sessionManager = SessionManager.getInstance();
			// Only this session's own entry: a newer session of the same user stays registered.
			sessionManager.getSessionObjList().remove(se.getValue(), se.getSession());
		}
	}
     
	/**
	 * Replacing usrno does not touch the registry; the entry stays under the old value.
	 */
	@Override
	public void attributeReplaced(HttpSessionBindingEvent se) {
	
	}
}
