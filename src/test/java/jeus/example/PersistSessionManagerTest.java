package jeus.example;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The persist manager: with jeus.session.preventMigration on, other servers read and update a session on its owner. */
public class PersistSessionManagerTest {
    private ExampleCluster cluster;

    @After
    public void stopServers() {
        cluster.close();
    }

    /** starts the servers with the property on, waits for their connections, and creates a session on server1 */
    private String startWithSession(String... names) throws Exception {
        // Every server keeps a backup. With preventMigration, a non-owner works on the owner's
        // copy instead of taking the session over.
        cluster = new ExampleCluster("<backup-level>all</backup-level>", names)
                .option("-Djeus.session.preventMigration=true");
        cluster.startConnected(names);
        String id = cluster.get("server1").ask("create");
        assertEquals("ok", cluster.get("server1").ask("set " + id + " color blue"));
        return id;
    }

    private String active(String server) throws InterruptedException {
        // The first field of stats, such as "active=1".
        return cluster.get(server).ask("stats").split(" ")[0];
    }

    @Test
    public void otherServerReadsUpdatesAndInvalidatesTheSessionOnItsOwner() throws Exception {
        String id = startWithSession("server1", "server2");
        ExampleCluster.Server server1 = cluster.get("server1");
        ExampleCluster.Server server2 = cluster.get("server2");

        // FIND_SESSION: read from the owner, which keeps it
        assertEquals("blue", server2.ask("get " + id + " color"));
        assertEquals("active=1", active("server1"));
        // The read leaves no copy on server2, where without the property the session would move
        // there.
        assertEquals("active=0", active("server2"));

        // UPDATE_SESSION: the change goes back to the owner
        assertEquals("ok", server2.ask("set " + id + " color v2"));
        assertEquals("v2", server1.ask("get " + id + " color"));
        // The update also leaves no local copy on server2.
        assertEquals("active=0", active("server2"));

        assertEquals("invalidated", server2.ask("invalidate " + id));
        // An invalidate on a non-owner removes the session on its owner.
        assertEquals("active=0", active("server1"));
        assertEquals("no session " + id, server2.ask("get " + id + " color"));
    }

    @Test
    public void findOfASessionTheOwnerDoesNotHoldMisses() throws Exception {
        startWithSession("server1", "server2");
        // The suffix names server1 as owner, so the find goes there and misses.
        String unknown = "nosuchsession.server1";
        assertEquals("no session " + unknown, cluster.get("server2").ask("get " + unknown + " color"));
        // A miss creates no local session.
        assertEquals("active=0", active("server2"));
    }

    @Test
    public void withTheOwnerDownTheSessionIsFoundOnItsBackup() throws Exception {
        // Three servers, so server3 is neither owner nor backup.
        String id = startWithSession("server1", "server2", "server3");
        // backups go out in the background, in order: once a later session's is on server2, so is the set
        cluster.get("server1").ask("create");
        // backup=2 counts the first session and the later one.
        cluster.get("server2").eventually("stats", answer -> answer.contains(" backup=2 "), 30);
        cluster.get("server1").kill();
        // server3 finds it on server2, server1's backup, which takes it over (asking until server3 has
        // taken server2's ready notice: a miss before changes nothing)
        cluster.get("server3").eventually("get " + id + " color", "blue"::equals, 30);
        // server2 now owns the session, and server3 still keeps no copy.
        assertEquals("active=1", active("server2"));
        assertEquals("active=0", active("server3"));
        // and later changes go to server2
        assertEquals("ok", cluster.get("server3").ask("set " + id + " color v3"));
        // The owner is asked directly to show that the set landed there.
        assertEquals("v3", cluster.get("server2").ask("get " + id + " color"));
    }
}
