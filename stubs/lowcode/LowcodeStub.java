/*
 * Stand-in for the Lowcode platform's REST service that 001_brivoTra's LowcodeUtils calls
 * (GET <lowcodeUrl>/documents/getValuelist with header X-AUTH-TOKEN). Not the platform: it
 * answers the value lists kept as JSON files in one folder and checks the token.
 *
 *   GET <any path>/<list>/getValuelist   header X-AUTH-TOKEN equal to the token: answers the
 *                                        file <folder>/<list>.json (a JSON array), 200;
 *                                        401 for a missing or other token, 404 for no such list
 *
 * The folder holds documents.json, the document types ([{"documentTypeName": ..}, ..]); edit it
 * or add lists beside it.
 * Run (from the repository root): java stubs/lowcode/LowcodeStub.java [port] [folder] [token]
 * (defaults 8083, stubs/lowcode and lowcode-local-token; or -Dlowcode.port=, -Dlowcode.folder=,
 * -Dlowcode.token=). Listens on 127.0.0.1 only; port 0 takes a free one. The first line printed
 * is "LowcodeStub listening on 127.0.0.1:<port> folder <folder>", then one line a call:
 * "<method> <path> -> <status>".
 * 001_brivoTra settings: lowcodeUrl=http://127.0.0.1:8083 and lowcodeToken=lowcode-local-token
 * (environment.properties).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LowcodeStub {
    private static Path folder;
    private static String token;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("lowcode.port", "8083"));
        folder = Path.of(args.length > 1 ? args[1] : System.getProperty("lowcode.folder", "stubs/lowcode")).toAbsolutePath().normalize();
        token = args.length > 2 ? args[2] : System.getProperty("lowcode.token", "lowcode-local-token");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LowcodeStub::handle);
        server.start();
        System.out.println("LowcodeStub listening on 127.0.0.1:" + server.getAddress().getPort() + " folder " + folder);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        byte[] reply = new byte[0];
        try {
            String[] parts = path.split("/");
            if (!"GET".equals(ex.getRequestMethod())) {
                status = 405;
            } else if (parts.length < 2 || !"getValuelist".equals(parts[parts.length - 1])) {
                status = 404;
            } else if (!token.equals(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"))) {
                status = 401;
                reply = "{\"error\":\"invalid token\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                Path list = folder.resolve(parts[parts.length - 2] + ".json").normalize();
                if (list.startsWith(folder) && Files.isRegularFile(list)) {
                    status = 200;
                    reply = Files.readAllBytes(list);
                } else {
                    status = 404;
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (reply.length > 0) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
        System.out.flush();
    }
}
