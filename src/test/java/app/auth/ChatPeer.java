package app.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Test helper: a second account's client on the stand-in chat server (-Dserver.port), a plain
 * socket that logs in (CLG, LI, 0L) and reads the server's text lines and its contact frames.
 */
public final class ChatPeer implements AutoCloseable {
    private final SSLSocket socket;
    private final OutputStream out;
    private final BlockingQueue<String[]> lines = new LinkedBlockingQueue<>();
    /** The media files (binary frames 30) the server sent, by file id. */
    private final Map<String, ByteArrayOutputStream> media = new ConcurrentHashMap<>();

    public ChatPeer(String username, String password) throws Exception {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, null, null);
        socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", Integer.getInteger("server.port"));
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "chat-peer");
        reader.setDaemon(true);
        reader.start();
        send("CLG");
        byte[] key = Base64.getDecoder().decode(await("CLG")[1]);
        byte[] answer = password.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < answer.length; i++) {
            answer[i] ^= key[i % key.length];
        }
        send("LI", username, Base64.getEncoder().encodeToString(answer), "null", "0");
        await("0L");
    }

    public void send(String... parts) throws IOException {
        out.write((String.join("\u0001", parts) + ";\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line with one of these commands, as command and arguments; other lines before it are dropped. */
    public String[] await(String... commands) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String[] line;
        do {
            line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (line != null && !Arrays.asList(commands).contains(line[0]));
        if (line == null) {
            throw new AssertionError("no " + String.join(" or ", commands) + " received");
        }
        return line;
    }

    /** The commands of the lines before the next line with this command, which is taken too. */
    public List<String> commandsBefore(String command) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        for (String[] line = lines.poll(20, TimeUnit.SECONDS); line != null; line = lines.poll(20, TimeUnit.SECONDS)) {
            if (line[0].equals(command)) {
                return seen;
            }
            seen.add(line[0]);
        }
        throw new AssertionError("no " + command + " received");
    }

    /** Uploads a file as the app does (FUB, FUP chunks of 1020 bytes, FUE): its image id and hash of the server (FUER). */
    public String[] upload(byte[] file, int type) throws Exception {
        int chunks = (file.length + 1019) / 1020;
        send("FUB", "1", String.valueOf(chunks), String.valueOf(file.length), "upload", String.valueOf(type));
        await("FUBR");
        for (int i = 0; i < chunks; i++) {
            byte[] chunk = Arrays.copyOfRange(file, i * 1020, Math.min(file.length, (i + 1) * 1020));
            send("FUP", "1", String.valueOf(i), Base64.getEncoder().encodeToString(chunk));
        }
        send("FUE", "1");
        String[] done = await("FUER");
        return new String[] {done[3], done[4]};
    }

    /** The bytes of this media file the server sent so far (binary frames 30). */
    public byte[] media(String fileId) {
        ByteArrayOutputStream file = media.get(fileId);
        return file == null ? new byte[0] : file.toByteArray();
    }

    /** Text lines go to the queue; a binary block (BM) is read up to its end frame, each frame through binaryFrame. */
    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b = in.read(); b != '\n'; b = in.read()) {
                    if (b < 0) {
                        return;
                    }
                    line.write(b);
                }
                String text = line.toString(StandardCharsets.UTF_8);
                if (text.equals("BM;")) {
                    byte[] frame;
                    do {
                        frame = new byte[in.readInt()];
                        in.readFully(frame);
                        binaryFrame(frame);
                    } while (frame[0] != 0 || frame[1] != 0);
                } else {
                    lines.add(text.substring(0, text.length() - 1).split("\u0001", -1));
                }
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    /**
     * A contact frame goes to the queue as a line "BM8" (a contact: user, name, group) or "BM10" (a
     * friend request: user, name, message); a media chunk (frame 30) joins its file's bytes.
     */
    private void binaryFrame(byte[] frame) throws IOException {
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame));
        int type = body.readShort();
        if (type == 30) {
            String fileId = body.readUTF();
            body.readInt();
            media.computeIfAbsent(fileId, id -> new ByteArrayOutputStream()).write(body.readNBytes(body.readInt()));
        } else if (type == 8 || type == 10) {
            String[] line = new String[4];
            line[0] = "BM" + type;
            for (int i = 1; i < line.length; i++) {
                byte[] text = new byte[body.readShort()];
                body.readFully(text);
                line[i] = new String(text, StandardCharsets.UTF_8);
            }
            lines.add(line);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
