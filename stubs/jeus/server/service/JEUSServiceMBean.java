/* Stand-in for the JEUS service MBean interface (no member is called here). */
package jeus.server.service;

public interface JEUSServiceMBean {
}
