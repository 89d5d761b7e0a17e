package jeus.example;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Duplicate-login prevention and the domain-wide shared session manager behind the licence check: server processes of BehindCheckHost. */
public class BehindLicenceCheckTest {
    /**
     * Set by each test before it starts any process; close() in stopServers kills every process
     * that was started.
     */
    private ExampleCluster cluster;

    @After
    public void stopServers() {
        cluster.close();
    }

    @Test
    public void secondLoginInvalidatesTheFirstAndTheSecondaryTakesOver() throws Exception {
        // server1 and server2 are the login manager's primary and secondary; server3 is a plain
        // member where the second login is made.
        cluster = new ExampleCluster("<jeus-login-manager><primary>server1</primary><secondary>server2</secondary>"
                + "</jeus-login-manager>", "server1", "server2", "server3")
                .host(BehindCheckHost.class);
        ExampleCluster.Server server1 = cluster.start("server1");
        ExampleCluster.Server server2 = cluster.start("server2");
        ExampleCluster.Server server3 = cluster.start("server3");
        String id1 = server2.ask("create");
        String id2 = server3.ask("create");
        // Asked until it answers "login true", for up to 30 seconds. Only then is the second login
        // for the same user sent, so the order of the two logins is fixed.
        server2.eventually("login " + id1 + " alice", "login true"::equals, 30);
        assertEquals("login true", server3.ask("login " + id2 + " alice"));
        // invalidate before (the default): the first session is gone on every server (GMS 4097);
        // its owner is asked first, as the others would take it over from it
        for (ExampleCluster.Server server : new ExampleCluster.Server[]{server2, server3, server1}) {
            server.eventually("get " + id1 + " k", answer -> answer.startsWith("no session"), 30);
        }
        // The login id is the session id up to its first dot, so an id like "abc.server3" is
        // expected back as "loginid abc".
        String loginId2 = "loginid " + id2.substring(0, id2.indexOf('.'));
        assertEquals(loginId2, server3.ask("loginid " + id2 + " alice"));

        // the primary is killed: the secondary answers from the login information backed up to it
        server1.kill();
        // Asked once, with no retry, right after the kill: the secondary must already hold the
        // login information.
        assertEquals(loginId2, server3.ask("loginid " + id2 + " alice"));
        assertEquals("logout true", server3.ask("logout " + id2 + " alice"));
        // After the logout the same query finds no login for the user.
        assertEquals("loginid null", server3.ask("loginid " + id2 + " alice"));
    }

    @Test
    public void sharedSessionManagerBacksUpOnTheDomainGroup() throws Exception {
        // No router config here. serverConfig puts the share config into every server's entry.
        cluster = new ExampleCluster("", "server1", "server2").host(BehindCheckHost.class).serverConfig(
                "<domain-wide-session-share-config><backup-level>set</backup-level></domain-wide-session-share-config>");
        ExampleCluster.Server server1 = cluster.start("server1");
        ExampleCluster.Server server2 = cluster.start("server2");
        // server1 has connected to its backup
        server2.eventually("stats", answer -> answer.endsWith("connections=1"), 30);

        String id = server1.ask("create");
        assertEquals("ok", server1.ask("set " + id + " color blue"));
        // Waits until the set has reached server2's backup store, because the get that follows is
        // asked only once.
        server2.eventually("stats", answer -> answer.contains(" backup=1 "), 30);
        assertEquals("blue", server2.ask("get " + id + " color"));
    }
}
