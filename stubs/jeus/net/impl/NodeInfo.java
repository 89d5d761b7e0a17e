/* Stand-in for the JEUS network node address: the host and base port of a server, as its domain entry gives them. */
package jeus.net.impl;

public class NodeInfo {
    private final String host;
    private final int basePort;

    public NodeInfo(String host, int basePort) {
        this.host = host;
        this.basePort = basePort;
    }

    public String getHost() {
        return host;
    }

    public int getBasePort() {
        return basePort;
    }

    public String toString() {
        return host + ":" + basePort;
    }
}
