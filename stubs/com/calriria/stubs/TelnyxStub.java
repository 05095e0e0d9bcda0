/*
 * Answers detail-record queries from an in-memory list, behind a Bearer key check.
 */
package com.calriria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Telnyx's REST API (detail_records) for local runs and tests: checks the Bearer API
 * key and answers the detail records it was given for a call session.
 */
public class TelnyxStub extends HttpStub {

    private final String apiKey;
    private final List<Map<String, Object>> records = new CopyOnWriteArrayList<>();

    /**
     * @param recordsFile JSON array of detail records (call_session_id, cost, duration,
     *                    start_time, end_time), or null
     */
    public TelnyxStub(int port, String apiKey, String recordsFile) throws IOException {
        super(port);
        this.apiKey = apiKey;
        records.addAll(readRecords(recordsFile));
    }

    public void addRecord(Map<String, Object> record) {
        records.add(record);
    }

    @Override
    protected void handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("errors", List.of(Map.of("title", "Authentication failed"))));
        } else if ("GET".equals(method) && "/v2/detail_records".equals(path)) {
            // Only filter[call_session_id] is read, and any other query parameter is ignored.
            String sessionId = form(exchange.getRequestURI().getRawQuery()).get("filter[call_session_id]");
            send(exchange, 200, Map.of("data", records.stream()
                    .filter(record -> record.get("call_session_id").equals(sessionId)).toList()));
        } else {
            send(exchange, 404, Map.of("errors", List.of(Map.of("title", "Not found"))));
        }
    }
}
