/*
 * Wraps a Ziwo REST instance for call details, recordings, outbound calls, hangups and SMS. Each
 * public method repeats the same steps. It checks that the API key and instance name are set,
 * builds the base URL from the pattern and authenticates with an "api_key" header. It then reads
 * the response as a raw Map envelope and counts it as success only when "result" is Boolean TRUE.
 * The methods share no state besides the configuration and the RestTemplate. Failures of any kind
 * become null, or false for hangupCall, and are logged rather than thrown.
 */
package com.calriria.voip.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Service for interacting with Ziwo (Aswat) Unified Communications API
 */
@Slf4j
@Service
public class ZiwoApiService {

    /**
     * A plain RestTemplate with the default error handler, so 4xx and 5xx responses throw instead
     * of returning a response.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Together with the instance name below, this must be non-empty, or every public method
     * returns null or false without sending a request.
     */
    @Value("${ziwo.api.key:}")
    private String apiKey;

    @Value("${ziwo.instance.name:}")
    private String instanceName;

    @Value("${ziwo.api.base-url-pattern:https://{instance}-api.aswat.co}")
    private String baseUrlPattern;

    /**
     * Get detailed call information from Ziwo
     * 
     * @param callId The Ziwo call ID
     * @return Call details or null if not available
     */
    public Map<String, Object> getCallDetails(String callId) {
        if (apiKey == null || apiKey.isEmpty() || instanceName == null || instanceName.isEmpty()) {
            log.warn("Ziwo API key or instance name not configured");
            return null;
        }

        try {
            String baseUrl = baseUrlPattern.replace("{instance}", instanceName);
            // The call id is appended to the path as given, with no encoding.
            String url = baseUrl + "/calls/" + callId;

            HttpHeaders headers = new HttpHeaders();
            // Authentication is the "api_key" header; the JSON content type is set even on GETs
            // that send no body.
            headers.set("api_key", apiKey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Void> request = new HttpEntity<>(headers);

            // Reads the body as a raw Map, so the envelope fields hold whatever Jackson produced:
            // Boolean, List, Map, String or number.
            ResponseEntity<Map> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                request,
                Map.class
            );

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                Map<String, Object> body = response.getBody();
                // Only a real Boolean true counts as success; the string "true" or a missing key
                // falls through to the warning. "content" is cast unchecked and may itself be
                // null.
                if (body.containsKey("result") && Boolean.TRUE.equals(body.get("result"))) {
                    return (Map<String, Object>) body.get("content");
                }
            }

            // Reached for a 2xx response with an empty body or with "result" not true; error
            // statuses throw before this point.
            log.warn("Failed to get call details from Ziwo: {}", response.getStatusCode());
            return null;

        } catch (HttpClientErrorException e) {
            // 4xx errors log only the message. 5xx errors are HttpServerErrorException, so they
            // reach the general catch below and log a full stack trace.
            log.error("Error calling Ziwo API for call details: {}", e.getMessage());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error calling Ziwo API", e);
            return null;
        }
    }

    /**
     * Get recording URL for a completed call
     * 
     * @param callId The Ziwo call ID
     * @return Recording URL or null if not available
     */
    @SuppressWarnings("unchecked")
    public String getRecordingUrl(String callId) {
        if (apiKey == null || apiKey.isEmpty() || instanceName == null || instanceName.isEmpty()) {
            log.warn("Ziwo API key or instance name not configured");
            return null;
        }

        try {
            String baseUrl = baseUrlPattern.replace("{instance}", instanceName);
            // Recordings are looked up with a call_id query parameter, also appended without
            // encoding.
            String url = baseUrl + "/recordings?call_id=" + callId;

            HttpHeaders headers = new HttpHeaders();
            headers.set("api_key", apiKey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Void> request = new HttpEntity<>(headers);

            ResponseEntity<Map> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                request,
                Map.class
            );

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                Map<String, Object> body = response.getBody();
                if (body.containsKey("result") && Boolean.TRUE.equals(body.get("result"))) {
                    Object content = body.get("content");
                    // "content" must be a list; only the first recording's "url" is returned. A
                    // non-list, or an empty list, leads to the warning below.
                    if (content instanceof List) {
                        List<Map<String, Object>> recordings = (List<Map<String, Object>>) content;
                        if (!recordings.isEmpty()) {
                            // A "url" that is not a String throws ClassCastException, which the
                            // catch below turns into null.
                            return (String) recordings.get(0).get("url");
                        }
                    }
                }
            }

            // The same warning is logged whether the call has no recording or the envelope was not
            // successful.
            log.warn("No recording found for call: {}", callId);
            return null;

        } catch (Exception e) {
            log.error("Error getting recording URL from Ziwo", e);
            return null;
        }
    }

    /**
     * Initiate an outbound call via Ziwo
     * 
     * @param from The caller ID (number to appear as caller)
     * @param to The destination number
     * @param aiAgentId Optional AI agent ID to handle the call
     * @return Call details or null if failed
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> makeOutboundCall(String from, String to, String aiAgentId) {
        if (apiKey == null || apiKey.isEmpty() || instanceName == null || instanceName.isEmpty()) {
            log.warn("Ziwo API key or instance name not configured");
            return null;
        }

        try {
            String baseUrl = baseUrlPattern.replace("{instance}", instanceName);
            String url = baseUrl + "/calls";

            HttpHeaders headers = new HttpHeaders();
            headers.set("api_key", apiKey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("from", from);
            requestBody.put("to", to);
            // ai_agent_id is left out of the request body entirely when null or empty, instead of
            // being sent as null.
            if (aiAgentId != null && !aiAgentId.isEmpty()) {
                requestBody.put("ai_agent_id", aiAgentId);
            }

            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);

            ResponseEntity<Map> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                request,
                Map.class
            );

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                Map<String, Object> body = response.getBody();
                if (body.containsKey("result") && Boolean.TRUE.equals(body.get("result"))) {
                    // On success, returns the envelope's "content" as the call details.
                    return (Map<String, Object>) body.get("content");
                }
            }

            // Like the other methods, a non-true result and an empty body both end in null.
            log.warn("Failed to make outbound call via Ziwo: {}", response.getStatusCode());
            return null;

        } catch (Exception e) {
            log.error("Error making outbound call via Ziwo", e);
            return null;
        }
    }

    /**
     * Hangup/End an active call
     * 
     * @param callId The Ziwo call ID
     * @return true if successful
     */
    public boolean hangupCall(String callId) {
        if (apiKey == null || apiKey.isEmpty() || instanceName == null || instanceName.isEmpty()) {
            log.warn("Ziwo API key or instance name not configured");
            return false;
        }

        try {
            String baseUrl = baseUrlPattern.replace("{instance}", instanceName);
            // The hangup is a body-less POST to the call's hangup sub-path.
            String url = baseUrl + "/calls/" + callId + "/hangup";

            HttpHeaders headers = new HttpHeaders();
            headers.set("api_key", apiKey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Void> request = new HttpEntity<>(headers);

            ResponseEntity<Map> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                request,
                Map.class
            );

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                Map<String, Object> body = response.getBody();
                // Returns true only when "result" is Boolean TRUE; an empty body or any other
                // result gives false.
                return body.containsKey("result") && Boolean.TRUE.equals(body.get("result"));
            }

            return false;

        } catch (Exception e) {
            // Network errors and HTTP error statuses also give false, so callers cannot tell a
            // rejected hangup from a failed request.
            log.error("Error hanging up call via Ziwo", e);
            return false;
        }
    }

    /**
     * Send SMS via Ziwo
     * 
     * @param from Source number
     * @param to Destination number
     * @param message SMS message content
     * @return SMS details or null if failed
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> sendSms(String from, String to, String message) {
        if (apiKey == null || apiKey.isEmpty() || instanceName == null || instanceName.isEmpty()) {
            log.warn("Ziwo API key or instance name not configured");
            return null;
        }

        try {
            String baseUrl = baseUrlPattern.replace("{instance}", instanceName);
            String url = baseUrl + "/sms";

            HttpHeaders headers = new HttpHeaders();
            headers.set("api_key", apiKey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("from", from);
            requestBody.put("to", to);
            // Null values stay in the map, and Jackson by default serialises them as JSON null.
            requestBody.put("message", message);

            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);

            ResponseEntity<Map> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                request,
                Map.class
            );

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                Map<String, Object> body = response.getBody();
                if (body.containsKey("result") && Boolean.TRUE.equals(body.get("result"))) {
                    // Returns the envelope's "content" as the SMS details; a failed or non-true
                    // response gives null instead.
                    return (Map<String, Object>) body.get("content");
                }
            }

            log.warn("Failed to send SMS via Ziwo: {}", response.getStatusCode());
            return null;

        } catch (Exception e) {
            // Any exception, including 4xx and 5xx errors from the default RestTemplate, ends as
            // null with a logged stack trace.
            log.error("Error sending SMS via Ziwo", e);
            return null;
        }
    }
}
