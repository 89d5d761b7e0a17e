/* Stand-in for the JEUS group membership service (one group), handed on to JGroups: TCP on the servers' hosts, members named by server name. */
package jeus.gms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.BytesMessage;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FRAG4;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.RSVP;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UFC;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT2;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.Protocol;
import org.jgroups.util.DefaultThreadFactory;
import org.jgroups.util.ExtendedUUID;
import org.jgroups.util.NameCache;

import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;

/**
 * One group: a JGroups channel over TCP whose logical name is the server name.
 * <p>
 * Membership: a member new in the view is a join (rejoined if that name was a member
 * before in this process); a member gone from the view is a planned shutdown if it said
 * "leaving" before (see {@link #stop()}), else a failure. Events about this member itself
 * are not reported. A listener registered late is told of the members already present,
 * as joins, so that its handshake with them starts at once.
 * <p>
 * Notifications are delivered on one thread per group, in the order JGroups gave them.
 */
public class JeusGMS {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.gms");
    /** JGroups logs through java.util.logging here: warnings only (held so the level stays) */
    private static final Logger JGROUPS_LOGGER = Logger.getLogger("org.jgroups");

    static {
        JGROUPS_LOGGER.setLevel(Level.WARNING);
    }

    /** failure detection: heartbeat interval, silence before suspecting, time to verify a suspect (ms) */
    public static final long HEARTBEAT_INTERVAL = 500;
    public static final long HEARTBEAT_TIMEOUT = 2000;
    public static final long VERIFY_TIMEOUT = 1000;
    /** time a first member waits for others before founding the group, and a leave waits (ms) */
    public static final long JOIN_TIMEOUT = 1000;
    public static final long LEAVE_TIMEOUT = 1000;

    private static final byte TYPE_MESSAGE = 0;
    private static final byte TYPE_LEAVING = 1;
    private static final String KEY_NAME = "jeus.name";
    private static final String KEY_HOST = "jeus.host";
    private static final String KEY_PORT = "jeus.port";

    private final String groupName;
    private final String memberToken;
    private final HostInfo hostInfo;
    private final Map<String, HostInfo> servers;
    private final int portOffset;

    private final CopyOnWriteArrayList<MembershipListener> membershipListeners = new CopyOnWriteArrayList<MembershipListener>();
    private final CopyOnWriteArrayList<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
    private final ExecutorService events;

    private final Object lock = new Object();
    /** the current view: address -> server name, in view order */
    private Map<Address, String> members = new LinkedHashMap<Address, String>();
    /** older incarnations of a name still in the view (restarted before its old self was dropped) */
    private final Set<Address> superseded = new HashSet<Address>();
    /** members that said they are leaving */
    private final Set<Address> leaving = ConcurrentHashMap.newKeySet();
    /** names seen as members so far, and whether a current member's join was a rejoin */
    private final Set<String> everSeen = new HashSet<String>();
    private final Map<Address, Boolean> rejoined = new HashMap<Address, Boolean>();

    private volatile JChannel channel;
    private volatile boolean stopped;

    /**
     * @param groupName  the JGroups cluster name
     * @param servers    the group's servers (this one included): name -> host and base port
     * @param portOffset this group's port: base port + offset
     */
    public JeusGMS(String groupName, String memberToken, Map<String, HostInfo> servers, int portOffset) {
        this.groupName = groupName;
        this.memberToken = memberToken;
        this.servers = new LinkedHashMap<String, HostInfo>(servers);
        this.hostInfo = servers.get(memberToken);
        if (hostInfo == null) {
            throw new IllegalArgumentException("no host for member " + memberToken + " in group " + groupName);
        }
        this.portOffset = portOffset;
        this.events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "JeusGMS-" + groupName);
            t.setDaemon(true);
            return t;
        });
    }

    /** builds the channel and joins the group; returns once this member is in a view */
    public synchronized void start() throws Exception {
        if (channel != null) {
            return;
        }
        InetAddress bindAddress = InetAddress.getByName(hostInfo.getHostname());
        List<InetSocketAddress> initialHosts = new ArrayList<InetSocketAddress>();
        for (HostInfo server : servers.values()) {
            initialHosts.add(new InetSocketAddress(InetAddress.getByName(server.getHostname()), server.getPort() + portOffset));
        }

        TCP tcp = new TCP();
        tcp.setBindAddress(bindAddress);
        tcp.setBindPort(hostInfo.getPort() + portOffset);
        tcp.setPortRange(0);
        // daemon threads: the group does not keep the JVM alive; the shutdown hook leaves it
        tcp.setThreadFactory(new DefaultThreadFactory("jgroups", true, true));
        tcp.setBundlerType("transfer-queue"); // its thread comes from that factory (the default bundler's does not)
        TCPPING ping = new TCPPING();
        ping.setInitialHosts(initialHosts);
        ping.setPortRange(0);
        ping.setValue("num_discovery_runs", 3); // members starting at the same time still find each other
        MERGE3 merge = new MERGE3().setMinInterval(1000).setMaxInterval(3000);
        FD_ALL3 fd = new FD_ALL3();
        fd.setInterval(HEARTBEAT_INTERVAL);
        fd.setTimeout(HEARTBEAT_TIMEOUT);
        VERIFY_SUSPECT2 verify = new VERIFY_SUSPECT2().setTimeout(VERIFY_TIMEOUT);
        NAKACK2 nakack = new NAKACK2();
        nakack.setValue("use_mcast_xmit", false);
        STABLE stable = new STABLE().setDesiredAverageGossip(5000).setMaxBytes(1000000);
        GMS gms = new GMS().setJoinTimeout(JOIN_TIMEOUT).setLeaveTimeout(LEAVE_TIMEOUT);
        gms.setValue("print_local_addr", false);
        RSVP rsvp = new RSVP();
        rsvp.setValue("timeout", LEAVE_TIMEOUT);
        rsvp.setValue("resend_interval", 200L);
        Protocol[] stack = {tcp, ping, merge, fd, verify, nakack, new UNICAST3(), stable, gms,
                new MFC(), new UFC(), new FRAG4(), rsvp};

        JChannel ch = new JChannel(stack);
        ch.name(memberToken);
        // the address carries the server name, host and base port, so any view names its members
        ch.addAddressGenerator(() -> ExtendedUUID.randomUUID(memberToken)
                .put(KEY_NAME, utf8(memberToken))
                .put(KEY_HOST, utf8(hostInfo.getHostname()))
                .put(KEY_PORT, utf8(String.valueOf(hostInfo.getPort()))));
        ch.setReceiver(new Receiver() {
            public void viewAccepted(View view) {
                onView(view);
            }

            public void receive(Message msg) {
                onMessage(msg);
            }
        });
        channel = ch;
        try {
            ch.connect(groupName);
        } catch (Exception e) {
            channel = null;
            ch.close();
            throw e;
        }
    }

    /** says "leaving" to the members (waiting until they got it), then leaves the group */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        JChannel ch = channel;
        if (ch != null) {
            try {
                Message msg = new BytesMessage(null, encode(TYPE_LEAVING, "", new byte[0]));
                msg.setFlag(Message.Flag.RSVP);
                ch.send(msg);
            } catch (Throwable t) {
                logger.log(Level.FINE, "JeusGMS " + groupName + ": leaving message not acknowledged by all", t);
            }
            ch.close();
        }
        events.shutdown();
    }

    /** this member's token: the server name */
    public String getMemberToken() {
        return memberToken;
    }

    /** the server names in the current view, this server included */
    public Set<String> getCurrentCoreMembers() {
        synchronized (lock) {
            return new LinkedHashSet<String>(members.values());
        }
    }

    /** host and base port of a member, from the domain file (or as the member announced them) */
    public HostInfo getHostInfo(String member) {
        try {
            return JeusEnvironment.currentServerContext().getServerHostInfo(member);
        } catch (IllegalStateException e) {
            synchronized (lock) {
                for (Address address : members.keySet()) {
                    if (address instanceof ExtendedUUID && member.equals(members.get(address))) {
                        ExtendedUUID uuid = (ExtendedUUID) address;
                        if (uuid.keyExists(KEY_HOST) && uuid.keyExists(KEY_PORT)) {
                            return new HostInfo(string(uuid.get(KEY_HOST)), Integer.parseInt(string(uuid.get(KEY_PORT))));
                        }
                    }
                }
            }
            throw e;
        }
    }

    /** sends to every member, this one included */
    public void sendMessage(String component, byte[] message) {
        send(null, component, message);
    }

    /** sends to one member; nothing is sent if it is not in the current view */
    public void sendMessage(String component, String member, byte[] message) {
        Address target = addressOf(member);
        if (target == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("JeusGMS " + groupName + ": " + member + " is not a member, message to " + component + " dropped");
            }
            return;
        }
        send(target, component, message);
    }

    /** takes a MembershipListener, a MessageListener, or an object that is both */
    public void registerListener(Object listener) {
        boolean known = false;
        if (listener instanceof MessageListener) {
            messageListeners.addIfAbsent((MessageListener) listener);
            known = true;
        }
        if (listener instanceof MembershipListener) {
            MembershipListener membershipListener = (MembershipListener) listener;
            synchronized (lock) {
                if (membershipListeners.addIfAbsent(membershipListener)) {
                    // the members already present, as joins, before any later event
                    List<Object> joins = new ArrayList<Object>();
                    for (Map.Entry<Address, String> e : members.entrySet()) {
                        if (!superseded.contains(e.getKey()) && !memberToken.equals(e.getValue())) {
                            joins.add(new JoinNotification(e.getValue(), Boolean.TRUE.equals(rejoined.get(e.getKey()))));
                        }
                    }
                    deliver(joins, List.of(membershipListener));
                }
            }
            known = true;
        }
        if (!known) {
            throw new IllegalArgumentException("not a GMS listener: " + listener);
        }
    }

    public void deregisterListener(Object listener) {
        messageListeners.remove(listener);
        membershipListeners.remove(listener);
    }

    public String getGroupName() {
        return groupName;
    }

    public String toString() {
        return "JeusGMS[" + groupName + ", " + memberToken + ", " + getCurrentCoreMembers() + "]";
    }

    // ---------------------------------------------------------------- JGroups side

    private void send(Address target, String component, byte[] message) {
        JChannel ch = channel;
        if (ch == null || stopped) {
            throw new IllegalStateException("JeusGMS " + groupName + " is not running");
        }
        try {
            ch.send(new BytesMessage(target, encode(TYPE_MESSAGE, component, message)));
        } catch (Exception e) {
            throw new IllegalStateException("JeusGMS " + groupName + ": cannot send to " + (target == null ? "all" : target), e);
        }
    }

    private void onView(View view) {
        synchronized (lock) {
            Map<Address, String> next = new LinkedHashMap<Address, String>();
            for (Address address : view.getMembers()) {
                next.put(address, nameOf(address));
            }
            List<Object> notifications = new ArrayList<Object>();
            for (Address address : members.keySet()) {
                if (!next.containsKey(address)) {
                    boolean wasSuperseded = superseded.remove(address);
                    boolean planned = leaving.remove(address);
                    rejoined.remove(address);
                    if (!wasSuperseded) {
                        notifications.add(gone(members.get(address), planned));
                    }
                }
            }
            List<Address> seen = new ArrayList<Address>();
            for (Map.Entry<Address, String> e : next.entrySet()) {
                Address address = e.getKey();
                String name = e.getValue();
                if (!members.containsKey(address)) {
                    // an older incarnation of the same server still in the view: it is gone
                    for (Address older : seen) {
                        if (name.equals(next.get(older)) && superseded.add(older)) {
                            notifications.add(gone(name, leaving.contains(older)));
                        }
                    }
                    boolean again = !everSeen.add(name);
                    rejoined.put(address, again);
                    notifications.add(new JoinNotification(name, again));
                }
                seen.add(address);
            }
            members = next;
            notifications.removeIf(n -> memberToken.equals(tokenOf(n)));
            deliver(notifications, new ArrayList<MembershipListener>(membershipListeners));
        }
    }

    private void onMessage(Message msg) {
        final String component;
        final String sender;
        final NodeInfo source;
        final byte[] data;
        byte type;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg.getArray(), msg.getOffset(), msg.getLength()));
            type = in.readByte();
            component = in.readUTF();
            sender = in.readUTF();
            source = new NodeInfo(in.readUTF(), in.readInt());
            data = new byte[in.readInt()];
            in.readFully(data);
        } catch (IOException e) {
            logger.log(Level.WARNING, "JeusGMS " + groupName + ": unreadable message from " + msg.getSrc(), e);
            return;
        }
        if (type == TYPE_LEAVING) {
            if (!memberToken.equals(sender)) {
                leaving.add(msg.getSrc());
            }
            return;
        }
        submit(() -> {
            for (MessageListener listener : messageListeners) {
                if (!component.equals(listener.getComponentName())
                        || (listener.ignoreLoopback() && memberToken.equals(sender))) {
                    continue;
                }
                try {
                    listener.processMessage(new MessageNotification(sender, data, source));
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "JeusGMS " + groupName + ": message listener " + listener + " failed", t);
                }
            }
        });
    }

    private void deliver(List<Object> notifications, List<MembershipListener> listeners) {
        if (notifications.isEmpty() || listeners.isEmpty()) {
            return;
        }
        submit(() -> {
            for (Object n : notifications) {
                for (MembershipListener listener : listeners) {
                    if (!membershipListeners.contains(listener)) {
                        continue;
                    }
                    try {
                        if (n instanceof JoinNotification) {
                            listener.processJoin((JoinNotification) n);
                        } else if (n instanceof PlannedShutdownNotification) {
                            listener.processPlannedShutdown((PlannedShutdownNotification) n);
                        } else {
                            listener.processFailure((FailureNotification) n);
                        }
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "JeusGMS " + groupName + ": membership listener " + listener + " failed on " + n, t);
                    }
                }
            }
        });
    }

    private void submit(Runnable task) {
        try {
            events.execute(task);
        } catch (RejectedExecutionException ignored) {
            // stopped
        }
    }

    private Address addressOf(String member) {
        if (memberToken.equals(member) && channel != null) {
            return channel.getAddress();
        }
        synchronized (lock) {
            Address found = null;
            for (Map.Entry<Address, String> e : members.entrySet()) {
                if (e.getValue().equals(member) && !superseded.contains(e.getKey())) {
                    found = e.getKey();
                }
            }
            return found;
        }
    }

    private static Object gone(String name, boolean planned) {
        return planned ? new PlannedShutdownNotification(name) : new FailureNotification(name);
    }

    private static String tokenOf(Object notification) {
        if (notification instanceof JoinNotification) {
            return ((JoinNotification) notification).getMemberToken();
        } else if (notification instanceof PlannedShutdownNotification) {
            return ((PlannedShutdownNotification) notification).getMemberToken();
        }
        return ((FailureNotification) notification).getMemberToken();
    }

    private static String nameOf(Address address) {
        if (address instanceof ExtendedUUID && ((ExtendedUUID) address).keyExists(KEY_NAME)) {
            return string(((ExtendedUUID) address).get(KEY_NAME));
        }
        String name = NameCache.get(address);
        return name != null ? name : address.toString();
    }

    private byte[] encode(byte type, String component, byte[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeUTF(component);
            out.writeUTF(memberToken);
            out.writeUTF(hostInfo.getHostname());
            out.writeInt(hostInfo.getPort());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String string(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
