package jeus.servlet.sessionmanager.impl.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jeus.example.ExampleCluster;
import jeus.servlet.sessionmanager.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.servlet.sessionmanager.provider.JeusWebSessionManagerServiceProvider;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

/** The rules passivation rests on: the file DB (store, load, purge, packing, expiry) and the backup store's passivation. */
public class FileDBTest {
    /**
     * One instant shared by every test, so stored access times and expected ones compare exactly,
     * as in the NOW + 1 check.
     */
    private static final long NOW = System.currentTimeMillis();

    private ExampleCluster domain;
    private DistributedSessionManagerConfigImpl config;
    private FileDB db;

    @Before
    public void playServer1() throws Exception {
        // min-hole 2 is what the packing tests count their holes against: three holes is more than
        // it, two is not.
        domain = new ExampleCluster("<file-db><min-hole>2</min-hole><packing-rate>0.5</packing-rate></file-db>", "server1");
        domain.play("server1");
        config = DistributedSessionManagerConfigImpl.getJeusManagerConfig("server1");
        config.setSessionManagerName("app");
        db = new FileDB("app", config);
    }

    @After
    public void stopPlaying() {
        // One test destroys db and makes a new one, so this destroys whichever db is current.
        db.destroy();
        domain.close();
    }

    /** a session as the code writes it: id, times, then its content */
    private static byte[] written(String id, long accessed, int timeoutSeconds) throws Exception {
        ByteArraySessionImpl session = new ByteArraySessionImpl();
        session.setSessionId(id);
        session.initializeTimes(NOW - 60000, accessed, accessed, timeoutSeconds);
        session.setBytesData(("content of " + id).getBytes());
        SessionByteArrayOutputStream out = new SessionByteArrayOutputStream(64, 1 << 20);
        session.writeSession(out);
        // The buffer can be longer than what was written; only the first getCount() bytes are the
        // session.
        return Arrays.copyOf(out.getByteArray(), out.getCount());
    }

    private void store(String id, long accessed, int timeoutSeconds) throws Exception {
        byte[] bytes = written(id, accessed, timeoutSeconds);
        // Given 0 and the full length, the one entry is the whole buffer passed to storeEntries.
        FileDBEntry entry = new FileDBEntry(id, 0, bytes.length);
        entry.setTimeout(timeoutSeconds);
        entry.setLastAccessedTime(accessed);
        db.storeEntries(Collections.singletonList(entry), bytes, bytes.length);
    }

    private void assertWhole(String id, ByteArraySessionImpl loaded) {
        assertEquals(id, loaded.getInternalId());
        assertArrayEquals(("content of " + id).getBytes(), loaded.getBytesData());
    }

    @Test
    public void loadKeepsTheEntryAndMigrateTakesItOut() throws Exception {
        store("a", NOW, 600);
        store("b", NOW, 600);
        // One-letter ids and equal times make a and b write the same number of bytes, so two
        // stores give twice one length.
        assertEquals(2 * written("a", NOW, 600).length, db.fileSize());
        assertWhole("a", db.load("a", false));
        assertEquals(2, db.size());
        assertWhole("a", db.load("a", true));
        // Loading with true took a out, so a second such load finds nothing.
        assertNull(db.load("a", true));
        assertWhole("b", db.load("b", false));
        // stored again: the newer copy replaces the older
        store("b", NOW + 1, 600);
        assertEquals(NOW + 1, db.load("b", false).getLastAccessedTime());
        // a is gone and b was replaced rather than added, which leaves one entry.
        assertEquals(1, db.size());
    }

    @Test
    public void purgedEntriesAreGoneAndEnoughHolesPackTheFile() throws Exception {
        for (String id : new String[] {"a", "b", "c", "d"}) {
            store(id, NOW, 600);
        }
        assertTrue(db.purge("a"));
        // purge answers true only while the entry is there.
        assertFalse(db.purge("a"));
        assertNull(db.load("a", false));
        db.purge("b");
        // Taking c out leaves a hole, as a purge does.
        db.load("c", true);
        // three holes (more than min-hole 2) for one entry: the next store packs, keeping d and adding e
        store("e", NOW, 600);
        // After packing, the file holds only d and e: two lengths, with none of the three holes.
        assertEquals(2 * written("d", NOW, 600).length, db.fileSize());
        assertWhole("d", db.load("d", false));
        assertWhole("e", db.load("e", false));
        assertEquals(2, db.size());
    }

    @Test
    public void packingIntoTheOtherFileLeavesNothingOfItsOlderContent() throws Exception {
        // the other file still holds three sessions of an earlier run
        try (FileOutputStream earlier = new FileOutputStream(new File(db.getFileDbPath(), "server1_app_2.fdb"))) {
            // Three old sessions outlast the two that packing writes, so any left behind would
            // come back as x on recovery.
            for (int i = 0; i < 3; i++) {
                earlier.write(written("x", NOW, 600));
            }
        }
        for (String id : new String[] {"a", "b", "c", "d"}) {
            store(id, NOW, 600);
        }
        db.purge("a");
        db.purge("b");
        db.purge("c");
        // packs d into the other file, then adds e
        store("e", NOW, 600);
        db.destroy();

        // A new FileDB reads the sessions back only from the files, through recover().
        db = new FileDB("app", config);
        db.recover();
        assertEquals(new HashSet<String>(Arrays.asList("d", "e")), db.getSessionKeys());
    }

    @Test
    public void passivationStoresTheSessionsBatchedBeforeOneThatCannotBeWritten() throws Exception {
        JeusWebSessionManagerServiceProvider provider = new JeusWebSessionManagerServiceProvider();
        SessionConfig sessionConfig = provider.createSessionConfig(provider.createStickySessionRouter(false, "server1"), null,
                new ArrayList<EventListener>());
        LinkedHashMap<String, JeusDistributableWebSession> sessions = new LinkedHashMap<String, JeusDistributableWebSession>();
        for (String id : new String[] {"a", "big", "c"}) {
            JeusDistributableWebSession session = new JeusDistributableWebSession(sessionConfig);
            session.setSessionId(id);
            session.initializeTimes(NOW, NOW, NOW, 600);
            // 2 MB is more than a session's output stream takes
            session.setAttribute("value", id.equals("big") ? new byte[2 << 20] : id);
            sessions.put(id, session);
        }
        WebSessionPassivationManager.serializeNstoreSessions(sessions, null, db);
        // big is not stored, but neither is anything lost around it: a, batched before it, and c,
        // after it, are both there.
        assertEquals(new HashSet<String>(Arrays.asList("a", "c")), db.getSessionKeys());
        assertEquals(NOW, db.load("a", false).getLastAccessedTime());
    }

    @Test
    public void entriesExpireAfterTheirTimeoutOrTheGivenMinutes() throws Exception {
        // Idle 2 s with a 1 s timeout: the only one past its own timeout.
        store("idle2s", NOW - 2000, 1);
        store("idle2min", NOW - 120000, 3600);
        // A timeout of 0 never expires by itself, only by the minutes given.
        store("forever", NOW - 120000, 0);
        assertEquals(Collections.singletonList("idle2s"), db.getExpiredSessions());
        // With 1 minute, idle2min and forever (idle 120 s) expire, and idle2s (idle 2 s) does not.
        assertEquals(2, db.getExpiredSessions(1).size());
        assertFalse(db.getExpiredSessions(1).contains("idle2s"));
        // With 3 minutes, none expire, since none is idle longer than 2.
        assertEquals(0, db.getExpiredSessions(3).size());
    }

    @Test
    public void backupStorePassivatesIdleSessionsAndStillFindsThem() throws Exception {
        BackupStore store = new BackupStore(new SCAddress(config), config);
        store.recover();
        byte[] idle = written("idle", NOW - 10000, 600);
        // fresh takes the current time, not NOW, so it is idle about 0 ms while idle is idle 10000
        // ms.
        byte[] fresh = written("fresh", System.currentTimeMillis(), 600);
        byte[] both = Arrays.copyOf(idle, idle.length + fresh.length);
        System.arraycopy(fresh, 0, both, idle.length, fresh.length);
        // 2 is the number of sessions packed back to back in both.
        store.backup(2, both, "server2");

        // 5000 lies between the two idle times, so only idle is passivated.
        store.passivate(false, 5000);
        assertEquals(1, store.getInMemorySessionsCount());
        assertEquals(1, store.getPassivatedSessionsCount());
        // Only idle's bytes go to the file.
        assertEquals(idle.length, store.getPassivatedSessionsFileSize());
        assertWhole("idle", store.getSession("idle", false));
        assertWhole("idle", store.getSession("idle", true));
        // Getting it with true took it out of the passivated store too.
        assertNull(store.getSession("idle", true));
        store.destroy();
    }
}
