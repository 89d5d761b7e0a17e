/* Stand-in for the JEUS group message listener: receives the messages sent to its component. */
package jeus.gms.listener;

public interface MessageListener {
    void processMessage(MessageNotification notification);

    /** only messages sent to this component reach the listener */
    String getComponentName();

    /** true: messages this member sent itself are not delivered to the listener */
    boolean ignoreLoopback();
}
