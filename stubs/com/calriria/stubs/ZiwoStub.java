/*
 * Keeps created calls and sent SMS in memory behind an api_key header check. A call is marked
 * ended and given a recording when it is hung up.
 */
package com.calriria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Ziwo's REST API (calls, hangup, recordings, sms) for local runs and tests: checks
 * the api_key header and keeps the calls and messages it is sent.
 */
public class ZiwoStub extends HttpStub {

    private final String apiKey;
    private final Map<String, Map<String, Object>> calls = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> recordings = new ConcurrentHashMap<>();

    public ZiwoStub(int port, String apiKey) throws IOException {
        super(port);
        this.apiKey = apiKey;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("api_key"))) {
            send(exchange, 401, Map.of("result", false, "error", "Invalid api_key"));
            return;
        }
        String[] parts = path.substring(1).split("/");
        if ("POST".equals(method) && ("calls".equals(path.substring(1)) || "sms".equals(path.substring(1)))) {
            Map<String, Object> created = new HashMap<>(JSON.readValue(body(exchange), Map.class));
            created.put("id", UUID.randomUUID().toString());
            created.put("status", parts[0].equals("calls") ? "ringing" : "sent");
            if (parts[0].equals("calls")) {
                calls.put((String) created.get("id"), created);
            }
            send(exchange, 200, Map.of("result", true, "content", created));
        } else if (parts[0].equals("calls") && parts.length >= 2 && calls.containsKey(parts[1])) {
            Map<String, Object> call = calls.get(parts[1]);
            if (parts.length == 3 && "hangup".equals(parts[2]) && "POST".equals(method)) {
                call.put("status", "ended");
                String recordingId = UUID.randomUUID().toString();
                recordings.put(parts[1], Map.of("id", recordingId, "call_id", parts[1],
                        "url", baseUrl() + "/recordings/" + recordingId + ".mp3"));
            }
            send(exchange, 200, Map.of("result", true, "content", call));
        } else if ("GET".equals(method) && "/recordings".equals(path)) {
            Map<String, Object> recording = recordings.get(form(exchange.getRequestURI().getRawQuery()).get("call_id"));
            send(exchange, 200, Map.of("result", true, "content", recording == null ? List.of() : List.of(recording)));
        } else {
            send(exchange, 404, Map.of("result", false));
        }
    }
}
