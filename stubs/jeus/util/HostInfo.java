/* Stand-in for the JEUS host address (host name and port). */
package jeus.util;

public class HostInfo {
    private final String hostname;
    private final int port;

    public HostInfo(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return hostname + ":" + port;
    }
}
