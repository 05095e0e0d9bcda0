/*
 * Accepts SMS delivery-status webhooks as a JSON map and records the reported status on the
 * matching InboundCallRequest in the tenant schema that owns the sending number. The steps run in
 * a fixed order: validate the fields, look up the PhoneNumber and the Tenant with the tenant
 * context cleared, switch TenantContext to the tenant's schema name, then find and save the
 * request by its SMS id. Later repository calls depend on TenantContext, so every path that sets
 * it clears it again before returning.
 */
package com.calriria.voip.controller;

import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.Provider;
import com.calriria.tenant.entity.InboundCallRequest;
import com.calriria.tenant.repository.InboundCallRequestRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/voip/ziwo")
@RequiredArgsConstructor
@Slf4j
public class ZiwoSmsCallbackController {

    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;
    private final InboundCallRequestRepository inboundCallRequestRepository;

    @PostMapping("/sms/status-callback")
    public ResponseEntity<Map<String, Object>> handleSmsStatusCallback(
            @RequestBody Map<String, Object> payload) {
        log.info("Received Ziwo SMS status callback: {}", payload);

        try {
            // Values are read with toString, so a numeric message_id such as 12345 becomes the
            // string "12345", while an absent key or a JSON null yields Java null.
            String messageSid = payload.get("message_id") != null ? payload.get("message_id").toString() : null;
            String smsStatus = payload.get("status") != null ? payload.get("status").toString() : null;
            String fromNumber = payload.get("from") != null ? payload.get("from").toString() : null;

            // A missing message_id or status ends the request with 400 before any lookup or tenant
            // switch, so nothing needs clearing here.
            if (messageSid == null || smsStatus == null) {
                log.warn("Missing message_id or status in Ziwo SMS callback");
                return ResponseEntity.badRequest()
                        .body(Map.of("error", "Missing required fields"));
            }

            // Look up PhoneNumber by phone number to resolve tenant
            if (fromNumber == null || fromNumber.isEmpty()) {
                log.warn("No 'from' number in Ziwo SMS callback");
                return ResponseEntity.badRequest()
                        .body(Map.of("error", "Missing 'from' number"));
            }

            // Set public context temporarily to lookup PhoneNumber
            TenantContext.clear();

            // The sender number must match a stored PhoneNumber exactly as it appears in the
            // payload, because nothing is normalised before the lookup.
            Optional<PhoneNumber> phoneOpt = phoneNumberRepository.findByPhoneNumber(fromNumber);

            // A number that exists but belongs to another provider gets the same 404 as an unknown
            // number.
            if (phoneOpt.isEmpty() || phoneOpt.get().getProvider() != Provider.ZIWO) {
                log.warn("No Ziwo phone number found for SMS from: {}", fromNumber);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "Phone number not configured"));
            }

            PhoneNumber phoneNumber = phoneOpt.get();
            String tenantId = phoneNumber.getTenantId();

            // Lookup tenant to get schema name
            Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);
            if (tenantOpt.isEmpty()) {
                log.error("Tenant not found for phone number: {}", fromNumber);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "Tenant not found"));
            }

            Tenant tenant = tenantOpt.get();
            // TenantContext is set to the schema name, not to the tenant id, for the update below.
            String schemaName = tenant.getSchemaName();

            // NOW set the correct tenant context for update operation
            TenantContext.setTenantId(schemaName);
            log.info("Set tenant context for Ziwo SMS callback: {}", schemaName);

            // The inner finally clears the context on every exit from the update, including the
            // success return.
            try {
                // Update the InboundCallRequest entity with SMS status
                Optional<InboundCallRequest> requestOpt =
                        inboundCallRequestRepository.findBySmsSid(messageSid);

                // An unknown message id is only logged and still gets 200 success, so the reply is
                // the same whether or not a row was updated.
                if (requestOpt.isPresent()) {
                    InboundCallRequest request = requestOpt.get();
                    request.setSmsStatus(smsStatus);
                    inboundCallRequestRepository.save(request);

                    log.info("Updated SMS status to '{}' for messageSid: {}", smsStatus, messageSid);
                } else {
                    log.warn("No InboundCallRequest found for Ziwo messageSid: {}", messageSid);
                }

                Map<String, Object> response = new HashMap<>();
                response.put("status", "success");
                response.put("message", "SMS status updated");

                return ResponseEntity.ok(response);
            } finally {
                // ALWAYS clear after the update
                TenantContext.clear();
            }

        } catch (Exception e) {
            // Any exception from the lookups or the save becomes a generic 500 body. The context
            // is cleared here too because the failure may come after setTenantId.
            log.error("Error handling Ziwo SMS status callback", e);
            // Clear tenant context on error
            TenantContext.clear();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Internal server error"));
        }
    }
}
