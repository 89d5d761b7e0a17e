package jeus.servlet.sessionmanager.service;

import jeus.server.service.JEUSServiceMBean;

/**
 * Constants used when JeusLoginManagerService registers its MBean under a J2EEServer parent.
 */
public interface JeusLoginManagerServiceMBean extends JEUSServiceMBean {

    /**
     * parent J2EE Type.
     */
    String J2EE_TYPE = "JeusService";

    /**
     * own Jeus Type.
     */
    String JEUS_TYPE = "JeusLoginManagerService";

    /**
     * component keys.
     */
    String[] parentKeyMap = new String[] { "J2EEServer" };

}
