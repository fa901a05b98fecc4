/*
 * Stand-in for the GIF search web API (KLIPY's, the client's GIF provider 1), which cannot be had:
 * a small HTTP server on 127.0.0.1 that answers the client's trending, search and slug requests
 * from the few GIFs it holds, and serves those GIFs. Each GIF is a plain one-colour picture made at
 * start; its links name the address the request came to. The client is pointed at it by its
 * setting gif_search_address. Started by run.sh, or by the tests' host.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class GifSearch {

    /** A GIF: its id, slug, title, the words a search finds it by, its size and its bytes. */
    record Gif(int id, String slug, String title, String words, int width, int height, byte[] bytes) {
    }

    final List<Gif> gifs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        GifSearch search = new GifSearch();
        search.add("cat-wave", "Cat waving hello", "cat wave hello hi", 160, 120, Color.ORANGE);
        search.add("dog-dance", "Dog dancing", "dog dance party", 120, 160, new Color(0x8B5A2B));
        search.add("party-time", "Party time", "party celebrate fun", 160, 160, new Color(0x8E44AD));
        search.add("thumbs-up", "Thumbs up", "yes ok thumbs good", 140, 100, new Color(0x27AE60));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args.length > 0 ? args[0] : "0")), 50);
        server.createContext("/", search::answer);
        server.start();
        System.out.println("gif-search listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    void add(String slug, String title, String words, int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", bytes);
        gifs.add(new Gif(gifs.size() + 1, slug, title, words, width, height, bytes.toByteArray()));
    }

    /**
     * GET /api/v1/KEY/gifs/trending?per_page&page (all GIFs), /gifs/search?q&per_page&page (those
     * whose title or words hold every word of q), /gifs/items?slugs=a,b; and /media/SLUG.gif.
     */
    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/media/")) {
            Gif gif = bySlug(path.substring(7).replaceFirst("\\.gif$", ""));
            reply(exchange, gif == null ? 404 : 200, "image/gif", gif == null ? new byte[0] : gif.bytes());
            return;
        }
        if (!path.matches("/api/v1/[^/]+/gifs/(trending|search|items)")) {
            reply(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Gif> found = new ArrayList<>();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        for (Gif gif : gifs) {
            String text = (gif.title() + " " + gif.words()).toLowerCase(Locale.ROOT);
            boolean match = switch (kind) {
                case "search" -> List.of(query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+"))
                        .stream().allMatch(text::contains);
                case "items" -> List.of(query.getOrDefault("slugs", "").split(",")).contains(gif.slug());
                default -> true;
            };
            if (match) {
                found.add(gif);
            }
        }
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "24"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min(found.size(), (page - 1) * perPage);
        int to = Math.min(found.size(), from + perPage);
        StringBuilder json = new StringBuilder("{\"data\":{\"data\":[");
        for (Gif gif : found.subList(from, to)) {
            String file = "{\"gif\":{\"url\":\"" + base + "/media/" + gif.slug() + ".gif\",\"width\":" + gif.width()
                    + ",\"height\":" + gif.height() + "}}";
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(gif.id())
                    .append(",\"slug\":\"").append(gif.slug()).append("\",\"title\":\"").append(gif.title())
                    .append("\",\"file\":{\"sm\":").append(file).append(",\"md\":").append(file).append("}}");
        }
        json.append("],\"meta\":{\"has_next_page\":").append(to < found.size()).append("}}}");
        reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    Gif bySlug(String slug) {
        return gifs.stream().filter(gif -> gif.slug().equals(slug)).findFirst().orElse(null);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
