/*
 * Adds nothing to DistributedSessionServerServiceMBean; DistributedSessionServerServiceInternal
 * implements it as its MBean interface.
 */
package jeus.servlet.sessionmanager.service;

import jeus.server.service.internal.DistributedSessionServerServiceMBean;

public interface DistributedSessionServerServiceInternalMBean extends DistributedSessionServerServiceMBean {

}
