/*
 * Has two entry points and one save path. fetchAndSaveCallCost reads the call from the REST API,
 * and saveCallCostFromWebhook takes values from a status callback. Both pass strings to saveCost,
 * which resolves the tenant schema from the called number, builds the record and saves it with
 * TenantContext set only for that save.
 */
package com.calriria.voip.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calriria.admin.service.PhoneNumberService;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.CallCostRecord;
import com.calriria.tenant.service.CallCostTrackingService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Records a Twilio call's cost in the schema of the tenant that owns the called number, from
 * Twilio's Calls API or from the status callback's own price.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TwilioCostService {

    private final CallCostTrackingService callCostTrackingService;
    private final PhoneNumberService phoneNumberService;
    private final TwilioRestClient twilioRestClient;

    /**
     * Throws when Twilio does not answer with a price, so the caller can fall back to the webhook.
     */
    public void fetchAndSaveCallCost(String callSid, String from, String to) {
        log.info("🔍 [TwilioCostService] Fetching Twilio call resource: {}", callSid);
        // A GET on the Calls resource. HTTP errors propagate from RestTemplate as exceptions, just
        // as a missing price does.
        JsonNode call = twilioRestClient.exchange(HttpMethod.GET, "Calls/" + callSid + ".json", null, JsonNode.class);
        String price = text(call, "price");
        if (price == null) {
            throw new IllegalStateException("Twilio has no price yet for call " + callSid);
        }

        // Duration stays text here; saveCost parses it, so a non-numeric value throws
        // NumberFormatException there.
        String duration = text(call, "duration");
        saveCost(callSid, price, text(call, "price_unit"), duration, parseTime(text(call, "start_time")),
                parseTime(text(call, "end_time")), from, to, "TWILIO_API");
    }

    public void saveCallCostFromWebhook(String callSid, String price, String priceUnit, String duration,
                                        String timestamp, String from, String to) {
        LocalDateTime endTime = parseTime(timestamp);
        // The start time is the end time minus the duration in seconds: an end of 10:01:30 with
        // duration "90" gives 10:00:00. A missing timestamp or duration leaves the start null.
        LocalDateTime startTime = endTime != null && duration != null
                ? endTime.minusSeconds(Long.parseLong(duration)) : null;
        saveCost(callSid, price, priceUnit, duration, startTime, endTime, from, to, "WEBHOOK");
    }

    private void saveCost(String callSid, String price, String priceUnit, String duration, LocalDateTime startTime,
                          LocalDateTime endTime, String from, String to, String source) {
        // The tenant is resolved before anything is built or saved, so an unknown called number
        // throws and no record is written.
        String schemaName = phoneNumberService.getSchemaNameByPhoneNumber(to)
                .orElseThrow(() -> new IllegalStateException("No tenant owns phone number " + to));

        CallCostRecord record = new CallCostRecord();
        record.setCallSid(callSid);
        record.setProvider("TWILIO");
        record.setFromNumber(from);
        record.setToNumber(to);
        // Twilio writes prices as negative amounts
        record.setCost(new BigDecimal(price).abs());
        record.setCurrency(priceUnit);
        // A non-numeric duration throws NumberFormatException here, and in the webhook path
        // already at parseLong.
        record.setCallDurationSeconds(duration != null ? Integer.parseInt(duration) : null);
        record.setCallStartTime(startTime);
        record.setCallEndTime(endTime);
        Map<String, Object> details = new HashMap<>();
        // The details keep where the price came from and the raw signed price, while cost holds
        // its absolute value: price "-0.0085" stores cost 0.0085.
        details.put("source", source);
        details.put("price", price);
        record.setCostDetails(details);

        // TenantContext is set only around the save and cleared in finally, so the schema does not
        // carry over to later work on this thread, even when the save throws.
        TenantContext.setTenantId(schemaName);
        try {
            callCostTrackingService.saveCallCost(record);
            log.info("✅ [TwilioCostService] Cost of {} saved in {} ({})", callSid, schemaName, source);
        } finally {
            TenantContext.clear();
        }
    }

    private static String text(JsonNode node, String field) {
        // An absent field and a JSON null both give null.
        return node != null && node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    /**
     * Twilio writes times as RFC 1123 ("Tue, 15 Dec 2026 10:00:00 +0000"); the offset is dropped.
     */
    private static LocalDateTime parseTime(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Text that is not in RFC 1123 form throws DateTimeParseException.
        return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toLocalDateTime();
    }
}
