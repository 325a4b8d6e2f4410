/*
 * Stand-in for the two Microsoft services that 001_brivoTra's SendEmail mails through:
 * the Azure AD token endpoint (POST <login url><tenant>/oauth2/v2.0/token) and
 * Microsoft Graph's POST <graph url>v1.0/me/sendMail. Not a mail service: nothing is delivered;
 * each message received is kept, as the JSON body Graph was sent, in one folder.
 *
 *   POST <any path>/oauth2/v2.0/token   form with grant_type: answers {"access_token": ..}
 *   POST <any path>/me/sendMail         header Authorization: Bearer <a token it gave>, JSON body
 *                                       {"message": ..}: stores it as <folder>/mail-<time>-<n>.json,
 *                                       answers 202 (401 for an unknown token, 400 without "message")
 *
 * Run: java stubs/graphmail/GraphMailStub.java [port] [folder]   (defaults 5025 and ./graphmail-data;
 * or -Dmail.port=, -Dmail.folder=). Listens on 127.0.0.1 only; port 0 takes a free one. The first
 * line printed is "GraphMailStub listening on 127.0.0.1:<port> folder <folder>", then one line a
 * call: "<method> <path> -> <status>".
 * 001_brivoTra settings: azure.mail.login.url=http://127.0.0.1:5025/ and
 * azure.mail.graph.url=http://127.0.0.1:5025/ (environment.properties).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphMailStub {
    private static Path folder;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger count = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mail.port", "5025"));
        folder = Path.of(args.length > 1 ? args[1] : System.getProperty("mail.folder", "graphmail-data")).toAbsolutePath();
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GraphMailStub::handle);
        server.start();
        System.out.println("GraphMailStub listening on 127.0.0.1:" + server.getAddress().getPort() + " folder " + folder);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        String reply = "";
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
            } else if (path.endsWith("/oauth2/v2.0/token")) {
                if (!("&" + body).contains("&grant_type=")) {
                    status = 400;
                    reply = "{\"error\":\"invalid_request\",\"error_description\":\"grant_type is missing\"}";
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    status = 200;
                    reply = "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}";
                }
            } else if (path.endsWith("/me/sendMail")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
                    status = 401;
                    reply = "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}";
                } else if (!body.contains("\"message\"")) {
                    status = 400;
                    reply = "{\"error\":{\"code\":\"ErrorInvalidRequest\"}}";
                } else {
                    Path file = folder.resolve(String.format("mail-%d-%04d.json", System.currentTimeMillis(), count.incrementAndGet()));
                    Files.writeString(file, body);
                    status = 202;
                }
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
        System.out.flush();
    }
}
