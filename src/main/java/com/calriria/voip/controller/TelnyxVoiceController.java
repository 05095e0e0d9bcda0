/*
 * Receives Telnyx call webhooks under the same base path as the call-end controller. Only
 * incoming-call does real work, and only for "call.initiated" events with direction "incoming".
 * For those it resolves the called number to a TELNYX tenant's schema and, with TenantContext set
 * to that schema, saves InboundCallData built from the full payload; the context is cleared in a
 * finally block. It then returns a JSON acknowledgement carrying the call_control_id and does not
 * answer the call. The other webhook endpoints only log, and health returns a fixed string.
 */
package com.calriria.voip.controller;

import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.Provider;
import com.calriria.tenant.entity.InboundCallData;
import com.calriria.tenant.service.InboundCallService;
import com.calriria.voip.extractor.TelnyxCallDataExtractor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/voip/telnyx")
@RequiredArgsConstructor
@Slf4j
public class TelnyxVoiceController {
    
    /**
     * The extractor turns the raw webhook map into InboundCallData, which InboundCallService
     * persists under whatever tenant context is current.
     */
    private final TelnyxCallDataExtractor callDataExtractor;
    private final InboundCallService inboundCallService;
    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;
    /**
     * Webhook Telnyx pour les événements d'appels
     */
    @PostMapping(value = "/incoming-call", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> handleIncomingCall(
            HttpServletRequest request,
            @RequestBody Map<String, Object> payload) {
        
        log.info("=== TELNYX WEBHOOK RECEIVED ===");
        
        // Extraire les informations de Telnyx
        Map<String, Object> eventData = (Map<String, Object>) payload.get("data");
        // The event type comes from the outer "data" map; the call fields are read from the nested
        // "payload" map only after this filter passes.
        String eventType = (String) eventData.get("event_type");
        
        log.info("📞 Event Type: {}", eventType);
        
        // Events other than call initiation are acknowledged with status "ignored" and the event
        // type echoed back.
        if (!"call.initiated".equals(eventType)) {
            log.info("⏭️ Ignoring event type: {}", eventType);
            return Map.of("status", "ignored", "event_type", eventType);
        }
        
        Map<String, Object> callPayload = (Map<String, Object>) eventData.get("payload");
        String fromNumber = (String) callPayload.get("from");
        String toNumber = (String) callPayload.get("to");
        String callControlId = (String) callPayload.get("call_control_id");
        String callSessionId = (String) callPayload.get("call_session_id");
        String direction = (String) callPayload.get("direction");
        
        log.info("📞 Direction: {}, From: {}, To: {}", direction, fromNumber, toNumber);
        log.info("🆔 Call Control ID: {}, Session ID: {}", callControlId, callSessionId);
        
        // Only incoming calls continue; any other direction value is echoed back as ignored.
        if (!"incoming".equals(direction)) {
            log.info("⏭️ Ignoring non-incoming call");
            return Map.of("status", "ignored", "direction", direction);
        }
        
        // Identifier le tenant via le numéro de téléphone
        String schemaName = null;
        String tenantId = null;
        
        // With no "to" number the lookup is skipped, schemaName stays null, nothing is saved, and
        // the call is still acknowledged as "received".
        if (toNumber != null) {
            try {
                Optional<PhoneNumber> phoneOpt = phoneNumberRepository.findByPhoneNumber(toNumber);
                
                
                // The number must exist and belong to TELNYX; if its tenant row is missing,
                // schemaName stays null and the save below is skipped.
                if (phoneOpt.isPresent() && phoneOpt.get().getProvider() == Provider.TELNYX) {
                    tenantId = phoneOpt.get().getTenantId();
                    log.info("📞 Identified Tenant ID: {} for Telnyx number: {}", tenantId, toNumber);
                    
                    Optional<Tenant> tenant = tenantRepository.findByTenantId(tenantId);
                    if (tenant.isPresent()) {
                        schemaName = tenant.get().getSchemaName();
                        log.info("📊 Using schema: {} for tenant: {}", schemaName, tenantId);
                    }
                } else {
                    log.warn("⚠️ No Telnyx tenant found for phone number: {}", toNumber);
                }
            } catch (Exception e) {
                log.error("Error looking up tenant", e);
                // Rethrown after logging, so a lookup failure ends the request with an exception
                // instead of the acknowledgement body.
                throw e;
            }
        }
        
        // Sauvegarder les données de l'appel
        if (schemaName != null && callSessionId != null) {
            // The save runs only when both a schema and a session id are known, and the context is
            // set first so saveCallData runs under the tenant's schema.
            TenantContext.setTenantId(schemaName);
            try {
                // The extractor gets the whole webhook map, not the already unwrapped call
                // payload.
                InboundCallData callData = callDataExtractor.extractFromTelnyxRequest(payload);
                inboundCallService.saveCallData(callData);
                log.info("✅ Telnyx call data saved to tenant schema: {}", schemaName);
            } catch (Exception e) {
                log.error("Error saving Telnyx call data", e);
                // The exception still propagates, but the finally block clears the tenant context
                // first.
                throw e;
            } finally {
                TenantContext.clear();
            }
        }
        
        // These warnings are logged for every incoming call that passes the filters, whether or
        // not call data was saved.
        log.warn("⚠️ TELNYX CONFIGURATION REQUIRED:");
        log.warn("   To answer calls and start AI, you need to:");
        log.warn("   1. Use Telnyx Call Control API (not webhook responses)");
        log.warn("   2. Configure TeXML Application in Telnyx Portal");
        log.warn("   3. OR use Telnyx SDK to answer call programmatically");
        log.warn("   Call Control ID: {}", callControlId);
        
        // Return simple acknowledgment
        return Map.of(
            "status", "received", 
            "call_control_id", callControlId,
            "message", "Use Telnyx Call Control API or TeXML to handle this call"
        );
    }
    
    /**
     * Webhook pour call.initiated - déclenché lors de l'initiation d'un appel
     */
    @PostMapping(value = "/call-initiated", produces = MediaType.APPLICATION_JSON_VALUE)
    public void handleCallInitiated(@RequestBody Map<String, Object> payload) {
        // Only logs; the void return sends no response body.
        log.info("📞 Telnyx call initiated event received");
    }
    
    /**
     * Webhook pour call.answered - déclenché quand l'appel est répondu
     */
    @PostMapping(value = "/call-answered", produces = MediaType.APPLICATION_JSON_VALUE)
    public void handleCallAnswered(@RequestBody Map<String, Object> payload) {
        log.info("✅ Telnyx call answered event received");
    }
    
    /**
     * Webhook pour call.hangup - déclenché quand l'appel se termine
     */
    @PostMapping(value = "/call-hangup", produces = MediaType.APPLICATION_JSON_VALUE)
    public void handleCallHangup(@RequestBody Map<String, Object> payload) {
        log.info("📴 Telnyx call hangup event received");
        
        Map<String, Object> eventData = (Map<String, Object>) payload.get("data");
        Map<String, Object> callPayload = (Map<String, Object>) eventData.get("payload");
        String callSessionId = (String) callPayload.get("call_session_id");
    }
    
    /**
     * Health check endpoint
     */
    @GetMapping("/health")
    public String health() {
        // Fixed plain-text liveness reply, with no dependency on repositories or tenant context.
        return "Telnyx VoIP Service is running!";
    }

    
    /**
     * Renvoie l'ID de l'assistant IA Telnyx défini dans TELNYX_AI_ASSISTANT_ID,
     * ou une valeur par défaut
     */
    private String getTelnyxAIAssistantId(String tenantId) {
        // Même ID global pour tous les tenants
        String defaultAssistantId = System.getenv("TELNYX_AI_ASSISTANT_ID");
        return defaultAssistantId != null ? defaultAssistantId : "default-assistant";
    }
}
