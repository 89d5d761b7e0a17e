/*
 * Callbacks that report cluster members becoming ready, reconnecting, going down or being removed,
 * and that pass on three-field GMS messages.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.gms;

public interface SessionGMSActiveEventListener {
    void onSessionManagerReady(String memberToken);

    void onSessionManagerReconnect(String memberToken);

    void onSessionManagerDown(String memberToken);

    void handleMessageFromGMS(String message, String scope, String parameter);

    void onSessionManagerRemoval(String memberToken);
}
