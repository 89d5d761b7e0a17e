/* Stand-in for the JEUS transport: one TCP connection carrying requests and replies in both directions. */
package jeus.transport.jeus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportWaitTimeoutException;
import jeus.util.ByteArray;

/**
 * Frames, written with DataOutputStream: byte type, int request id, payload.
 * Payload: byte tag; NULL; BYTES: int count, each int length (-1 for null) and bytes;
 * STRING: int length and UTF-8 bytes. A REQUEST or PIGGY_BACK is answered by a REPLY
 * (the listener's return value) or an ERROR (a STRING) with the same id.
 */
public class JEUSTransport implements Transport {
    static final byte REQUEST = 1, PIGGY_BACK = 2, REPLY = 3, ERROR = 4;
    private static final byte NULL = 0, BYTES = 1, STRING = 2;
    /** how long an incoming request waits for setTransportListener after an accept */
    private static final long LISTENER_WAIT_MILLIS = 10000;

    private final Map<Integer, CompletableFuture<Object>> pending = new ConcurrentHashMap<Integer, CompletableFuture<Object>>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final Object listenerLock = new Object();
    private final JEUSTransportServer server;
    private volatile MessageTransportListener listener;
    private volatile Socket socket;
    private volatile Executor handlers;
    private volatile DataOutputStream out;
    private volatile boolean running;
    private volatile boolean closed;

    /** an accepted connection; start() begins reading it */
    JEUSTransport(Socket socket, Executor handlers, JEUSTransportServer server) {
        this.socket = socket;
        this.handlers = handlers;
        this.server = server;
    }

    /** a client connection, opened by its start */
    JEUSTransport() {
        this.server = null;
    }

    public void start() throws TransportException {
        open(socket, handlers);
    }

    public void stop() {
        close(null);
    }

    public boolean isRunning() {
        return running && !closed;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !closed && s.isConnected();
    }

    public SocketAddress getRemoteSocketAddress() {
        Socket s = socket;
        return s == null ? null : s.getRemoteSocketAddress();
    }

    public String getRemoteAddress() {
        SocketAddress a = getRemoteSocketAddress();
        if (a instanceof InetSocketAddress) {
            InetSocketAddress i = (InetSocketAddress) a;
            return (i.getAddress() != null ? i.getAddress().getHostAddress() : i.getHostString()) + ":" + i.getPort();
        }
        return String.valueOf(a);
    }

    public void setTransportListener(MessageTransportListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
            listenerLock.notifyAll();
        }
    }

    /** sends the message and waits at most timeoutMillis (0: no limit) for the peer's reply */
    public Object request(ByteArray[] message, int timeoutMillis) throws TransportException {
        return call(REQUEST, message, timeoutMillis);
    }

    synchronized void open(Socket s, Executor executor) throws TransportException {
        if (closed) {
            throw new TransportException("transport to " + getRemoteAddress() + " is stopped");
        }
        if (running) {
            return;
        }
        socket = s;
        handlers = executor;
        final DataInputStream in;
        try {
            s.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        } catch (IOException e) {
            close(null);
            throw new TransportException("cannot open the connection to " + getRemoteAddress(), e);
        }
        running = true;
        Thread reader = new Thread(() -> readLoop(in), "JEUSTransport-reader[" + getRemoteAddress() + "]");
        reader.setDaemon(true);
        reader.start();
    }

    Object call(byte type, Object payload, int timeoutMillis) throws TransportException {
        if (!isConnected() || !running) {
            throw new TransportException("not connected to " + getRemoteAddress());
        }
        int id = nextId.incrementAndGet();
        CompletableFuture<Object> reply = new CompletableFuture<Object>();
        pending.put(id, reply);
        try {
            send(type, id, payload);
            return timeoutMillis > 0 ? reply.get(timeoutMillis, TimeUnit.MILLISECONDS) : reply.get();
        } catch (TimeoutException e) {
            throw new TransportWaitTimeoutException("no reply from " + getRemoteAddress() + " within " + timeoutMillis + " ms");
        } catch (ExecutionException e) {
            throw new TransportException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException("interrupted while waiting for " + getRemoteAddress(), e);
        } catch (IOException e) {
            close(e);
            throw new TransportException("cannot send to " + getRemoteAddress(), e);
        } finally {
            pending.remove(id);
        }
    }

    private void send(byte type, int id, Object payload) throws IOException {
        DataOutputStream o = out;
        if (o == null || closed) {
            throw new IOException("transport is closed");
        }
        synchronized (o) {
            o.writeByte(type);
            o.writeInt(id);
            writePayload(o, payload);
            o.flush();
        }
    }

    private void readLoop(DataInputStream in) {
        try {
            while (true) {
                byte type = in.readByte();
                int id = in.readInt();
                Object payload = readPayload(in);
                if (type == REPLY || type == ERROR) {
                    CompletableFuture<Object> reply = pending.remove(id);
                    if (reply != null && type == REPLY) {
                        reply.complete(payload);
                    } else if (reply != null) {
                        reply.completeExceptionally(new TransportException("the peer " + getRemoteAddress() + " failed the request: " + payload));
                    }
                } else if (type == REQUEST || type == PIGGY_BACK) {
                    handlers.execute(() -> handle(type, id, payload));
                } else {
                    throw new IOException("unknown frame type " + type);
                }
            }
        } catch (IOException | RuntimeException e) {
            close(e);
        }
    }

    /** runs on the handler pool: the listener's answer goes back as the reply */
    private void handle(byte type, int id, Object payload) {
        byte replyType = REPLY;
        Object reply;
        try {
            MessageTransportListener l = awaitListener();
            if (l == null) {
                throw new IllegalStateException("no listener on the transport to " + getRemoteAddress());
            }
            Request request;
            if (type == PIGGY_BACK) {
                request = new JEUSPiggyBackRequest(payload);
            } else {
                request = () -> payload;
            }
            reply = l.onRequest(this, request);
            if (reply != null && !(reply instanceof ByteArray[]) && !(reply instanceof String)) {
                throw new IllegalArgumentException("cannot send a reply of type " + reply.getClass().getName());
            }
        } catch (Throwable t) {
            replyType = ERROR;
            reply = String.valueOf(t);
        }
        try {
            send(replyType, id, reply);
        } catch (IOException e) {
            close(e);
        }
    }

    private MessageTransportListener awaitListener() throws InterruptedException {
        synchronized (listenerLock) {
            long end = System.currentTimeMillis() + LISTENER_WAIT_MILLIS;
            long left;
            while (listener == null && !closed && (left = end - System.currentTimeMillis()) > 0) {
                listenerLock.wait(left);
            }
            return listener;
        }
    }

    /** cause null: stopped here, so the listener is not told */
    private void close(Exception cause) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            running = false;
        }
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
        TransportException failure = new TransportException("the connection to " + getRemoteAddress() + " is closed", cause);
        for (CompletableFuture<Object> reply : pending.values()) {
            reply.completeExceptionally(failure);
        }
        pending.clear();
        synchronized (listenerLock) {
            listenerLock.notifyAll();
        }
        if (server != null) {
            server.removed(this);
        }
        MessageTransportListener l = listener;
        if (cause != null && l != null) {
            try {
                l.onException(this, cause);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void writePayload(DataOutputStream o, Object payload) throws IOException {
        if (payload == null) {
            o.writeByte(NULL);
        } else if (payload instanceof ByteArray[]) {
            ByteArray[] arrays = (ByteArray[]) payload;
            o.writeByte(BYTES);
            o.writeInt(arrays.length);
            for (ByteArray array : arrays) {
                byte[] bytes = array == null ? null : array.getArray();
                o.writeInt(bytes == null ? -1 : bytes.length);
                if (bytes != null) {
                    o.write(bytes);
                }
            }
        } else {
            byte[] bytes = ((String) payload).getBytes(StandardCharsets.UTF_8);
            o.writeByte(STRING);
            o.writeInt(bytes.length);
            o.write(bytes);
        }
    }

    private static Object readPayload(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        if (tag == NULL) {
            return null;
        } else if (tag == BYTES) {
            ByteArray[] arrays = new ByteArray[checkLength(in.readInt())];
            for (int i = 0; i < arrays.length; i++) {
                int length = in.readInt();
                if (length != -1) {
                    byte[] bytes = new byte[checkLength(length)];
                    in.readFully(bytes);
                    arrays[i] = new ByteArray(bytes);
                }
            }
            return arrays;
        } else if (tag == STRING) {
            byte[] bytes = new byte[checkLength(in.readInt())];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        throw new IOException("unknown payload tag " + tag);
    }

    private static int checkLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length " + length);
        }
        return length;
    }
}
