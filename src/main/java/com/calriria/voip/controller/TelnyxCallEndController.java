/*
 * Receives the end-of-call webhook, reads the hang-up event out of the nested "data" → "payload"
 * maps and passes it on for cost processing. A "call.hangup" event with a non-empty
 * call_session_id has its called ("to") number resolved to a tenant schema by
 * identifyTenantSchema. The session id, both numbers and that schema are then passed to
 * TelnyxCostService. The schema goes in as an argument, not through TenantContext, because
 * identifyTenantSchema sets the context to "saas_db" only for its own queries and clears it in a
 * finally block before returning. Every outcome, including malformed input and exceptions, is
 * answered with HTTP 200; success or failure is reported only in the body's "status" and "reason"
 * or "message" keys.
 */
package com.calriria.voip.controller;

import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.Provider;
import com.calriria.voip.service.TelnyxCostService;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/voip/telnyx")
@RequiredArgsConstructor
@Slf4j
public class TelnyxCallEndController {

    /**
     * Injected through the Lombok-generated constructor over these final fields; the two
     * repositories are used only by identifyTenantSchema.
     */
    private final TelnyxCostService telnyxCostService;
    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;
    
    /**
     * The body is bound to an untyped Map, so every nested field below is reached through
     * unchecked casts and a missing key simply yields null.
     */
    @PostMapping("/call-ended")
    public ResponseEntity<Map<String, Object>> handleCallEnded(@RequestBody Map<String, Object> payload) {
        try {
            log.info("╔═══════════════════════════════════════════════════════╗");
            log.info("║     TELNYX CALL ENDED WEBHOOK RECEIVED               ║");
            log.info("╚═══════════════════════════════════════════════════════╝");
            log.info("📥 [TelnyxCallEnd] Raw payload received: {}", payload);
            
            // If "data" holds something other than a JSON object, this cast throws
            // ClassCastException, which the outer catch turns into a 200 reply with status
            // "error".
            Map<String, Object> data = (Map<String, Object>) payload.get("data");
            if (data == null) {
                log.error("❌ [TelnyxCallEnd] No 'data' field in payload!");
                // Malformed payloads are rejected with HTTP 200 and a reason code rather than a
                // 4xx status.
                return ResponseEntity.ok(Map.of("status", "error", "reason", "missing_data"));
            }
            log.info("📦 [TelnyxCallEnd] Data field extracted: {}", data);
            
            Map<String, Object> eventPayload = (Map<String, Object>) data.get("payload");
            if (eventPayload == null) {
                log.error("❌ [TelnyxCallEnd] No 'payload' field in data!");
                return ResponseEntity.ok(Map.of("status", "error", "reason", "missing_payload"));
            }
            log.info("📦 [TelnyxCallEnd] Event payload extracted: {}", eventPayload);
            
            // The event type comes from the outer "data" map, while the call fields below come
            // from the inner "payload" map.
            String eventType = (String) data.get("event_type");
            String callSessionId = (String) eventPayload.get("call_session_id");
            String fromNumber = (String) eventPayload.get("from");
            String toNumber = (String) eventPayload.get("to");
            String state = (String) eventPayload.get("state");
            
            log.info("🎯 [TelnyxCallEnd] Parsed event data:");
            log.info("   ├─ Event Type: {}", eventType);
            log.info("   ├─ Call Session ID: {}", callSessionId);
            log.info("   ├─ From: {}", fromNumber);
            log.info("   ├─ To: {}", toNumber);
            log.info("   └─ State: {}", state);
            
            // This check runs before the event type is looked at, so a non-hangup event without a
            // session id is also answered with "missing_call_session_id".
            if (callSessionId == null || callSessionId.isEmpty()) {
                log.error("❌ [TelnyxCallEnd] Missing call_session_id!");
                return ResponseEntity.ok(Map.of("status", "error", "reason", "missing_call_session_id"));
            }
            
            // The constant-first equals is null-safe: a missing event_type falls into the skip
            // branch instead of throwing.
            if ("call.hangup".equals(eventType)) {
                log.info("✅ [TelnyxCallEnd] Event type is 'call.hangup' - processing call cost...");
                log.info("🔍 [TelnyxCallEnd] Identifying tenant schema for number: {}", toNumber);
                
                // The tenant is chosen from the called number: for a call from A to B, B's
                // phone_numbers row decides the schema.
                String schemaName = identifyTenantSchema(toNumber);
                
                if (schemaName != null) {
                    log.info("✅ [TelnyxCallEnd] Tenant schema identified: {}", schemaName);
                    log.info("🚀 [TelnyxCallEnd] Calling TelnyxCostService.fetchAndSaveCallCost()...");
                    
                    // The inner try keeps a cost-service failure from reaching the outer catch, so
                    // the webhook still answers "received" after the error is logged.
                    try {
                        telnyxCostService.fetchAndSaveCallCost(callSessionId, fromNumber, toNumber, schemaName);
                        log.info("✅ [TelnyxCallEnd] Telnyx call cost retrieval initiated successfully!");
                        log.info("   ├─ Session ID: {}", callSessionId);
                        log.info("   ├─ Tenant Schema: {}", schemaName);
                        log.info("   └─ Status: Cost fetch in progress");
                    } catch (Exception costEx) {
                        log.error("❌ [TelnyxCallEnd] EXCEPTION while fetching call cost!", costEx);
                        log.error("❌ [TelnyxCallEnd] Exception type: {}", costEx.getClass().getName());
                        log.error("❌ [TelnyxCallEnd] Exception message: {}", costEx.getMessage());
                    }
                } else {
                    log.warn("⚠️ [TelnyxCallEnd] Could not identify tenant schema for number: {}", toNumber);
                    log.warn("⚠️ [TelnyxCallEnd] Possible reasons:");
                    log.warn("   ├─ Phone number not found in database");
                    log.warn("   ├─ Phone number not assigned to TELNYX provider");
                    log.warn("   └─ Tenant not found for phone number");
                }
            } else {
                log.info("⏭️ [TelnyxCallEnd] Event type is '{}' (not 'call.hangup') - skipping cost fetch", eventType);
            }
            
            // Reached for a processed hang-up, for a hang-up whose tenant could not be resolved,
            // and for any other event type; all three report "received".
            log.info("✅ [TelnyxCallEnd] Webhook processed successfully");
            return ResponseEntity.ok(Map.of("status", "received"));
            
        } catch (Exception e) {
            log.error("╔═══════════════════════════════════════════════════════╗");
            log.error("║     CRITICAL ERROR IN TELNYX CALL END WEBHOOK        ║");
            log.error("╚═══════════════════════════════════════════════════════╝");
            log.error("❌ [TelnyxCallEnd] EXCEPTION in handleCallEnded()", e);
            log.error("❌ [TelnyxCallEnd] Exception type: {}", e.getClass().getName());
            log.error("❌ [TelnyxCallEnd] Exception message: {}", e.getMessage());
            log.error("❌ [TelnyxCallEnd] Stack trace:", e);
            
            return ResponseEntity.ok(Map.of("status", "error", "message", e.getMessage()));
        }
    }
    
    /**
     * Resolves a phone number to a schema through phone_numbers → tenant id → tenants → schema
     * name, returning null on every failure path: empty input, unknown number, non-TELNYX
     * provider, unknown tenant, or any exception.
     */
    private String identifyTenantSchema(String phoneNumber) {
        log.info("🔎 [TelnyxCallEnd] identifyTenantSchema() - Looking up phone number: {}", phoneNumber);
        
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            log.warn("⚠️ [TelnyxCallEnd] Phone number is null or empty!");
            return null;
        }
        
        try {
            log.info("🎯 [TelnyxCallEnd] Setting TenantContext to 'saas_db' for admin database query");
            // The context is set before both repository calls and is never set back to an earlier
            // value; the finally block only clears it.
            TenantContext.setTenantId("saas_db");
            
            log.info("🔍 [TelnyxCallEnd] Querying phone_numbers table for: {}", phoneNumber);
            Optional<PhoneNumber> phoneOpt = phoneNumberRepository.findByPhoneNumber(phoneNumber);
            
            if (phoneOpt.isEmpty()) {
                log.warn("⚠️ [TelnyxCallEnd] Phone number NOT FOUND in database: {}", phoneNumber);
                return null;
            }
            
            PhoneNumber phone = phoneOpt.get();
            log.info("✅ [TelnyxCallEnd] Phone number found in database!");
            log.info("   ├─ Phone Number: {}", phone.getPhoneNumber());
            log.info("   ├─ Provider: {}", phone.getProvider());
            log.info("   ├─ Tenant ID: {}", phone.getTenantId());
            log.info("   └─ Active: {}", phone.getIsActive());
            
            // A number that exists but is registered under another provider is treated the same as
            // an unknown number.
            if (phone.getProvider() != Provider.TELNYX) {
                log.warn("⚠️ [TelnyxCallEnd] Phone number provider is {} (not TELNYX) - skipping", phone.getProvider());
                return null;
            }
            
            String tenantId = phone.getTenantId();
            log.info("🔍 [TelnyxCallEnd] Querying tenants table for tenant ID: {}", tenantId);
            
            Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);
            
            if (tenantOpt.isEmpty()) {
                log.warn("⚠️ [TelnyxCallEnd] Tenant NOT FOUND for tenant ID: {}", tenantId);
                return null;
            }
            
            Tenant tenant = tenantOpt.get();
            String schemaName = tenant.getSchemaName();
            
            log.info("✅ [TelnyxCallEnd] Tenant found!");
            log.info("   ├─ Tenant ID: {}", tenant.getTenantId());
            log.info("   ├─ Tenant Name: {}", tenant.getTenantName());
            log.info("   └─ Schema Name: {}", schemaName);
            
            return schemaName;
            
        } catch (Exception e) {
            log.error("❌ [TelnyxCallEnd] EXCEPTION in identifyTenantSchema()", e);
            log.error("❌ [TelnyxCallEnd] Exception type: {}", e.getClass().getName());
            log.error("❌ [TelnyxCallEnd] Exception message: {}", e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early null returns and the catch path, so no
            // tenant context is left set once the lookup ends.
            TenantContext.clear();
            log.info("🧹 [TelnyxCallEnd] TenantContext cleared after schema lookup");
        }
    }
}
