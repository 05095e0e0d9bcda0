/*
 * Serves Twilio-shaped Messages and Calls responses from memory, after checking basic auth and
 * that the path names the same account.
 */
package com.calriria.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twilio's REST API (Messages and Calls resources) for local runs and tests: checks
 * the account's basic auth, keeps the messages it is sent and answers the calls it was given.
 */
public class TwilioStub extends HttpStub {

    private static final Pattern MESSAGES = Pattern.compile("/2010-04-01/Accounts/([^/]+)/Messages\\.json");
    private static final Pattern CALL = Pattern.compile("/2010-04-01/Accounts/([^/]+)/Calls/([^/]+)\\.json");

    private final String accountSid;
    private final String authToken;
    private final Map<String, Map<String, Object>> calls = new ConcurrentHashMap<>();
    private final List<Map<String, String>> messages = new ArrayList<>();

    /**
     * @param callsFile JSON array of call resources (sid, price, price_unit, duration, start_time,
     *                  end_time), or null
     */
    public TwilioStub(int port, String accountSid, String authToken, String callsFile) throws IOException {
        super(port);
        this.accountSid = accountSid;
        this.authToken = authToken;
        readRecords(callsFile).forEach(this::addCall);
    }

    public void addCall(Map<String, Object> call) {
        calls.put((String) call.get("sid"), call);
    }

    public synchronized List<Map<String, String>> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    protected void handle(HttpExchange exchange, String method, String path) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((accountSid + ":" + authToken).getBytes(StandardCharsets.UTF_8));
        Matcher message = MESSAGES.matcher(path);
        Matcher call = CALL.matcher(path);
        String pathAccount = message.matches() ? message.group(1) : call.matches() ? call.group(1) : null;
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !accountSid.equals(pathAccount)) {
            send(exchange, 401, Map.of("code", 20003, "message", "Authenticate"));
        } else if (message.matches() && "POST".equals(method)) {
            // Twilio rejects a message that lacks To or a body or media with a 400 error, but this
            // stub takes any form without checking it.
            Map<String, String> form = form(body(exchange));
            form.put("sid", "SM" + UUID.randomUUID().toString().replace("-", ""));
            form.put("status", "queued");
            synchronized (this) {
                messages.add(form);
            }
            send(exchange, 201, Map.of("sid", form.get("sid"), "status", "queued",
                    "to", form.get("To"), "from", form.get("From"), "body", form.get("Body")));
        } else if (call.matches() && "GET".equals(method) && calls.containsKey(call.group(2))) {
            send(exchange, 200, calls.get(call.group(2)));
        } else {
            send(exchange, 404, Map.of("code", 20404, "message", "The requested resource was not found"));
        }
    }
}
