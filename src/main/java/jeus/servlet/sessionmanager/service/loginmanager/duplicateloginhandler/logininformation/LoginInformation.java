/*
 * Holds one login record (scope, user id, session id and a remove flag) and converts it to and
 * from a length-prefixed byte form. Each of the three strings is written as a 4-byte big-endian
 * byte count followed by its bytes in the platform default charset, then the flag as one byte.
 * When preset serialized bytes exist, writeInformation emits them verbatim instead of the fields.
 * readLoginInformation parses the fields back into this object and returns how many bytes it
 * consumed, so a caller can step through several records in one buffer.
 */
package jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.sessionmanager.util.SessionByteArrayInputStream;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_LoginManager;
import jeus.util.message.JeusMessage_Session4;

public class LoginInformation {
    public static JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    private String scope;
    private String userId;
    private String sessionId;
    /**
     * Preset bytes that replace the fields when writing; readLoginInformation never fills them.
     */
    private byte[] serializedInformation;
    private boolean remove;

    /**
     * All fields stay null and the flag false until readLoginInformation or the setters fill them.
     */
    public LoginInformation() {

    }

    public LoginInformation(String scope, String userId, String sessionId) {
        this.scope = scope;
        this.userId = userId;
        this.sessionId = sessionId;
        this.remove = false;
    }

    public LoginInformation(String scope, String userId, String sessionId, boolean remove) {
        this.scope = scope;
        this.userId = userId;
        this.sessionId = sessionId;
        this.remove = remove;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Joins scope and user id with a dot, e.g. scope "app" and user "u1" give "app.u1".
     */
    public Object getKey() {
        return scope + "." + userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Derived from a null session id, not from the remove flag, which isRemove returns.
     */
    public boolean isRemoved() {
        return (sessionId == null);
    }

    public String toString() {
        return "LoginInfo[-Scope:" + getScope() + " -ID" + getUserId() + "  -session+" + getSessionId() + "]";
    }

    /**
     * Only a SessionByteArrayOutputStream is accepted; any other stream throws before anything is
     * written. Without preset bytes, a null scope, user id or session id throws; the exception is
     * logged and rethrown.
     */
    public void writeInformation(OutputStream outputStream) throws Exception {
        if (!(outputStream instanceof SessionByteArrayOutputStream)) {
            throw new Exception(outputStream + " is not supported in login information");
        }
        SessionByteArrayOutputStream sessionByteArrayOutputStream = (SessionByteArrayOutputStream) outputStream;
        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(sessionByteArrayOutputStream);
            if (serializedInformation != null) {
                dataOutputStream.write(serializedInformation);
            } else {
                // each length prefix is the byte count, as read back by readLoginInformation
                byte[] bytesScope = scope.getBytes();
                // Each string takes 4 bytes plus its length, so "app", "u1" and "s1" give 7 + 6 +
                // 6 + 1 for the flag = 20 bytes.
                dataOutputStream.writeInt(bytesScope.length);
                dataOutputStream.write(bytesScope);
                byte[] bytesUserId = userId.getBytes();
                dataOutputStream.writeInt(bytesUserId.length);
                dataOutputStream.write(bytesUserId);
                byte[] bytesSessionId = sessionId.getBytes();
                dataOutputStream.writeInt(bytesSessionId.length);
                dataOutputStream.write(bytesSessionId);
                // Written as one byte: 1 for true, 0 for false.
                dataOutputStream.writeBoolean(remove);
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_LoginManager._45212_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45212_LEVEL, JeusMessage_LoginManager._45212, e);
            }
            throw e;
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Resets the stream from BACKUP_OUTPUT_STREAM, serializes into it, then copies out exactly the
     * written count, so the result does not share that stream's array. Returns null if writing
     * fails.
     */
    public byte[] writeInformation() {
        SessionByteArrayOutputStream outputStream = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
        outputStream.reset();
        try {
            writeInformation(outputStream);
        } catch (Exception e) {
            return null;
        }
        return java.util.Arrays.copyOf(outputStream.getByteArray(), outputStream.getCount());
    }

    /**
     * Parses one record at offset within length bytes and returns 4 + scope + 4 + userId + 4 +
     * sessionId + 1 bytes; the 20-byte example record returns 20. A zero or negative length
     * prefix, or input that ends early, is logged and rethrown, and any fields already parsed stay
     * set on this object.
     */
    public int readLoginInformation(byte[] inputBytes, int offset, int length) throws Exception {
        int count = 0;
        DataInputStream dataInputStream = null;
        try {
            SessionByteArrayInputStream sbais = new SessionByteArrayInputStream(inputBytes, offset, length);
            dataInputStream = new DataInputStream(sbais);
            int scopeLength = dataInputStream.readInt();
            // Each int length prefix takes 4 bytes.
            count += 4;
            if (scopeLength <= 0) {
                throw new Exception("invalid id length");
            }
            byte[] bytesScope = new byte[scopeLength];
            dataInputStream.readFully(bytesScope);
            count += scopeLength;
            scope = new String(bytesScope);

            int userIdLength = dataInputStream.readInt();
            count += 4;
            if (userIdLength <= 0) {
                throw new Exception("invalid id length");
            }
            byte[] bytesUserId = new byte[userIdLength];
            dataInputStream.readFully(bytesUserId);
            count += userIdLength;
            userId = new String(bytesUserId);

            int sessionIdLength = dataInputStream.readInt();
            count += 4;
            if (sessionIdLength <= 0) {
                throw new Exception("invalid id length");
            }
            byte[] bytesSessionId = new byte[sessionIdLength];
            dataInputStream.readFully(bytesSessionId);
            count += sessionIdLength;
            sessionId = new String(bytesSessionId);

            // Any nonzero byte reads as true.
            remove = dataInputStream.readBoolean();
            count++;
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session4._47653_LEVEL)) {
                logger.log(JeusMessage_Session4._47653_LEVEL, JeusMessage_Session4._47653, e);
            }
            throw e;
        } finally {
            try {
                if (dataInputStream != null)
                    dataInputStream.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    public byte[] getSerializedInformation() {
        return serializedInformation;
    }

    /**
     * While set, writeInformation writes these bytes instead of the fields.
     */
    public void setSerializedInformation(byte[] serializedInformation) {
        this.serializedInformation = serializedInformation;
    }

    public boolean isRemove() {
        return remove;
    }

    /**
     * Reads one record from the start of the whole array; a null array throws NullPointerException
     * before any parsing.
     */
    public int readLoginInformation(byte[] inputBytes) throws Exception {
        return readLoginInformation(inputBytes, 0, inputBytes.length);
    }
}
