package com.norrotia.session.manager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Single shared registry mapping a user id to that user's session object.
 */
public class SessionManager {

    private static SessionManager instance = null;
     
    /**
     * A concurrent map, so request threads can register and remove sessions at the same time.
     */
    private Map sessionList = null;
     
    /** 
     * 세션리스트에 사용자 세션 등록
     * @param userId
     * @param session
     */
    public void setSessionInfo(String userId, Object session) {

        // One entry per user id; a second put for the same id replaces the first session.
        sessionList.put(userId, session);
    }
     
    /** 
     * 사용자 아이디를 이용하여 사용자 세션정보 가져옴
     * @param userId
     * @return HttpSession
     */
    public HttpSession getSessionInfo(String userId) {

        // Returns null for an unknown id; a stored object that is not an HttpSession makes the
        // cast throw.
        return (HttpSession)sessionList.get(userId);
    }
     
    /**
     * 사용자 접속여부 확인
     * @param userId
     * @return boolean
     */
    public boolean getLoggedUser(String userId) {
        
        return sessionList.containsKey(userId);
    }
      
    /**
     * 세션리스트 정보 가져옴
     * @return Map
     */
    public Map getSessionObjList() {
         
        // Returns the live map, so changes made through it change the registry.
        return sessionList;
    }
     
    /**
     * 세션리스트에서 사용자 세션 삭제
     * @param userId
     */
    public void removeSession(String userId) {
        
        sessionList.remove(userId); 
    }
 
    /**
     * 세션리스트의 사용자 아이디 목록 가져옴
     * @return Iterator
     */
    public Iterator getSessionList() {
         
        return sessionList.keySet().iterator();
    }
     
    /**
     * 생성자
     */
    private SessionManager() {
        
        // instance is always null here, because only getInstance calls this constructor, before it
        // assigns instance.
        if (instance == null) {
            
            sessionList = new ConcurrentHashMap();
        }
    }
     
    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized SessionManager getInstance(){
        
        if (instance == null) {
            
            instance = new SessionManager();
        }
        
        return instance;
    }
}
