package app.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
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
 * socket that logs in (CLG, LI, 0L) and reads the server's text lines.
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

    /** The next line with this command, as command and arguments; other lines before it are dropped. */
    public String[] await(String command) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String[] line;
        do {
            line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (line != null && !line[0].equals(command));
        if (line == null) {
            throw new AssertionError("no " + command + " received");
        }
        return line;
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

    /** Text lines go to the queue; a binary block (BM) is read up to its end frame, media chunks kept. */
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
                        DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame));
                        if (body.readShort() == 30) {
                            String fileId = body.readUTF();
                            body.readInt();
                            media.computeIfAbsent(fileId, id -> new ByteArrayOutputStream()).write(body.readNBytes(body.readInt()));
                        }
                    } while (frame[0] != 0 || frame[1] != 0);
                } else {
                    lines.add(text.substring(0, text.length() - 1).split("\u0001", -1));
                }
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
