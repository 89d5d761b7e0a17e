/*
 * Provides static create and destroy entry points for session transceivers, keyed by network scope
 * and backed by one shared factory instance. allocateObject builds a transceiver only when it
 * receives exactly one parameter that is a DistributedSessionManagerConfig, and returns null
 * otherwise. Destroying a transceiver stops it through its LifeCycle interface and ignores any
 * failure from stop.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.transceiver;

import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.config.SessionManagerConfig;
import jeus.servlet.sessionmanager.util.factory.AbstractGlobalObjectFactory;
import jeus.spi.servlet.util.lifecycle.LifeCycle;

public class TransportSessionTransceiverFactory extends AbstractGlobalObjectFactory {
	
    private static final TransportSessionTransceiverFactory TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON = new TransportSessionTransceiverFactory();

    public static TransportSessionTransceiver createSessionTransceiver(String networkScope, SessionManagerConfig distManagerConfig) {
        return (TransportSessionTransceiver)TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON.createObject(networkScope, distManagerConfig);
    }
    
    public static void destroySessionTransceiver(String scope) {
        TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON.destroyObject(scope);
    }

    public static void destroy() {
        TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON.destroyAll();
    }

    @Override
    protected Object allocateObject(Object[] params) {
    	if ( params == null )		return null;
        if ( params.length != 1 )	return null;
        
        DistributedSessionManagerConfig managerConfig;
        try {
            // Any config of another type fails this cast, and the failure is printed and answered
            // with null.
            managerConfig = (DistributedSessionManagerConfig) params[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        return new TransportSessionTransceiver(managerConfig);
    }

    @Override
    protected void destroyObject(Object object) {
        // Stop failures are ignored, so destroying by scope or destroying all never throws from
        // here.
        if (object != null) {
            try {
            	((LifeCycle) object).stop();
            } catch (Throwable t) {}
        }
    }
}
