package jeus.servlet.sessionmanager.impl.distributed.network;

/**
 * A server and the host it runs on, with the number of servers it backs up in the table being
 * built. Ordered and compared by server name and host; the count takes no part.
 */
public class ServerLocationInfo implements Comparable<ServerLocationInfo> {
    private final String serverName;
    private final String location;
    private int backupCount;

    public ServerLocationInfo(String serverName, String location) {
        this.serverName = serverName;
        this.location = location;
    }

    public String getServerName() {
        return serverName;
    }

    /** the host of the server */
    public String getLocation() {
        return location;
    }

    public int getBackupCount() {
        return backupCount;
    }

    public void increaseBackupCount() {
        backupCount++;
    }

    public int compareTo(ServerLocationInfo other) {
        int result = serverName.compareTo(other.serverName);
        return result != 0 ? result : location.compareTo(other.location);
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServerLocationInfo)) {
            return false;
        }
        ServerLocationInfo other = (ServerLocationInfo) o;
        return serverName.equals(other.serverName) && location.equals(other.location);
    }

    public int hashCode() {
        return serverName.hashCode() * 31 + location.hashCode();
    }

    public String toString() {
        return serverName + "@" + location;
    }
}
