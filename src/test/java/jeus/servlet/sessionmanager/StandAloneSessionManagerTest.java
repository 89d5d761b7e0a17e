package jeus.servlet.sessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.After;
import org.junit.Test;

import jeus.servlet.sessionmanager.provider.JeusWebSessionManagerServiceProvider;
import jeus.servlet.sessionmanager.session.AbstractWebSession;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.WebSessionManagerServiceProvider;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory;
import jeus.spi.servlet.sessionmanager.session.JeusSessionManagerListener;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;

/** The session config, sticky routing and the stand-alone manager, joined as the web container joins them. */
public class StandAloneSessionManagerTest {
    /**
     * Every test's manager is made by this one factory under the name "app".
     */
    private final WebSessionManagerServiceProvider provider = new JeusWebSessionManagerServiceProvider();
    private final WebSessionManagerFactory factory = provider.createSessionManagerFactory();
    /**
     * Events in the order they arrive, from both Recorder and Bound.
     */
    private final List<String> events = new ArrayList<String>();
    private WebSessionManager manager;

    /** records every event it gets */
    private class Recorder implements HttpSessionListener, HttpSessionAttributeListener, JeusSessionManagerListener {
        public void sessionCreated(HttpSessionEvent e) {
            events.add("created");
        }

        public void sessionDestroyed(HttpSessionEvent e) {
            events.add("destroyed");
        }

        public void attributeAdded(HttpSessionBindingEvent e) {
            events.add("added " + e.getName() + "=" + shown(e.getValue()));
        }

        public void attributeRemoved(HttpSessionBindingEvent e) {
            events.add("removed " + e.getName() + "=" + shown(e.getValue()));
        }

        public void attributeReplaced(HttpSessionBindingEvent e) {
            // The event carries the old value: replacing "1" by "2" records "replaced a=1".
            events.add("replaced " + e.getName() + "=" + e.getValue());
        }

        public void onSetMaxInactiveIntervalSetZero(WebSession session) {
            events.add("zero " + session.getId());
        }
    }

    /**
     * Records "bound" for a Bound value, so the strings do not depend on its toString.
     */
    private static Object shown(Object value) {
        return value instanceof Bound ? "bound" : value;
    }

    private class Bound implements HttpSessionBindingListener {
        public void valueBound(HttpSessionBindingEvent e) {
            events.add("bound " + e.getName());
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            events.add("unbound " + e.getName());
        }
    }

    /**
     * routing true gives ids ending in ".server1"; false leaves the ids unchanged.
     */
    private void startManager(boolean routing) throws Throwable {
        List<EventListener> listeners = new ArrayList<EventListener>();
        listeners.add(new Recorder());
        manager = factory.createWebSessionManager("app", provider.createSessionConfig(
                provider.createStickySessionRouter(routing, "server1"), null, listeners),
                WebSessionManagerFactory.SessionManagerType.STAND_ALONE);
        manager.start(new Object[0]);
    }

    @After
    public void destroyManager() {
        // Also runs after a test that has already destroyed the manager itself.
        factory.destroySessionManager("app");
    }

    @Test
    public void sessionLivesThroughRequestsAndIsGoneAfterInvalidate() throws Throwable {
        startManager(true);
        WebSession created = manager.createSession();
        String id = created.getId();
        assertTrue(id, id.endsWith(".server1"));

        AbstractWebSession session = (AbstractWebSession) manager.getSession(id);
        // getSession returns the object createSession gave, not a copy.
        assertSame(created, session);
        // access and endAccess bracket one request. The update follows the request.
        session.access();
        session.setAttribute("color", "blue");
        session.endAccess();
        manager.updateSession(session, false);

        assertEquals("blue", ((AbstractWebSession) manager.getSession(id)).getAttribute("color"));
        assertEquals(1, manager.getActiveSessionCount());
        assertEquals(id, manager.getMonitorableSessions(5).get(0).getId());

        session.invalidate();
        assertNull(manager.getSession(id));
        assertEquals(0, manager.getActiveSessionCount());

        // Destroying returns true and stops the manager.
        assertTrue(factory.destroySessionManager("app"));
        assertFalse(manager.isStarted());
    }

    @Test
    public void routingAugmentsStripsAndNamesTheServer() {
        // augment appends the whole server name; getStickyServerName returns only the part after
        // the slash.
        Router sticky = provider.createStickySessionRouter(true, "domain1/server2");
        assertEquals("abc.domain1/server2", sticky.augment("abc"));
        assertEquals("abc", sticky.strip("abc.domain1/server2"));
        // An id without a suffix is left as it is.
        assertEquals("abc", sticky.strip("abc"));
        assertEquals("server2", sticky.getStickyServerName("abc.domain1/server2"));
        assertEquals("server1", sticky.getStickyServerName("abc.server1"));
        assertNull(sticky.getStickyServerName("abc"));

        // With routing off, ids pass through both ways and no server is named.
        Router plain = provider.createStickySessionRouter(false, "server2");
        assertEquals("abc", plain.augment("abc"));
        assertEquals("abc.server2", plain.strip("abc.server2"));
        assertNull(plain.getStickyServerName("abc.server2"));
    }

    @Test
    public void listenersHearAddReplaceRemoveAndInvalidate() throws Throwable {
        startManager(false);
        AbstractWebSession session = (AbstractWebSession) manager.createSession();
        session.setAttribute("a", "1");
        session.setAttribute("a", "2");
        session.removeAttribute("a");
        session.setAttribute("b", new Bound());
        session.setAttribute("c", "3");
        session.invalidate();

        // The first eight events come in order, and the binding listener hears "bound b" before
        // the attribute listener hears the add.
        assertEquals(Arrays.asList("created", "added a=1", "replaced a=1", "removed a=2",
                "bound b", "added b=bound", "added c=3", "destroyed"), events.subList(0, 8));
        // Removals from invalidate come after "destroyed", in no fixed order, so they are compared
        // as a set.
        assertEquals(new HashSet<String>(Arrays.asList("unbound b", "removed b=bound", "removed c=3")),
                new HashSet<String>(events.subList(8, events.size())));
    }

    @Test
    public void scavengeAndRemoveTimeExceededExpireIdleSessions() throws Throwable {
        startManager(true);
        AbstractWebSession idle = (AbstractWebSession) manager.createSession();
        idle.setMaxInactiveInterval(60);
        // Last accessed 61 seconds ago with a 60-second interval: past its timeout.
        idle.setLastAccessedTime(System.currentTimeMillis() - 61000);
        AbstractWebSession busy = (AbstractWebSession) manager.createSession();
        busy.setMaxInactiveInterval(60);
        busy.setLastAccessedTime(System.currentTimeMillis() - 61000);
        // Same times, but inside a request, so it must survive the scavenge.
        busy.access();
        AbstractWebSession fresh = (AbstractWebSession) manager.createSession();

        manager.scavenge(1);
        assertTrue(idle.isExpired());
        assertFalse(busy.isExpired());
        assertNull(manager.getSession(idle.getId()));
        // Exactly one "destroyed" event, for idle.
        assertEquals(events.toString(), 1, events.stream().filter("destroyed"::equals).count());

        busy.endAccess();
        // 3 * 60000 ms puts fresh's last access 180 seconds back. The call expires only fresh, and
        // busy stays active.
        fresh.setLastAccessedTime(System.currentTimeMillis() - 3 * 60000);
        assertEquals(1, manager.removeTimeExceededSession(2));
        assertTrue(fresh.isExpired());
        assertEquals(1, manager.getActiveSessionCount());
    }

    @Test
    public void maxInactiveIntervalZeroReachesTheJeusListener() throws Throwable {
        startManager(true);
        WebSession session = manager.createSession();
        ((AbstractWebSession) session).setMaxInactiveInterval(0);
        // The JEUS listener's event is the last one recorded.
        assertEquals("zero " + session.getId(), events.get(events.size() - 1));
        // zero means no timeout: scavenge keeps it
        ((AbstractWebSession) session).setLastAccessedTime(0);
        // A last access at time 0 does not expire a session whose interval is zero.
        manager.scavenge(2);
        assertFalse(session.isExpired());
    }
}
