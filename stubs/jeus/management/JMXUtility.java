/* Stand-in for the JEUS JMX utilities: an MBean proxy through the JDK's JMX. */
package jeus.management;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXUtility {
    public static Object getProxy(MBeanServer mbs, ObjectName name, Class<?> type, boolean notificationBroadcaster) {
        return JMX.newMBeanProxy(mbs, name, type, notificationBroadcaster);
    }
}
