/*
 * Stand-in for the DataMaster server and its report service, as 002_dmViewer calls them.
 * Not the real server: it keeps files by token in one folder and does each call for real.
 *
 *   POST <any path>/api/none/filetoken/   headers token, cmd   (DBClient)
 *     0, 4  body = local path: copies the token's file there
 *     1     answers the token's file path
 *     2     body = algo%%t1%%t2..: answers the hex hashes h1%%h2.. of the tokens' files
 *     3     body = t1%%t2..##s1%%s2..: stores each signature as signatures/<token>.sig, answers 1
 *     5, 6  body = stamped PDF: stores it as the token's file
 *   GET  <any path>/excelReportData?node=N&id=I   answers reports/data_N_I.json (ReportsOracul)
 *   POST <any path>/excelReport?node=N&id=I       stores the body as reports/report_N_I.xlsx
 *
 * The token's file is <folder>/<token> or <folder>/<token>.<ext>; put files there to serve them.
 * A signing page's token is a "="-joined list: its first token's file is the one shown and stamped.
 * Run: java stubs/DataMasterStub.java [port] [folder]   (defaults 8091 and ./dmstub-data;
 * or -Ddm.port=, -Ddm.folder=). Listens on 127.0.0.1 only; port 0 takes a free one. The first
 * line printed is "DataMasterStub listening on 127.0.0.1:<port> folder <folder>", then one line
 * a call: "cmd <n> token <token> -> <status>" or "<method> <path> -> <status>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class DataMasterStub {
    private static Path folder;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("dm.port", "8091"));
        folder = Path.of(args.length > 1 ? args[1] : System.getProperty("dm.folder", "dmstub-data")).toAbsolutePath();
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DataMasterStub::handle);
        server.start();
        System.out.println("DataMasterStub listening on 127.0.0.1:" + server.getAddress().getPort() + " folder " + folder);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        byte[] reply;
        String what = ex.getRequestMethod() + " " + path;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/api/none/filetoken") || path.endsWith("/api/none/filetoken/")) {
                String token = ex.getRequestHeaders().getFirst("token");
                String cmd = ex.getRequestHeaders().getFirst("cmd");
                what = "cmd " + cmd + " token " + token;
                reply = fileToken(token, Integer.parseInt(cmd), body);
                status = reply == null ? 404 : 200;
            } else if (path.endsWith("/excelReportData") && "GET".equals(ex.getRequestMethod())) {
                Map<String, String> q = query(ex);
                Path data = folder.resolve("reports").resolve("data_" + safe(q.get("node")) + "_" + safe(q.get("id")) + ".json");
                reply = Files.exists(data) ? Files.readAllBytes(data) : null;
                status = reply == null ? 404 : 200;
            } else if (path.endsWith("/excelReport") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> q = query(ex);
                Path out = folder.resolve("reports").resolve("report_" + safe(q.get("node")) + "_" + safe(q.get("id")) + ".xlsx");
                Files.createDirectories(out.getParent());
                Files.write(out, body);
                reply = "1".getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                reply = null;
                status = 404;
            }
        } catch (Exception e) {
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        if (reply == null) reply = "not found".getBytes(StandardCharsets.UTF_8);
        System.out.println(what + " -> " + status);
        System.out.flush();
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    // the reply body, or null when a token's file is missing
    private static byte[] fileToken(String token, int cmd, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (cmd) {
            case 0, 4 -> {
                File file = tokenFile(token);
                if (file == null) return null;
                Files.copy(file.toPath(), Path.of(text), StandardCopyOption.REPLACE_EXISTING);
                return "1".getBytes(StandardCharsets.UTF_8);
            }
            case 1 -> {
                File file = tokenFile(token);
                return file == null ? null : file.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
            }
            case 2 -> {
                String[] parts = text.split("%%");
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < parts.length; i++) {
                    File file = tokenFile(parts[i]);
                    if (file == null) return null;
                    byte[] hash = MessageDigest.getInstance(parts[0]).digest(Files.readAllBytes(file.toPath()));
                    sb.append(i > 1 ? "%%" : "").append(HexFormat.of().formatHex(hash));
                }
                return sb.toString().getBytes(StandardCharsets.UTF_8);
            }
            case 3 -> {
                String[] halves = text.split("##", 2);
                String[] tokens = halves[0].split("%%");
                String[] sigs = halves.length > 1 ? halves[1].split("%%") : new String[0];
                if (tokens.length != sigs.length) return "0".getBytes(StandardCharsets.UTF_8);
                Path dir = Files.createDirectories(folder.resolve("signatures"));
                for (int i = 0; i < tokens.length; i++)
                    Files.writeString(dir.resolve(safe(tokens[i]) + ".sig"), sigs[i]);
                return "1".getBytes(StandardCharsets.UTF_8);
            }
            case 5, 6 -> {
                File file = tokenFile(token);
                Path target = file != null ? file.toPath() : folder.resolve(safe(token.split("=")[0]) + ".pdf");
                Files.write(target, body);
                return "1".getBytes(StandardCharsets.UTF_8);
            }
            default -> throw new IllegalArgumentException("unknown cmd " + cmd);
        }
    }

    private static File tokenFile(String token) {
        String name = safe(token.split("=")[0]);
        File[] files = folder.toFile().listFiles(f -> f.isFile() && (f.getName().equals(name) || f.getName().startsWith(name + ".")));
        return files == null || files.length == 0 ? null : files[0];
    }

    // a token or query value names a file in the folder, never a path
    private static String safe(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
            throw new IllegalArgumentException("bad name: " + name);
        return name;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }
}
