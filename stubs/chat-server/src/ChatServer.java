/*
 * Stand-in for the app's chat server, which cannot be had: a small TLS server on 127.0.0.1 that
 * speaks the client's text protocol (NAME \u0001 arg ... ";\n") and its binary contact frames.
 * Accounts, contacts, presence, private messages and rooms live in memory, seeded from data.txt;
 * every answer is computed from that state. Started by run.sh, which makes its certificate.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class ChatServer {
    static final String DOMAIN = "@chat.example";
    static final char SEP = '\u0001';
    static final char LIST = '\u0002';
    static final char FIELD = '\u0003';
    /** Separates a room path's segments on the wire (data.txt writes them with '/'). */
    static final char SEGMENT = '\u001F';
    /** The group a friend goes to when the request names none (the client's default group). */
    static final String DEFAULT_GROUP = "Friends";

    static final class Account {
        final String username;
        String password;
        String mobile;
        String name;
        String status = "";
        String presence = "U";
        final Map<String, String> contacts = new LinkedHashMap<>();
        /** Delivery (M2DE) and read (M2RE) receipts for this account's messages, kept until it acknowledges them. */
        final List<String[]> receipts = new ArrayList<>();
        /** Server-opened dialogs waiting for this account's next login (command and arguments). */
        final List<String[]> prompts = new ArrayList<>();
        /** A robot contact: it cannot log in, contacts get it as RRE and can ask for its share link (RSLG). */
        boolean robot;
        /** Profile fields set with PFU (PFVG hands them out). */
        final Map<String, String> profile = new LinkedHashMap<>();
        /** Counts changes to this account's conversations; the chat list (GCL) hands it out as its token. */
        int chatVersion;
        /**
         * Room settings as SEG gives them and SS sets them: text colour, room nick, show offline
         * contacts, five flags, listing photos, message photos.
         */
        String[] settings;
        /** Friend requests to this account not answered yet: asker, and the group it puts this account in and its message. */
        final Map<String, String[]> requests = new LinkedHashMap<>();
        /** Conversations this account deleted (DC): peer, and the time before which their messages are gone for it. */
        final Map<String, Long> deletedChats = new LinkedHashMap<>();
        /** The profile picture (an id of images: a photo line's or PIU's, "" for none) and the album (slot, image id and hash): PIU, PAIU, album lines. */
        String imageId = "";
        final Map<Integer, String[]> album = new java.util.TreeMap<>();
        /** The number is verified (VPR); the account is deactivated (AD) until it logs in again. */
        boolean verified;
        boolean deactivated;
        /** The token of a deletion asked for (DAA step 0), which step 1 must give back. */
        String deletion;
        /** Push notifications to this account's device: on, off or unavailable (PNS, PNR, PND). */
        String push = "";
        /** The news items (ids) this account has read (NIG). */
        final java.util.Set<String> newsRead = new java.util.HashSet<>();
        /** Room members this account ignores (CRIUA), by ignore id: the member's username. */
        final Map<String, String> ignored = new LinkedHashMap<>();
        /** Star points (points lines); the star levels' thresholds give its level. */
        long points;
        /** The latest client version offered to this account (code, name, download link), or null. */
        String[] latest;
        /** How far the server's time told to this account runs ahead of real time, in minutes. */
        long clockOffsetMinutes;
        /** The emoticon packs (ids) this account has taken (BUY); login hands them back (binary frame 26). */
        final java.util.Set<String> emoticonPacks = ConcurrentHashMap.newKeySet();

        Account(String username, String password, String mobile, String name) {
            this.username = username;
            this.password = password;
            this.mobile = mobile;
            this.name = name;
            this.settings = new String[] {"0", username, "1", "1", "1", "1", "1", "1", "1", "1"};
        }
    }

    /** A room: its path, title and numeric id, and its members (username, joined at). */
    static final class Room {
        final String path;
        final String title;
        final long id;
        final Map<String, Long> members = new LinkedHashMap<>();
        /** A private room's creator, who may kick (CPK); null for a public room. */
        String owner;
        /** The accounts a moderator banned (CRB): they cannot join again. */
        final java.util.Set<String> banned = new java.util.HashSet<>();
        /** The room's messages by id: the sender's room nick and the text (a reply quotes them). */
        final Map<String, String[]> messages = new java.util.HashMap<>();
        /** The room's picture: an image id of the image store, empty for none. */
        String photo = "";

        Room(String path, String title, long id) {
            this.path = path;
            this.title = title;
            this.id = id;
        }
    }

    /** What ACS tells the client: rooms open at once, rooms a listing shows, minutes before an idle room is dropped. */
    static final String[] ROOM_LIMITS = {"5", "50", "60"};

    /**
     * A relayed message: the line the peer receives, kept until the peer acknowledges it (M2R), and
     * what the chat list (GCL) shows of it (kind 0 text, 1 voice note, 6 GIF, 7 image, 8 video;
     * preview).
     */
    static final class Message {
        final long id;
        final String from;
        final String to;
        final long time;
        final int kind;
        final String preview;
        final String[] relayed;
        boolean delivered;
        boolean read;

        Message(long id, String from, String to, long time, int kind, String preview, String[] relayed) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.time = time;
            this.kind = kind;
            this.preview = preview;
            this.relayed = relayed;
        }
    }

    /**
     * A file share: sender, recipient, file name and the upload's pieces by index (Base64 of up to
     * 1020 bytes each, as the sender's FLP lines carry them), with the piece count its SUSF
     * announced. The client may send a piece before the SUSF line, and pieces out of order.
     */
    static final class Share {
        final String id;
        final String from;
        String to;
        String name;
        int count = -1;
        final java.util.TreeMap<Integer, String> pieces = new java.util.TreeMap<>();
        /** The recipient accepted it (SUA): it is no longer offered at login. */
        boolean taken;

        Share(String id, String from) {
            this.id = id;
            this.from = from;
        }

        /** The share's type code as the client reads it, from the file name's extension. */
        String type() {
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            return ext.matches("jpe?g|png|gif|webp|bmp") ? "I" : ext.matches("mp3|m4a|aac|ogg|wav|amr|flac") ? "A"
                    : ext.matches("mp4|3gp|mkv|webm|mov") ? "V" : "F";
        }

        /** The file's size in KB (rounded up), the offer's detail. */
        long kilobytes() {
            long size = 0;
            for (String piece : pieces.values()) {
                size += Base64.getDecoder().decode(piece).length;
            }
            return (size + 1023) / 1024;
        }
    }
    /** How many photos an account's album holds. */
    static final int ALBUM_SLOTS = 6;

    /** A relayed message's kind, as history (GCH) and the chat list (GCL) give it, by its command. */
    static final Map<String, Integer> KINDS = Map.of("M2", 0, "M2V", 1, "M2G", 6, "M2I", 7, "M2VD", 8);

    /** How many message ids one M2GIR hands out. */
    static final long ID_RANGE = 1000;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    /** The accounts that moderate rooms (moderator lines of the data). */
    final java.util.Set<String> moderators = new java.util.HashSet<>();
    /** Feature flags (name, status) the client asks for with FSG. */
    final Map<String, String> flags = new LinkedHashMap<>();
    final Map<String, String> countries = new LinkedHashMap<>();
    final Map<String, String> cities = new LinkedHashMap<>();
    final Map<String, String> roomLanguages = new LinkedHashMap<>();
    final Map<String, Map<String, String>> regions = new LinkedHashMap<>();
    /** Emoticon packs for sale (id, cost in credits, name); no account holds credits. */
    final Map<String, String[]> packs = new LinkedHashMap<>();
    /** How many emoticons each pack holds (PRV, frame 26). */
    static final int PACK_SIZE = 4;
    /** The points each star level from 1 up starts at (starlevels line); level 0 starts at 0. */
    final List<Long> starLevels = new ArrayList<>();
    final Map<String, Session> online = new ConcurrentHashMap<>();
    /** Relayed messages by sender and the sender's message id, in the order they were sent. */
    final Map<String, Message> messages = new LinkedHashMap<>();
    /** Complete file shares by the id they are offered under, until the recipient declines them. */
    final Map<String, Share> shares = new LinkedHashMap<>();
    final AtomicLong nextId = new AtomicLong(1000);
    /** The next free message id: ranges are handed out once, so ids never repeat across clients. */
    final AtomicLong nextMessageId = new AtomicLong(1);
    final SecureRandom random = new SecureRandom();
    /** The accounts in the rewards programme and their airtime balance, in whole rands. */
    final Map<String, Long> airtime = new ConcurrentHashMap<>();
    /** VIP accounts and their badge: 1 shown, 0 until the number is verified, 2 under review. */
    final Map<String, String> vipBadges = new LinkedHashMap<>();
    /** The store's catalogue (PSBOG): the credit packs sold through Play, by product id. */
    final List<String> products = new ArrayList<>();
    /** The GIF search the client uses (GIFPR: provider, API key); none until the data names one. */
    String[] gifProvider = {"0", ""};
    /**
     * The image store (image id -> bytes): the pictures of the photo lines and the files clients
     * upload (IS, FUB, FUP, FUE): profile pictures, album photos, chat media and voice notes;
     * pictures (IG), chat media (IG2) and voice notes (VD) are served from it.
     */
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** News items, newest first (id, date, title, text), as the news list (NIR) and an article (NIG) give them. */
    final Map<String, String[]> news = new java.util.TreeMap<>(java.util.Comparator.comparing((String id) -> Long.valueOf(id)).reversed());
    /** The largest chunk of a file in one binary frame. */
    static final int CHUNK = 8192;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String data = args.length > 1 ? args[1] : "data.txt";
        String keystore = args.length > 2 ? args[2] : "server.p12";
        String storepass = args.length > 3 ? args[3] : "changeit";
        ChatServer server = new ChatServer();
        server.load(data);
        server.serve(port, keystore, storepass.toCharArray());
    }

    void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "account" -> accounts.put(key(f[1]), new Account(f[1], f[2], f[3], rest(f, 4)));
                case "contact" -> accounts.get(key(f[1])).contacts.put(key(f[2]), rest(f, 3));
                case "room" -> rooms.put(f[1].replace('/', SEGMENT), new Room(f[1].replace('/', SEGMENT), rest(f, 2), rooms.size() + 1));
                case "member" -> rooms.get(f[1].replace('/', SEGMENT)).members.put(key(f[2]), System.currentTimeMillis());
                case "robot" -> {
                    Account robot = new Account(f[1], "", "", rest(f, 2));
                    robot.robot = true;
                    // A robot is always there to answer.
                    robot.presence = "A";
                    accounts.put(key(f[1]), robot);
                }
                case "flag" -> flags.put(f[1], f[2]);
                case "country" -> countries.put(f[1], rest(f, 2));
                case "region" -> regions.computeIfAbsent(f[1], c -> new LinkedHashMap<>()).put(f[2], rest(f, 3));
                case "latest" -> accounts.get(key(f[1])).latest = new String[] {f[2], f[3], f[4]};
                case "clock" -> accounts.get(key(f[1])).clockOffsetMinutes = Long.parseLong(f[2]);
                case "starlevels" -> java.util.Arrays.stream(f, 1, f.length).forEach(points -> starLevels.add(Long.valueOf(points)));
                case "points" -> accounts.get(key(f[1])).points = Long.parseLong(f[2]);
                case "notice" -> prompt(f[1], "I", rest(f, 2).split(" \\| "));
                case "question" -> prompt(f[1], "IC", (f[2] + " | " + rest(f, 3)).split(" \\| "));
                case "invite" -> prompt(f[1], "SMSICR", "sms" + f[2], f[2], "Join me here! Sign up with your number.",
                        "Invite by SMS", "Send an SMS invite to " + f[2] + "?", "Send", "Cancel");
                case "phonebook" -> prompt(f[1], "UAP");
                case "moderator" -> moderators.add(key(f[1]));
                case "pack" -> packs.put(f[1], new String[] {f[1], f[2], rest(f, 3)});
                // Profile screens: a chat bot's identity check (IDI), the cities PFCILG finds.
                case "identity" -> {
                    String[] t = rest(f, 3).split(" \\| ");
                    prompt(f[1], "IDI", t[0], t[1], t[2], key(f[2]) + DOMAIN, t[3]);
                }
                case "city" -> cities.put(f[1], rest(f, 2));
                // photo <username or room path> <image id> <colour RRGGBB>: the account's or room's picture.
                case "photo" -> seedPhoto(f[1], f[2], Integer.parseInt(f[3], 16));
                case "roomslanguage" -> roomLanguages.put(f[1], rest(f, 2));
                // news <id> <date> | <title> | <text>   (a news item for every account, unread until it is opened)
                case "news" -> news.put(f[1], concat(f[1], rest(f, 2).split(" \\| ")));
                // Rewards, VIP and rating: rewards <user> (offered the programme until it answers),
                // airtime <user> <rands> (in it, with that balance), vipinfo <user> <title> | <message>,
                // product <id> (a credit pack in the store's catalogue, sold through Play),
                // granted <user> <star level> (a purchase the server granted, told once at login),
                // vip <user> <badge> (a VIP: badge 1 shown, 0 until its number is verified, 2 under review),
                // vipend <user> <product> (VIP lapsed), vipoffer <user> <context>, rating <user> <threshold>.
                case "rewards" -> prompt(f[1], "REWE", "Rewards", "Earn airtime while you chat.", "Join rewards",
                        "Accept the terms to join.", "Airtime is paid to your own number once you reach the minimum.");
                case "airtime" -> airtime.put(key(f[1]), Long.parseLong(f[2]));
                case "product" -> products.add(f[1]);
                case "granted" -> prompt(f[1], "PPI", "Thank you!", "Your purchase is ready.", "Your new star level is on your profile.",
                        "New star level", "I just got a new star level!", f[2]);
                case "vipinfo" -> {
                    String[] text = rest(f, 2).split(" \\| ");
                    prompt(f[1], "VIPI", text[0], text[1], "1", "2", "0", "0");
                }
                case "vip" -> vipBadges.put(key(f[1]), f[2]);
                case "vipend" -> prompt(f[1], "VIPT", "1", "2", "Your VIP has ended", "VIP ended",
                        "Your VIP membership has ended. Renew it to keep your badge.", "Renew", "Not now", "0", f[2]);
                case "vipoffer" -> prompt(f[1], "VIPREI", f[2]);
                case "rating" -> prompt(f[1], "USRP", "rate", "Rate us", "Do you like the app?", f[2]);
                // link <user> <tag> <address> <title> | <message> | <button>: LOP tag title message address button.
                case "link" -> {
                    String[] t = rest(f, 4).split(" \\| ");
                    prompt(f[1], "LOP", f[2], t[0], t[1], f[3], t[2]);
                }
                case "gifprovider" -> gifProvider = new String[] {f[1], f[2]};
                // Friends: profile <user> <field> <value...> (a profile field, as PFU sets it, that PG hands out).
                case "profile" -> accounts.get(key(f[1])).profile.put(f[2], rest(f, 3));
                // album <user> <image id>...   (the account's album; each image a plain square of its own colour)
                case "album" -> {
                    for (int i = 2; i < f.length; i++) {
                        images.putIfAbsent(f[i], square(0x3366CC + 0x40 * i));
                        accounts.get(key(f[1])).album.put(i - 2, new String[] {f[i], hash(images.get(f[i]))});
                    }
                }
                default -> { }
            }
        }
    }

    void serve(int port, String keystore, char[] storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            listener.setEnabledProtocols(new String[] {"TLSv1.2"});
            System.out.println("chat-server listening on 127.0.0.1:" + listener.getLocalPort());
            while (true) {
                Socket socket = listener.accept();
                new Thread(new Session(socket), "session").start();
            }
        }
    }

    void prompt(String username, String command, String... args) {
        accounts.get(key(username)).prompts.add(concat(command, args));
    }

    static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /** Keeps a plain square picture of that colour (a PNG) in the image store as the account's or room's picture. */
    void seedPhoto(String owner, String imageId, int colour) throws IOException {
        images.put(imageId, square(colour));
        if (owner.startsWith("/")) {
            rooms.get(owner.replace('/', SEGMENT)).photo = imageId;
        } else {
            accounts.get(key(owner)).imageId = imageId;
        }
    }

    /** A file's hash (SHA-1, hex), the key a client names it by with its image id. */
    static String hash(byte[] file) {
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(file));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture's width and height, 0 0 for a file that is no picture. */
    static String[] pictureSize(byte[] file) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(file));
            if (image != null) {
                return new String[] {String.valueOf(image.getWidth()), String.valueOf(image.getHeight())};
            }
        } catch (IOException e) {
            // Not a picture.
        }
        return new String[] {"0", "0"};
    }

    /** The relayed line's field at that index, or the given value when the sender left it out. */
    static String at(String[] fields, int index, String missing) {
        return index < fields.length ? fields[index] : missing;
    }

    static String key(String username) {
        return username.toLowerCase(Locale.US);
    }

    static String rest(String[] f, int from) {
        return from < f.length ? String.join(" ", java.util.Arrays.copyOfRange(f, from, f.length)) : "";
    }

    /** Username part of a JID or plain username. */
    static String local(String jid) {
        int at = jid.indexOf('@');
        return key(at < 0 ? jid : jid.substring(0, at));
    }

    /** The client's login answer: lowercased password XOR the key (repeated), Base64. */
    static String encode(String password, byte[] key) {
        byte[] data = password.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return Base64.getEncoder().encodeToString(data);
    }

    final class Session implements Runnable {
        final Socket socket;
        OutputStream out;
        Account account;
        byte[] loginKey;
        String country;
        /** File shares this client is uploading, by its upload session id (SUSF, FLP). */
        final Map<String, Share> uploads = new LinkedHashMap<>();
        int clientVersion = Integer.MAX_VALUE;
        /** This connection's picture and album uploads in pieces (upload id: piece index, bytes): IS for a picture, FUP after FUB. */
        final Map<String, Map<Integer, byte[]>> pictureUploads = new LinkedHashMap<>();
        /** Each of those uploads' piece count (FUB, IS), and the ends (FUE, PIU) that came before their last piece. */
        final Map<String, Integer> pieceCounts = new java.util.HashMap<>();
        final Map<String, String[]> earlyEnds = new java.util.HashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                out = s.getOutputStream();
                InputStream in = s.getInputStream();
                String line;
                while ((line = readLine(in)) != null) {
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (!line.isEmpty()) {
                        String[] parts = line.split(String.valueOf(SEP), -1);
                        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
                        synchronized (ChatServer.this) {
                            handle(parts[0], args);
                        }
                    }
                }
            } catch (IOException e) {
                // The connection is gone.
            } finally {
                synchronized (ChatServer.this) {
                    if (account != null && online.get(key(account.username)) == this) {
                        online.remove(key(account.username));
                        setPresence("U");
                    }
                }
            }
        }

        String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b < 0) {
                    return null;
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        /** Runs the answer half a second from now, as a server answers over a network. */
        void later(Runnable answer) {
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                answer.run();
            }).start();
        }

        synchronized void send(String name, String... args) {
            StringBuilder text = new StringBuilder(name);
            for (String arg : args) {
                text.append(SEP).append(arg);
            }
            write(text.append(";\n").toString().getBytes(StandardCharsets.UTF_8));
        }

        synchronized void write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // The reader thread sees the closed connection.
            }
        }

        void handle(String name, String[] a) throws IOException {
            switch (name) {
                case "Z" -> send("Z");
                case "CTID" -> {
                    if ("null".equals(a[0])) {
                        send("CTID", "0", "t" + nextId.incrementAndGet());
                    }
                }
                case "SH", "SA" -> country = a.length > 1 ? a[1] : null;
                case "BH", "BA" -> clientVersion = a.length > 1 && a[1].matches("[0-9]+") ? Integer.parseInt(a[1]) : 0;
                case "PFU" -> {
                    if (account != null && a.length > 2) {
                        profileField(a[1], a[2].trim());
                    }
                }
                case "ICR", "SMSICRR", "UAPD" -> answered(name.equals("ICR") ? "IC" : name.equals("UAPD") ? "UAP" : "SMSICR", a);
                case "UAP" -> answered("UAP", a);
                case "CLG" -> {
                    loginKey = new byte[8];
                    random.nextBytes(loginKey);
                    send("CLG", Base64.getEncoder().encodeToString(loginKey));
                }
                case "LI" -> login(a[0], a[1]);
                case "P" -> {
                    if (account != null && a.length == 1) {
                        setPresence(a[0]);
                    } else if (account != null && a.length == 2 && "W".equals(a[0])) {
                        removeFriend(local(a[1]));
                    }
                }
                case "PFR" -> {
                    Account found = " ".equals(a[0]) ? byMobile(a[1]) : accounts.get(key(a[1]));
                    String format = found != null && found.password.matches("[0-9]+") ? "1" : "0";
                    send("PFR", found != null ? "0" : "1", a[1], format);
                }
                case "M2GIR" -> {
                    long low = nextMessageId.getAndAdd(ID_RANGE);
                    send("M2GIRR", a[0], "0", String.valueOf(low), String.valueOf(low + ID_RANGE - 1));
                }
                case "M2", "M2I", "M2G", "M2VD", "M2V" -> privateMessage(name, a);
                case "M2R" -> receipt(a, "M2DE");
                case "M2RE" -> receipt(a, "M2RE");
                // File shares: SUSF session pieces peer name, then FLP session index data per piece;
                // the recipient accepts (SUA id) or declines (SUR id) the offer (SUE).
                case "SUSF" -> shareUpload(a);
                case "FLP" -> sharePiece(a);
                case "SUA", "SUR" -> shareAnswer(name, a[0]);
                case "M2DER", "M2RER" -> {
                    if (account != null && !"1".equals(a[2])) {
                        String code = name.substring(0, 4);
                        account.receipts.removeIf(r -> r[0].equals(code) && r[3].equals(a[1]));
                    }
                }
                case "MTS", "MTC" -> {
                    Session peer = account != null ? online.get(local(a[0])) : null;
                    if (peer != null && account.contacts.containsKey(local(a[0]))) {
                        peer.send(name, key(account.username) + DOMAIN);
                    }
                }
                case "REGCLG" -> send("REGCLG", list(a[0], countries));
                case "REGCD" -> {
                    String code = countries.containsKey(country) ? country : countries.keySet().iterator().next();
                    send("REGCD", "", code + LIST + countries.get(code));
                }
                case "REGCS" -> country = a[1];
                case "REGSLG" -> send("REGSLG", list("", regions.getOrDefault(country,
                        account != null && !regions.isEmpty() ? regions.values().iterator().next() : Map.of())));
                case "REGRC" -> {
                    Account found = byMobile(a[1]);
                    send("REGRC", "", found == null ? "0" : "1", found == null ? a[1] : found.username, a[1]);
                }
                case "REGS" -> register(a);
                case "PR" -> passwordReset(a[0]);
                case "REGFV" -> validateSignupField(a);
                // The update is offered per account: an older client hears of it once logged in (LVCRF, below).
                case "LVC" -> send("LVCRS");
                default -> {
                    if (account != null) {
                        loggedIn(name, a);
                    }
                }
            }
        }

        /** The requests of a logged-in account. Prefixed requests (a[0] the tag) answer with the tag first. */
        void loggedIn(String name, String[] a) {
            switch (name) {
                case "ACS" -> send("ACS", ROOM_LIMITS);
                // The room settings, then the own room identity (nick, control nick), which the room screens go by.
                case "SEG" -> {
                    send("SEG", account.settings);
                    send("CRNS", account.settings[1], key(account.username));
                }
                case "SS" -> roomSettings(a);
                // The emoticon store: the packs (id, description, name, -, cost, owned: 1 when the
                // account has taken it), a pack's preview (PRV: id, emoticon count, name, description,
                // cost) and its purchase (BUY result: 0 bought, 2 not enough credits; a free pack is
                // bought and kept for the account).
                case "SLC" -> {
                    List<String> entries = new ArrayList<>(List.of(a[0], a[1], ""));
                    packs.values().forEach(p -> entries.add(String.join(String.valueOf(LIST), p[0], p[2], p[2], "", p[1],
                            account.emoticonPacks.contains(p[0]) ? "1" : "0")));
                    send("SLC", entries.toArray(new String[0]));
                }
                case "PRV" -> {
                    String[] p = packs.get(a[2]);
                    if (p != null) {
                        send("PRV", a[0], a[1], p[0], String.valueOf(PACK_SIZE), p[2], p[2], p[1]);
                    }
                }
                case "EG" -> emoticonImage(a);
                // Media: pictures (IG), chat media (IG2) and voice notes (VD) from the image store;
                // uploads (FUB, FUP, FUE: see upload) join it.
                case "IG" -> imageGet(a);
                case "IG2" -> mediaGet(a);
                case "VD" -> voiceNoteGet(a);
                case "BUY" -> {
                    String[] p = packs.get(a[2]);
                    // Answered after a moment, as a purchase is processed: the client marks the
                    // pack as being bought once its request is out.
                    if (p != null) {
                        if (p[1].equals("0")) {
                            account.emoticonPacks.add(p[0]);
                        }
                        later(() -> send("BUY", a[0], a[1], p[0], p[1].equals("0") ? "0" : "2", p[1].equals("0") ? p[2] + " is yours." : "Not enough credits."));
                    }
                }
                case "PRR" -> {
                    List<String> asked = new ArrayList<>();
                    for (String jid : a) {
                        asked.add(local(jid));
                    }
                    for (String contact : account.contacts.keySet()) {
                        Account peer = accounts.get(contact);
                        if (asked.isEmpty() || asked.contains(contact)) {
                            send("P", peer.presence, contact + DOMAIN);
                        }
                    }
                }
                case "FSG" -> {
                    List<String> entries = new ArrayList<>(List.of(a[0]));
                    flags.forEach((flag, status) -> entries.add(flag + LIST + status));
                    send("FSGR", entries.toArray(new String[0]));
                }
                case "UPG" -> ownProfile(a[0]);
                case "GCL" -> chatList(a);
                case "GCH" -> history(a);
                case "GRL" -> {
                    List<String> entries = new ArrayList<>();
                    for (Room room : publicRooms()) {
                        Long joined = room.members.get(key(account.username));
                        if (joined != null) {
                            entries.add(String.join(String.valueOf(FIELD), room.path, room.title, String.valueOf(room.id), String.valueOf(joined)));
                        }
                    }
                    entries.add(0, String.valueOf(entries.size()));
                    entries.add(0, a[0]);
                    send("GRLR", entries.toArray(new String[0]));
                }
                case "RSLG" -> {
                    Account robot = accounts.get(local(a[1]));
                    if (robot != null && robot.robot) {
                        send("RSLGR", a[0], "0", "https://chat.example/robot/" + key(robot.username), "Chat with " + robot.name + ":");
                    } else {
                        send("RSLGR", a[0], "1");
                    }
                }
                case "CRMG" -> roomAvatars(a);
                case "CRL2" -> listing(a);
                // No rooms are recommended here: the recommended listing is not available (4).
                case "CRRLG" -> send("CRRLGR", a[0], "4");
                case "CCS" -> friendInvitation(a);
                // Friends: requests (RA jid local group, or RA jid message group clientId; RAN mobile;
                // UIP entries of name and number), removal (RD jid, as P W jid), group moves and renames, profiles, deleted chats.
                case "RA" -> requestFriend(accounts.get(local(a[0])), a[2], a.length > 3 ? a[1] : "", "RAR", a[0]);
                case "RAN" -> requestFriend(byNumber(a[0]), DEFAULT_GROUP, "", "RANR", a[0]);
                case "UIP" -> phonebook(a);
                case "RD" -> removeFriend(local(a[0]));
                case "RR" -> account.contacts.replace(local(a[0]), a[1]);
                case "RN" -> account.contacts.replaceAll((contact, group) -> group.equals(a[0]) ? a[1] : group);
                case "PG" -> profile(accounts.get(local(a[0])));
                case "DC" -> {
                    account.deletedChats.put(local(a[1]), System.currentTimeMillis());
                    account.chatVersion++;
                    send("DCR", a[0], "0");
                }
                // CRPAIG tag roomId controlNick: a room member's album (CRPAIGR tag roomId controlNick 0 size, then
                // index\u0002imageId\u0002hash for each of its images), or code 1 when that member is not in the room.
                // CRUPG roomId controlNick: a room member's profile (CRUPEGR 0 roomId nick image gender age location
                // star relationship lookingFor verified imageAvailable ignored ignoreId controlNick presence status
                // vip), or CRUPEGR 1 roomId controlNick controlNick when that member is not in the room.
                case "CRUPG" -> {
                    Room room = rooms.get(a[0].replaceFirst("-[0-9]+$", ""));
                    Account found = room != null && room.members.containsKey(key(a[1])) ? accounts.get(key(a[1])) : null;
                    if (found == null) {
                        send("CRUPEGR", "1", a[0], a[1], a[1]);
                    } else {
                        String ignoreId = ignoreIdOf(key(found.username));
                        // The member's profile picture (PIU), or 0 for none, as in room messages.
                        send("CRUPEGR", "0", a[0], found.settings[1], found.imageId.isEmpty() ? "0" : found.imageId, gender(found.profile), String.valueOf(age(found)), "",
                                "0", "0", "0", "0", "0", ignoreId.isEmpty() ? "0" : "1", ignoreId, key(found.username), "", found.status,
                                vipCode(found));
                    }
                }
                case "CRPAIG" -> {
                    Room room = rooms.get(a[1].replaceFirst("-[0-9]+$", ""));
                    Account member = room != null && room.members.containsKey(key(a[2])) ? accounts.get(key(a[2])) : null;
                    List<String> album = new ArrayList<>(List.of(a[0], a[1], a[2], member != null ? "0" : "1", String.valueOf(ALBUM_SLOTS)));
                    if (member != null) {
                        album.addAll(albumEntries(member));
                    }
                    send("CRPAIGR", album.toArray(new String[0]));
                }
                case "CPC", "CPI", "CPJ" -> privateRoom(name, a);
                case "ORPGL" -> memberPage(a);
                case "CRJI2" -> instanceJoin(a);
                // CRA tag: the rooms' about text (CRAR tag text), naming the rooms there are.
                case "CRA" -> send("CRAR", a[0], "There are " + publicRooms().size() + " rooms: "
                        + String.join(", ", publicRooms().stream().map(room -> room.title).toList()) + ". Be kind in every room.");
                case "RRU", "RFRRP", "CRRU", "CRURP", "CRPR", "CRAAIR", "CRPAIR" -> report(name, a);
                // Profile screens: the status text (STUT to the account) and the city search (PFCILGR tag, id\u0002name...).
                case "STU" -> send("STUT", key(account.username) + DOMAIN, account.status = a.length > 0 ? a[0] : "",
                        String.valueOf(System.currentTimeMillis()));
                case "PFCILG" -> {
                    List<String> found = new ArrayList<>(List.of(a[0]));
                    cities.forEach((id, city) -> {
                        if (city.toLowerCase().startsWith(a[1].toLowerCase())) {
                            found.add(id + "\u0002" + city);
                        }
                    });
                    send("PFCILGR", found.toArray(new String[0]));
                }
                // Profile edit: every field editable (PFE), no help texts (PFW), the account's values (PFVG), room languages (LLGR).
                case "PFE" -> {
                    String[] editable = new String[a.length];
                    java.util.Arrays.fill(editable, "0");
                    editable[0] = a[0];
                    send("PFE", editable);
                }
                case "PFW" -> send("PFW", a[0], a[1], "", "");
                case "PFVG" -> {
                    Map<String, String> values = Map.of("name", account.name, "roomNick", account.settings[1],
                            "showProfilePictureInRooms", "1", "showOfflineProfiles", "1", "relationship", "0", "lookingFor", "0");
                    List<String> found = new ArrayList<>(List.of(a[0]));
                    for (int i = 1; i < a.length; i++) {
                        found.add(account.profile.getOrDefault(a[i], values.getOrDefault(a[i], "")));
                    }
                    send("PFVG", found.toArray(new String[0]));
                }
                case "LLG" -> send("LLGR", list("", roomLanguages));
                case "FV" -> {
                    String problem = fieldProblem(a[1], a.length > 2 ? a[2].trim() : "");
                    send("FV", a[0], a[1], problem == null ? "1" : "0", problem == null ? "" : problem);
                }
                case "IS", "FUB", "FUP", "FUE", "PIU", "PAIU", "PAIG" -> upload(name, a);
                case "SPS", "AD", "DAA", "VPR", "PNS", "PNR", "PND" -> account(name, a);
                case "NIU", "NIR", "NIG" -> news(name, a);
                case "REWER", "REWLG", "REWW", "USRP", "USRD", "USRL", "VIPTC", "VIPCP", "VIPC" -> rewardsAndVip(name, a);
                // Links: the answer to a link prompt (LOP tag 1 opened, 0 dismissed) ends it, and a link the
                // app was opened from (CAR address) is recorded; both are printed ("link LOP user tag 1"). A robot's
                // link (cid 3, cjid the robot) makes the robot one of the account's contacts (RRE, as at login).
                case "LOP", "CAR" -> {
                    answered(name, a);
                    System.out.println("link " + name + " " + key(account.username) + " " + String.join(" ", a));
                    java.util.regex.Matcher robotJid = java.util.regex.Pattern.compile("[?&]cjid=([^&%@]+)").matcher(a[0]);
                    Account robot = name.equals("CAR") && a[0].matches(".*[?&]cid=3(&.*)?") && robotJid.find() ? accounts.get(key(robotJid.group(1))) : null;
                    if (robot != null && robot.robot && account.contacts.putIfAbsent(key(robot.username), DEFAULT_GROUP) == null) {
                        send("RRE", key(robot.username) + DOMAIN, robot.name, DEFAULT_GROUP, robot.status, "");
                    }
                }
                case "GIFP" -> send("GIFPR", gifProvider);
                case "PSBOG" -> {
                    send("PSBOGS", a[0]);
                    for (String product : products) {
                        send("PSBOC", a[0], product, "1", "");
                    }
                    send("PSBOGT", a[0]);
                }
                default -> roomRequest(name, a);
            }
        }

        /**
         * After login: the server's time as told to this account (the client warns when its clock
         * is off), an update prompt when the client is older than the latest version offered to it,
         * a display-name prompt when the account has none, then the dialogs waiting for this account.
         */
        void sendPrompts() {
            send("STR", "", String.valueOf(System.currentTimeMillis() + account.clockOffsetMinutes * 60000L));
            String[] latest = account.latest;
            if (latest != null && clientVersion < Integer.parseInt(latest[0])) {
                send("LVCRF", "", latest[0], latest[1], latest[2]);
            }
            if (account.name.isEmpty() || account.name.equals("-")) {
                send("DNNS", account.username, "Choose a display name",
                        "Pick the name your friends will see.", "Save");
            }
            for (String[] prompt : account.prompts) {
                send(prompt[0], java.util.Arrays.copyOfRange(prompt, 1, prompt.length));
            }
        }

        /** An answer to a server-opened dialog: that dialog is not opened again. */
        void answered(String command, String[] a) {
            if (account != null) {
                account.prompts.removeIf(p -> p[0].equals(command)
                        && (command.equals("UAP") || (a.length > 0 && p.length > 1 && p[1].equals(a[0]))));
            }
        }

        String[] list(String first, Map<String, String> entries) {
            List<String> args = new ArrayList<>();
            args.add(first);
            entries.forEach((code, label) -> args.add(code + LIST + label));
            return args.toArray(new String[0]);
        }

        void login(String username, String answer) throws IOException {
            Account found = accounts.get(key(username));
            if (found == null || found.robot || loginKey == null || !encode(found.password, loginKey).equals(answer)) {
                send("AE", "0", "Wrong username or password.");
                return;
            }
            loginKey = null;
            account = found;
            Session previous = online.put(key(found.username), this);
            if (previous != null && previous != this) {
                previous.socket.close();
            }
            send("0L");
            sendContacts();
            sendEmoticonPacks();
            for (Map.Entry<String, String> contact : found.contacts.entrySet()) {
                Account peer = accounts.get(contact.getKey());
                if (peer.robot) {
                    send("RRE", contact.getKey() + DOMAIN, peer.name, contact.getValue(), peer.status, "");
                }
                send("P", peer.presence, contact.getKey() + DOMAIN);
            }
            setPresence("A");
            if (found.deactivated) {
                found.deactivated = false;
                send("I", "Welcome back", "Your account is active again.");
            }
            for (Message message : messages.values()) {
                if (message.to.equals(key(found.username)) && !message.delivered) {
                    send(message.relayed[0], java.util.Arrays.copyOfRange(message.relayed, 1, message.relayed.length));
                }
            }
            for (String[] receipt : found.receipts) {
                send(receipt[0], java.util.Arrays.copyOfRange(receipt, 1, receipt.length));
            }
            for (Share share : shares.values()) {
                if (share.to.equals(key(found.username)) && !share.taken) {
                    offer(share);
                }
            }
            sendPrompts();
            // No credits are sold by SMS here: the SMS codes are not available.
            send("CONA");
            // The GIF search the client is to use, told at each login.
            send("GIFPR", gifProvider);
            // A granted purchase is told once; a VIP hears its VIP state at each login.
            found.prompts.removeIf(p -> p[0].equals("PPI"));
            if (vipBadges.containsKey(key(found.username))) {
                sendVip();
            }
        }

        /**
         * The emoticon packs the account has taken, as the client reads them back: binary frame 26
         * (0, the pack count, then each pack's id and emoticon count); then back to text.
         */
        void sendEmoticonPacks() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write("BM;\n".getBytes(StandardCharsets.UTF_8));
            List<String> taken = new ArrayList<>(account.emoticonPacks);
            frame(bytes, 26, body -> {
                body.writeInt(0);
                body.writeInt(taken.size());
                for (String pack : taken) {
                    body.writeInt(Integer.parseInt(pack));
                    body.writeInt(PACK_SIZE);
                }
            });
            frame(bytes, 0, body -> { });
            write(bytes.toByteArray());
        }

        /** The account's VIP state (VIP status badge "" ""; VIP 0 when it is no VIP), as login and each join tell it. */
        void sendVip() {
            String badge = vipBadges.get(key(account.username));
            if (badge == null) {
                send("VIP", "0");
            } else {
                send("VIP", "1", badge, "", "");
            }
        }

        /**
         * An emoticon's image (EG kind pack index height) as a binary frame 25: kind, height, pack,
         * index, alias (~ pack index, its own for each emoticon), a plain square PNG of that height;
         * then back to text.
         */
        void emoticonImage(String[] a) {
            try {
                int height = Integer.parseInt(a[3]);
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(height, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", png);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write("BM;\n".getBytes(StandardCharsets.UTF_8));
                frame(bytes, 25, body -> {
                    body.writeInt(Integer.parseInt(a[0]));
                    body.writeInt(height);
                    body.writeInt(Integer.parseInt(a[1]));
                    body.writeInt(Integer.parseInt(a[2]));
                    writeString(body, "~" + a[1] + a[2]);
                    body.writeInt(png.size());
                    body.write(png.toByteArray());
                });
                frame(bytes, 0, body -> { });
                write(bytes.toByteArray());
            } catch (IOException | RuntimeException e) {
                // A malformed request gets no image.
            }
        }

        /**
         * IG id T|M quality: a picture of the image store, thumbnail (T) or maximised (M), both
         * the stored file: IGR id T|M and its crop (the whole picture: 0 0 width height), then
         * binary frames 1 (id, size 0 T / 1 M, chunk count, chunk index, file length, the chunk).
         * Nothing comes for an id the store does not hold.
         */
        void imageGet(String[] a) {
            byte[] file = a[0].matches("[0-9]+") ? images.get(a[0]) : null;
            if (file == null) {
                return;
            }
            String[] size = pictureSize(file);
            send("IGR", a[0], a[1], "0", "0", size[0], size[1]);
            sendChunks(1, file, (body, index, count, chunk) -> {
                body.writeLong(Long.parseLong(a[0]));
                body.writeByte("T".equals(a[1]) ? 0 : 1);
                body.writeShort(count);
                body.writeShort(index);
                body.writeInt(file.length);
                body.write(chunk);
            });
        }

        /**
         * IG2 code fileId hash mode quality: a chat image, video or thumbnail of the image store,
         * whose hash must match: IG2R code fileId hash 0 0 0, its crop (0 0 width height), length
         * and chunk count, the chunks as binary frames 30, then IG2RE fileId; or IG2R code fileId
         * hash 0 0 1 when the store has no such file.
         */
        void mediaGet(String[] a) {
            byte[] file = images.get(a[1]);
            if (file == null || !hash(file).equals(a[2])) {
                send("IG2R", a[0], a[1], a[2], "0", "0", "1");
                return;
            }
            String[] size = pictureSize(file);
            send("IG2R", a[0], a[1], a[2], "0", "0", "0", "0", "0", size[0], size[1], String.valueOf(file.length),
                    String.valueOf(chunkCount(file)));
            sendMediaChunks(a[1], file);
            send("IG2RE", a[1]);
        }

        /**
         * VD peer fileId hash maxDuration: a voice note's file of the image store, whose hash must
         * match: VDR fileId hash 0 0 chunkCount, the chunks as binary frames 30, then VDE fileId; or
         * VDR fileId hash 1 when the store has no such file.
         */
        void voiceNoteGet(String[] a) {
            byte[] file = images.get(a[1]);
            if (file == null || !hash(file).equals(a[2])) {
                send("VDR", a[1], a[2], "1");
                return;
            }
            send("VDR", a[1], a[2], "0", "0", String.valueOf(chunkCount(file)));
            sendMediaChunks(a[1], file);
            send("VDE", a[1]);
        }

        /** A media file's chunks as binary frames 30: its id, the chunk's index, length and bytes. */
        void sendMediaChunks(String fileId, byte[] file) {
            sendChunks(30, file, (body, index, count, chunk) -> {
                writeString(body, fileId);
                body.writeInt(index);
                body.writeInt(chunk.length);
                body.write(chunk);
            });
        }

        /** A file as one binary block: a frame of this type per chunk (CHUNK bytes at most), then back to text. */
        void sendChunks(int type, byte[] file, ChunkBody body) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.writeBytes("BM;\n".getBytes(StandardCharsets.UTF_8));
                int count = chunkCount(file);
                for (int i = 0; i < count; i++) {
                    int index = i;
                    byte[] chunk = java.util.Arrays.copyOfRange(file, i * CHUNK, Math.min(file.length, (i + 1) * CHUNK));
                    frame(bytes, type, data -> body.write(data, index, count, chunk));
                }
                frame(bytes, 0, data -> { });
                write(bytes.toByteArray());
            } catch (IOException e) {
                // Written to memory: does not happen.
            }
        }

        /** The contact list as binary frames: start batch, one per contact, end batch, back to text. */
        void sendContacts() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write("BM;\n".getBytes(StandardCharsets.UTF_8));
            long people = account.contacts.keySet().stream().filter(c -> !accounts.get(c).robot).count();
            frame(bytes, 16, body -> body.writeShort((int) people));
            for (Map.Entry<String, String> contact : account.contacts.entrySet()) {
                Account peer = accounts.get(contact.getKey());
                if (peer.robot) {
                    continue;
                }
                frame(bytes, 8, body -> {
                    writeString(body, peer.username);
                    writeString(body, peer.name);
                    writeString(body, contact.getValue());
                    writeString(body, peer.status);
                    body.writeLong(peer.imageId.isEmpty() ? 0 : Long.parseLong(peer.imageId));
                    body.writeShort(0);
                    body.writeShort(0);
                });
            }
            for (Map.Entry<String, String[]> request : account.requests.entrySet()) {
                inviteFrame(bytes, accounts.get(request.getKey()), request.getValue()[1]);
            }
            frame(bytes, 17, body -> body.writeByte(0));
            frame(bytes, 0, body -> { });
            write(bytes.toByteArray());
        }

        void setPresence(String code) {
            account.presence = code;
            for (String contact : account.contacts.keySet()) {
                Session peer = online.get(contact);
                if (peer != null && accounts.get(contact).contacts.containsKey(key(account.username))) {
                    peer.send("P", code, key(account.username) + DOMAIN);
                }
            }
        }

        /**
         * M2 mode peer id text [...], M2V mode peer id fileId hash length size (voice note), M2G
         * mode peer id sourceType sourceId (GIF), M2I mode peer id hash fileId size w h thumbHash
         * thumbId replyTo caption forwarded (image) or M2VD mode peer id hash fileId size duration
         * w h thumbHash thumbId selfie replyTo caption forwarded (video): relayed to the peer under
         * the sender's id, with the server's time, in the form the peer receives (M2 and M2V keep
         * the mode, the others start with the sender), and M2R (M2VR for a voice note) to the
         * sender naming that id as the server's (ids come from the M2GIR ranges, so they are the
         * server's own; receipts name it too). The peer gets it again at each login until it
         * acknowledges it. History and the chat list keep its kind (KINDS) and a preview.
         */
        void privateMessage(String command, String[] a) {
            if (account == null) {
                return;
            }
            Account peer = accounts.get(local(a[1]));
            if (peer != null && peer.robot && command.equals("M2") && identityCheck(peer, a)) {
                return;
            }
            if (peer == null || (peer.robot ? !command.equals("M2") : !account.contacts.containsKey(key(peer.username)))) {
                send(command.equals("M2V") ? "M2VR" : "M2R", a[0], a[1], a[2], "3");
                return;
            }
            long id = Long.parseLong(a[2]);
            long time = System.currentTimeMillis();
            List<String> relayed = new ArrayList<>(List.of(command));
            if (command.equals("M2") || command.equals("M2V")) {
                relayed.add(a[0]);
            }
            relayed.addAll(List.of(account.username, a[2], String.valueOf(time)));
            relayed.addAll(List.of(a).subList(3, a.length));
            String preview = switch (command) {
                case "M2I" -> at(a, 11, "").isEmpty() ? "Photo" : a[11];
                case "M2VD" -> at(a, 13, "").isEmpty() ? "Video" : a[13];
                case "M2V" -> "Voice note";
                case "M2G" -> "{} sent a GIF";
                default -> a[3];
            };
            Message message = new Message(id, key(account.username), key(peer.username), time, KINDS.get(command), preview,
                    relayed.toArray(new String[0]));
            // Stored and relayed at once: a conversation list sent to the peer meanwhile comes
            // wholly before the message or holds it.
            synchronized (messages) {
                messages.put(message.from + "/" + id, message);
                account.chatVersion++;
                peer.chatVersion++;
                Session session = online.get(key(peer.username));
                if (session != null) {
                    session.send(command, java.util.Arrays.copyOfRange(message.relayed, 1, message.relayed.length));
                }
            }
            send(command.equals("M2V") ? "M2VR" : "M2R", a[0], peer.username, a[2], "0", a[2]);
            if (peer.robot) {
                robotAnswer(peer, message, a[0]);
            }
        }

        /**
         * M2 mode robot id text to a robot that holds an identity check for the sender (IDI): taken
         * (M2R), and the check's outcome follows (IDII title message button). It passes when the text
         * is the one the check asked for, and is then not asked again; else it stays for the next
         * login. False when the robot holds no check for the sender.
         */
        boolean identityCheck(Account robot, String[] a) {
            String jid = key(robot.username) + DOMAIN;
            String[] check = account.prompts.stream().filter(p -> p[0].equals("IDI") && p[4].equals(jid)).findFirst().orElse(null);
            if (check == null) {
                return false;
            }
            boolean verified = a[3].trim().equalsIgnoreCase(check[5].trim());
            if (verified) {
                account.prompts.remove(check);
            }
            send("M2R", a[0], robot.username, a[2], "0", a[2]);
            send("IDII", verified ? "Verified" : "Not verified", verified ? robot.name + " has verified your account."
                    : "Send \"" + check[5] + "\" to " + robot.name + " to verify your account.", "OK");
            return true;
        }

        /** SUSF session pieces peer name: an upload to a friend; a share to anyone else is dropped. */
        void shareUpload(String[] a) {
            Account peer = account == null ? null : accounts.get(local(a[2]));
            Share share = uploadingShare(a[0]);
            if (share != null && peer != null && account.contacts.containsKey(key(peer.username))) {
                share.to = key(peer.username);
                share.name = a[3];
                share.count = Integer.parseInt(a[1]);
                completed(a[0], share);
            } else {
                uploads.remove(a[0]);
            }
        }

        /** FLP session index data: a piece of an upload. */
        void sharePiece(String[] a) {
            Share share = uploadingShare(a[0]);
            if (share != null) {
                share.pieces.put(Integer.parseInt(a[1]), a[2]);
                completed(a[0], share);
            }
        }

        /** The share this client is uploading under that upload session id, begun at its first line (SUSF or FLP). */
        Share uploadingShare(String session) {
            return account == null ? null
                    : uploads.computeIfAbsent(session, s -> new Share("s" + nextId.incrementAndGet(), key(account.username)));
        }

        /** With all its pieces the upload becomes a share, kept and offered to its recipient. */
        void completed(String session, Share share) {
            if (share.pieces.size() == share.count) {
                uploads.remove(session);
                shares.put(share.id, share);
                Session recipient = online.get(share.to);
                if (recipient != null) {
                    recipient.offer(share);
                }
            }
        }

        /** SUE type id sender sizeKB name: the offer as the recipient's client reads it. */
        void offer(Share share) {
            send("SUE", share.type(), share.id, accounts.get(share.from).username, String.valueOf(share.kilobytes()), share.name);
        }

        /** The recipient's answer: accepted, the file comes as FLP id index count data; declined, it is dropped. */
        void shareAnswer(String command, String id) {
            Share share = shares.get(id);
            if (share == null || account == null || !share.to.equals(key(account.username))) {
                return;
            }
            if (command.equals("SUR")) {
                shares.remove(id);
                return;
            }
            share.taken = true;
            share.pieces.forEach((i, piece) -> send("FLP", id, String.valueOf(i), String.valueOf(share.count), piece));
        }

        /**
         * The peer's M2R (received) mode sender id result, or M2RE (read) mode sender id: the
         * message is delivered (result 0, or 2 given up) or read, and the sender gets M2DE or M2RE,
         * now when online and at each login until it acknowledges it (M2DER, M2RER). A result of 1
         * (retry) leaves the message to be sent again.
         */
        void receipt(String[] a, String code) {
            Message message = account == null ? null : messages.get(local(a[1]) + "/" + a[2]);
            if (message == null || !message.to.equals(key(account.username))) {
                return;
            }
            if (code.equals("M2RE")) {
                message.read = true;
                account.chatVersion++;
            } else if (a.length < 4 || !"1".equals(a[3])) {
                message.delivered = true;
            }
            if (code.equals("M2RE") || a.length < 4 || "0".equals(a[3])) {
                String[] receipt = {code, a[0], account.username, String.valueOf(message.id), String.valueOf(message.time)};
                accounts.get(message.from).receipts.add(receipt);
                Session sender = online.get(message.from);
                if (sender != null) {
                    sender.send(code, java.util.Arrays.copyOfRange(receipt, 1, receipt.length));
                }
            }
        }

        /** SS seq colour nick offline 1 1 1 1 1 listingPhotos messagePhotos: kept (SS seq 0) unless the nick is blank or another's (SS seq 1, the client reverts). */
        void roomSettings(String[] a) {
            boolean taken = a.length < 11 || a[2].isBlank();
            for (Account other : accounts.values()) {
                taken |= other != account && other.settings[1].equalsIgnoreCase(a[2]);
            }
            if (!taken) {
                account.settings = java.util.Arrays.copyOfRange(a, 1, 11);
            }
            send("SS", a[0], taken ? "1" : "0");
        }

        /**
         * GCL tag [token]: the account's conversations, each with its last message, whether that is
         * the account's own, its kind and preview, and the messages to the account not read yet
         * (peer, time, outgoing, kind, preview, has unread, unread count, deletion floor). The token
         * counts the conversations' changes: the client's own token (nothing changed) gives -1.
         */
        void chatList(String[] a) {
            synchronized (messages) {
                chatListNow(a);
            }
        }

        private void chatListNow(String[] a) {
            String token = String.valueOf(account.chatVersion);
            if (a.length > 1 && a[1].equals(token)) {
                send("GCLR", a[0], "-1");
                return;
            }
            String me = key(account.username);
            Map<String, Message> last = new LinkedHashMap<>();
            Map<String, Integer> unread = new LinkedHashMap<>();
            for (Message message : messages.values()) {
                if ((message.from.equals(me) || message.to.equals(me)) && !deleted(message)) {
                    String peer = message.from.equals(me) ? message.to : message.from;
                    last.put(peer, message);
                    unread.merge(peer, message.to.equals(me) && !message.read ? 1 : 0, Integer::sum);
                }
            }
            List<String> entries = new ArrayList<>(List.of(a[0], token, String.valueOf(last.size())));
            last.forEach((peer, message) -> entries.add(String.join(String.valueOf(FIELD), peer, String.valueOf(message.time),
                    message.from.equals(me) ? "1" : "0", String.valueOf(message.kind), message.preview,
                    unread.get(peer) > 0 ? "1" : "0", String.valueOf(unread.get(peer)), "0")));
            send("GCLR", entries.toArray(new String[0]));
        }

        /**
         * GCH tag peer endTime count: the conversation's last count messages before endTime, oldest
         * first, as GCHR tag hasMore floor(0) nextCursor count events. Each event is time, id,
         * sender, kind, then for a text 0, text; for the others replyTo, preview, edited (0), edit
         * time (0), forwarded, then for a voice note (1) fileId, size, length, hash; a GIF (6)
         * sourceType, sourceId; an image (7) hash, fileId, size, height, width, thumbHash, thumbId,
         * caption; a video (8) hash, fileId, size, duration, height, width, thumbHash, thumbId,
         * selfie, caption. nextCursor is the time of the oldest event sent when older ones remain.
         */
        void history(String[] a) {
            String me = key(account.username);
            String peer = local(a[1]);
            long end = Long.parseLong(a[2]);
            List<Message> page = new ArrayList<>();
            for (Message message : messages.values()) {
                if (message.time < end && !deleted(message) && (message.from.equals(me) && message.to.equals(peer)
                        || message.from.equals(peer) && message.to.equals(me))) {
                    page.add(message);
                }
            }
            int count = Integer.parseInt(a[3]);
            boolean more = page.size() > count;
            page = page.subList(Math.max(0, page.size() - count), page.size());
            List<String> args = new ArrayList<>(List.of(a[0], more ? "1" : "0", "0",
                    more ? String.valueOf(page.get(0).time) : "0", String.valueOf(page.size())));
            for (Message message : page) {
                String[] r = message.relayed;
                List<String> event = new ArrayList<>(List.of(String.valueOf(message.time), String.valueOf(message.id),
                        accounts.get(message.from).username, String.valueOf(message.kind)));
                switch (message.kind) {
                    case 1 -> event.addAll(List.of(at(r, 9, "0"), message.preview, "0", "0", at(r, 10, "0"), r[5], r[8], r[7], r[6]));
                    case 6 -> event.addAll(List.of(at(r, 6, "0"), message.preview, "0", "0", at(r, 7, "0"), r[4], r[5]));
                    case 7 -> event.addAll(List.of(at(r, 11, "0"), message.preview, "0", "0", at(r, 13, "0"), r[4], r[5], r[6], r[8],
                            r[7], r[9], r[10], at(r, 12, "")));
                    case 8 -> event.addAll(List.of(at(r, 13, "0"), message.preview, "0", "0", at(r, 15, "0"), r[4], r[5], r[6], r[7],
                            r[9], r[8], r[10], r[11], r[12], at(r, 14, "")));
                    default -> event.addAll(List.of("0", message.preview));
                }
                args.add(String.join(String.valueOf(FIELD), event));
            }
            send("GCHR", args.toArray(new String[0]));
        }

        /**
         * CRL2 requestId [checksum]: the room listing, unless the client's checksum is the
         * current one (CRL2R id 0, nothing changed): CRL2S id checksum root (the first segment
         * the rooms share), CRL2E id path imageId (the room's picture, empty for none) for each
         * room, CRL2T id.
         */
        void listing(String[] a) {
            StringBuilder all = new StringBuilder();
            publicRooms().forEach(room -> all.append(room.path).append(FIELD).append(room.title).append(LIST));
            String checksum = Integer.toHexString(all.toString().hashCode());
            if (a.length > 1 && a[1].equals(checksum)) {
                send("CRL2R", a[0], "0");
                return;
            }
            if (!rooms.isEmpty()) {
                String first = rooms.keySet().iterator().next();
                send("CRL2S", a[0], checksum, SEGMENT + first.split(String.valueOf(SEGMENT))[1]);
            }
            for (Room room : publicRooms()) {
                send("CRL2E", a[0], room.path, room.photo);
            }
            send("CRL2T", a[0]);
        }

        /**
         * CRMG tag path...: CRMGS, then for each known room CRMGE path, member count, the first
         * members' names and their photo ids, then CRMGT.
         */
        void roomAvatars(String[] a) {
            send("CRMGS", a[0]);
            for (String path : List.of(a).subList(1, a.length)) {
                Room room = rooms.get(path);
                if (room != null) {
                    List<String> names = new ArrayList<>();
                    List<String> photos = new ArrayList<>();
                    for (String member : room.members.keySet()) {
                        if (names.size() < 3) {
                            names.add(displayName(accounts.get(member)));
                            if (!accounts.get(member).imageId.isEmpty()) {
                                photos.add(accounts.get(member).imageId);
                            }
                        }
                    }
                    send("CRMGE", a[0], path, String.valueOf(room.members.size()), String.join(", ", names),
                            String.join(String.valueOf(LIST), photos));
                }
            }
            send("CRMGT", a[0]);
        }

        /**
         * CCS tag roomId controlNick message: a friend invitation to a room member (control nick =
         * username here), handed to the member as CCS roomId nick username controlNick message;
         * CCSR 1 when it went out, 0 with a reason when the member is not in the room or not online.
         */
        void friendInvitation(String[] a) {
            Room room = rooms.get(a[1].replaceFirst("-[0-9]+$", ""));
            Session member = online.get(key(a[2]));
            if (room == null || !room.members.containsKey(key(a[2])) || member == null) {
                send("CCSR", a[0], "0", "That member is not in the room now.");
                return;
            }
            member.send("CCS", a[1], account.settings[1], account.username, account.username, a.length > 3 ? a[3] : "");
            // A friend request like RA's: the member's Add (RA) makes both friends.
            member.account.requests.put(key(account.username), new String[] {DEFAULT_GROUP, a.length > 3 ? a[3] : ""});
            inviteProfile(member);
            send("CCSR", a[0], "1");
        }

        /**
         * CRPG jid image nick status gender age location relationship lookingFor message star
         * verified vip: the inviter's room profile, handed to the invited member after its CCS.
         */
        void inviteProfile(Session member) {
            member.send("CRPG", key(account.username) + DOMAIN, "", account.settings[1], account.status,
                    gender(account.profile), "", "", "0", "0", "", "0", "", "0");
        }

        // ---- Friends: requests, removal, profiles, deleted chats, robots (added for the friends' screens) ----

        /**
         * A friend request (RA, RAN) to peer, answered with answer (RAR or RANR): asked, result
         * (0 sent, or friends now; 1 not possible), title and message.
         */
        void requestFriend(Account peer, String group, String message, String answer, String asked) {
            int result = askFriend(peer, group, message);
            String name = peer == null ? asked : displayName(peer);
            String[] text = switch (result) {
                case 0 -> new String[] {"Friend request sent", name + " will see your friend request."};
                case 1 -> new String[] {"Friends", "You and " + name + " are friends now."};
                case 3 -> new String[] {"Friend request", name + " is your friend already."};
                default -> new String[] {"Friend request", "There is no one to add as " + asked + "."};
            };
            send(answer, asked, result < 2 ? "0" : "1", text[0], text[1]);
        }

        /**
         * Asks peer to be friends, peer put in group: when peer asked this account already, both
         * become friends (1): each gets the other as contact frame 8 and its presence, the asker
         * RAAR. Else (0) the request is kept and peer gets it as contact frame 10, now when online
         * and at each login until answered. 2: no such account (or itself, or a robot); 3: friends
         * already.
         */
        int askFriend(Account peer, String group, String message) {
            if (peer == null || peer == account || peer.robot) {
                return 2;
            }
            String me = key(account.username);
            String them = key(peer.username);
            if (account.contacts.containsKey(them)) {
                return 3;
            }
            Session other = online.get(them);
            String[] theirs = account.requests.remove(them);
            if (theirs == null) {
                peer.requests.put(me, new String[] {group, message});
                if (other != null) {
                    other.contactFrame(10, account, message);
                }
                return 0;
            }
            account.contacts.put(them, group);
            peer.contacts.put(me, theirs[0]);
            contactFrame(8, peer, group);
            send("P", peer.presence, them + DOMAIN);
            if (other != null) {
                other.contactFrame(8, account, theirs[0]);
                other.send("P", account.presence, me + DOMAIN);
                other.send("RAAR", me + DOMAIN, "0");
            }
            return 1;
        }

        /** UIP name\3number...: asks each account among the numbers (UIPR title message: how many). */
        void phonebook(String[] a) {
            int asked = 0;
            for (String entry : a) {
                asked += askFriend(byNumber(entry.substring(entry.indexOf(FIELD) + 1)), DEFAULT_GROUP, "") < 2 ? 1 : 0;
            }
            send("UIPR", "Friend requests", asked == 0 ? "None of these numbers is here yet."
                    : "Friend requests went to " + asked + " of your contacts.");
        }

        /** The account of a mobile number written with or without country code, spaces or signs (its last 9 digits). */
        Account byNumber(String number) {
            String digits = number.replaceAll("[^0-9]", "");
            for (Account candidate : accounts.values()) {
                if (digits.length() >= 9 && !candidate.robot && candidate.mobile.endsWith(digits.substring(digits.length() - 9))) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * P W jid (RD jid alike): them is no friend any more (told with RD when online) and a request
         * either way is dropped: a request is declined this way.
         */
        void removeFriend(String them) {
            Account peer = accounts.get(them);
            String me = key(account.username);
            account.requests.remove(them);
            if (peer == null) {
                return;
            }
            peer.requests.remove(me);
            boolean friends = account.contacts.remove(them) != null | peer.contacts.remove(me) != null;
            Session other = online.get(them);
            if (friends && other != null) {
                other.send("RD", me + DOMAIN);
            }
        }

        /** One contact frame in a binary block: 8 peer as a contact in group (text), 10 a friend request with its message (text). */
        void contactFrame(int type, Account peer, String text) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write("BM;\n".getBytes(StandardCharsets.UTF_8));
                if (type == 10) {
                    inviteFrame(bytes, peer, text);
                } else {
                    frame(bytes, 8, body -> {
                        writeString(body, peer.username);
                        writeString(body, peer.name);
                        writeString(body, text);
                        writeString(body, peer.status);
                        body.writeLong(0);
                        body.writeShort(0);
                        body.writeShort(0);
                    });
                }
                frame(bytes, 0, body -> { });
                write(bytes.toByteArray());
            } catch (IOException e) {
                // Written to memory: not reached.
            }
        }

        /** A friend request as contact frame 10: asker, name, the message (else the asker's status), photo, star, -, VIP. */
        void inviteFrame(ByteArrayOutputStream bytes, Account asker, String message) throws IOException {
            frame(bytes, 10, body -> {
                writeString(body, asker.username);
                writeString(body, asker.name);
                writeString(body, message.isEmpty() ? asker.status : message);
                body.writeLong(0);
                body.writeShort(0);
                body.writeLong(0);
                body.writeShort(0);
            });
        }

        /**
         * PG jid: peer's profile, PG jid photo name status gender age location - roomNick
         * relationship lookingFor star lastSeen verified vip, from its fields (profile lines, PFU);
         * the status is the message of its request to this account while that waits. An unknown
         * jid gets no answer.
         */
        void profile(Account peer) {
            if (peer == null) {
                return;
            }
            String[] request = account.requests.get(key(peer.username));
            Map<String, String> fields = peer.profile;
            int age = age(peer);
            send("PG", key(peer.username) + DOMAIN, peer.imageId, displayName(peer), request != null && !request[1].isEmpty() ? request[1] : peer.status,
                    gender(fields), String.valueOf(age), location(fields), "",
                    peer.settings[1], number(fields.get("relationship")), number(fields.get("lookingFor")), "0", "0", "0",
                    vipCode(peer));
        }

        /** An account's age from its birthday's year (a profile line's or PFU's), 0 (unknown to the client) for none. */
        int age(Account peer) {
            java.util.regex.Matcher year = java.util.regex.Pattern.compile("(19|20)[0-9][0-9]").matcher(peer.profile.getOrDefault("birthday", ""));
            return year.find() ? java.time.Year.now().getValue() - Integer.parseInt(year.group()) : 0;
        }

        /**
         * A profile's gender as the profiles and cards show it (UPGR, PG, CRUPEGR, CRPG): it is kept
         * as sign-up (REGS), PFU and the edit form's values (PFVG) carry it, M or F.
         */
        String gender(Map<String, String> fields) {
            return switch (fields.getOrDefault("gender", "")) {
                case "M" -> "Male";
                case "F" -> "Female";
                default -> "";
            };
        }

        /** A profile's location: its city, else the region (state) it signed up in. */
        String location(Map<String, String> fields) {
            String region = regions.getOrDefault(fields.get("country"), Map.of()).getOrDefault(fields.getOrDefault("state", ""), "");
            return cities.getOrDefault(fields.getOrDefault("city", ""), region);
        }

        String number(String value) {
            return value != null && value.matches("[0-9]+") ? value : "0";
        }

        /** Whether this account deleted the conversation (DC) that holds the message since it was sent. */
        boolean deleted(Message message) {
            Long floor = account.deletedChats.get(message.from.equals(key(account.username)) ? message.to : message.from);
            return floor != null && message.time <= floor;
        }

        /**
         * A message to a robot (M2): delivered at once (M2DE, kept until acknowledged), and the
         * robot answers after a moment (later, timed then, so after the sender's report) with a short
         * reply computed from it, a message from the robot.
         */
        void robotAnswer(Account robot, Message message, String mode) {
            message.delivered = true;
            String[] receipt = {"M2DE", mode, robot.username, String.valueOf(message.id), String.valueOf(message.time)};
            account.receipts.add(receipt);
            send(receipt[0], java.util.Arrays.copyOfRange(receipt, 1, receipt.length));
            String text = message.preview.trim();
            int words = text.isEmpty() ? 0 : text.split("\\s+").length;
            String reply = "You said \"" + text + "\": " + words + (words == 1 ? " word." : " words.");
            Account sender = account;
            later(() -> {
                synchronized (ChatServer.this) {
                    long id = nextMessageId.getAndIncrement();
                    long time = System.currentTimeMillis();
                    Message answer = new Message(id, key(robot.username), key(sender.username), time, 0, reply,
                            new String[] {"M2", mode, robot.username, String.valueOf(id), String.valueOf(time), reply});
                    messages.put(answer.from + "/" + id, answer);
                    sender.chatVersion++;
                    send(answer.relayed[0], java.util.Arrays.copyOfRange(answer.relayed, 1, answer.relayed.length));
                }
            });
        }

        /** REGS "" mobile username first last gender birth region school "": makes an account, keeping its gender, birthday and region (state). */
        void register(String[] a) {
            String username = a[2];
            if (!username.matches("[A-Za-z0-9_]{3,20}") || a[3].isEmpty()) {
                send("REGSF", "", "Choose a username of 3 to 20 letters or digits, and enter your name.");
                return;
            }
            if (accounts.containsKey(key(username))) {
                String suggestion = username;
                for (int n = 1; accounts.containsKey(key(suggestion)); n++) {
                    suggestion = username + n;
                }
                send("REGSFU", "", suggestion);
                return;
            }
            String password = String.valueOf(1000 + random.nextInt(9000));
            Account created = new Account(username, password, a[1], (a[3] + " " + a[4]).trim());
            created.profile.putAll(Map.of("gender", a[5], "birthday", a[6], "state", a[7], "country", String.valueOf(country)));
            accounts.put(key(username), created);
            send("REGSS", "", username, "Welcome " + created.name + "! Your password is " + password + ".");
        }

        /**
         * REGFV tag field text: the sign-up screens' field check, answered with the tag, the field
         * and 1 (valid) or 0 (invalid) with the reason. A username must be free and well formed, a
         * mobile number 9 to 15 digits; any other field must not be blank.
         */
        void validateSignupField(String[] a) {
            String field = a[1];
            String text = a.length > 2 ? a[2].trim() : "";
            String problem = null;
            if (field.equals("username")) {
                if (!text.matches("[A-Za-z0-9_]{3,20}")) {
                    problem = "Use 3 to 20 letters, digits or _.";
                } else if (accounts.containsKey(key(text))) {
                    problem = "This username is taken.";
                }
            } else if (field.equals("mobileNumber")) {
                if (!text.replaceAll("[ +-]", "").matches("[0-9]{9,15}")) {
                    problem = "Enter your mobile number, 9 to 15 digits.";
                }
            } else if (text.isEmpty()) {
                problem = "This field is required.";
            }
            send("REGFV", a[0], field, problem == null ? "1" : "0", problem == null ? "" : problem);
        }

        String displayName(Account account) {
            return account.name.equals("-") ? "" : account.name;
        }

        Account byMobile(String mobile) {
            for (Account candidate : accounts.values()) {
                if (candidate.mobile.equals(mobile)) {
                    return candidate;
                }
            }
            return null;
        }

        // ---- Password reset (added for the login screen's reset button) ----

        /**
         * PR username: the account's password goes to its mobile number by SMS (this stand-in
         * sends none), and the client is told so (I title message); an unknown username, or a
         * robot, gets an error (E message).
         */
        void passwordReset(String username) {
            Account found = accounts.get(key(username));
            if (found == null || found.robot) {
                send("E", "There is no account named " + username + ".");
                return;
            }
            String mobile = found.mobile;
            send("I", "Password reset", "Your password was sent by SMS to the number ending in "
                    + mobile.substring(Math.max(0, mobile.length() - 4)) + ".");
        }

        // ---- Rooms: join, leave, members, messages (added for the room screens) ----

        /**
         * CRJ2 path origin: joins a public room (CRJ2R 0 path roomId, five flags, share link,
         * description, default and maximum tip, rejoin; or CRJ2R 1 1 path message when there is no
         * such room), then hands the joiner its members as CRJ2 roomId events and the members online
         * the joiner. CRR tag path leaves (CRRR tag 0; the others get CRP2). CRM2 tag roomId text:
         * CRM2R tag 0 id, and the room's other members online get the message as CRM2. CRQ2 tag
         * roomId lists the members online (CRQS2, CRQE2 each, CRQT2); CPJ roomId gives the tip
         * bounds (CPJR); MO the moderator status (MOR). A room id is the path with the suffix -1.
         */
        /** The profile's airtime field (display balance, balance), empty for an account outside the rewards programme. */
        String rewardField() {
            Long rands = airtime.get(key(account.username));
            return rands == null ? "" : "R" + rands + LIST + rands;
        }

        /**
         * Rewards, rating and VIP: the answer to the rewards offer (REWER: joining enrols the account
         * and says so, REWI), the airtime summary (REWLG) and payout (REWW, all of the balance, at
         * least R10), the answers to the rating prompt (USRP rated, USRL later, USRD never), the
         * seen VIP-ended notice (VIPTC), a VIP offer for a context (VIPCP) and the VIP number check
         * (VIPC, the account's own number only).
         */
        void rewardsAndVip(String name, String[] a) {
            String user = key(account.username);
            switch (name) {
                case "REWER" -> {
                    account.prompts.removeIf(p -> p[0].equals("REWE"));
                    if ("1".equals(a[0])) {
                        airtime.putIfAbsent(user, 0L);
                        send("REWI", "Rewards", "You are in the rewards programme.", "OK");
                    }
                }
                case "REWLG" -> {
                    Long rands = airtime.get(user);
                    if (rands == null) {
                        send("REWLGR", a[0]);
                    } else {
                        send("REWLGR", a[0], String.valueOf(rands), "R" + rands, "Airtime you earned by chatting.", "10", "R10",
                                "MTN" + LIST + "Vodacom", "Chatting" + FIELD + "R" + rands, "You have no airtime yet.");
                    }
                }
                case "REWW" -> {
                    Long rands = airtime.get(user);
                    if (rands == null || rands < 10 || !a[1].equals(String.valueOf(rands)) || !a[2].equals(account.mobile)) {
                        send("REWWR", a[0], "1", "That payout is not possible.");
                    } else {
                        airtime.put(user, 0L);
                        send("REWWR", a[0], "0", "R" + rands + " airtime is on its way to " + account.mobile + ".");
                    }
                }
                case "USRP", "USRL", "USRD" -> account.prompts.removeIf(p -> p[0].equals("USRP") && p[1].equals(a[0]));
                case "VIPTC" -> account.prompts.removeIf(p -> p[0].equals("VIPT"));
                case "VIPCP" -> send("VIPCPR", "Go VIP", "VIP members get a badge and more.", "See plans", "Not now", "1", "");
                case "VIPC" -> send("VIPCR", a[0].equals(account.mobile) ? "0" : "1",
                        a[0].equals(account.mobile) ? "https://chat.example/vip/verify/" + user : "",
                        "Not your number", "Use the number of this account.");
                default -> { }
            }
        }

        // ---- Own profile: fields, picture, album, account, news (added for the profile and settings screens) ----

        /**
         * PFU "" field value: a profile field the account sets, kept unless it is not valid, and
         * answered (PFU "" field result: 0 kept, 1 not valid). The name and the room nick are the
         * account's own (a new room nick is told as after SEG, CRNS nick controlNick); the other
         * fields are kept as given, for PFVG and UPG.
         */
        void profileField(String field, String value) {
            String problem = fieldProblem(field, value);
            if (problem == null) {
                switch (field) {
                    case "name" -> account.name = value;
                    case "roomNick" -> account.settings[1] = value;
                    default -> account.profile.put(field, value);
                }
            }
            send("PFU", "", field, problem == null ? "0" : "1");
            if (problem == null && field.equals("roomNick")) {
                send("CRNS", value, key(account.username));
            }
        }

        /**
         * Why a profile field's text is not valid (FV tag field text, PFU), or null: it is blank, a
         * room nick another account has, or a birthday (year-month-day) that is not a past date.
         */
        String fieldProblem(String field, String text) {
            if (text.isEmpty()) {
                return "This field is required.";
            }
            if (field.equals("roomNick")) {
                for (Account other : accounts.values()) {
                    if (other != account && other.settings[1].equalsIgnoreCase(text)) {
                        return "This nick is taken.";
                    }
                }
            }
            if (field.equals("birthday") && birthday(text) == null) {
                return "Enter a date before today.";
            }
            return null;
        }

        /** The date a birthday field gives (year-month-day), or null when it is none or not past. */
        java.time.LocalDate birthday(String text) {
            try {
                String[] d = text.split("-");
                java.time.LocalDate date = java.time.LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
                return date.isBefore(java.time.LocalDate.now()) ? date : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * UPG tag: the own profile (UPGR tag jid image name status gender age mobile location star
         * credits, next and this level's points, relationship, looking for, verified, airtime, VIP,
         * badge, tip, tip expiry), from what REGS, PFU, PIU and VPR kept: the city (else the region)
         * shows as the location. The star level is the highest whose threshold the points reach; the
         * points are counted from its threshold, out of the step to the next level's (0 above the last).
         */
        void ownProfile(String tag) {
            Map<String, String> p = account.profile;
            java.time.LocalDate born = birthday(p.getOrDefault("birthday", ""));
            int age = born == null ? 0 : java.time.Period.between(born, java.time.LocalDate.now()).getYears();
            // An account with no display name yet shows its username, as the client names it then.
            String name = displayName(account).isEmpty() ? account.username : displayName(account);
            int level = (int) starLevels.stream().filter(threshold -> threshold <= account.points).count();
            long start = level == 0 ? 0 : starLevels.get(level - 1);
            long step = level < starLevels.size() ? starLevels.get(level) - start : 0;
            send("UPGR", tag, key(account.username) + DOMAIN, account.imageId, name, account.status,
                    gender(p), String.valueOf(age), account.mobile, location(p), String.valueOf(level), "0", String.valueOf(step),
                    String.valueOf(account.points - start),
                    p.getOrDefault("relationship", "0"), p.getOrDefault("lookingFor", "0"), account.verified ? "1" : "0", rewardField(),
                    vipCode(account), vipBadges.getOrDefault(key(account.username), "0"), "0", "");
        }

        /**
         * Uploads. A picture comes in pieces (IS id count index base64) and is the profile picture
         * once PIU id left top right bottom names it: the account and its contacts online are told
         * (PIUT jid imageId time). A file is announced (FUB id count size name type, FUBR id 0: go),
         * comes in pieces (FUP id index base64) and is kept at its end (FUE id: FUER id 0 imageId
         * hash size, or FUER id 1 with no pieces; an end that comes before the last piece waits for
         * it): an album photo, or a chat photo, video or voice note that then goes out as M2I, M2VD
         * or M2V. PAIU "" imageId hash slot left top right bottom
         * puts a kept image in the album (PAIUR slot imageId 0, the contacts online get PAIUT jid
         * slot imageId hash time; PAIUR slot imageId 1 for an image not kept). PAIG tag username:
         * that account's album (PAIGR tag 0 jid slots slot\u0002imageId\u0002hash..., or 2 for no
         * such account).
         */
        void upload(String name, String[] a) {
            if ((name.equals("FUE") || name.equals("PIU")) && !uploaded(a[0])) {
                earlyEnds.put(a[0], concat(name, a));
                return;
            }
            switch (name) {
                case "IS" -> {
                    pictureUploads.computeIfAbsent(a[0], id -> new java.util.TreeMap<>())
                            .put(Integer.parseInt(a[2]), Base64.getDecoder().decode(a[3]));
                    pieceCounts.put(a[0], Integer.parseInt(a[1]));
                    endIfUploaded(a[0]);
                }
                case "FUB" -> {
                    pictureUploads.put(a[0], new java.util.TreeMap<>());
                    pieceCounts.put(a[0], Integer.parseInt(a[1]));
                    send("FUBR", a[0], "0");
                }
                case "FUP" -> {
                    pictureUploads.computeIfAbsent(a[0], id -> new java.util.TreeMap<>())
                            .put(Integer.parseInt(a[1]), Base64.getDecoder().decode(a[2]));
                    endIfUploaded(a[0]);
                }
                case "FUE" -> {
                    String id = keep(pictureUploads.remove(a[0]));
                    if (id == null) {
                        send("FUER", a[0], "1");
                    } else {
                        send("FUER", a[0], "0", id, hash(images.get(id)), String.valueOf(images.get(id).length));
                    }
                }
                case "PIU" -> {
                    String id = keep(pictureUploads.remove(a[0]));
                    if (id != null) {
                        account.imageId = id;
                        toContacts(true, "PIUT", key(account.username) + DOMAIN, id, String.valueOf(System.currentTimeMillis()));
                    }
                }
                case "PAIU" -> {
                    int slot = Integer.parseInt(a[3]);
                    if (!images.containsKey(a[1]) || slot < 0 || slot >= ALBUM_SLOTS) {
                        send("PAIUR", a[3], a[1], "1");
                        return;
                    }
                    account.album.put(slot, new String[] {a[1], a[2]});
                    send("PAIUR", a[3], a[1], "0");
                    toContacts(false, "PAIUT", key(account.username) + DOMAIN, a[3], a[1], a[2], String.valueOf(System.currentTimeMillis()));
                }
                case "PAIG" -> {
                    Account owner = accounts.get(local(a[1]));
                    if (owner == null || owner.robot) {
                        send("PAIGR", a[0], "2", local(a[1]) + DOMAIN);
                        return;
                    }
                    List<String> args = new ArrayList<>(List.of(a[0], "0", key(owner.username) + DOMAIN, String.valueOf(ALBUM_SLOTS)));
                    args.addAll(albumEntries(owner));
                    send("PAIGR", args.toArray(new String[0]));
                }
                default -> { }
            }
        }

        /** An account's album as CRPAIGR and PAIGR list it: slot\u0002imageId\u0002hash for each of its images. */
        List<String> albumEntries(Account owner) {
            List<String> entries = new ArrayList<>();
            owner.album.forEach((slot, image) -> entries.add(slot + "" + LIST + image[0] + LIST + image[1]));
            return entries;
        }

        /** Whether all the pieces an upload announced (FUB, IS) are here; true when it announced none. */
        boolean uploaded(String id) {
            Integer count = pieceCounts.get(id);
            return count == null || pictureUploads.getOrDefault(id, Map.of()).size() >= count;
        }

        /** Ends an upload whose end (FUE, PIU) came before its last piece, once that piece is here. */
        void endIfUploaded(String id) {
            if (earlyEnds.containsKey(id) && uploaded(id)) {
                String[] end = earlyEnds.remove(id);
                upload(end[0], java.util.Arrays.copyOfRange(end, 1, end.length));
            }
        }

        /** Keeps an upload's pieces, in order, as one image under a new id; null when there are none. */
        String keep(Map<Integer, byte[]> pieces) {
            if (pieces == null || pieces.isEmpty()) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            pieces.values().forEach(bytes::writeBytes);
            String id = String.valueOf(nextId.incrementAndGet());
            images.put(id, bytes.toByteArray());
            return id;
        }

        /** Sends a line to the account's contacts online (and to the account itself, if asked). */
        void toContacts(boolean self, String name, String... args) {
            if (self) {
                send(name, args);
            }
            for (String contact : account.contacts.keySet()) {
                Session peer = online.get(contact);
                if (peer != null && peer != this) {
                    peer.send(name, args);
                }
            }
        }

        /**
         * The account's settings: a new password (SPS password); deactivation (AD tag reason [text]:
         * ADR tag 0 title message; the account is active again at its next login); deletion in two
         * steps (DAA tag 0 reason [text]: DAAR tag 0 token; DAA tag 1 token: DAAR tag 1 and the
         * account is gone, or DAAR tag 2 for another token); verifying the number (VPR: the number
         * is verified unless another account has it, said with I title message); push
         * notifications (PNS 1 or PNR on, PND off, PNS 0 none on the device: kept, and a change is
         * printed as "push user state"). Deactivation and deletion are printed too.
         */
        void account(String name, String[] a) {
            String user = key(account.username);
            switch (name) {
                case "SPS" -> account.password = a[0];
                case "AD" -> {
                    account.deactivated = true;
                    System.out.println("deactivated " + user + " " + String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)));
                    send("ADR", a[0], "0", "Account deactivated", "Your account is deactivated. Log in again to use it.");
                }
                case "DAA" -> {
                    if (a[1].equals("0")) {
                        account.deletion = Long.toHexString(random.nextLong());
                        send("DAAR", a[0], "0", account.deletion);
                    } else if (a.length > 2 && a[2].equals(account.deletion)) {
                        accounts.remove(user);
                        accounts.values().forEach(other -> other.contacts.remove(user));
                        rooms.values().forEach(room -> room.members.remove(user));
                        System.out.println("deleted " + user);
                        send("DAAR", a[0], "1");
                    } else {
                        send("DAAR", a[0], "2");
                    }
                }
                case "VPR" -> {
                    if (accounts.values().stream().anyMatch(other -> other != account && other.mobile.equals(account.mobile))) {
                        send("I", "Not verified", "The number " + account.mobile + " is on another account too.");
                    } else {
                        account.verified = true;
                        send("I", "Profile verified", "Your number " + account.mobile + " is verified.");
                    }
                }
                default -> {
                    String push = name.equals("PND") ? "off" : name.equals("PNR") || "1".equals(a[0]) ? "on" : "unavailable";
                    if (!push.equals(account.push)) {
                        account.push = push;
                        System.out.println("push " + user + " " + push);
                    }
                }
            }
        }

        /**
         * News: NIU (at login) is answered NIU, on which the client asks for the list (NIR: NIS, NI
         * id title r|u for each item, newest first, read or unread for this account, NIT); NIG id
         * gives an article (NT id date title text) and marks it read.
         */
        void news(String name, String[] a) {
            switch (name) {
                case "NIU" -> {
                    // Answered after a moment, as over a network: the client starts its news expiry
                    // once its request is out, and an answer that comes before that is dropped.
                    later(() -> send("NIU"));
                }
                case "NIR" -> {
                    send("NIS");
                    news.values().forEach(item -> send("NI", item[0], item[2], account.newsRead.contains(item[0]) ? "r" : "u"));
                    send("NIT");
                }
                default -> {
                    String[] item = news.get(a[0]);
                    if (item != null) {
                        account.newsRead.add(item[0]);
                        send("NT", item);
                    }
                }
            }
        }

        void roomRequest(String name, String[] a) {
            switch (name) {
                case "CRJ2", "CRJI2" -> {
                    Room room = rooms.get(a[0]);
                    if (room == null || room.banned.contains(key(account.username))) {
                        send("CRJ2R", "1", "1", a[0], room == null ? "That room is closed." : "You are banned from this room.");
                        return;
                    }
                    room.members.put(key(account.username), System.currentTimeMillis());
                    // The joiner's VIP status, which its room messages carry.
                    sendVip();
                    send("CRJ2R", "0", room.path, room.path + "-1", "0", "0", "0", "1", "0", shareLink(room), room.title, "5", "20", "0");
                    List<String> events = new ArrayList<>(List.of(room.path + "-1"));
                    for (String member : room.members.keySet()) {
                        events.add(memberEvent(accounts.get(member)));
                    }
                    send("CRJ2", events.toArray(new String[0]));
                    toRoom(room, "CRJ2", room.path + "-1", memberEvent(account));
                }
                case "CRR" -> {
                    leave(a[1]);
                    send("CRRR", a[0], "0");
                }
                case "CRM2" -> {
                    // The client's room message request (app.chat.room.RoomRequest) puts its tag in
                    // front of the arguments and its queue puts it there once more; it reads the
                    // answer with the tag twice likewise.
                    String[] m = a.length > 3 && a[1].equals(a[0]) ? java.util.Arrays.copyOfRange(a, 1, a.length) : a;
                    String tag = m == a ? a[0] : a[0] + SEP + a[0];
                    Room room = rooms.get(m[1].replaceFirst("-[0-9]+$", ""));
                    if (room == null || !room.members.containsKey(key(account.username))) {
                        send("CRM2R", tag, "3", "You are not in that room.");
                        return;
                    }
                    String id = String.valueOf(nextMessageId.getAndIncrement());
                    send("CRM2R", tag, "0", id);
                    // Relayed to the others: the sender's photo (none, 0, unless the message carries one), not
                    // authored by them (0), open to reactions (1), the sender's VIP status, and the message it
                    // replies to (id, sender's nick, kind 0 text, text) when it is one of the room's.
                    String[] quoted = m.length > 4 ? room.messages.get(m[4]) : null;
                    room.messages.put(id, new String[] {account.settings[1], m[2].replaceFirst("^`[0-9]", "")});
                    toRoom(room, "CRM2", m[1], account.settings[1], m.length > 3 && !m[3].isEmpty() ? m[3] : "0", m[2],
                            key(account.username), "0", "", id, "1", "-1", "", vipCode(account), quoted == null ? "" : m[4],
                            quoted == null ? "" : quoted[0], quoted == null ? "" : "0",
                            quoted == null ? "" : quoted[1].substring(0, Math.min(80, quoted[1].length())));
                }
                case "CRQ2" -> {
                    send("CRQS2", a[0], a[1]);
                    Room room = rooms.get(a[1].replaceFirst("-[0-9]+$", ""));
                    for (String member : room != null ? room.members.keySet() : List.<String>of()) {
                        if (online.containsKey(member)) {
                            Account found = accounts.get(member);
                            send("CRQE2", a[0], member, "0", "", "0", found.settings[1], "0");
                        }
                    }
                    send("CRQT2", a[0]);
                }
                // A private room's tip bounds; no room here is a live (camera) room.
                case "CPJ" -> send("CPJR", a[0], "5", "20", "0");
                case "CRGIF" -> roomGif(a);
                // Moderator status: the data's moderator lines name the accounts that moderate.
                case "MO" -> send("MOR", moderators.contains(key(account.username)) ? "1" : "0");
                // CRP2 roomId view: the member leaves, as with CRR.
                case "CRP2" -> leave(a[0]);
                case "CPK", "CRB", "CRCD" -> moderate(name, a);
                case "CRREA", "CRREAD", "CRREATS" -> react(name, a);
                case "CRIUA", "CRIUR", "CRIULG" -> ignore(name, a);
                default -> { }
            }
        }

        /** The account leaves the room of that id (CRR, CRP2); the others get its part (CRP2 roomId event). */
        void leave(String id) {
            Room room = rooms.get(id.replaceFirst("-[0-9]+$", ""));
            if (room != null && room.members.remove(key(account.username)) != null) {
                toRoom(room, "CRP2", roomId(room), memberEvent(account));
            }
        }

        /**
         * CRGIF tag roomId source gifId [replyTo]: a GIF to a room (its tag twice, as for CRM2), answered
         * CRGIFR tag 0 id, and the room's other members online get it as CRGIF roomId nick photo(0)
         * controlNick, open to reactions (1), status, id, not an admin (0), star, reactions, VIP, source,
         * gifId; or CRGIFR tag 2 "" reason when the sender is not in the room.
         */
        void roomGif(String[] a) {
            String[] m = a.length > 4 && a[1].equals(a[0]) ? java.util.Arrays.copyOfRange(a, 1, a.length) : a;
            String tag = m == a ? a[0] : a[0] + SEP + a[0];
            Room room = rooms.get(m[1].replaceFirst("-[0-9]+$", ""));
            if (room == null || !room.members.containsKey(key(account.username))) {
                send("CRGIFR", tag, "2", "", "You are not in that room.");
                return;
            }
            String id = String.valueOf(nextMessageId.getAndIncrement());
            send("CRGIFR", tag, "0", id);
            toRoom(room, "CRGIF", m[1], account.settings[1], "0", key(account.username), "1", "", id, "0", "-1", "", "0", m[2], m[3]);
        }

        /**
         * Taking members out: CPK roomId controlNick, a private room's creator kicks a member; CRB ""
         * controlNick reason roomId [details], a moderator bans a member from a room, who cannot join
         * it again. The member is told by CPK roomId message (the client's kicked path) and the
         * members left get its part (CRP2). CRCD roomId user reason [details], a moderator's dump of
         * a room's conversation, is recorded as reports are (printed: report CRCD moderator arguments).
         */
        void moderate(String name, String[] a) {
            String me = key(account.username);
            Room room = rooms.get((name.equals("CRB") ? a[3] : a[0]).replaceFirst("-[0-9]+$", ""));
            if (room == null || !(name.equals("CPK") ? me.equals(room.owner) : moderators.contains(me))) {
                return;
            }
            if (name.equals("CRCD")) {
                System.out.println("report CRCD " + me + " " + String.join(" ", a));
                return;
            }
            String member = key(a[1]);
            if (room.members.remove(member) == null) {
                return;
            }
            if (name.equals("CRB")) {
                room.banned.add(member);
            }
            Session session = online.get(member);
            if (session != null) {
                session.send("CPK", roomId(room), name.equals("CPK") ? "The room's admin removed you from the room."
                        : "A moderator banned you from " + room.title + ".");
            }
            for (String other : room.members.keySet()) {
                Session peer = online.get(other);
                if (peer != null) {
                    peer.send("CRP2", roomId(room), memberEvent(accounts.get(member)));
                }
            }
        }

        /**
         * Reactions: CRREA tag roomId messageId author reaction tip reacts to a room message (CRREAR
         * tag 1), CRREAD tag roomId messageId author reaction takes the reaction back (CRREADR tag 1);
         * both go to the room's other members (CRREA roomId messageId nick image controlNick 1 reaction
         * tip notify text, the author notified; CRREAD roomId messageId nick controlNick 0 reaction 0),
         * or answer 0 with a reason to a member not in the room. CRREATS tag roomPath tip sets the tip
         * a VIP's reactions carry (CRREATSR tag 1 text; 0 and why for others).
         */
        void react(String name, String[] a) {
            String me = key(account.username);
            Room room = rooms.get(a[1].replaceFirst("-[0-9]+$", ""));
            if (name.equals("CRREATS")) {
                boolean vip = room != null && vipBadges.containsKey(me);
                send("CRREATSR", a[0], vip ? "1" : "0", room == null ? "That room is closed." : !vip
                        ? "Only VIP members choose their tip." : "Your tip in " + room.title + " is now " + (int) Double.parseDouble(a[2]) + " credits.");
                return;
            }
            if (room == null || !room.members.containsKey(me)) {
                send(name + "R", a[0], "0", "You are not in that room.");
                return;
            }
            send(name + "R", a[0], "1");
            for (String member : room.members.keySet()) {
                Session peer = online.get(member);
                if (peer != null && peer != this && !peer.account.ignored.containsValue(me)) {
                    boolean author = member.equals(key(a[3]));
                    if (name.equals("CRREA")) {
                        peer.send("CRREA", a[1], a[2], account.settings[1], "", me, "1", a[4], a[5], author ? "1" : "0",
                                author ? " " + account.settings[1] + " reacted to your message" : "");
                    } else {
                        peer.send("CRREAD", a[1], a[2], account.settings[1], me, "0", a[4], "0");
                    }
                }
            }
        }

        /**
         * Ignored members: CRIUA tag roomId controlNick ignores a member of the room (CRIUAR tag 1
         * ignoreId, or 0 and why); its messages no longer reach this account. CRIUR tag ignoreId
         * releases it (CRIURR tag 1, or 0 and why). CRIULG tag lists them: CRIULS tag, CRIULE tag
         * ignoreId nick controlNick each, CRIULT tag.
         */
        void ignore(String name, String[] a) {
            switch (name) {
                case "CRIUA" -> {
                    Room room = rooms.get(a[1].replaceFirst("-[0-9]+$", ""));
                    String member = key(a[2]);
                    if (room == null || !room.members.containsKey(member) || member.equals(key(account.username))) {
                        send("CRIUAR", a[0], "0", "That member is not in the room.");
                        return;
                    }
                    String id = ignoreIdOf(member);
                    if (id.isEmpty()) {
                        id = "ignore" + nextId.incrementAndGet();
                    }
                    account.ignored.put(id, member);
                    send("CRIUAR", a[0], "1", id);
                }
                case "CRIUR" -> send("CRIURR", a[0], account.ignored.remove(a[1]) != null ? "1" : "0", "That member is not ignored.");
                default -> {
                    send("CRIULS", a[0]);
                    account.ignored.forEach((id, member) -> send("CRIULE", a[0], id, accounts.get(member).settings[1], member));
                    send("CRIULT", a[0]);
                }
            }
        }

        /** The id under which this account ignores that member (CRIUA), empty when it does not. */
        String ignoreIdOf(String member) {
            return account.ignored.entrySet().stream().filter(e -> e.getValue().equals(member))
                    .map(Map.Entry::getKey).findFirst().orElse("");
        }

        /** The id the room's members know it by: a private room's path, a public room's first instance. */
        String roomId(Room room) {
            return room.path.startsWith("private_room_") ? room.path : room.path + "-1";
        }

        /** A public room's share link (the app's room link: cid 0, rp the room path). */
        String shareLink(Room room) {
            return "https://www.chatapp.example/?cid=0&rp=" + java.net.URLEncoder.encode(room.path, StandardCharsets.UTF_8) + "&riid=0";
        }

        /** An account's VIP status as room messages and member events carry it. */
        String vipCode(Account member) {
            return vipBadges.containsKey(key(member.username)) ? "1" : "0";
        }

        // ---- Private rooms: create, invite, join (added for the private room screens) ----

        /**
         * CPC: creates a private room with the creator in it (CPC roomId, default and maximum tip,
         * live chat 0); its id is its path, private_room_ and a number, and no listing shows it.
         * CPI roomId username: hands an online member's invitation to that user (CPI inviter
         * roomId). CPJ roomId: joins a private room (its members online get the joiner as CRJ2),
         * then the joiner's VIP status and the tip bounds (CPJR) as for any room. The creator
         * gets the room's admin page (CPO) after CPC and, online, after each CPJ (its own or a
         * member's).
         */
        void privateRoom(String name, String[] a) {
            if (name.equals("CPC")) {
                Room room = new Room("private_room_" + nextId.incrementAndGet(), "", rooms.size() + 1);
                rooms.put(room.path, room);
                room.members.put(key(account.username), System.currentTimeMillis());
                room.owner = key(account.username);
                // The creator's VIP status, which its room messages carry (as for CRJ2).
                sendVip();
                send("CPC", room.path, "5", "20", "0");
                adminPage(room);
                return;
            }
            Room room = rooms.get(a[0]);
            boolean open = room != null && room.path.startsWith("private_room_");
            if (name.equals("CPI")) {
                Session invitee = online.get(key(a[1]));
                if (open && invitee != null && room.members.containsKey(key(account.username))) {
                    invitee.send("CPI", account.username, room.path);
                }
                return;
            }
            if (open && room.members.put(key(account.username), System.currentTimeMillis()) == null) {
                toRoom(room, "CRJ2", room.path, memberEvent(account));
            }
            // The joiner's VIP status, which its room messages carry (as for CRJ2).
            sendVip();
            roomRequest(name, a);
            Session owner = open ? online.get(room.owner) : null;
            if (owner != null) {
                owner.adminPage(room);
            }
        }

        /** The creator administers the room: its admin page (CPO room link), after a moment as over a network. */
        void adminPage(Room room) {
            later(() -> send("CPO", room.path, "https://chat.example/rooms/admin/" + room.path));
        }

        /**
         * CRJI2 path origin: a moderator joins a numbered instance of a room (path-N), which holds
         * the room's members: CRJI2R 0 roomPath path, five flags, share link, description, default
         * and maximum tip, rejoin (or CRJI2R 1 1 path message when there is no such room), the
         * members as CRJ2 path events, and the members online get the joiner; then, after a moment
         * as over a network, its moderator privileges in the room (CRI path).
         */
        void instanceJoin(String[] a) {
            Room room = rooms.get(a[0].replaceFirst("-[0-9]+$", ""));
            if (room == null || !moderators.contains(key(account.username))) {
                send("CRJI2R", "1", "1", a[0], "That room is closed.");
                return;
            }
            room.members.put(key(account.username), System.currentTimeMillis());
            sendVip();
            send("CRJI2R", "0", room.path, a[0], "0", "0", "0", "1", "0", shareLink(room), room.title, "5", "20", "0");
            List<String> events = new ArrayList<>(List.of(a[0]));
            for (String member : room.members.keySet()) {
                events.add(memberEvent(accounts.get(member)));
            }
            send("CRJ2", events.toArray(new String[0]));
            toRoom(room, "CRJ2", a[0], memberEvent(account));
            later(() -> send("CRI", a[0]));
        }

        /**
         * ORPGL tag roomId cursor: the room's members not online, whom CRQ2 does not list, in one
         * page (ORPGLS tag roomId, no cursor, no next page, max age 60 s, header; ORPGE tag roomId
         * controlNick nick star text VIP for each; ORPGLT tag), or ORPGLR tag when there is no such room.
         */
        void memberPage(String[] a) {
            Room room = rooms.get(a[1].replaceFirst("-[0-9]+$", ""));
            if (room == null) {
                send("ORPGLR", a[0]);
                return;
            }
            send("ORPGLS", a[0], a[1], "", "0", "60", room.title);
            for (String member : room.members.keySet()) {
                if (online.containsKey(member)) {
                    continue;
                }
                send("ORPGE", a[0], a[1], member, accounts.get(member).settings[1], "0", "", "0");
            }
            send("ORPGLT", a[0]);
        }

        List<Room> publicRooms() {
            return rooms.values().stream().filter(room -> !room.path.startsWith("private_room_")).toList();
        }

        // ---- Reports (added for the report screens) ----

        /**
         * A report of a user: recorded (printed as "report" command, reporter, arguments) when the
         * reported account is known, or in a room, a member of it. RRU jid reason text is not
         * answered; RFRRP user reason [text] answers RFRRPR name message; the room reports (CRRU
         * roomId nick reason [text], CRURP roomId nick reason text images, CRPR user nick reason text
         * roomId, CRAAIR/CRPAIR "" roomId nick image details reason) answer with the reported nick
         * and the message the client shows: thanks, or that no such member is in the room.
         */
        void report(String name, String[] a) {
            boolean room = name.startsWith("CR");
            String roomId = name.equals("CRPR") ? a[4] : name.startsWith("CRA") || name.startsWith("CRPA") ? a[1] : a[0];
            String nick = name.equals("RRU") || name.equals("RFRRP") ? local(a[0]) : local(name.startsWith("CRA") || name.startsWith("CRPA") ? a[2] : a[1]);
            Room in = room ? rooms.get(roomId.replaceFirst("-[0-9]+$", "")) : null;
            Account reported = accounts.get(nick);
            boolean known = reported != null && (!room || (in != null && in.members.containsKey(nick)));
            if (known) {
                System.out.println("report " + name + " " + key(account.username) + " " + String.join(" ", a));
            }
            String shown = known ? reported.settings[1] : nick;
            String message = known ? "Thanks, we will look into your report of " + shown + "." : "There is no " + nick + " in this room.";
            switch (name) {
                case "RFRRP" -> send("RFRRPR", known ? displayName(reported) : nick, known ? message : "There is no user " + nick + ".");
                case "CRRU" -> send("CRRUR", roomId, message, shown, nick);
                case "CRURP" -> send("CRURPR", roomId, shown, message, nick);
                case "CRPR" -> send("CRPRR", shown, message);
                case "CRAAIR" -> send("CRAAIRR", "", roomId, shown, a[3], message, nick);
                case "CRPAIR" -> send("CRPAIRR", "", roomId, shown, a[3], message, nick);
                default -> { }
            }
        }

        /** A member as a room event: user id (high, low), room nick, photo id, star, pinned, hidden, control nick, VIP. */
        String memberEvent(Account member) {
            long id = member.mobile.isEmpty() ? 0 : Long.parseLong(member.mobile);
            return String.join(String.valueOf(LIST), "0", String.valueOf(id), member.settings[1], member.imageId, "0", "1", "0",
                    key(member.username), vipCode(member));
        }

        /** Sends a line to the room's members online, but this session and those that ignore this account. */
        void toRoom(Room room, String name, String... args) {
            for (String member : room.members.keySet()) {
                Session peer = online.get(member);
                if (peer != null && peer != this && !peer.account.ignored.containsValue(key(account.username))) {
                    peer.send(name, args);
                }
            }
        }
    }

    interface Body {
        void write(DataOutputStream body) throws IOException;
    }

    /** A plain 96-pixel square PNG of one colour. */
    static byte[] square(int rgb) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** Writes one chunk's frame body: the chunk's index, the chunk count, the chunk. */
    interface ChunkBody {
        void write(DataOutputStream body, int index, int count, byte[] chunk) throws IOException;
    }

    /** How many chunks (CHUNK bytes at most) a file is sent in; an empty file is one empty chunk. */
    static int chunkCount(byte[] file) {
        return Math.max(1, (file.length + CHUNK - 1) / CHUNK);
    }

    /** One frame: int32 length, then int16 type and the body. */
    static void frame(ByteArrayOutputStream out, int type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(content);
        data.writeShort(type);
        body.write(data);
        DataOutputStream framed = new DataOutputStream(out);
        framed.writeInt(content.size());
        content.writeTo(framed);
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
