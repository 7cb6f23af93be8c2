// Stand-in for the VPN servers API (GET {servers_base_url}get_example_servers.php?vpn=exampleappsvpnservers,
// whose real server can't be had): serves stubs/servers/servers.json on 127.0.0.1 only.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ServersStub {
    static final String PATH = "/get_example_servers.php";
    static final String QUERY = "vpn=exampleappsvpnservers";
    private static HttpServer server;

    private ServersStub() {
    }

    /** Starts serving on 127.0.0.1 at the port (0: any free port). */
    public static synchronized HttpServer start(int port) throws IOException {
        HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        started.createContext("/", ServersStub::handle);
        started.start();
        server = started;
        return started;
    }

    /** "http://127.0.0.1:<port>/" of the server last started. */
    public static synchronized String baseUrl() {
        if (server == null) throw new IllegalStateException("ServersStub is not started");
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"status\":false,\"message\":\"method not allowed\"}".getBytes("UTF-8"));
            } else if (!PATH.equals(exchange.getRequestURI().getPath())
                    || !QUERY.equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 404, "{\"status\":false,\"message\":\"not found\"}".getBytes("UTF-8"));
            } else {
                send(exchange, 200, readServers());
            }
        } finally {
            exchange.close();
        }
    }

    /** The data file, from the project's stubs/servers/ (run from the project root), else from the class path. */
    private static byte[] readServers() throws IOException {
        File file = new File(System.getProperty("user.dir"), "stubs/servers/servers.json");
        if (file.isFile()) return Files.readAllBytes(file.toPath());
        try (InputStream in = ServersStub.class.getResourceAsStream("servers.json")) {
            if (in == null) throw new IOException("servers.json not found");
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
