/*
 * Tracks which user name each live HTTP session belongs to, so that a new login under the same
 * name ends that user's other sessions. isAlreadyEnter registers the session and invalidates the
 * older ones, recording each removed session's repeat-login message in repeatSession under its id.
 * sessionDestroyed drops a session from the map when the container ends it. Both maps are static
 * and shared across all requests.
 */
package com.zk.auth.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

@WebListener
public class AuthSessionListener implements HttpSessionListener {

    // 用一个map用来保存HttpSession对象与用户名的对应
    private static HashMap<HttpSession, String> hUserName = new HashMap<HttpSession, String>();

    /**
     * Maps the id of each pushed-out session to its repeatLoginI18n attribute; this class only
     * adds entries, and the accessors expose or replace the whole map.
     */
    private static Map<String, String> repeatSession = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * 当session 失效时，从map中移除该session对象
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Locks the class object, the same monitor that the static synchronized isAlreadyEnter
        // uses, so a removal here cannot interleave with the scan there.
        synchronized (AuthSessionListener.class) {
            hUserName.remove(se.getSession());
        }
    }

    // isAlreadyEnter 判断用户是否已经登录进系统。
    // 若已登录，将同一用户名称sUserName 的其他HttpSession 对象失效并从map 中删除，然后返回true,
    // 主要目的就是用户从其他地方登录时，之前的登录被挤下线。
    public static synchronized boolean isAlreadyEnter(HttpSession session, String sUserName) {
        boolean alreadyEntered = false;
        // 首先判断该sUserName 是否已经存在
        if (hUserName.containsValue(sUserName)) { // 如果存在.表示用户重复登录
            alreadyEntered = true; // logout all the sessions
            Iterator<?> iter = hUserName.entrySet().iterator();
            while (iter.hasNext()) {
                // 删除同一用户名的多余session
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                // The current session is compared by identity and kept. Other sessions of the same
                // user are removed through the iterator before invalidate, so the destroy callback
                // that invalidate triggers finds them already gone.
                if (((String) val).equals(sUserName) && (HttpSession) key != session) {
                    HttpSession lastSession = (HttpSession) key;
                    // The message is read before invalidate, because the servlet API throws when
                    // attributes are read from an invalidated session.
                    repeatSession.put(lastSession.getId(), (String) lastSession.getAttribute("repeatLoginI18n"));
                    iter.remove();
                    lastSession.invalidate();
                }
            }
            // 此处也要放到map 里面。
            session.setAttribute("repeatLoginI18n", session.getAttribute("auth_user_loginRepeat"));
            hUserName.put(session, sUserName);
        } else { // 不重复登录
            alreadyEntered = false;
            // 将session 和对应的用户名加入到map 中，便于以后删除
            session.setAttribute("repeatLoginI18n", session.getAttribute("auth_user_loginRepeat"));
            hUserName.put(session, sUserName);
        }
        return alreadyEntered;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    public static void setRepeatSession(Map<String, String> repeatSession) {
        AuthSessionListener.repeatSession = repeatSession;
    }

    public static Map<String, String> getRepeatSession() {
        return repeatSession;
    }

}
