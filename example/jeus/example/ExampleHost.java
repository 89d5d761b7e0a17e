/*
 * The example host: it plays the JEUS server and web container for one server, and no more.
 * It boots the two session services, gets a session manager the way the web container does,
 * and handles one request a line from standard input, answering one line on standard output.
 */
package jeus.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpSession;

import jeus.servlet.sessionmanager.provider.JeusWebSessionManagerServiceProvider;
import jeus.servlet.sessionmanager.service.DistributedSessionServerServiceInternal;
import jeus.servlet.sessionmanager.service.JeusLoginManagerService;
import jeus.servlet.sessionmanager.session.AbstractWebSession;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.WebSessionManagerServiceProvider;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

public class ExampleHost {
    /** the web application whose sessions the manager keeps */
    private static final String APPLICATION = System.getProperty("jeus.example.application", "example");
    private static final long SCAVENGE_SECONDS = Long.getLong("jeus.example.scavengeSeconds", 5);
    /** the web application's session timeout in seconds (its web.xml session-timeout); unset: the manager's */
    private static final Integer SESSION_TIMEOUT = Integer.getInteger("jeus.example.sessionTimeout");

    private final WebSessionManagerFactory factory;
    private final WebSessionManager manager;

    public ExampleHost(String serverName, SessionManagerType type) throws Throwable {
        WebSessionManagerServiceProvider provider = new JeusWebSessionManagerServiceProvider();
        SessionConfig config = provider.createSessionConfig(provider.createStickySessionRouter(true, serverName),
                null, new ArrayList<EventListener>());
        factory = provider.createSessionManagerFactory();
        manager = factory.createWebSessionManager(APPLICATION, config, type);
        if (SESSION_TIMEOUT != null) {
            manager.setMaxInactiveInterval(SESSION_TIMEOUT);
        }
        manager.start(new Object[0]);
    }

    public static void main(String[] args) throws Throwable {
        if (args.length < 1) {
            System.err.println("usage: ExampleHost SERVER_NAME [STAND_ALONE|DISTRIBUTED]");
            System.exit(2);
        }
        System.setProperty("jeus.server.name", args[0]);
        SessionManagerType type = SessionManagerType.valueOf(
                args.length > 1 ? args[1] : System.getProperty("jeus.example.type", "STAND_ALONE"));

        JeusLoginManagerService loginManagerService = JeusLoginManagerService.getInstance();
        boot("JeusLoginManagerService", loginManagerService::startService, loginManagerService::isStarted);
        DistributedSessionServerServiceInternal sessionServerService = DistributedSessionServerServiceInternal.getInstance();
        boot("DistributedSessionServerService", sessionServerService::startService, sessionServerService::isStarted);

        ExampleHost host = new ExampleHost(args[0], type);
        ScheduledExecutorService scavenger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "scavenger");
            t.setDaemon(true);
            return t;
        });
        scavenger.scheduleWithFixedDelay(() -> host.manager.scavenge(System.currentTimeMillis()),
                SCAVENGE_SECONDS, SCAVENGE_SECONDS, TimeUnit.SECONDS);
        System.out.println("ready " + args[0] + " " + type);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] request = line.trim().split("\\s+");
            if (request[0].equals("quit")) {
                break;
            }
            String answer;
            try {
                answer = host.handle(request);
            } catch (Exception e) {
                answer = "error " + e;
            }
            System.out.println(answer);
        }
        host.factory.destroySessionManager(APPLICATION);
        System.out.println("bye");
        System.exit(0);
    }

    private interface Start {
        void run() throws Exception;
    }

    private static void boot(String service, Start start, BooleanSupplier started) {
        try {
            start.run();
            System.out.println(service + ": " + (started.getAsBoolean() ? "started" : "nothing to start"));
        } catch (Exception e) {
            System.out.println(service + ": refused: " + e);
        }
    }

    /** handles one request as the web container handles an HTTP request */
    String handle(String[] request) throws Exception {
        switch (request[0]) {
            case "create": {
                AbstractWebSession session = (AbstractWebSession) manager.createSession();
                session.access();
                session.endAccess();
                manager.updateSession(session, false);
                return session.getId();
            }
            case "list": {
                StringBuilder answer = new StringBuilder("sessions");
                for (HttpSession s : manager.getMonitorableSessions(Integer.parseInt(request[1]))) {
                    answer.append(' ').append(s.getId());
                }
                return answer.toString();
            }
            case "expire":
                return "removed " + manager.removeTimeExceededSession(Integer.parseInt(request[1]));
            case "stats":
                return "active=" + manager.getActiveSessionCount()
                        + " passivated=" + manager.getPassivatedSessionCount()
                        + " backup=" + manager.getBackupSessionCount()
                        + " passivatedBackup=" + manager.getPassivatedBackupSessionCount()
                        + " localFileDb=" + manager.getLocalFileDbSize()
                        + " backupFileDb=" + manager.getBackupFileDbSize()
                        + " connections=" + manager.getConnectionCount();
            default:
                return handleInSession(request);
        }
    }

    /** a request for one session: ID is request[1] */
    private String handleInSession(String[] request) throws Exception {
        AbstractWebSession session = (AbstractWebSession) manager.getSession(request[1]);
        if (session == null) {
            return "no session " + request[1];
        }
        session.access();
        String answer;
        try {
            switch (request[0]) {
                case "set":
                    session.setAttribute(request[2], request[3]);
                    answer = "ok";
                    break;
                case "get":
                    answer = String.valueOf(session.getAttribute(request[2]));
                    break;
                case "remove":
                    session.removeAttribute(request[2]);
                    answer = "ok";
                    break;
                case "invalidate":
                    session.invalidate();
                    return "invalidated";
                case "login":
                    answer = "login " + session.requestLogin(null, request[2]);
                    break;
                case "logout":
                    answer = "logout " + session.requestLogout(request[2], session.getId());
                    break;
                case "loginid":
                    answer = "loginid " + session.requestLoginSessionId(request[2]);
                    break;
                default:
                    answer = "unknown request " + request[0];
            }
        } finally {
            session.endAccess();
        }
        manager.updateSession(session, false);
        return answer;
    }
}
