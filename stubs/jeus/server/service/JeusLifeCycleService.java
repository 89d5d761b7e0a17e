/* Stand-in for the JEUS server's life cycle service interface (no member is called here). */
package jeus.server.service;

public interface JeusLifeCycleService {
}
