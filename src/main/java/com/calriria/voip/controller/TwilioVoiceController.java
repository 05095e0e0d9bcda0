/*
 * Answers the inbound-call webhook, sent over GET or POST, with TwiML that connects the call to
 * the media-stream WebSocket on the host the request came in on. Along the way it maps the dialled
 * To number to a tenant through the admin data. When a schema is found, it extracts an
 * InboundCallData from the form fields and hands it to DualSaveCallDataService. Persistence
 * problems are logged and never block the reply, and the configured voice AI provider decides
 * whether a spoken greeting comes before the stream.
 */
package com.calriria.voip.controller;

import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.admin.service.PhoneNumberService;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.VoiceAiProviderType;
import com.calriria.shared.service.DualSaveCallDataService;
import com.calriria.tenant.entity.InboundCallData;
import com.calriria.voip.config.VoiceAiConfig;
import com.calriria.voip.extractor.CallDataExtractor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller to handle Twilio Voice webhooks and return TwiML
 *
 * Architecture:
 * - Receives GET or POST webhook from Twilio when a call comes in
 * - Dynamically builds WebSocket URL from request headers (scheme, host, X-Forwarded-Proto)
 * - Returns TwiML (XML) that tells Twilio to connect to our WebSocket
 * - Implements dual-save: Saves call data to both admin DB and tenant schema database
 */
@Slf4j
@RestController
@RequestMapping("/api/voip")
@RequiredArgsConstructor
public class TwilioVoiceController {

    @Value("${server.port:8000}")
    private String serverPort;

    /**
     * Final fields injected through the Lombok-generated constructor; the controller keeps no
     * per-call state, so each webhook is handled independently.
     */
    private final CallDataExtractor callDataExtractor;
    private final DualSaveCallDataService dualSaveCallDataService;
    private final PhoneNumberService phoneNumberService;
    private final TenantRepository tenantRepository;
    private final VoiceAiConfig voiceAiConfig;


    /**
     * Handle incoming call from Twilio (GET method)
     *
     * Architecture:
     * - WebSocket URL is generated dynamically from request headers (no env config needed)
     *
     * @param request The HTTP servlet request (contains headers for URL generation)
     * @return TwiML XML that instructs Twilio to connect to our WebSocket
     */
    @GetMapping(value = "/incoming-call", produces = "application/xml")
    public String handleIncomingCallGet(HttpServletRequest request) {
        // GET and POST share one handler; for GET the Twilio fields arrive in the query string,
        // which extractFormData reads through the same servlet parameter API.
        return handleIncomingCall(request);
    }

    /**
     * Handle incoming call from Twilio (POST method)
     *
     * Twilio sends a POST request when an incoming call is received.
     * This method:
     * 1. Extracts Twilio form data
     * 2. Saves call data to both admin and tenant databases
     * 3. Returns TwiML response to establish voice stream
     *
     * Architecture:
     * - WebSocket URL is generated dynamically from request headers (no env config needed)
     *
     * @param request The HTTP servlet request containing Twilio form data
     * @return TwiML XML that instructs Twilio to connect to our WebSocket
     */
    @PostMapping(value = "/incoming-call", produces = "application/xml")
    public String handleIncomingCallPost(HttpServletRequest request) {
        return handleIncomingCall(request);
    }

    /**
     * Common handler for both GET and POST incoming call webhooks
     */
    private String handleIncomingCall(HttpServletRequest request) {
        // Build WebSocket URL dynamically from request headers
        String host = request.getHeader("Host");
        // Host comes from the request header and is used as-is in the stream URL, port included,
        // so the URL points back at the name the caller used.
        String scheme = request.getScheme();
        // X-Forwarded-Proto carries the original scheme when a proxy in front handled TLS; it is
        // checked together with getScheme when choosing ws or wss.
        String forwardedProto = request.getHeader("X-Forwarded-Proto");

        // Log incoming connection headers for debugging
        log.info("=== INCOMING CALL FROM TWILIO ===");
        log.info("Host: {}", host);
        log.info("Scheme: {}", scheme);
        log.info("X-Forwarded-Proto: {}", forwardedProto);

        // Extract Twilio form data
        MultiValueMap<String, String> formData = extractFormData(request);

        // Identify tenant schema from phone number
        String schemaName = null;
        // Without a To field no lookup runs and schemaName stays null, which later skips
        // persistence.
        String toNumber = formData.getFirst("To");
        if (toNumber != null) {
            // The tenant lookup runs with TenantContext set to the fixed saas_db value; the
            // finally clears it before the save, so the save starts with no context and receives
            // schemaName explicitly.
            try {
                // Set tenant context to saas_db to query admin database
                TenantContext.setTenantId("saas_db");
                Optional<String> foundTenantId = phoneNumberService.getTenantIdByPhoneNumber(toNumber);
                if (foundTenantId.isPresent()) {
                    String tenantId = foundTenantId.get();
                    log.info("📞 Identified Tenant ID: {} for phone number: {}", tenantId, toNumber);
                    Optional<Tenant> tenant = tenantRepository.findByTenantId(tenantId);
                    // A tenant id with no matching tenant row also leaves schemaName null, and no
                    // warning is logged for that case.
                    if (tenant.isPresent()) {
                        schemaName = tenant.get().getSchemaName();
                        log.info("📊 Using schema: {} for tenant: {}", schemaName, tenantId);
                    }
                } else {
                    log.warn("⚠️ No tenant found for phone number: {}", toNumber);
                }
            } finally {
                TenantContext.clear();
            }
        }

        // Extract and save call data to both databases (only if schema identified)
        if (schemaName != null) {
            // Extraction and dual save share one try; any exception is logged and swallowed so
            // Twilio still receives TwiML and the call is connected.
            try {
                InboundCallData callData = callDataExtractor.extractFromTwilioRequest(formData);
                dualSaveCallDataService.saveToBothDatabases(callData, schemaName);
                log.info("✅ Twilio call data saved to BOTH admin + tenant databases");
            } catch (Exception e) {
                log.error("Error saving Twilio call data", e);
                // Continue processing even if save fails - don't block the call
            }
        } else {
            log.warn("⚠️ Skipping call data persistence - no tenant schema identified");
        }

        // Determine protocol (ws vs wss) based on request security
        String wsProtocol = ("https".equals(forwardedProto) || "https".equals(scheme)) ? "wss" : "ws";

        // Build WebSocket URL using detected host and protocol
        String wsUrl = wsProtocol + "://" + host + "/media-stream";
        // Example: behind a proxy that forwards plain http but sets X-Forwarded-Proto to https,
        // the protocol is wss, followed by the Host value and /media-stream; with no https source
        // at all it falls back to ws.
        log.info("Generated WebSocket URL: {}", wsUrl);

        // Check which AI provider is configured to determine welcome message strategy
        VoiceAiProviderType provider = voiceAiConfig.getProvider();

        // Extract From and To to pass as stream parameters
        String fromNumber = formData.getFirst("From");
        // From and To are forwarded as Stream Parameter elements, so the media-stream side
        // receives the caller and dialled numbers together with the stream.
        String toNumberParam = formData.getFirst("To");

        // Generate TwiML based on provider
        String twiml;

        // Only the ELEVENLABS value omits the spoken greeting; every other value, a null provider
        // included, takes the else branch with its fixed French Say.
        if (provider == VoiceAiProviderType.ELEVENLABS) {
            // ElevenLabs: Let agent handle welcome message from dashboard
            log.info("🎙️ ElevenLabs mode: Agent will deliver welcome message from dashboard");

            // No <Say> message, just stream with personalization parameters
            twiml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<Response>" +
                    "  <Connect>" +
                    "    <Stream url=\"" + escapeXml(wsUrl) + "\">" +
                    "      <Parameter name=\"From\" value=\"" + escapeXml(fromNumber) + "\" />" +
                    "      <Parameter name=\"To\" value=\"" + escapeXml(toNumberParam) + "\" />" +
                    "    </Stream>" +
                    "  </Connect>" +
                    "</Response>";
        } else {
            // OpenAI (and other non-ElevenLabs providers): Use TwiML <Say> for welcome message
            log.info("🎙️ OpenAI mode: TwiML will deliver welcome message");
            // Say comes before Connect because TwiML verbs run in document order, so the greeting
            // finishes before the stream opens; the text is the same for every tenant.
            twiml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<Response>" +
                    "  <Say voice=\"alice\" language=\"fr-FR\">" +
                    "    Bonjour, vous êtes en contact avec le Centre Médical Horizon. Cet appel est enregistré afin d'améliorer la qualité de nos services." +
                    "  </Say>" +
                    "  <Connect>" +
                    "    <Stream url=\"" + escapeXml(wsUrl) + "\">" +
                    "      <Parameter name=\"From\" value=\"" + escapeXml(fromNumber) + "\" />" +
                    "      <Parameter name=\"To\" value=\"" + escapeXml(toNumberParam) + "\" />" +
                    "    </Stream>" +
                    "  </Connect>" +
                    "</Response>";
        }

        // The returned string is the whole response body, served as application/xml by the mapping
        // annotations.
        log.info("Returning TwiML for provider {}: {}", provider, twiml);
        return twiml;
    }

    /**
     * Escape a value for use inside an XML attribute; null stays null
     */
    private static String escapeXml(String value) {
        // HtmlUtils.htmlEscape replaces &, <, > and quote characters with entity references, so a
        // value containing a double quote cannot close the attribute early; for example a&b
        // becomes a&amp;b.
        return value == null ? null : HtmlUtils.htmlEscape(value);
    }

    /**
     * Health check endpoint
     */
    @GetMapping("/health")
    public String health() {
        // Fixed text with no dependency checks, so it reports running whenever this controller is
        // reachable.
        return "Twilio VoIP Service is running!";
    }

    /**
     * Extract Twilio form data from the servlet request
     * Twilio sends webhook data as application/x-www-form-urlencoded
     *
     * @param request HTTP servlet request
     * @return MultiValueMap of form parameters
     */
    private MultiValueMap<String, String> extractFormData(HttpServletRequest request) {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();

        // getParameterNames covers query-string parameters and, for a urlencoded POST, the body
        // fields, since the servlet specification merges both; every value of a repeated parameter
        // is kept, and getFirst later picks the first.
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            String[] paramValues = request.getParameterValues(paramName);
            for (String paramValue : paramValues) {
                formData.add(paramName, paramValue);
            }
        }

        return formData;
    }
}
