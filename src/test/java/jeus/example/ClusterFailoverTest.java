package jeus.example;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Example host processes of one cluster lose, regain and invalidate sessions. */
public class ClusterFailoverTest {
    /**
     * Sessions are backed up on every set. The one-second delays keep the kill and restart steps
     * inside the tests' 30-second waits.
     */
    private static final String ROUTER_CONFIG = "<backup-level>set</backup-level>"
            + "<failover-delay>1</failover-delay><restart-delay>1</restart-delay>";

    private ExampleCluster cluster;

    @After
    public void stopServers() {
        cluster.close();
    }

    private void startAll(String... names) throws Exception {
        cluster = new ExampleCluster(ROUTER_CONFIG, names);
        cluster.startConnected(names);
    }

    /**
     * The returned session's set is on the backup once it returns. The second session stays on the
     * owner and is counted in backup=2.
     */
    private String createWithBackup(String owner, String backup) throws Exception {
        String id = cluster.get(owner).ask("create");
        assertEquals("ok", cluster.get(owner).ask("set " + id + " color blue"));
        // backups go out in order: once a later session's is on the backup server, so is the change
        cluster.get(owner).ask("create");
        // backup=2 counts both sessions, the changed one and the later one.
        cluster.get(backup).eventually("stats", answer -> answer.contains(" backup=2 "), 30);
        return id;
    }

    @Test
    public void sessionOfAKilledOwnerIsFoundThroughItsBackup() throws Exception {
        startAll("server1", "server2", "server3");
        String id = createWithBackup("server1", "server2");
        cluster.get("server1").kill();
        // server3 is neither owner nor backup, and it is asked only once.
        assertEquals("blue", cluster.get("server3").ask("get " + id + " color"));
    }

    @Test
    public void invalidationRemovesTheBackupToo() throws Exception {
        startAll("server1", "server2");
        String id = createWithBackup("server1", "server2");
        assertEquals("invalidated", cluster.get("server1").ask("invalidate " + id));
        // The count falls from 2 to 1: the invalidated session's backup goes, and the second
        // session's backup stays.
        cluster.get("server2").eventually("stats", answer -> answer.contains(" backup=1 "), 30);
        assertEquals("no session " + id, cluster.get("server2").ask("get " + id + " color"));
    }

    @Test
    public void joiningBackupGetsADumpAndARestartedOwnerGetsItsSessionsBack() throws Exception {
        // The servers are started one at a time rather than with startConnected, so server1 holds
        // a session before server2 exists.
        cluster = new ExampleCluster(ROUTER_CONFIG, "server1", "server2");
        ExampleCluster.Server server1 = cluster.start("server1");
        String id = server1.ask("create");
        server1.ask("set " + id + " color blue");
        // server2 becomes server1's backup: server1 dumps its sessions to it
        cluster.start("server2").eventually("stats", answer -> answer.contains(" backup=1 "), 30);

        server1.kill();
        // A new process under the same name; start() replaces the map entry, and the killed Server
        // is not used again.
        server1 = cluster.start("server1");
        // server2 sends the sessions it backed up back to the restarted owner
        server1.eventually("stats", answer -> answer.startsWith("active=1 "), 30);
        assertEquals("blue", server1.ask("get " + id + " color"));
    }
}
