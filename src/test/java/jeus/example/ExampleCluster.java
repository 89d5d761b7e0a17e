package jeus.example;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import jeus.descriptor.JEUSConfigurationRoot;

/**
 * Test helper: example host processes of one cluster on this machine, with a domain file of
 * their own on free loopback ports. Every process is killed by close().
 */
public class ExampleCluster implements AutoCloseable {
    /**
     * Upper bound, in seconds, for one answer and for one await.
     */
    private static final long ANSWER_SECONDS = 60;

    private static final Random RANDOM = new Random();

    private final File dir;
    private final File domainFile;
    private final Map<String, Server> servers = new HashMap<String, Server>();
    private final List<String> jvmOptions = new ArrayList<String>();
    /**
     * Main class of every server process started after host() is called.
     */
    private String host = ExampleHost.class.getName();

    /** a domain of the named servers in cluster1, with the given session-router-config body */
    public ExampleCluster(String routerConfig, String... serverNames) throws IOException {
        // Each server gets its own free base port, and all of them are members of cluster1.
        // routerConfig goes in as raw XML.
        dir = Files.createTempDirectory("jeus-cluster").toFile();
        domainFile = new File(dir, "domain.xml");
        StringBuilder xml = new StringBuilder("<domain><name>domain1</name><servers>");
        StringBuilder members = new StringBuilder();
        for (String name : serverNames) {
            xml.append("<server><name>").append(name).append("</name><host>localhost</host><base-port>")
                    .append(freeBasePort()).append("</base-port></server>");
            members.append("<server-name>").append(name).append("</server-name>");
        }
        xml.append("</servers><clusters><cluster><name>cluster1</name><servers>").append(members)
                .append("</servers><session-router-config>").append(routerConfig)
                .append("</session-router-config></cluster></clusters></domain>");
        Files.write(domainFile.toPath(), xml.toString().getBytes("UTF-8"));
    }

    public ExampleCluster option(String jvmOption) {
        jvmOptions.add(jvmOption);
        return this;
    }

    /** the server process's main class (default the example host), called with the same arguments */
    public ExampleCluster host(Class<?> mainClass) {
        host = mainClass.getName();
        return this;
    }

    /** adds the XML to every server's entry of the domain file, after its base-port */
    public ExampleCluster serverConfig(String xml) throws IOException {
        // Replaces every "</base-port>", so each call adds the XML once more to every server.
        String domain = new String(Files.readAllBytes(domainFile.toPath()), "UTF-8");
        Files.write(domainFile.toPath(), domain.replace("</base-port>", "</base-port>" + xml).getBytes("UTF-8"));
        return this;
    }

    /** three free ports in a row (the transport's and the two groups'), below the ephemeral range that outgoing connections take */
    private static int freeBasePort() throws IOException {
        // At most 100 random tries, then an IOException.
        for (int tries = 0; tries < 100; tries++) {
            // nextInt(20000) gives 0 to 19999, so base is 10000 to 29999 and the highest port
            // probed is 30001.
            int base = 10000 + RANDOM.nextInt(20000);
            // The sockets only probe the ports: try-with-resources closes them before base is
            // returned, so the server process can bind them.
            try (ServerSocket a = new ServerSocket(base); ServerSocket b = new ServerSocket(base + 1);
                 ServerSocket c = new ServerSocket(base + 2)) {
                return base;
            } catch (IOException busy) {
                // try another
            }
        }
        throw new IOException("no free ports");
    }

    /** starts the server's example host with the distributed manager and waits until it is ready */
    public Server start(String name) throws Exception {
        List<String> command = new ArrayList<String>();
        // Runs the same JVM and class path as the test.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Djeus.domain.file=" + domainFile.getAbsolutePath());
        // Every server of the domain shares one sessions directory under the temp dir.
        command.add("-Djeus.session.dir=" + new File(dir, "sessions").getAbsolutePath());
        command.add("-Djeus.example.scavengeSeconds=1");
        // Options from option() come before the main class, so they reach the process as JVM
        // options.
        command.addAll(jvmOptions);
        command.add(host);
        command.add(name);
        command.add("DISTRIBUTED");
        Server server = new Server(name, new ProcessBuilder(command)
                .redirectError(new File(dir, name + ".log")).start());
        // Registered before waiting, so close() kills the process even if it never prints "ready".
        servers.put(name, server);
        // Fails the test if no "ready" line comes within 60 seconds or the process ends first.
        server.await(line -> line.startsWith("ready"));
        return server;
    }

    /** makes this JVM play the named server of this domain (for parts of the manager tested in-process) */
    public void play(String name) {
        // close() clears these properties and resets the configuration root again.
        System.setProperty("jeus.domain.file", domainFile.getAbsolutePath());
        System.setProperty("jeus.session.dir", new File(dir, "sessions").getAbsolutePath());
        System.setProperty("jeus.server.name", name);
        JEUSConfigurationRoot.reset();
    }

    /** starts the servers and waits until each has connected to its backup and been connected to */
    public void startConnected(String... names) throws Exception {
        // All servers start first, so each one's backup is running by the time connections are
        // checked.
        for (String name : names) {
            start(name);
        }
        // A stats answer ending in "connections=0" means no connection yet.
        for (String name : names) {
            get(name).eventually("stats", answer -> !answer.endsWith("connections=0"), 30);
        }
    }

    public Server get(String name) {
        // Null for a name that was never started.
        return servers.get(name);
    }

    public void close() {
        // Killing a server that already died is harmless, because destroyForcibly on an ended
        // process does nothing.
        for (Server server : servers.values()) {
            server.kill();
        }
        // Cleared even if play() was never called, so no test leaves these properties behind.
        for (String played : new String[] {"jeus.domain.file", "jeus.session.dir", "jeus.server.name"}) {
            System.clearProperty(played);
        }
        JEUSConfigurationRoot.reset();
    }

    /** one example host process */
    public static class Server {
        /**
         * Output lines are read by a daemon thread into out; requests go to the process's stdin.
         */
        private final String name;
        private final Process process;
        private final PrintWriter in;
        private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();

        Server(String name, Process process) {
            this.name = name;
            this.process = process;
            // Auto-flush, so each println reaches the process at once.
            this.in = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        out.add(line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            // Daemon, so the reader never keeps the test JVM alive. It ends when the process's
            // stdout closes.
            reader.setDaemon(true);
            reader.start();
        }

        /** the first output line that matches, skipping the others */
        public String await(Predicate<String> match) throws InterruptedException {
            // Skips lines until one matches, polling in one-second steps so a dead process is
            // noticed.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(ANSWER_SECONDS);
            while (System.nanoTime() < end) {
                String line = out.poll(1, TimeUnit.SECONDS);
                if (line != null && match.test(line)) {
                    return line;
                }
                // Stops early only when the queue is empty and the process has ended. Lines still
                // queued are always checked first.
                if (line == null && !process.isAlive()) {
                    break;
                }
            }
            // fail throws AssertionError, so the return is never reached.
            fail(name + ": no matching line");
            return null;
        }

        /** sends a request and returns its answer line */
        public String ask(String request) throws InterruptedException {
            // Drops leftover lines so the next line is taken as this request's answer. This relies
            // on one answer line per request.
            out.clear();
            in.println(request);
            String answer = out.poll(ANSWER_SECONDS, TimeUnit.SECONDS);
            if (answer == null) {
                fail(name + ": no answer to " + request);
            }
            return answer;
        }

        /** asks until the answer matches, at most {@code seconds}; returns the last answer */
        public String eventually(String request, Predicate<String> match, int seconds) throws InterruptedException {
            String answer = null;
            // seconds * 2 tries, 500 ms apart: 30 gives 60 tries. Each ask may itself wait up to
            // 60 seconds.
            for (int i = 0; i < seconds * 2; i++) {
                answer = ask(request);
                if (match.test(answer)) {
                    return answer;
                }
                Thread.sleep(500);
            }
            fail(name + ": " + request + " answered " + answer);
            return answer;
        }

        /** kill -9 */
        public void kill() {
            // Waits at most 10 seconds for the process to end. On interrupt, the thread's
            // interrupt flag is set again.
            process.destroyForcibly();
            try {
                process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
