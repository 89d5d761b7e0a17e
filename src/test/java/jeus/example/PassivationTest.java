package jeus.example;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Passivation: two server processes of the example host with a file DB and a passivation-timeout. */
public class PassivationTest {
    private ExampleCluster cluster;

    @After
    public void stopServers() {
        cluster.close();
    }

    @Test
    public void idleSessionsMoveToTheFileDbComeBackWholeAndExpireThere() throws Exception {
        // A one-second passivation check, with a 15-second session timeout passed to the host as a
        // JVM property.
        cluster = new ExampleCluster("<backup-level>set</backup-level>"
                + "<file-db><passivation-timeout>1000</passivation-timeout></file-db>", "server1", "server2")
                .option("-Djeus.example.sessionTimeout=15");
        cluster.startConnected("server1", "server2");
        ExampleCluster.Server server1 = cluster.get("server1");
        ExampleCluster.Server server2 = cluster.get("server2");

        String id = server1.ask("create");
        assertEquals("ok", server1.ask("set " + id + " color blue"));
        // the idle session moves to server1's file DB, its backup to server2's
        server1.eventually("stats", answer -> answer.matches("active=0 passivated=1 .* localFileDb=[1-9].*"), 30);
        server2.eventually("stats", answer -> answer.matches(".* backup=0 passivatedBackup=1 .* backupFileDb=[1-9].*"), 30);
        // list shows the session id without the part from its first dot.
        assertEquals("sessions " + id.substring(0, id.indexOf('.')), server1.ask("list 5"));

        assertEquals("blue", server1.ask("get " + id + " color"));
        // 21 is the length of "active=1 passivated=0", so only those two counts are compared.
        assertEquals("active=1 passivated=0", server1.ask("stats").substring(0, 21));

        // fail-over finds the session in the backup's file DB
        server1.kill();
        // Asked once, with no retry: server2 must already hold the passivated backup.
        assertEquals("blue", server2.ask("get " + id + " color"));
        // After the get, the session is idle again and is passivated on server2.
        server2.eventually("stats", answer -> answer.startsWith("active=0 passivated=1 "), 30);
        // it expires there and scavenge removes it
        server2.eventually("stats", answer -> answer.startsWith("active=0 passivated=0 "), 30);
        // The host still answers after the session has expired.
        assertEquals("bye", server2.ask("quit"));
    }
}
