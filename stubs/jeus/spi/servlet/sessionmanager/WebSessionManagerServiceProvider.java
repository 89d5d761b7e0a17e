/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager;

import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;

import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;

public interface WebSessionManagerServiceProvider {
    WebSessionManagerFactory createSessionManagerFactory();

    SessionConfig createSessionConfig(Router router, ServletContext context, List<EventListener> listeners);

    Router createStickySessionRouter(boolean using, String routingName);
}
