package jeus.servlet.sessionmanager.impl.distributed.network.packet;

import static jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants.*;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import jeus.servlet.sessionmanager.impl.distributed.JeusDistributedWebSessionManager;
import jeus.servlet.sessionmanager.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSessionFactory;
import jeus.transport.MessageTransportListener;
import jeus.transport.Transport;

/** The error answers of the packet handler that migration, backup and fail-over rest on. */
public class PacketHandlerErrorTest {
    private final DistributedWebPacketHandler handler = new DistributedWebPacketHandler(new ConcurrentHashMap());

    /**
     * Reports itself running and connected without any network, so the handler answers straight
     * back.
     */
    private final Transport peer = new Transport() {
        public void start() {
        }

        public void stop() {
        }

        public boolean isRunning() {
            return true;
        }

        public boolean isConnected() {
            return true;
        }

        public String getRemoteAddress() {
            return "127.0.0.1:1";
        }

        public void setTransportListener(MessageTransportListener listener) {
        }
    };

    private SessionPacket send(int opcode, String manager) throws Exception {
        SessionPacket packet = SessionPacket.makeSessionPacket(opcode, manager);
        packet.setContents("some-session".getBytes());
        // The request bytes go straight into the handler, and its answer bytes are parsed back
        // into a packet.
        return SessionPacket.recv(handler.handleSessionRequest(peer, () -> packet.getByteArrayMessage()));
    }

    @Test
    public void requestForAManagerNotRegisteredAnswersUnknownManager() throws Exception {
        SessionPacket reply = send(MIGRATE_SESSION, "nobody");
        // An error answer carries the request's opcode plus EREPLY.
        assertEquals(MIGRATE_SESSION + EREPLY, reply.getOpcode());
        assertEquals(3, reply.getErrorCode());
        // Any request for an unknown manager is answered with an error, not only a migration.
        assertEquals(REMOVE_SESSION + EREPLY, send(REMOVE_SESSION, "nobody").getOpcode());
    }

    @Test
    public void migrationFromAStoppedManagerAnswersThatItIsStopped() throws Exception {
        DistributedSessionManagerConfigImpl config = new DistributedSessionManagerConfigImpl();
        config.setServerName("server1");
        config.setSessionManagerName("app");
        // The manager is registered but never started.
        handler.registerSessionManager("app", new JeusDistributedWebSessionManager("app",
                new JeusDistributableWebSessionFactory(), null, config));
        SessionPacket reply = send(MIGRATE_SESSION, "app");
        assertEquals(MIGRATE_SESSION + EREPLY, reply.getOpcode());
        assertEquals(0, reply.getErrorCode());
    }

    @Test
    public void unknownOpcodeAnswersInvalid() throws Exception {
        // 999 is no opcode the handler knows.
        SessionPacket reply = send(999, "app");
        assertEquals(999 + EREPLY, reply.getOpcode());
        assertEquals(EINVAL, reply.getErrorCode());
    }

    @Test
    public void loginInformationBackupToAServerWithoutLoginManagerAnswersItsOwnFailure() throws Exception {
        // the sender takes any answer but LOGIN_INFO_BACKUP's error as a done backup
        assertEquals(LOGIN_INFO_BACKUP + EREPLY, send(LOGIN_INFO_BACKUP, "app").getOpcode());
    }
}
