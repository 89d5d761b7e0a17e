package jeus.servlet.sessionmanager.session.config;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.session.JeusSessionManagerListener;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;

/**
 * The session settings of one web application: its router, its context and its listeners,
 * sorted by type. A listener of several types is in each list.
 */
public class SessionConfigImpl implements SessionConfig {
    private final Router router;
    private final ServletContext servletContext;
    private final List<HttpSessionListener> httpSessionListeners = new ArrayList<HttpSessionListener>();
    private final List<HttpSessionActivationListener> httpSessionActivationListeners = new ArrayList<HttpSessionActivationListener>();
    private final List<HttpSessionAttributeListener> httpSessionAttributeListeners = new ArrayList<HttpSessionAttributeListener>();
    private JeusSessionManagerListener jeusSessionManagerListener;
    private volatile WebSessionManager webSessionManager;

    public SessionConfigImpl(Router router, ServletContext servletContext, List<EventListener> listeners) {
        this.router = router;
        this.servletContext = servletContext;
        if (listeners == null) {
            return;
        }
        for (EventListener listener : listeners) {
            if (listener instanceof HttpSessionListener) {
                httpSessionListeners.add((HttpSessionListener) listener);
            }
            if (listener instanceof HttpSessionActivationListener) {
                httpSessionActivationListeners.add((HttpSessionActivationListener) listener);
            }
            if (listener instanceof HttpSessionAttributeListener) {
                httpSessionAttributeListeners.add((HttpSessionAttributeListener) listener);
            }
            if (listener instanceof JeusSessionManagerListener && jeusSessionManagerListener == null) {
                jeusSessionManagerListener = (JeusSessionManagerListener) listener;
            }
        }
    }

    public void setWebSessionManager(WebSessionManager webSessionManager) {
        this.webSessionManager = webSessionManager;
    }

    public WebSessionManager getWebSessionManager() {
        return webSessionManager;
    }

    public Router getRouter() {
        return router;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public List<HttpSessionListener> getHttpSessionListeners() {
        return httpSessionListeners;
    }

    public List<HttpSessionActivationListener> getHttpSessionActivationListeners() {
        return httpSessionActivationListeners;
    }

    public List<HttpSessionAttributeListener> getHttpSessionAttributeListeners() {
        return httpSessionAttributeListeners;
    }

    /** the first JeusSessionManagerListener given, or null */
    public JeusSessionManagerListener getJeusSessionManagerListener() {
        return jeusSessionManagerListener;
    }
}
