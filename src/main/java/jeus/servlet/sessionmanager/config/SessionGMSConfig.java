/*
 * Supplies a JeusGMS for the domain and one for a named cluster.
 */
package jeus.servlet.sessionmanager.config;

import jeus.gms.JeusGMS;

public interface SessionGMSConfig {
    public JeusGMS getDomainGMS() ;

    public JeusGMS getClusterGMS(String clusterName) ;
}
