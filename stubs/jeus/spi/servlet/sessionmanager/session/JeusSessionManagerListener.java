/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager.session;

import java.util.EventListener;

public interface JeusSessionManagerListener extends EventListener {
    void onSetMaxInactiveIntervalSetZero(WebSession session);
}
