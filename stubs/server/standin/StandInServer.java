// Stand-in for the two servers the app talks to, which can't be reached here: the wilayah API (GET
// <base>/getwilayah/level/{level}/parent/{code}, answered from a data file) and the tagging upload server (POST
// /tagging/re100, multipart; POST /tagging/re100/dusun, a JSON array). It listens on 127.0.0.1 only.
// Run: java stubs/server/standin/StandInServer.java PORT [DATA_FILE]   (DATA_FILE: stubs/server/wilayah.tsv)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern WILAYAH = Pattern.compile(".*/getwilayah/level/([a-z]+)/parent/([0-9.]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();
    /** What the last upload carried: its imei header, its text fields, its files' names and sizes, the dusun body. */
    public volatile String imei;
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, Integer> files = new LinkedHashMap<>();
    public volatile String dusun;

    public StandInServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher wilayah = WILAYAH.matcher(path);
        if (exchange.getRequestMethod().equals("GET") && wilayah.matches()) {
            answer(exchange, 200, wilayah(wilayah.group(1), wilayah.group(2)));
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/tagging/re100")) {
            answer(exchange, 200, upload(exchange));
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/tagging/re100/dusun")) {
            dusun = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int count = countObjects(dusun);
            System.out.println("dusun: " + count + " from imei " + exchange.getRequestHeaders().getFirst("imei"));
            answer(exchange, 200, "{\"message\":\"" + count + " dusun diterima\"}");
        } else {
            answer(exchange, 404, "{\"message\":\"not found: " + json(path) + "\"}");
        }
    }

    /** The rows of the level lying directly under the parent code, as the wilayah API's JSON array. */
    private String wilayah(String level, String parent) {
        StringBuilder out = new StringBuilder("[");
        for (String[] row : rows) {
            String under = row[3].startsWith(parent + ".") ? row[3].substring(parent.length() + 1) : null;
            if (row[0].equals(level) && under != null && !under.contains(".")) {
                out.append(out.length() > 1 ? "," : "").append(String.format(
                        "{\"kode_bps\":\"%s\",\"nama_bps\":\"%s\",\"kode_dagri\":\"%s\",\"nama_dagri\":\"%s\"}",
                        json(row[1]), json(row[2]), json(row[3]), json(row[4])));
            }
        }
        return out.append("]").toString();
    }

    /** Reads the multipart desa upload into fields and files. */
    private synchronized String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return "{\"message\":\"no multipart body\"}";
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps every byte as one char, so file sizes stay exact.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        imei = exchange.getRequestHeaders().getFirst("imei");
        fields.clear();
        files.clear();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (name.group(2) != null) {
                files.put(name.group(1), content.length());
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        System.out.println("desa: " + fields + " files " + files + " from imei " + imei);
        return "{\"message\":\"Desa " + json(fields.getOrDefault("nama_dagri", "?")) + " ("
                + json(fields.getOrDefault("kode_dagri", "?")) + ") diterima dengan " + files.size() + " foto\"}";
    }

    /** The number of objects at the top level of a JSON array. */
    static int countObjects(String array) {
        int depth = 0;
        int count = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                count += (c == '{' && depth == 1) ? 1 : 0;
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return count;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/server/wilayah.tsv"));
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
    }
}
