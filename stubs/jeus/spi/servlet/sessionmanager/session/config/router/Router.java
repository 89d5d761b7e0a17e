/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager.session.config.router;

public interface Router {
    /** the internal id: the external id without its routing part */
    String strip(String externalId);

    /** the external id: the internal id with this server's routing part */
    String augment(String internalId);

    /** the server that the external id routes to, or null */
    String getStickyServerName(String externalId);
}
