/* Stand-in for the JEUS transport configuration: address, timeouts and handler pool of a transport. */
package jeus.transport.jeus;

public class JEUSTransportConfig {
    private String name = "transport";
    private String host;
    private int port;
    private int connectTimeout;
    private int connectTryCount;
    private TransportThreadPoolFactory threadPoolFactory;
    private Object sslConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** milliseconds; 0 waits without limit */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** connect attempts; 0 or less means one */
    public int getConnectTryCount() {
        return connectTryCount;
    }

    public void setConnectTryCount(int connectTryCount) {
        this.connectTryCount = connectTryCount;
    }

    public TransportThreadPoolFactory getManagedThreadPoolFactory() {
        return threadPoolFactory;
    }

    public void setManagedThreadPoolFactory(TransportThreadPoolFactory factory) {
        this.threadPoolFactory = factory;
    }

    /** always null here: the stand-in is plain TCP */
    public Object getSSLConfig() {
        return sslConfig;
    }

    public void setSSLConfig(Object sslConfig) {
        this.sslConfig = sslConfig;
    }

    // tuning of the real non-blocking transport: accepted and not used
    public void setNonBlockingWriteRestart(int limit) {
    }

    public void setNonBlockingWriteRepeat(int limit) {
    }

    public void setVirtualID(String virtualId) {
    }

    public void setSelectorGroupName(String groupName) {
    }
}
