package jeus.servlet.sessionmanager.session.config.router;

import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;

/**
 * Sticky routing in the mod_jk way: an external id is the internal id, the sticky separator
 * and this server's routing name, which may be "domain/server".
 */
public class JKRouter implements Router {
    private static final char STICKY_SEPARATOR = SessionNetworkConstants.STICKY_SESSION_ROUTING_SEPARATOR;

    private final String routingName;

    public JKRouter(String routingName) {
        this.routingName = routingName;
    }

    public String strip(String externalId) {
        if (externalId == null) {
            return null;
        }
        int index = externalId.indexOf(STICKY_SEPARATOR);
        return index < 0 ? externalId : externalId.substring(0, index);
    }

    public String augment(String internalId) {
        if (internalId == null) {
            return null;
        }
        return internalId + STICKY_SEPARATOR + routingName;
    }

    /** the server part of the id's routing name, or null when the id has none */
    public String getStickyServerName(String externalId) {
        if (externalId == null) {
            return null;
        }
        int index = externalId.indexOf(STICKY_SEPARATOR);
        if (index < 0 || index == externalId.length() - 1) {
            return null;
        }
        String routing = externalId.substring(index + 1);
        return routing.substring(routing.lastIndexOf(SessionNetworkConstants.DOMAIN_STICKY_SEPARATOR) + 1);
    }

    public String toString() {
        return "JKRouter[" + routingName + "]";
    }
}
