/*
 * Maps a nested Telnyx call event onto an unsaved InboundCallData, filling only the session id,
 * numbers, direction and state, and setting the provider and start time itself.
 */
package com.calriria.voip.extractor;

import com.calriria.tenant.entity.InboundCallData;

import java.time.LocalDateTime;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Builds InboundCallData from a Telnyx call event ({"data": {"payload": {...}}}).
 */
@Component
public class TelnyxCallDataExtractor {

    /**
     * The unchecked casts assume data and payload are maps and the fields are strings. A value of
     * another type throws ClassCastException, and a missing data or payload object throws
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public InboundCallData extractFromTelnyxRequest(Map<String, Object> payload) {
        Map<String, Object> data = (Map<String, Object>) payload.get("data");
        Map<String, Object> callPayload = (Map<String, Object>) data.get("payload");
        return InboundCallData.builder()
                .callSid((String) callPayload.get("call_session_id"))
                .fromNumber((String) callPayload.get("from"))
                .toNumber((String) callPayload.get("to"))
                .direction((String) callPayload.get("direction"))
                .callStatus((String) callPayload.get("state"))
                .provider("TELNYX")
                .startTime(LocalDateTime.now())
                .build();
    }
}
