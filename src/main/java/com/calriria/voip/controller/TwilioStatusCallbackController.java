/*
 * Receives call-status webhooks and, only when the status is completed, runs two independent
 * steps. First it copies the stored conversation transcript and the call duration onto the call
 * record through InboundCallService, in both the tenant schema and the admin data. Then it asks
 * TwilioCostService to fetch the call cost, falling back to the Price fields carried by the
 * webhook when that call throws. Form fields come from extractFormData, which parses the raw body
 * and then adds request parameters the body did not supply. Each step catches its own exceptions,
 * so every request ends with the same empty TwiML Response.
 */
package com.calriria.voip.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.Provider;
import com.calriria.tenant.entity.InboundCallData;
import com.calriria.tenant.entity.InboundCallRequest;
import com.calriria.tenant.service.InboundCallService;
import com.calriria.voip.service.TwilioCostService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to handle Twilio call status callback webhooks
 *
 * Architecture:
 * - Receives StatusCallback webhook from Twilio when a call status changes
 * - Stores the conversation history of completed calls
 * - Saves call cost data via the Twilio API, falling back to the webhook pricing data
 */
@Slf4j
@RestController
@RequestMapping("/api/voip/twilio")
@RequiredArgsConstructor
public class TwilioStatusCallbackController {

    /**
     * All five collaborators are final, so Lombok's RequiredArgsConstructor turns them into the
     * constructor Spring injects; the class keeps no other state, so concurrent webhooks share
     * only these services.
     */
    private final TwilioCostService twilioCostService;
    private final InboundCallService inboundCallService;
    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;
    private final ObjectMapper objectMapper;

    /**
     * Handle Twilio call status callback webhook
     *
     * Twilio sends this callback for various call status changes.
     * We're interested in the "completed" status which includes pricing information.
     *
     * @param request HTTP request with form data from Twilio
     * @return TwiML response
     */
    @PostMapping(value = "/status-callback", produces = "application/xml")
    public String handleStatusCallback(HttpServletRequest request) {

        log.info("╔════════════════════════════════════════════════════════════╗");
        log.info("║     TWILIO STATUS CALLBACK WEBHOOK RECEIVED          ║");
        log.info("╚════════════════════════════════════════════════════════════╝");

        log.info("🌐 [TwilioStatusCallback] Request URL: {}", request.getRequestURL());
        log.info("🌐 [TwilioStatusCallback] Request Method: {}", request.getMethod());
        log.info("🌐 [TwilioStatusCallback] Content-Type: {}", request.getContentType());

        // Extract Twilio form data
        MultiValueMap<String, String> formData = extractFormData(request);

        log.info("📦 [TwilioStatusCallback] Extracted {} form parameters", formData.size());

        // Log extracted data
        String callSid = formData.getFirst("CallSid");
        // Each getFirst returns the first value for the key, or null when Twilio omitted the
        // field; nothing is rejected here, and missing fields are simply logged as null.
        String callStatus = formData.getFirst("CallStatus");
        String callDuration = formData.getFirst("CallDuration");
        String priceString = formData.getFirst("Price");
        String priceUnit = formData.getFirst("PriceUnit");
        String from = formData.getFirst("From");
        String to = formData.getFirst("To");
        String timestamp = formData.getFirst("Timestamp");
        String direction = formData.getFirst("Direction");

        log.info("🎯 [TwilioStatusCallback] Parsed webhook data:");
        log.info("   ├─ CallSid: {}", callSid);
        log.info("   ├─ CallStatus: {}", callStatus);
        log.info("   ├─ Duration: {}s", callDuration);
        log.info("   ├─ Price: {} {}", priceString, priceUnit);
        log.info("   ├─ From: {}", from);
        log.info("   ├─ To: {}", to);
        log.info("   ├─ Direction: {}", direction);
        log.info("   └─ Timestamp: {}", timestamp);

        // The full dump is guarded by isDebugEnabled so the loop only runs with debug logging on;
        // values.get(0) cannot fail because extractFormData only creates a key together with a
        // value.
        if (log.isDebugEnabled()) {
            log.debug("📋 [TwilioStatusCallback] All webhook parameters:");
            formData.forEach((key, values) -> log.debug("   ├─ {}: {}", key, values.get(0)));
        }

        // Process cost if call is completed
        if ("completed".equals(callStatus)) {
            // Reached only when CallStatus is exactly completed; because equals is called on the
            // literal, a missing (null) status takes the skip branch instead of throwing.
            log.info("✅ [TwilioStatusCallback] Call status is 'completed' - processing call cost...");

            // Step 1: Store conversation history in InboundCallData
            try {
                // Step 1 has its own try, so a lookup, JSON or save failure is logged by its catch
                // and step 2 still runs.
                log.info("📥 [TwilioStatusCallback] Retrieving conversation for CallSid: {}", callSid);

                // Get tenant ID from "to" number (the number that received the call)
                Optional<PhoneNumber> phoneOpt = phoneNumberRepository.findByPhoneNumber(to);
                // The receiving number (To) identifies the tenant; numbers that are unknown or
                // registered under another provider skip step 1 without any log line.
                if (phoneOpt.isPresent() && phoneOpt.get().getProvider() == Provider.TWILIO) {
                    String tenantId = phoneOpt.get().getTenantId();

                    // Get schema name
                    Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);
                    // Without a tenant row the schema is unknown, so step 1 ends here, again
                    // without logging.
                    if (tenantOpt.isPresent()) {
                        String schemaName = tenantOpt.get().getSchemaName();

                        // Set tenant context
                        TenantContext.setTenantId(schemaName);

                        // TenantContext holds the tenant schema while the InboundCallService
                        // lookups run; the finally below clears it even when parsing or saving
                        // throws, so the context is always reset before step 2.
                        try {
                            // Get InboundCallRequest
                            Optional<InboundCallRequest> requestOpt =
                                    inboundCallService.getPatientRequestByCallSid(callSid);

                            if (requestOpt.isPresent()) {
                                InboundCallRequest patientRequest = requestOpt.get();

                                // Extract patient data if available (for logging/monitoring)
                                if (patientRequest.getNom() != null || patientRequest.getTelephone() != null) {
                                    // Patient fields are only logged here; nothing below depends
                                    // on them, and a request with neither name nor phone still has
                                    // its transcript stored.
                                    log.info("✅ [TwilioStatusCallback] Patient data found: Name={}, Phone={}, Doctor={}, Appointment={}",
                                            patientRequest.getNom(),
                                            patientRequest.getTelephone(),
                                            patientRequest.getDoctorName(),
                                            patientRequest.getAppointmentDateTime());
                                } else {
                                    log.info("ℹ️ [TwilioStatusCallback] No patient data extracted (patient may not have provided info)");
                                }

                                // The transcript is kept as a JSON string; readValue turns it into
                                // a list of untyped elements (maps, strings, numbers) and throws
                                // when the text is not a JSON array, which the outer catch logs.
                                String conversationJson = patientRequest.getConversationTranscript();
                                if (conversationJson != null) {
                                    List<Object> conversation = objectMapper.readValue(conversationJson,
                                            new TypeReference<List<Object>>() {});

                                    // Get InboundCallData and update with conversation
                                    Optional<InboundCallData> callDataOpt =
                                            inboundCallService.getCallByCallSid(callSid);

                                    if (callDataOpt.isPresent()) {
                                        InboundCallData callData = callDataOpt.get();
                                        callData.setConversation(conversation);
                                        // CallDuration arrives as a string of seconds, so "42"
                                        // becomes 42 and a missing value stores null; a
                                        // non-numeric value throws NumberFormatException before
                                        // the save, leaving the record unchanged.
                                        callData.setDuration(callDuration != null ?
                                                Integer.parseInt(callDuration) : null);

                                        // Save updated callData
                                        inboundCallService.saveInBothDatabases(
                                                callData,
                                                tenantId,
                                                schemaName
                                        );

                                        log.info("✅ [TwilioStatusCallback] Conversation stored in InboundCallData ({} messages)",
                                                conversation.size());
                                    } else {
                                        log.warn("⚠️ [TwilioStatusCallback] No InboundCallData found for CallSid: {}", callSid);
                                    }
                                } else {
                                    // A request without a transcript leaves the call record
                                    // untouched; this handler does not try again later.
                                    log.info("⏭️ [TwilioStatusCallback] No conversation transcript available yet for CallSid: {}", callSid);
                                }
                            } else {
                                log.info("⏭️ [TwilioStatusCallback] No InboundCallRequest found for CallSid: {}", callSid);
                            }
                        } finally {
                            TenantContext.clear();
                        }
                    }
                }
            } catch (Exception convEx) {
                log.error("❌ [TwilioStatusCallback] Failed to store conversation", convEx);
            }

            // Step 2: Fetch call cost
            try {
                // Step 2 runs even when step 1 failed or was skipped, and does not use the tenant
                // lookup: callSid, From and To go straight to TwilioCostService.
                log.info("🚀 [TwilioStatusCallback] Attempting to fetch cost from Twilio API...");
                log.info("🚀 [TwilioStatusCallback] Calling TwilioCostService.fetchAndSaveCallCost()...");

                // Try to fetch cost from Twilio API (preferred method)
                twilioCostService.fetchAndSaveCallCost(callSid, from, to);

                log.info("✅ [TwilioStatusCallback] Twilio API call cost retrieval initiated successfully!");
                log.info("   ├─ CallSid: {}", callSid);
                log.info("   └─ Method: Twilio API (preferred)");

            } catch (Exception e) {
                log.error("╔════════════════════════════════════════════════════════════╗");
                log.error("║     TWILIO API COST FETCH FAILED                     ║");
                log.error("╚════════════════════════════════════════════════════════════╝");

                log.error("❌ [TwilioStatusCallback] EXCEPTION while fetching Twilio call cost!", e);
                log.error("❌ [TwilioStatusCallback] Exception type: {}", e.getClass().getName());
                log.error("❌ [TwilioStatusCallback] Exception message: {}", e.getMessage());

                // Fallback: Use webhook data if available (common for Twilio Test Accounts)
                if (priceString != null && !priceString.isEmpty()) {
                    // The fallback runs only with a non-empty Price; PriceUnit, CallDuration and
                    // Timestamp are passed through exactly as received, possibly null, and parsing
                    // them is left to saveCallCostFromWebhook.
                    log.warn("⚠️ [TwilioStatusCallback] ════════════════════════════════════════");
                    log.warn("⚠️ [TwilioStatusCallback] API FAILED - USING WEBHOOK FALLBACK");
                    log.warn("⚠️ [TwilioStatusCallback] ════════════════════════════════════════");
                    log.info("📥 [TwilioStatusCallback] Webhook price data available:");
                    log.info("   ├─ Price: {}", priceString);
                    log.info("   ├─ Currency: {}", priceUnit);
                    log.info("   └─ Duration: {}s", callDuration);

                    // A failure of the fallback is only logged, so the handler still returns
                    // normally.
                    try {
                        log.info("💾 [TwilioStatusCallback] Saving cost from webhook data...");
                        twilioCostService.saveCallCostFromWebhook(
                                callSid,
                                priceString,
                                priceUnit,
                                callDuration,
                                timestamp,
                                from,
                                to
                        );

                        log.info("✅ [TwilioStatusCallback] Call cost saved from webhook data successfully!");
                        log.info("   ├─ CallSid: {}", callSid);
                        log.info("   ├─ Method: Webhook fallback");
                        log.info("   └─ Reason: Twilio API unavailable (likely Test Account)");

                    } catch (Exception webhookEx) {
                        log.error("❌ [TwilioStatusCallback] WEBHOOK FALLBACK ALSO FAILED!", webhookEx);
                        log.error("❌ [TwilioStatusCallback] Exception type: {}", webhookEx.getClass().getName());
                        log.error("❌ [TwilioStatusCallback] Exception message: {}", webhookEx.getMessage());
                    }
                } else {
                    // With no price in the webhook nothing is saved for this call, and the outcome
                    // is visible only in the error log.
                    log.error("❌ [TwilioStatusCallback] No webhook price data available!");
                    log.error("❌ [TwilioStatusCallback] Cannot save call cost - both API and webhook failed");
                    log.error("❌ [TwilioStatusCallback] Recommendations:");
                    log.error("   ├─ Verify Twilio account status (Test vs Live)");
                    log.error("   ├─ Check that webhook includes Price and PriceUnit");
                    log.error("   └─ Review Twilio webhook configuration");
                }

                // Note: We don't throw the exception so Twilio still gets a 200 response
            }
        } else {
            // Non-completed statuses, such as ringing or in-progress, and a missing status all
            // land here and do nothing beyond logging.
            log.info("⏭️ [TwilioStatusCallback] Call status is '{}' (not 'completed') - skipping cost fetch", callStatus);
            log.info("⏭️ [TwilioStatusCallback] Cost tracking only occurs for completed calls");
        }

        // Reached on every path, since both steps swallow their exceptions; the caller always gets
        // the same empty Response document.
        log.info("✅ [TwilioStatusCallback] Webhook processing complete - returning TwiML response");

        // Return simple TwiML response
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response></Response>";
    }

    /**
     * Extract Twilio form data from the request
     * Twilio sends data as application/x-www-form-urlencoded
     */
    private MultiValueMap<String, String> extractFormData(HttpServletRequest request) {

        log.debug("📤 [TwilioStatusCallback] Extracting form data from request");

        // Insertion-ordered multimap filled first from the raw body, then from servlet parameters
        // for keys the body did not already supply.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();

        try {
            // Read the request body
            BufferedReader reader = request.getReader();
            StringBuilder body = new StringBuilder();
            String line;
            // readLine strips line breaks and the pieces are appended without them, so a body
            // split over several lines is parsed as one string.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }

            log.debug("📄 [TwilioStatusCallback] Raw request body: {}", body.toString());

            // Parse form data
            String[] pairs = body.toString().split("&");
            log.debug("📋 [TwilioStatusCallback] Parsing {} key-value pairs", pairs.length);

            for (String pair : pairs) {
                // Example: the body CallSid=CA1&CallStatus=completed&Flag splits into three pairs,
                // and Flag has no = so it is dropped. The limit of 2 keeps any further = inside
                // the value, so a=b=c maps a to b=c. An empty body yields one empty pair, which is
                // dropped too.
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    // URLDecoder turns + into a space and %XX sequences into characters, so
                    // %2B1234 becomes +1234; a malformed escape throws, which ends body parsing in
                    // the catch below.
                    String key = URLDecoder.decode(keyValue[0], "UTF-8");
                    String value = URLDecoder.decode(keyValue[1], "UTF-8");
                    formData.add(key, value);
                    log.debug("   ├─ {} = {}", key, value);
                }
            }

        } catch (Exception e) {
            // Any read or decode error stops body parsing; pairs added before it stay in the map,
            // and the parameter pass below still runs.
            log.error("❌ [TwilioStatusCallback] Error reading request body", e);
            log.error("❌ [TwilioStatusCallback] Exception type: {}", e.getClass().getName());
            log.error("❌ [TwilioStatusCallback] Exception message: {}", e.getMessage());
        }

        // Also check request parameters (if sent as URL params)
        Enumeration<String> paramNames = request.getParameterNames();
        // Keys already taken from the body win. Because containsKey is checked per value, a
        // repeated parameter contributes only its first value: once that value is added the key
        // exists and the later values are skipped.
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            String[] paramValues = request.getParameterValues(paramName);
            for (String paramValue : paramValues) {
                if (!formData.containsKey(paramName)) {
                    formData.add(paramName, paramValue);
                    log.debug("   ├─ {} = {} (from URL params)", paramName, paramValue);
                }
            }
        }

        log.debug("✅ [TwilioStatusCallback] Form data extraction complete - {} parameters", formData.size());
        return formData;
    }
}
