/*
 * Handles SMS delivery-status callbacks sent as request parameters, with the GET variant
 * delegating to the POST handler. The sending number ("From") is looked up in the global phone
 * number table while TenantContext is "admin". Its tenant's schema then becomes the context for
 * inboundCallService.updateSmsStatus with the message SID and status. Every path returns the same
 * empty XML Response document: unknown number, unknown tenant, SMS not found, exception, or
 * success. The context is cleared in a finally block after each call.
 */
package com.calriria.voip.controller;

import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.service.InboundCallService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/voip/sms")
@RequiredArgsConstructor
public class TwilioSmsCallbackController {
    
    private final InboundCallService inboundCallService;
    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;
    
    /**
     * Webhook de callback pour les statuts SMS de Twilio
     * URL: https://{host}/api/voip/sms/status-callback
     * 
     * Twilio envoie les mises à jour de statut SMS (delivered, failed, etc.)
     */
    @PostMapping(value = "/status-callback", produces = MediaType.APPLICATION_XML_VALUE)
    public String handleSmsStatusCallback(HttpServletRequest request) {
        
        // Copies every request parameter into a multi-value map, and only the first value of each
        // key is read below.
        MultiValueMap<String, String> formData = extractFormData(request);
        
        String messageSid = formData.getFirst("MessageSid");
        String messageStatus = formData.getFirst("MessageStatus");
        String to = formData.getFirst("To");
        String from = formData.getFirst("From"); // Numéro Twilio source
        
        log.info("📬 Callback SMS reçu - SID: {} | Statut: {} | From (Twilio): {} | To (Patient): {}", 
                messageSid, messageStatus, from, to);
        
        // Log tous les paramètres pour debug
        formData.forEach((key, values) -> 
            log.debug("SMS Callback param - {}: {}", key, values.get(0))
        );
        
        // Log des erreurs si présentes
        String errorCode = formData.getFirst("ErrorCode");
        String errorMessage = formData.getFirst("ErrorMessage");
        // An error code is only logged; the status update below still runs with whatever
        // MessageStatus was sent.
        if (errorCode != null) {
            log.error("❌ SMS Error - Code: {}, Message: {}", errorCode, errorMessage);
        }
        
        try {
            // Identifier le bon tenant via le numéro Twilio (From) depuis la table globale
            TenantContext.setTenantId("admin"); // Requête sur la table globale
            Optional<PhoneNumber> phoneNumberOpt = phoneNumberRepository.findByPhoneNumber(from);
            
            if (phoneNumberOpt.isEmpty()) {
                log.warn("⚠️ Numéro inconnu: {} - Impossible d'identifier le tenant", from);
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response></Response>";
            }
            
            PhoneNumber phoneNumber = phoneNumberOpt.get();
            String tenantId = phoneNumber.getTenantId();
            
            // Récupérer le schéma du tenant
            Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);
            
            if (tenantOpt.isEmpty()) {
                log.warn("⚠️ Tenant non trouvé pour ID: {}", tenantId);
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response></Response>";
            }
            
            String schemaName = tenantOpt.get().getSchemaName();
            log.info("🏢 Tenant identifié via numéro Twilio {} → Tenant ID: {} | Schema: {}", 
                    from, tenantId, schemaName);
            
            // Basculer vers le schéma du tenant
            TenantContext.setTenantId(schemaName);
            
            // Mettre à jour le statut SMS dans la base de données du tenant
            boolean updated = inboundCallService.updateSmsStatus(messageSid, messageStatus);
            
            // A false result means no stored SMS matched the SID; it is logged, and the reply is
            // still the empty Response.
            if (updated) {
                log.info("✅ Statut SMS mis à jour dans {} : {} → {}", 
                        schemaName, messageSid, messageStatus);
            } else {
                log.warn("⚠️ SMS non trouvé dans {} pour SID: {}", schemaName, messageSid);
            }
            
        } catch (Exception e) {
            log.error("❌ Erreur lors de la mise à jour du statut SMS: {}", e.getMessage(), e);
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response></Response>";
        } finally {
            // Also runs after the early returns for an unknown number or tenant, so the context
            // never outlives the request.
            TenantContext.clear();
        }
        
        // Retourner une réponse TwiML vide
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response></Response>";
    }
    
    /**
     * Variante GET du webhook de statut SMS
     */
    @GetMapping(value = "/status-callback", produces = MediaType.APPLICATION_XML_VALUE)
    public String handleSmsStatusCallbackGet(HttpServletRequest request) {
        // GET requests carry the same fields in the query string, which getParameterNames and
        // getParameterValues read in the same way as form fields.
        return handleSmsStatusCallback(request);
    }
    
    /**
     * Extraire les données de formulaire de la requête
     */
    private MultiValueMap<String, String> extractFormData(HttpServletRequest request) {
        // LinkedMultiValueMap keeps keys in insertion order and keeps all values of a repeated
        // parameter in their original order.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            String[] paramValues = request.getParameterValues(paramName);
            // Each name here came from getParameterNames, so the servlet returns at least one
            // value for it.
            for (String paramValue : paramValues) {
                formData.add(paramName, paramValue);
            }
        }
        
        return formData;
    }
}
