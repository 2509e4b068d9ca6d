/*
 * Stand-in for the statistics and category server behind server_prod_link and server_test_link,
 * which cannot be had here. It listens on this machine:
 *   POST <link>getbundles  {"packages":[...]} -> {"apps":[{"category":...}, ...]} in the order asked,
 *                          each package looked up in stubs/categories.txt ("other" when unknown);
 *   POST <link>events      a JSON array of events (StatisticService) -> kept and printed, 200;
 *                          400 for a body that is not events.
 * Start it with: mvn -q compile exec:java -Dexec.mainClass=com.talbevio.at.server.StandInServer
 */
package com.talbevio.at.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    public static final int PORT = 8765;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final Map<String, String> mCategories = new HashMap<>();
    private final List<JsonNode> mEvents = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    /**
     * categories holds one "package category" pair a line.
     */
    public StandInServer(int port, File categories) throws IOException {
        for (String line : Files.readAllLines(categories.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                mCategories.put(parts[0], parts[1]);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Every event received so far, as parsed JSON.
     */
    public List<JsonNode> getEvents() {
        return mEvents;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String reply = "";
        try {
            JsonNode body = mMapper.readTree(exchange.getRequestBody());
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/getbundles")) {
                ArrayNode apps = mMapper.createArrayNode();
                for (JsonNode packageName : body.path("packages")) {
                    ObjectNode app = apps.addObject();
                    app.put("category", mCategories.getOrDefault(packageName.asText(), "other"));
                }
                ObjectNode result = mMapper.createObjectNode();
                result.set("apps", apps);
                status = 200;
                reply = result.toString();
            } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/events")) {
                status = isEvents(body) ? 200 : 400;
                if (status == 200) {
                    for (JsonNode event : body) {
                        System.out.println("event " + event);
                        mEvents.add(event);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEvents(JsonNode body) {
        if (body == null || !body.isArray()) {
            return false;
        }
        for (JsonNode event : body) {
            if (!event.path("type").isTextual() || !event.path("clientId").isObject()
                    || !event.path("timestamp").canConvertToLong()) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File categories = new File(args.length > 1 ? args[1] : "stubs/categories.txt");
        new StandInServer(port, categories).start();
        System.out.println("StandInServer listening on localhost:" + port);
    }
}
