package im.twogo.godroid.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in chat server (stubs/chat-server) for the tests: started once per test run as its own
 * process on this machine, at the port the run names (-Dserver.port, which also points the app at
 * it), seeded from its data.txt; left running when something already answers on that port.
 */
public final class StandInServer {

    private static final File HOME = new File("stubs/chat-server");

    private static Process process;

    private StandInServer() {
    }

    public static synchronized int ensureRunning() throws IOException, InterruptedException {
        int port = Integer.getInteger("server.port", SeededSettingsShadowApplication.DEFAULT_PORT);
        if (process != null || answers(port)) {
            return port;
        }
        run("sh", "certs.sh");
        run("javac", "-d", "out", "src/ChatServer.java");
        process = start(port, "data.txt");
        return port;
    }

    /**
     * A server of its own for one test class, seeded with data.txt plus the given lines, on a free
     * port, which becomes the run's server.port until it is stopped.
     */
    public static Process startOwn(String... extraData) throws IOException, InterruptedException {
        run("sh", "certs.sh");
        run("javac", "-d", "out", "src/ChatServer.java");
        List<String> data = new ArrayList<>(Files.readAllLines(new File(HOME, "data.txt").toPath()));
        data.addAll(List.of(extraData));
        Path dataFile = Files.createTempFile("chat-server", ".txt");
        dataFile.toFile().deleteOnExit();
        Files.write(dataFile, data);
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Process own = start(port, dataFile.toString());
        System.setProperty("server.port", String.valueOf(port));
        return own;
    }

    /** A server of its own (see startOwn) and the lines it prints, what it records, in order. */
    public static final class Recording {
        private final Process process;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        private Recording(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // The server ended.
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The next line the server records, or "(none)" when it records nothing for 20 s. */
        public String next() throws InterruptedException {
            String line = lines.poll(20, TimeUnit.SECONDS);
            return line == null ? "(none)" : line;
        }

        public void stop() {
            process.destroy();
        }
    }

    public static Recording startRecording(String... extraData) throws IOException, InterruptedException {
        return new Recording(startOwn(extraData));
    }

    private static Process start(int port, String dataFile) throws IOException {
        Process started = new ProcessBuilder("java", "-cp", "out", "ChatServer", String.valueOf(port),
                dataFile, "server.p12", "changeit")
            .directory(HOME)
            .redirectErrorStream(true)
            .start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        String line = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.contains("listening")) {
            started.destroy();
            throw new IOException("the stand-in chat server did not start: " + line);
        }
        return started;
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process step = new ProcessBuilder(command).directory(HOME).redirectErrorStream(true).start();
        String output = new String(step.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!step.waitFor(2, TimeUnit.MINUTES) || step.exitValue() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
    }
}
