/*
 * Stand-in for the app's cloud servers: one small HTTP server on 127.0.0.1 that does their work,
 * written from the app's own request and response classes. It answers the address service
 * (addr/1.0/query) with its own address plus "<sid>/" for every server id, so each server of the
 * app has its own path below it: a request to "<address><sid>/<path>" reaches the handler that
 * the service classes routed for that sid and path. Data is kept in memory per user; the user is
 * the one whose ticket (lpsust, see the account stand-in) the request carries.
 */
package host.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class CloudServer {

    /** What a service does with a request routed to it. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final boolean needsTicket;
        final Handler handler;

        Route(boolean needsTicket, Handler handler) {
            this.needsTicket = needsTicket;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final String address;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address-service root, "http://127.0.0.1:<port>/". */
    public String getAddress() {
        return address;
    }

    /** The address a server id resolves to. */
    public String addressOf(String sid) {
        return address + sid + "/";
    }

    /**
     * Serves path below the server id; a prefix ending with "*" serves every path that starts with
     * it. With needsTicket a request without a valid ticket is answered 401.
     */
    public void route(String sid, String path, boolean needsTicket, Handler handler) {
        routes.put(sid + "/" + path, new Route(needsTicket, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            response = handle(request);
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        byte[] body = response.body;
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    private Response handle(Request request) throws Exception {
        String path = request.path;
        if (path.equals("addr/1.0/query")) {
            String sid = request.param("sid");
            return Response.xml("<Services><SID>" + sid + "</SID><Address>" + addressOf(sid)
                    + "</Address></Services>");
        }
        int slash = path.indexOf('/');
        if (slash < 0) {
            return Response.status(404, "no such server");
        }
        request.sid = path.substring(0, slash);
        request.bizPath = path.substring(slash + 1);
        Route route = routes.get(path);
        if (route == null) {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String key = e.getKey();
                if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))) {
                    route = e.getValue();
                    break;
                }
            }
        }
        if (route == null) {
            return Response.status(404, "no such path: " + path);
        }
        if (route.needsTicket && request.user() == null) {
            return Response.status(401, "ticket required");
        }
        return route.handler.handle(request);
    }

    /** The user whose data a ticket gives access to, or null for anything else. */
    public static String userOfTicket(String st) {
        if (st == null || !st.startsWith("ST-")) {
            return null;
        }
        int end = st.lastIndexOf('-');
        String hex = st.substring(3, end);
        if (end <= 3 || hex.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A request as the handlers see it. */
    public static class Request {
        public final String method;
        /** The path without the leading "/" and with repeated slashes collapsed. */
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public final Map<String, List<String>> headers;
        public final byte[] body;
        /** The server id and the path below it. */
        public String sid;
        public String bizPath;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            headers = new HashMap<String, List<String>>(exchange.getRequestHeaders());
            body = readAll(exchange.getRequestBody());
        }

        public String param(String name) {
            return query.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty()) {
                    return h.getValue().get(0);
                }
            }
            return null;
        }

        public String user() {
            return userOfTicket(param("lpsust"));
        }

        /** The body, unzipped when it was sent gzip-compressed. */
        public byte[] content() throws IOException {
            if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                return readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            return body;
        }

        public String text() throws IOException {
            return new String(content(), StandardCharsets.UTF_8);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text());
        }
    }

    /** What a handler answers. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(Object json) {
            return new Response(200, "application/json; charset=UTF-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response xml(String xml) {
            return new Response(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(String text) {
            return new Response(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(byte[] data) {
            return new Response(200, "application/octet-stream", data);
        }

        public static Response status(int status, String message) {
            return new Response(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
