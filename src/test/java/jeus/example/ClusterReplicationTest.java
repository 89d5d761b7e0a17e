package jeus.example;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Backup and migration: two server processes of the example host in one cluster. */
public class ClusterReplicationTest {
    private ExampleCluster cluster;

    @After
    public void stopServers() {
        cluster.close();
    }

    @Test
    public void sessionIsBackedUpAndMigratesToTheServerAskingForIt() throws Exception {
        cluster = new ExampleCluster("<backup-level>set</backup-level>", "server1", "server2");
        cluster.startConnected("server1", "server2");
        ExampleCluster.Server server1 = cluster.get("server1");
        ExampleCluster.Server server2 = cluster.get("server2");

        String id = server1.ask("create");
        assertEquals("ok", server1.ask("set " + id + " color blue"));
        // the backup lands in server2's backup store
        server2.eventually("stats", answer -> answer.contains(" backup=1 "), 30);

        // server2 takes the session over from its owner
        assertEquals("blue", server2.ask("get " + id + " color"));
        // The first field of stats is the active count. After the get, the session is counted on
        // server2 and no longer on server1.
        assertEquals("active=1", server2.ask("stats").split(" ")[0]);
        assertEquals("active=0", server1.ask("stats").split(" ")[0]);
    }
}
