package jeus.servlet.sessionmanager.impl.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jeus.servlet.sessionmanager.impl.distributed.network.ServerLocationInfo;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.replication.DistributedBackupWork;
import jeus.servlet.sessionmanager.impl.distributed.replication.DumpToBackupWork;
import jeus.servlet.sessionmanager.impl.distributed.replication.FailBackWork;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.servlet.sessionmanager.provider.JeusWebSessionManagerServiceProvider;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.util.ByteArray;

/** The rules replication rests on: the backup table, the packet format and the session bytes. */
public class BackupTableAndPacketTest {

    /**
     * Each string is "server@host". A string without "@" throws ArrayIndexOutOfBoundsException.
     */
    private static List<ServerLocationInfo> located(String... serverAtHost) {
        List<ServerLocationInfo> servers = new ArrayList<ServerLocationInfo>();
        for (String s : serverAtHost) {
            String[] parts = s.split("@");
            servers.add(new ServerLocationInfo(parts[0], parts[1]));
        }
        return servers;
    }

    @Test
    public void flexibleTablePrefersABackupOnAnotherHost() {
        DynamicBackupSelector selector = new DynamicBackupSelector();
        // The input order is mixed. Both hostA servers back up to b1, the only server on hostB.
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_FLEXIBLE, located("a2@hostA", "b1@hostB", "a1@hostA"));
        assertEquals("b1", selector.getBackupServer("a1"));
        assertEquals("b1", selector.getBackupServer("a2"));
        assertEquals("a1", selector.getBackupServer("b1"));
    }

    @Test
    public void flexibleTableOnOneHostIsARing() {
        DynamicBackupSelector selector = new DynamicBackupSelector();
        // A ring in name order, s1 to s2 to s3 to s1, although the names are given out of order.
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_FLEXIBLE, located("s3@h", "s1@h", "s2@h"));
        assertEquals("s2", selector.getBackupServer("s1"));
        assertEquals("s3", selector.getBackupServer("s2"));
        assertEquals("s1", selector.getBackupServer("s3"));
        // the same members again: no new table
        assertNull(selector.makeBackupTable(DynamicBackupSelector.STRATEGY_FLEXIBLE, located("s1@h", "s2@h", "s3@h")));
        // one server alone has no backup
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_FLEXIBLE, located("s1@h"));
        assertNull(selector.getBackupServer("s1"));
    }

    @Test
    public void roundTableKeepsThePreviousBackupsNewestFirst() {
        DynamicBackupSelector selector = new DynamicBackupSelector();
        // Given as b, c, a, the table is the ring a to b to c to a.
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_ROUND, Arrays.asList("b", "c", "a"));
        assertEquals("b", selector.getBackupServer("a"));
        assertEquals("a", selector.getBackupServer("c"));
        // b has left, so a backs up to c. The iterator lists c, then the earlier b.
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_ROUND, Arrays.asList("a", "c"));
        assertEquals("c", selector.getBackupServer("a"));
        Iterator<String> previous = selector.getBackupServerIterator("a");
        assertEquals("c", previous.next());
        assertEquals("b", previous.next());
    }

    @Test
    public void roundTableComesBackWhenTheMembersReturnAfterOneServerAlone() {
        DynamicBackupSelector selector = new DynamicBackupSelector();
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_ROUND, Arrays.asList("a", "b"));
        // One member alone has no backup. When b returns, the table is built again.
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_ROUND, Arrays.asList("a"));
        assertNull(selector.getBackupServer("a"));
        selector.makeBackupTable(DynamicBackupSelector.STRATEGY_ROUND, Arrays.asList("a", "b"));
        assertEquals("b", selector.getBackupServer("a"));
        assertEquals("a", selector.getBackupServer("b"));
    }

    @Test
    public void sessionReadFromBytesIsWrittenWithTheLengthOfItsNewData() throws Exception {
        ByteArraySessionImpl session = new ByteArraySessionImpl();
        session.setSessionId("id");
        session.initializeTimes(1, 2, 3, 600);
        // Five bytes of data; the rewrite below uses thirteen.
        session.setBytesData("short".getBytes());
        SessionByteArrayOutputStream out = new SessionByteArrayOutputStream(64, 1024);
        session.writeSession(out);

        ByteArraySessionImpl read = new ByteArraySessionImpl();
        // Only the first getCount() bytes of the buffer are written data.
        read.readSession(Arrays.copyOf(out.getByteArray(), out.getCount()));
        read.setBytesData("rather longer".getBytes());
        out.reset();
        read.writeSession(out);
        ByteArraySessionImpl again = new ByteArraySessionImpl();
        again.readSession(Arrays.copyOf(out.getByteArray(), out.getCount()));
        assertArrayEquals("rather longer".getBytes(), again.getBytesData());
    }

    @Test
    public void distributableSessionReadAtAnOffsetKeepsItsAttributes() throws Exception {
        JeusWebSessionManagerServiceProvider provider = new JeusWebSessionManagerServiceProvider();
        SessionConfig config = provider.createSessionConfig(provider.createStickySessionRouter(false, "server1"), null,
                new ArrayList<EventListener>());
        JeusDistributableWebSession session = new JeusDistributableWebSession(config);
        session.setSessionId("id");
        session.initializeTimes(1, 2, 3, 600);
        session.setAttribute("color", "blue");
        SessionByteArrayOutputStream out = new SessionByteArrayOutputStream(64, 1024);
        // the session follows other bytes in the same buffer
        out.write(new byte[100]);
        session.writeSession(out);

        JeusDistributableWebSession read = new JeusDistributableWebSession(config);
        read.readSession(out.getByteArray(), 100, out.getCount() - 100);
        assertEquals("blue", read.getAttribute("color"));
    }

    @Test
    public void packetGoesThroughByteArraysWhole() throws Exception {
        // A packet with opcode 256 and flag 12 must come back with the same opcode, flag, manager
        // name and contents.
        SessionPacket packet = SessionPacket.makeSessionPacket(256, "app");
        packet.setFlag(12);
        packet.setContents("session-id".getBytes());
        SessionPacket received = SessionPacket.recv(packet.getByteArrayMessage());
        assertEquals(256, received.getOpcode());
        assertEquals(12, received.getFlag());
        assertEquals("app", received.getSessionManagerName());
        assertArrayEquals("session-id".getBytes(), received.getContents());

        ByteArray[] empty = SessionPacket.makeSessionPacket(5, "app").getByteArrayMessage();
        // A packet without contents comes back with null contents.
        assertNull(SessionPacket.recv(empty).getContents());
    }

    @Test
    public void packetWithABadMagicNumberIsRefused() throws Exception {
        ByteArray[] message = SessionPacket.makeSessionPacket(256, "app").getByteArrayMessage();
        // Overwrites the first byte of the first array, where recv reads the magic number.
        message[0].getArray()[0] = 0x7f;
        try {
            SessionPacket.recv(message);
            fail("bad magic accepted");
        } catch (IOException expected) {
            // refused
        }
    }

    /** a session as it is backed up: id, times and content bytes */
    private static ByteArraySessionImpl serialized(String id, int contentSize) {
        // The content is all zero bytes, so only the size matters.
        ByteArraySessionImpl session = new ByteArraySessionImpl();
        session.setSessionId(id);
        session.initializeTimes(1000, 2000, 2000, 600);
        session.setBytesData(new byte[contentSize]);
        return session;
    }

    /** a, then b too big for a batch stream of 1 KB, then c */
    private final ByteArraySessionImpl[] abc = {serialized("a", 10), serialized("b", 2000), serialized("c", 10)};

    /**
     * The shared batch stream, 1 KB large, that each serializeSessions call writes into.
     */
    private final SessionByteArrayOutputStream batch = new SessionByteArrayOutputStream(64, 1024);

    private Map<String, JeusDistributableWebSession> localSessions() {
        // A LinkedHashMap keeps a, b, c in order, so the batch can be compared byte for byte with
        // a followed by c.
        Map<String, JeusDistributableWebSession> sessions = new LinkedHashMap<String, JeusDistributableWebSession>();
        for (ByteArraySessionImpl serialized : abc) {
            JeusDistributableWebSession session = new JeusDistributableWebSession(null);
            session.setByteSession(serialized);
            sessions.put(serialized.getInternalId(), session);
        }
        return sessions;
    }

    /** the batch holds a and c, written as they are alone */
    private void assertBatchHoldsAAndC(int count) throws Exception {
        // Reference bytes: a and c written one after the other into a stream of their own.
        SessionByteArrayOutputStream alone = new SessionByteArrayOutputStream(64, 1024);
        abc[0].writeSession(alone);
        abc[2].writeSession(alone);
        // The returned count leaves out b.
        assertEquals(2, count);
        assertArrayEquals(Arrays.copyOf(alone.getByteArray(), alone.getCount()), Arrays.copyOf(batch.getByteArray(), batch.getCount()));
    }

    @Test
    public void backupBatchKeepsTheSessionsAroundOneThatFailsToSerialize() throws Exception {
        assertBatchHoldsAAndC(DistributedBackupWork.serializeSessions(localSessions(), batch));
    }

    @Test
    public void dumpBatchKeepsTheSessionsAroundOneThatFailsToSerialize() throws Exception {
        assertBatchHoldsAAndC(DumpToBackupWork.serializeSessions(localSessions(), batch));
    }

    @Test
    public void failBackBatchKeepsTheSessionsAroundOneThatFailsToSerialize() throws Exception {
        // Fail-back takes the serialized sessions as a list rather than a map.
        assertBatchHoldsAAndC(FailBackWork.serializeSessions(new ArrayList<ByteArraySessionImpl>(Arrays.asList(abc)), batch));
    }
}
