/*
 * Stand-in for VK's API server (https://api.vk.com/method/NAME), part of VK's sign-in service, which is
 * not here. A small HTTP server on loopback answers each method with {"response": {...}} holding the
 * parameters that the call sent. start() also sends the VK SDK's https://api.vk.com requests to it
 * through a URLStreamHandlerFactory (settable once a JVM), since VKRequest is https and a proxy setting
 * does not reach it. Any other https host is refused, so nothing leaves this machine.
 */
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class VkApiServer {
    private static final String API_HOST = "api.vk.com";
    private static HttpServer server;
    private static volatile int port;
    private static boolean redirecting;

    private VkApiServer() {}

    public static synchronized void start() throws IOException {
        if (!redirecting) {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? new ToLoopback() : null;
                }
            });
            redirecting = true;
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/method/", VkApiServer::answer);
            server.start();
            port = server.getAddress().getPort();
        }
    }

    /** Requests keep going to the stopped port, so they fail as they would with the server down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        if (body.size() > 0) {
            form = body.toString("UTF-8");
        }
        byte[] reply;
        try {
            JSONObject params = new JSONObject();
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            }
            reply = new JSONObject().put("response", params).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static final class ToLoopback extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!API_HOST.equals(url.getHost())) {
                throw new IOException("Only " + API_HOST + " is served here, by its loopback stand-in: " + url);
            }
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
        }
    }
}
