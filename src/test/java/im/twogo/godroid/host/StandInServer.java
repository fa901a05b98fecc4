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
    private static String gifSearch;
    /** The run's server.port before startOwn pointed it at a server of a test class's own. */
    private static String runPort;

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
        runPort = System.getProperty("server.port");
        System.setProperty("server.port", String.valueOf(port));
        return own;
    }

    /** The lines a started server prints from now on (what it records), as they come. */
    public static BlockingQueue<String> printed(Process server) {
        BlockingQueue<String> printed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    printed.add(line);
                }
            } catch (IOException e) {
                // The server ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return printed;
    }

    /** The next of those printed lines that starts so; "(none)" when none comes within 20 s. */
    public static String nextPrinted(BlockingQueue<String> lines, String start) throws InterruptedException {
        for (String line = lines.poll(20, TimeUnit.SECONDS); line != null; line = lines.poll(20, TimeUnit.SECONDS)) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        return "(none)";
    }

    /** Stops a server of startOwn and points the run back at the port it had before. */
    public static void stopOwn(Process own) {
        own.destroy();
        if (runPort != null) {
            System.setProperty("server.port", runPort);
        } else {
            System.clearProperty("server.port");
        }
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

    /**
     * The GIF search stand-in (stubs/gif-search), started once per test run on a free port: its
     * address, for the app's setting gif_search_address.
     */
    public static synchronized String gifSearchAddress() throws IOException, InterruptedException {
        if (gifSearch == null) {
            File home = new File("stubs/gif-search");
            Process compile = new ProcessBuilder("javac", "-d", "out", "src/GifSearch.java").directory(home).inheritIO().start();
            if (compile.waitFor() != 0) {
                throw new IOException("the GIF search stand-in did not compile");
            }
            Process started = new ProcessBuilder("java", "-cp", "out", "GifSearch", "0").directory(home).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            String line = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.contains("listening on ")) {
                started.destroy();
                throw new IOException("the GIF search stand-in did not start: " + line);
            }
            gifSearch = "http://" + line.substring(line.lastIndexOf(' ') + 1);
        }
        return gifSearch;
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
