package com.calriria.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the REST stand-ins: a JDK HttpServer on 127.0.0.1 answering JSON.
 */
public abstract class HttpStub {

    protected static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private int requestCount;

    protected HttpStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            synchronized (this) {
                requestCount++;
            }
            try (exchange) {
                handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            } catch (Exception e) {
                // Any exception from a handler becomes a 500 with a bare error field, whereas the
                // real services answer bad requests with their own 4xx codes and error bodies.
                send(exchange, 500, Map.of("error", String.valueOf(e.getMessage())));
            }
        });
        server.start();
    }

    protected abstract void handle(HttpExchange exchange, String method, String path) throws IOException;

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized int requestCount() {
        return requestCount;
    }

    public void stop() {
        server.stop(0);
    }

    protected static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    protected static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Decodes an application/x-www-form-urlencoded body or a query string.
     */
    protected static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /**
     * Reads a JSON array of objects from a file; no file gives an empty list.
     */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> readRecords(String file) throws IOException {
        return file == null ? new ArrayList<>() : JSON.readValue(new File(file), List.class);
    }
}
