/* Stand-in for the JEUS server context: the current server's identity, addresses and folders, from the domain file. */
package jeus.server;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLContext;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.util.HostInfo;
import jeus.xml.binding.jeusDD.ServerType;

public class ServerContext {
    /** system property: base folder of the servers' session folders */
    public static final String SESSION_DIR_PROPERTY = "jeus.session.dir";

    private final JEUSDomainDescriptor domainDescriptor;
    private final ServerType serverType;

    public ServerContext(JEUSDomainDescriptor domainDescriptor, ServerType serverType) {
        this.domainDescriptor = domainDescriptor;
        this.serverType = serverType;
    }

    public String getServerName() {
        return serverType.getName();
    }

    public String getDomainName() {
        return domainDescriptor.getDomainName();
    }

    /** the server's base port */
    public int getListenPort() {
        return serverType.getBasePort();
    }

    /** the server's own session folder: (jeus.session.dir, default tmpdir/jeus-session)/domain/server; not created here */
    public String getSessionDirPath() {
        String base = System.getProperty(SESSION_DIR_PROPERTY,
                System.getProperty("java.io.tmpdir") + File.separator + "jeus-session");
        return base + File.separator + getDomainName() + File.separator + getServerName();
    }

    /** the server's host as written in the domain file */
    public String getLocalHostName() {
        return serverType.getHost();
    }

    /** the server's host as an IP address (the host name itself if it does not resolve) */
    public String getLocalAddress() {
        try {
            return InetAddress.getByName(serverType.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            return serverType.getHost();
        }
    }

    /** no SSL here */
    public SSLContext getSSLContext() {
        return null;
    }

    /** host and base port of a server of the domain; IllegalStateException for an unknown server */
    public HostInfo getServerHostInfo(String serverName) {
        ServerType server = domainDescriptor.getServerType(serverName);
        if (server == null) {
            throw new IllegalStateException("server " + serverName + " is not in domain " + getDomainName());
        }
        return new HostInfo(server.getHost(), server.getBasePort());
    }

    /** the admin server's name, or null: none configured */
    public String getDomainAdminServerName() {
        return domainDescriptor.getAdminServerName();
    }

    public boolean isAdminServer() {
        return getServerName().equals(getDomainAdminServerName());
    }

    /** all servers of the domain in file order */
    public List<String> getServerNames() {
        return domainDescriptor.getServerNames();
    }
}
