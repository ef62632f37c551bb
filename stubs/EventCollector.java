/*
 * Stand-in for the event endpoint, which cannot be had here: a small collector on the JDK's HTTP
 * server, listening on this machine. It keeps and prints each JSON array POSTed to /events and
 * answers 200, and 400 to anything else. Run it on its own: java stubs/EventCollector.java 8765
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventCollector {

    /** The bodies accepted so far. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EventCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/events", this::collect);
        server.start();
    }

    private void collect(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        boolean accepted = exchange.getRequestMethod().equals("POST") && body.startsWith("[") && body.endsWith("]");
        if (accepted) {
            received.add(body);
            System.out.println("collector received: " + body);
        }
        exchange.sendResponseHeaders(accepted ? 200 : 400, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new EventCollector(Integer.parseInt(args[0]));
        System.out.println("collecting events on port " + args[0]);
    }
}
