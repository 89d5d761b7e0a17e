/*
 * Exposes a local address, a listen port and an SSLContext as getters.
 */
package jeus.servlet.sessionmanager.config;

import javax.net.ssl.SSLContext;

public interface SessionNetworkConfig {
    public String getLocalAddress();

    public int getListenPort();

    public SSLContext getSslContext();
}
