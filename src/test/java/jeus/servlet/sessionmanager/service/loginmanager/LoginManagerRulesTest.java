package jeus.servlet.sessionmanager.service.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import jeus.example.ExampleCluster;
import jeus.gms.JeusGMS;
import jeus.servlet.sessionmanager.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.servlet.sessionmanager.impl.distributed.replication.DynamicRemoteWebEngine;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

/** The rules duplicate-login prevention rests on: login information on the wire, and each strategy's handle and update. */
public class LoginManagerRulesTest {
    /** a login information as a login manager holds it after a request: read from the requester's bytes */
    private static LoginInformation received(String userId, String sessionId, boolean remove) throws Exception {
        // Written, read back and kept as bytes, as a manager has it after a request.
        byte[] bytes = new LoginInformation("app", userId, sessionId, remove).writeInformation();
        LoginInformation information = new LoginInformation();
        information.readLoginInformation(bytes);
        information.setSerializedInformation(bytes);
        return information;
    }

    @Test
    public void loginInformationReadsBackAsWritten() throws Exception {
        LoginInformation information = received("alice", "s1", true);
        // readLoginInformation answers the number of bytes it read, here the whole array.
        assertEquals(information.getSerializedInformation().length, new LoginInformation()
                .readLoginInformation(information.getSerializedInformation()));
        assertEquals("app", information.getScope());
        assertEquals("alice", information.getUserId());
        assertEquals("s1", information.getSessionId());
        assertTrue(information.isRemove());
    }

    @Test
    public void truncatedLoginInformationIsRefused() {
        byte[] bytes = new LoginInformation("app", "alice", "s1").writeInformation();
        // One byte short makes the read throw rather than give a partial login.
        assertThrows(Exception.class,
                () -> new LoginInformation().readLoginInformation(Arrays.copyOf(bytes, bytes.length - 1)));
    }

    /**
     * alice logs in with s1, then with s2 (handle); then a backup packet of received requests
     * brings alice with s3 and bob with s4 (update). Answers: what login(s2) gives to remove,
     * alice's session after it, and after the backup.
     */
    private static String[] secondLoginThenBackup(int strategy) throws Exception {
        JeusLoginManager manager = new JeusLoginManager("server1", null, strategy);
        manager.initStrategy();
        // A first login gives no session to remove.
        assertNull(manager.login("app", "alice", "s1"));
        String removed = manager.login("app", "alice", "s2");
        String afterLogin = manager.getSessionId("app", "alice");

        SessionByteArrayOutputStream out = new SessionByteArrayOutputStream(64, 1024);
        // The count goes with the bytes, so updateLoginInfo knows how many entries to read.
        int count = LoginManagerBackupWork.serializeLoginInfoList(
                new Vector<LoginInformation>(Arrays.asList(received("alice", "s3", false), received("bob", "s4", false))), out);
        manager.updateLoginInfo(count, Arrays.copyOf(out.getByteArray(), out.getCount()), "server2");
        // bob has no earlier session, so every strategy takes his.
        assertEquals("s4", manager.getSessionId("app", "bob"));
        return new String[]{removed, afterLogin, manager.getSessionId("app", "alice")};
    }

    @Test
    public void invalidateBeforeGivesTheEarlierSessionToRemove() throws Exception {
        // s2 removes s1 and takes its place, and the backup's s3 replaces s2.
        assertEquals(Arrays.asList("s1", "s2", "s3"),
                Arrays.asList(secondLoginThenBackup(JeusLoginManager.STRATEGY_INVALIDATE_BEFORE_LOGIN)));
    }

    @Test
    public void preventLaterRefusesTheLaterSession() throws Exception {
        // s2 itself is given back to remove; s1 stays, even against the backup's s3.
        assertEquals(Arrays.asList("s2", "s1", "s1"),
                Arrays.asList(secondLoginThenBackup(JeusLoginManager.STRATEGY_PREVENT_LATER_LOGIN)));
    }

    @Test
    public void allowDuplicateRemovesNothing() throws Exception {
        // Nothing to remove: each later session replaces the earlier one.
        assertEquals(Arrays.asList(null, "s2", "s3"),
                Arrays.asList(secondLoginThenBackup(JeusLoginManager.STRATEGY_ALLOW_DUPLICATE_LOGIN)));
    }

    @Test
    public void logoutAndRemovalTakeOnlyTheRegisteredSession() throws Exception {
        JeusLoginManager manager = new JeusLoginManager("server1", null);
        manager.initStrategy();
        manager.login("app", "alice", "s1");
        // A logout with a session other than the registered one does nothing.
        assertFalse(manager.logout("app", "alice", "s2"));
        // A removal for s2 is ignored while s1 is registered.
        manager.updateLoginInfo(new Vector<LoginInformation>(Arrays.asList(received("alice", "s2", true))));
        assertEquals("s1", manager.getSessionId("app", "alice"));
        manager.updateLoginInfo(new Vector<LoginInformation>(Arrays.asList(received("alice", "s1", true))));
        assertNull(manager.getSessionId("app", "alice"));
    }

    @Test
    public void monitoringTakeOverRunsAfterATakeOverThatFoundNoServer() throws Exception {
        // Only server3 runs; server1 and server2, the login manager servers, never start.
        ExampleCluster domain = new ExampleCluster("", "server1", "server2", "server3");
        domain.play("server3");
        try {
            // no domain group: neither login manager server is alive
            DistributedSessionManagerConfigImpl config = new DistributedSessionManagerConfigImpl(new SessionRouterConfigType()) {
                public JeusGMS getDomainGMS() {
                    return null;
                }
            };
            config.setPrimaryServerName("server1");
            config.setSecondaryServerName("server2");
            DynamicRemoteWebEngine engine = new DynamicRemoteWebEngine(config);
            // No assertion follows: the test holds as long as both calls return without throwing.
            engine.takeOver(false); // the secondary is down too: no login manager server is left
            engine.takeOver(true); // tries the primary again
        } finally {
            domain.close();
        }
    }
}
