/*
 * Looks up a finished call's cost in Telnyx detail records and stores it as a call cost record.
 * fetchAndSaveCallCost checks the API key, queries records filtered by call session id and reads
 * cost, duration, start and end time from the first record. It then hands these strings to
 * saveCallCost. saveCallCost parses each field on its own, so one bad field leaves only that field
 * unset. It then saves the record with TenantContext pointed at "saas_db" and clears the context
 * afterwards. Neither method throws; every failure ends in a log line.
 */
package com.calriria.voip.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.CallCostRecord;
import com.calriria.tenant.service.CallCostTrackingService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service to fetch call cost from Telnyx API after call ends
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TelnyxCostService {

    /**
     * The empty default means an unset property reaches the early return in fetchAndSaveCallCost
     * instead of failing at startup.
     */
    @Value("${telnyx.api.key:}")
    private String telnyxApiKey;

    @Value("${telnyx.api.base-url:https://api.telnyx.com}")
    private String telnyxBaseUrl;

    private final CallCostTrackingService callCostTrackingService;
    private final ObjectMapper objectMapper;
    /**
     * Uses the default error handler, so 4xx and 5xx responses throw and are caught in
     * fetchAndSaveCallCost rather than reaching its non-2xx branch.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Fetch call cost from Telnyx and save to database
     */
    public void fetchAndSaveCallCost(String callSessionId, String fromNumber, String toNumber, String tenantSchemaName) {
        log.info("🚀 [TelnyxCostService] fetchAndSaveCallCost() CALLED - SessionId: {}, From: {}, To: {}, Tenant: {}",
                callSessionId, fromNumber, toNumber, tenantSchemaName);

        if (telnyxApiKey == null || telnyxApiKey.isEmpty()) {
            log.error("❌ [TelnyxCostService] Telnyx API Key not configured - CANNOT fetch call cost!");
            log.error("❌ [TelnyxCostService] Please set telnyx.api.key in application properties");
            return;
        }

        log.info("✅ [TelnyxCostService] Telnyx API Key configured");

        try {
            // Fetch call details from Telnyx Detail Records API
            String url = String.format(
                    "%s/v2/detail_records?filter[call_session_id]=%s",
                    telnyxBaseUrl, callSessionId);

            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", "Bearer " + telnyxApiKey);
            headers.set("Accept", "application/json");

            HttpEntity<String> entity = new HttpEntity<>(headers);

            log.info("🔍 [TelnyxCostService] Calling Telnyx Detail Records API: {}", url);
            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.GET, entity, String.class);

            log.info("📡 [TelnyxCostService] Telnyx API response status: {}", response.getStatusCode());

            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("📄 [TelnyxCostService] Telnyx API response body: {}", response.getBody());

                JsonNode root = objectMapper.readTree(response.getBody());
                JsonNode data = root.get("data");

                // Only the first record is used; a missing, non-array or empty "data" logs a
                // warning and saves nothing.
                if (data != null && data.isArray() && data.size() > 0) {
                    JsonNode record = data.get(0);

                    // asText turns numeric JSON into its text form, for example -0.0125 becomes
                    // "-0.0125", which saveCallCost parses again.
                    String cost = record.has("cost") ? record.get("cost").asText() : null;
                    String duration = record.has("duration") ? record.get("duration").asText() : null;
                    String startTime = record.has("start_time") ? record.get("start_time").asText() : null;
                    String endTime = record.has("end_time") ? record.get("end_time").asText() : null;

                    log.info("💰 [TelnyxCostService] Parsed data - Cost: {} USD, Duration: {}s", cost, duration);

                    // A cost is required before anything is saved; duration and the two timestamps
                    // may be null.
                    if (cost != null && !cost.isEmpty()) {
                        saveCallCost(callSessionId, cost, duration, startTime, endTime, fromNumber, toNumber,
                                tenantSchemaName);
                    } else {
                        log.warn("⚠️ [TelnyxCostService] No cost data available in Telnyx API response");
                    }
                } else {
                    log.warn("⚠️ [TelnyxCostService] No detail records found for call session: {}", callSessionId);
                    log.warn("⚠️ [TelnyxCostService] Call detail records may not be available yet (wait a few minutes after call ends)");
                }
            } else {
                log.error("❌ [TelnyxCostService] Failed to fetch - HTTP Status: {}, Body: {}", 
                        response.getStatusCode(), response.getBody());
            }

        } catch (Exception e) {
            // Network, HTTP-error and JSON failures all end here, so the caller cannot tell a
            // failed fetch from a successful one.
            log.error("❌ [TelnyxCostService] EXCEPTION while fetching call cost for SessionId: {}", callSessionId, e);
            log.error("❌ [TelnyxCostService] Exception message: {}", e.getMessage());
            log.error("❌ [TelnyxCostService] Exception class: {}", e.getClass().getName());
        }
    }

    /**
     * Save call cost to database
     */
    private void saveCallCost(String callSessionId, String costStr, String durationStr, String startTimeStr,
            String endTimeStr, String from, String to, String tenantSchemaName) {
        try {
            log.info("💾 [TelnyxCostService] Calling callCostTrackingService.saveCallCost()...");

            // The Telnyx call session id is stored in the callSid field, and provider "TELNYX"
            // tells these rows apart from other providers' rows.
            CallCostRecord record = new CallCostRecord();
            record.setProvider("TELNYX");
            record.setCallSid(callSessionId);
            record.setFromNumber(from);
            record.setToNumber(to);

            // Parse cost (stored as absolute value)
            if (costStr != null && !costStr.isEmpty()) {
                try {
                    // The sign is dropped, so "-0.0125" is stored as 0.0125. Text that is not a
                    // number leaves cost and currency unset, but the record is still saved.
                    BigDecimal cost = new BigDecimal(costStr).abs(); // Remove negative sign
                    record.setCost(cost);
                    record.setCurrency("USD");
                    log.info("💵 [TelnyxCostService] Cost set: {} USD", cost);
                } catch (NumberFormatException e) {
                    log.error("❌ [TelnyxCostService] Failed to parse cost: {}", costStr, e);
                }
            }

            // Parse duration
            if (durationStr != null && !durationStr.isEmpty()) {
                try {
                    // Only whole numbers parse: "42" gives 42, while "42.5" throws and leaves the
                    // duration null.
                    Integer duration = Integer.parseInt(durationStr);
                    record.setCallDurationSeconds(duration);
                    log.info("⏱️ [TelnyxCostService] Duration set: {} seconds", duration);
                } catch (NumberFormatException e) {
                    log.error("❌ [TelnyxCostService] Failed to parse duration: {}", durationStr, e);
                }
            }

            // Parse start time
            DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
            if (startTimeStr != null && !startTimeStr.isEmpty()) {
                try {
                    // ISO_DATE_TIME accepts an offset or zone, and toLocalDateTime keeps the clock
                    // time in that offset without converting it. A time of 10:00 at +02:00 is
                    // stored as 10:00.
                    LocalDateTime startTime = ZonedDateTime.parse(startTimeStr, formatter).toLocalDateTime();
                    record.setCallStartTime(startTime);
                    log.info("🕐 [TelnyxCostService] Start time set: {}", startTime);
                } catch (Exception e) {
                    // Any parse failure only warns and leaves the field null; the record is still
                    // saved.
                    log.warn("⚠️ [TelnyxCostService] Failed to parse start time: {}", startTimeStr);
                }
            }

            // Parse end time
            if (endTimeStr != null && !endTimeStr.isEmpty()) {
                try {
                    LocalDateTime endTime = ZonedDateTime.parse(endTimeStr, formatter).toLocalDateTime();
                    record.setCallEndTime(endTime);
                    log.info("🕑 [TelnyxCostService] End time set: {}", endTime);
                } catch (Exception e) {
                    log.warn("⚠️ [TelnyxCostService] Failed to parse end time: {}", endTimeStr);
                }
            }

            // Always save to ADMIN database (saas_db), not the tenant schema
            log.info("🎯 [TelnyxCostService] Setting TenantContext to saas_db for ADMIN database save");
            // Always switches to "saas_db", whatever tenantSchemaName was passed, so every cost
            // row goes to the admin store.
            TenantContext.setTenantId("saas_db");

            // The finally block clears the context even when the save throws. The thread ends with
            // no tenant set, not with whatever tenant it had before.
            try {
                // Save record (will go to admin database)
                callCostTrackingService.saveCallCost(record);
                log.info("✅ [TelnyxCostService] Telnyx call cost saved to ADMIN database (saas_db)!");
            } finally {
                // Clear context after saving
                TenantContext.clear();
                log.info("🧹 [TelnyxCostService] TenantContext cleared");
            }

        } catch (Exception e) {
            // Save failures are logged and swallowed, like fetch failures, so the caller never
            // sees an exception.
            log.error("❌ [TelnyxCostService] EXCEPTION while saving call cost!", e);
            log.error("❌ [TelnyxCostService] Exception type: {}, Message: {}", 
                    e.getClass().getName(), e.getMessage());
        }
    }
}
