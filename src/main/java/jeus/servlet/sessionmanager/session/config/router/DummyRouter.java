package jeus.servlet.sessionmanager.session.config.router;

import jeus.spi.servlet.sessionmanager.session.config.router.Router;

/**
 * No sticky routing: external and internal ids are the same and name no server.
 */
public class DummyRouter implements Router {
    public String strip(String externalId) {
        return externalId;
    }

    public String augment(String internalId) {
        return internalId;
    }

    public String getStickyServerName(String externalId) {
        return null;
    }
}
