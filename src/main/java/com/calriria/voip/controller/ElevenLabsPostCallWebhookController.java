/*
 * Receives ElevenLabs post-call webhooks and writes up to two records per finished conversation:
 * patient request fields taken from the analysis into the caller's tenant schema, and a cost
 * record into the saas_db schema. The tenant is found from the dialed number in the dynamic
 * variables, via the phone number and tenant repositories. Repository calls run under whatever
 * schema TenantContext holds, so each step sets the schema it needs and clears it in a finally
 * block, in the order: lookup, patient save, cost save. Unsupported events and missing data still
 * get 200 OK, while any exception ends in a 500.
 */
package com.calriria.voip.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.CallCostRecord;
import com.calriria.tenant.entity.InboundCallRequest;
import com.calriria.tenant.service.CallCostTrackingService;
import com.calriria.tenant.service.InboundCallService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Webhook controller for ElevenLabs post-call data
 * ElevenLabs sends conversation data to this endpoint after call completion
 */
@RestController
@RequestMapping("/api/voip/elevenlabs")
@RequiredArgsConstructor
@Slf4j
public class ElevenLabsPostCallWebhookController {

    /**
     * Used both to log the whole payload and to turn the transcript list into one JSON string.
     */
    private final ObjectMapper objectMapper;
    private final InboundCallService inboundCallService;
    private final CallCostTrackingService callCostTrackingService;
    /**
     * The phone number and tenant repositories are only queried under the saas_db context set in
     * identifyTenantSchema.
     */
    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;

    /**
     * ElevenLabs post-call webhook endpoint
     * Receives conversation data after the call ends
     */
    @PostMapping("/post-call-webhook")
    public ResponseEntity<String> handlePostCallWebhook(@RequestBody Map<String, Object> payload) {
        // Any exception below, including the IllegalStateException rethrown by either save helper,
        // falls through to the 500 response at the end.
        try {
            log.info("=== ELEVENLABS POST-CALL WEBHOOK RECEIVED ===");
            log.info("Payload: {}", objectMapper.writeValueAsString(payload));

            // Check event type
            String eventType = (String) payload.get("type");
            // Other event types are acknowledged with 200 rather than rejected, so nothing is
            // stored for them.
            if (!"post_call_transcription".equals(eventType)) {
                log.warn("⚠️ Unsupported event type: {}", eventType);
                return ResponseEntity.ok("OK");
            }

            // Extract data from payload
            Map<String, Object> data = (Map<String, Object>) payload.get("data");
            if (data == null) {
                log.warn("⚠️ No data in webhook payload");
                return ResponseEntity.ok("OK");
            }

            // Any of these values may be null; savePatientData handles a null transcript or
            // analysis itself.
            String conversationId = (String) data.get("conversation_id");
            String agentId = (String) data.get("agent_id");
            List<Map<String, Object>> transcript = (List<Map<String, Object>>) data.get("transcript");
            Map<String, Object> metadata = (Map<String, Object>) data.get("metadata");
            Map<String, Object> analysis = (Map<String, Object>) data.get("analysis");

            log.info("📞 Conversation ID: {}, Agent ID: {}", conversationId, agentId);

            // Extract call metadata
            if (metadata != null) {
                Integer callDurationSecs = (Integer) metadata.get("call_duration_secs");
                Integer cost = (Integer) metadata.get("cost");
                // Read through Number so that an integer or long JSON value both convert to epoch
                // seconds.
                Long startTimeUnix = ((Number) metadata.get("start_time_unix_secs")).longValue();
                Map<String, Object> dynamicVars = (Map<String, Object>) metadata.get("dynamic_variables");

                log.info("⏱️ Duration: {} seconds, Cost: {} credits", callDurationSecs, cost);

                // Extract phone number for tenant identification
                String phoneNumber = null;
                // The dialed number comes from the To dynamic variable. Without it the tenant
                // cannot be resolved, and the call is skipped below.
                if (dynamicVars != null) {
                    phoneNumber = (String) dynamicVars.get("To");
                }

                // Identify tenant from phone number
                String schemaName = identifyTenantSchema(phoneNumber);
                // An unknown number or tenant still answers 200, and neither the patient data nor
                // the cost record is written for this conversation.
                if (schemaName == null) {
                    log.warn("⚠️ Cannot identify tenant for phone: {}", phoneNumber);
                    return ResponseEntity.ok("OK");
                }

                // Set tenant context
                TenantContext.setTenantId(schemaName);

                // The tenant schema is set only for the patient save and is cleared even if that
                // save throws, so saveCostRecord starts from an empty context.
                try {
                    // Save call request with all data from analysis
                    savePatientData(conversationId, transcript, analysis);
                    // If the patient save throws, control jumps to the 500 handler and the cost
                    // record below is never written.
                    log.info("✅ ElevenLabs patient data saved to tenant schema: {}", schemaName);
                } finally {
                    TenantContext.clear();
                }

                // Save cost record to admin database (saas_db)
                saveCostRecord(conversationId, callDurationSecs, cost, startTimeUnix, phoneNumber);
                log.info("✅ ElevenLabs cost record saved to admin database (saas_db)");
            }

            // Also reached when metadata is absent, in which case neither record is saved.
            return ResponseEntity.ok("OK");

        } catch (Exception e) {
            log.error("❌ Error processing ElevenLabs post-call webhook", e);
            return ResponseEntity.status(500).body("Error");
        }
    }

    /**
     * Save patient data to tenant database from ElevenLabs analysis
     */
    private void savePatientData(String conversationId, List<Map<String, Object>> transcript, Map<String, Object> analysis) {
        // Returns without saving when the analysis or its evaluation results are missing or empty.
        // Any later failure is wrapped in IllegalStateException so the handler answers 500.
        try {
            if (analysis == null) {
                log.warn("⚠️ No analysis data available");
                return;
            }

            // Extract evaluation criteria results
            List<Map<String, Object>> evaluationResults = (List<Map<String, Object>>) analysis.get("evaluation_criteria_results");
            if (evaluationResults == null || evaluationResults.isEmpty()) {
                log.warn("⚠️ No evaluation criteria results");
                return;
            }

            InboundCallRequest callRequest = new InboundCallRequest();
            // The conversation id serves as the call SID, the same key saveCostRecord puts on the
            // cost record.
            callRequest.setCallSid(conversationId);

            // Map evaluation criteria results to appropriate fields
            for (Map<String, Object> result : evaluationResults) {
                // Names are matched by substring and the first matching branch wins, so a
                // criterion named doctor_phone fills the telephone, not the doctor name. A later
                // result that maps to the same field overwrites an earlier one.
                String criteriaName = (String) result.get("criteria");
                Object value = result.get("value");

                // Criteria with null values are skipped, leaving that field as the new object
                // holds it.
                if (value == null) continue;

                // Map criteria to fields
                if (criteriaName.contains("patient_name") || criteriaName.contains("nom")) {
                    callRequest.setNom(value.toString());
                } else if (criteriaName.contains("phone") || criteriaName.contains("telephone")) {
                    callRequest.setTelephone(value.toString());
                } else if (criteriaName.contains("birthdate") || criteriaName.contains("date_naissance")) {
                    callRequest.setDateNaissance(value.toString());
                } else if (criteriaName.contains("illness") || criteriaName.contains("maladie")) {
                    callRequest.setMaladie(value.toString());
                } else if (criteriaName.contains("doctor") || criteriaName.contains("medecin")) {
                    callRequest.setDoctorName(value.toString());
                } else if (criteriaName.contains("appointment_date")) {
                    callRequest.setMotifVisite(value.toString());
                } else if (criteriaName.contains("confirmed")) {
                    // Boolean.parseBoolean gives true only for the text true in any letter case,
                    // so values such as yes or 1 become false.
                    callRequest.setAppointmentConfirmed(Boolean.parseBoolean(value.toString()));
                }
            }

            // Save transcript as JSON
            if (transcript != null) {
                // The whole transcript list is stored as a single JSON string on the request.
                callRequest.setConversationTranscript(objectMapper.writeValueAsString(transcript));
            }

            // Save to database
            inboundCallService.savePatientRequest(callRequest);

            log.info("📋 Patient data saved from ElevenLabs - Name: {}, Doctor: {}",
                    callRequest.getNom(), callRequest.getDoctorName());

        } catch (Exception e) {
            log.error("❌ Error saving patient data from ElevenLabs", e);
            throw new IllegalStateException("Patient data from ElevenLabs not saved", e);
        }
    }

    /**
     * Save call cost record to admin database (saas_db)
     */
    private void saveCostRecord(String conversationId, Integer durationSecs, Integer credits, Long startTimeUnix, String phoneNumber) {
        // Called after the tenant context was cleared. It switches to saas_db for the save and
        // clears again in finally, and failures are rethrown so the handler answers 500.
        try {
            // Always save cost to saas_db (admin DB)
            TenantContext.setTenantId("saas_db");

            CallCostRecord costRecord = new CallCostRecord();
            costRecord.setCallSid(conversationId);
            costRecord.setProvider("ELEVENLABS");
            costRecord.setCallDurationSeconds(durationSecs);

            // For example, 2,500 credits gives 0.250000 USD.
            BigDecimal costUsd = calculateElevenLabsCost(credits);

            costRecord.setCost(costUsd);
            costRecord.setCurrency("USD");

            Map<String, Object> details = new HashMap<>();
            details.put("credits", credits);
            // The fixed 667 is stored next to the raw credits as a detail only;
            // calculateElevenLabsCost does not use it.
            details.put("credits_per_minute", 667);
            costRecord.setCostDetails(details);

            // Calculate start/end times from Unix timestamp
            LocalDateTime startTime = LocalDateTime.ofInstant(
                Instant.ofEpochSecond(startTimeUnix),
                ZoneId.systemDefault()
            );
            // The epoch seconds are converted in the server's default time zone. The end time is
            // start plus duration, so a 90-second call ends 90 seconds after its start.
            costRecord.setCallStartTime(startTime);
            costRecord.setCallEndTime(startTime.plusSeconds(durationSecs));
            costRecord.setToNumber(phoneNumber);

            // Persisted while the context holds saas_db, not the tenant schema.
            callCostTrackingService.saveCallCost(costRecord);

            log.info("💰 ElevenLabs cost record saved to ADMIN database (saas_db) - {} credits = ${} USD",
                credits, costUsd);

        } catch (Exception e) {
            log.error("❌ Error saving cost record to admin database", e);
            throw new IllegalStateException("ElevenLabs cost record not saved", e);
        } finally {
            TenantContext.clear();
        }
    }

    /**
     * Calculate ElevenLabs cost based on credits
     * @param credits Number of credits used
     * @return Cost in USD
     */
    private BigDecimal calculateElevenLabsCost(Integer credits) {
        double costPer10kCredits = 1.0; // $1 per 10,000 credits
        // Credits are divided by 10,000 and priced at one USD per 10,000. For example, 2,500
        // credits gives 0.25.
        double costUsd = (credits / 10000.0) * costPer10kCredits;

        // The result is rounded half-up to six decimals, so 0.25 is returned as 0.250000.
        return BigDecimal.valueOf(costUsd).setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * Identify tenant schema from phone number
     * phone_numbers stores the tenantId, which is converted to the schemaName
     */
    private String identifyTenantSchema(String phoneNumber) {
        // A null number returns before any context change, so the handler skips all saving.
        if (phoneNumber == null) {
            return null;
        }

        try {
            // Both lookups run under saas_db. The finally clears the context on every return path,
            // so the caller must set its own schema before further repository calls.
            TenantContext.setTenantId("saas_db");
            Optional<PhoneNumber> phoneOpt = phoneNumberRepository.findByPhoneNumber(phoneNumber);

            if (phoneOpt.isEmpty()) {
                return null;
            }

            // phone_numbers stores tenantId
            String tenantId = phoneOpt.get().getTenantId();

            // Fetch tenant to get the actual schemaName
            Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);

            // A phone number whose tenant id matches no tenant is treated like an unknown number
            // and yields null.
            if (tenantOpt.isEmpty()) {
                return null;
            }

            // Return the schemaName for TenantContext
            return tenantOpt.get().getSchemaName();

        } finally {
            TenantContext.clear();
        }
    }
}
