/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager.session.config;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;

public interface SessionConfig {
    void setWebSessionManager(WebSessionManager manager);

    WebSessionManager getWebSessionManager();

    Router getRouter();

    ServletContext getServletContext();

    List<HttpSessionListener> getHttpSessionListeners();

    List<HttpSessionActivationListener> getHttpSessionActivationListeners();

    List<HttpSessionAttributeListener> getHttpSessionAttributeListeners();
}
