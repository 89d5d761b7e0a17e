/* Stand-in for the JEUS group message event: a message a member sent to a component. */
package jeus.gms.listener;

import jeus.net.impl.NodeInfo;

public class MessageNotification {
    private final String memberToken;
    private final byte[] message;
    private final NodeInfo sourceNodeInfo;

    public MessageNotification(String memberToken, byte[] message, NodeInfo sourceNodeInfo) {
        this.memberToken = memberToken;
        this.message = message;
        this.sourceNodeInfo = sourceNodeInfo;
    }

    /** the sender's member token (its server name) */
    public String getMemberToken() {
        return memberToken;
    }

    public byte[] getMessage() {
        return message;
    }

    /** the sender's host and base port */
    public NodeInfo getSourceNodeInfo() {
        return sourceNodeInfo;
    }

    public String toString() {
        return "MessageNotification[" + memberToken + ", " + message.length + " bytes]";
    }
}
