// Stand-in for the remote import service that the importer posts to; no part of the program.
// Stores uploads as STORE_DIR/<service>/<name> and removes them on delete, on 127.0.0.1 only:
//     java stubs/import-server/ImportServer.java PORT STORE_DIR [TOKEN]
package importserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ImportServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Import server on http://127.0.0.1:" + server.getAddress().getPort() + ", store " + args[1]);
    }

    /**
     * Starts the server on the given port (0 for a free one); a null token accepts every request.
     */
    public static HttpServer start(int port, Path store, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/import/", exchange -> answer(exchange, store, token));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path store, String token) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                           keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        // "/import/<service>/<action>", action empty for an upload
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        String filename = parameters.get("filename");

        int status;
        String reply;
        if (token != null && !hashOfTheDay(token).equals(parameters.get("token"))) {
            status = 403;
            reply = failure("Invalid token.");
        } else if (path.length != 4 || filename == null || !Arrays.asList("", "delete").contains(path[3])) {
            status = 400;
            reply = failure("Expected /import/<service>/ or /import/<service>/delete with a filename.");
        } else {
            String service = path[2];
            String name = filename.substring(filename.lastIndexOf('/') + 1);
            Path file = store.resolve(service).resolve(name);
            if (path[3].isEmpty()) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                boolean replaced = Files.exists(file) && !Arrays.equals(Files.readAllBytes(file), body);
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                status = 200;
                reply = "{\"success\":true,\"warn\":" + replaced + ",\"message\":" + quote(
                        "Stored " + name + " (" + body.length + " bytes) in " + service
                        + (replaced ? ", replacing a file of other content." : "."))
                        + "}";
            } else if (Files.deleteIfExists(file)) {
                status = 200;
                reply = "{\"success\":true,\"message\":" + quote("Deleted " + name + " from " + service + ".") + "}";
            } else {
                status = 404;
                reply = failure("No file " + name + " is stored in " + service + ".");
            }
        }

        parameters.computeIfPresent("token", (key, value) -> "***");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                           + parameters + " -> " + status + " " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The lowercase hex MD5 of the token followed by the number of whole UTC days since 1970-01-01.
     */
    private static String hashOfTheDay(String token) {
        try {
            String day = String.valueOf(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()));
            byte[] hash = MessageDigest.getInstance("MD5").digest((token + day).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
