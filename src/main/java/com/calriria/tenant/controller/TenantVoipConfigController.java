/*
 * Lets a tenant user read, create or update, and check the status of its VoIP settings for one
 * provider. The tenant id always comes from TenantContext, never from the request. Reads go
 * through TenantVoipConfigRuntimeService, which returns a resolved VoipConfigDTO marked as coming
 * from the database or not. Writes go through TenantVoipConfigAdminService: the handler loads the
 * stored entity for the tenant and provider, has VoipConfigMapper copy the request onto it, saves
 * it and maps the saved entity to the response. The provider path segment is bound to the Provider
 * enum, so values that match no constant are rejected before a handler runs.
 */
package com.calriria.tenant.controller;

import com.calriria.admin.dto.request.UpdateVoipConfigRequest;
import com.calriria.admin.dto.response.VoipConfigResponse;
import com.calriria.admin.entity.TenantVoipConfig;
import com.calriria.admin.service.TenantVoipConfigAdminService;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.dto.VoipConfigDTO;
import com.calriria.shared.dto.mapper.VoipConfigMapper;
import com.calriria.shared.enums.Provider;
import com.calriria.shared.service.TenantVoipConfigRuntimeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tenant VoIP Configuration Controller
 * Allows tenants to view and manage their VoIP provider configurations
 */
@Slf4j
@RestController
@RequestMapping("/api/tenant/voip-configs")
@RequiredArgsConstructor
@PreAuthorize("hasRole('TENANT_USER')")
@Tag(name = "Tenant VoIP Config", description = "Self-service VoIP configuration management for tenants")
public class TenantVoipConfigController {

    /**
     * Resolves the effective config for the read and status endpoints.
     */
    private final TenantVoipConfigRuntimeService voipRuntimeService;
    /**
     * Loads and saves the stored TenantVoipConfig entity on the update path.
     */
    private final TenantVoipConfigAdminService voipAdminService;
    /**
     * Copies request fields onto entities and turns saved entities into response objects.
     */
    private final VoipConfigMapper voipConfigMapper;

    @GetMapping("/{provider}")
    @Operation(summary = "Get VoIP configuration",
               description = "Get current VoIP configuration for this tenant and provider. " +
                            "Returns database config if available, otherwise environment defaults.")
    public ResponseEntity<VoipConfigDTO> getVoipConfig(@PathVariable Provider provider) {
        String tenantId = TenantContext.getTenantId();
        log.info("📞 Tenant {} requesting VoIP config for provider: {}", tenantId, provider);

        // The config is resolved for the tenant id from the context only, and an empty result is
        // answered with a 404 and no body.
        Optional<VoipConfigDTO> config = voipRuntimeService.resolveVoipConfig(tenantId, provider);

        if (config.isEmpty()) {
            log.warn("⚠️ No VoIP configuration available for tenant: {}, provider: {}", tenantId, provider);
            return ResponseEntity.notFound().build();
        }

        // isFromDatabase only chooses the log label; the same DTO is returned either way.
        log.info("✅ Returning VoIP config (source: {})",
            config.get().isFromDatabase() ? "DATABASE" : "ENVIRONMENT");

        return ResponseEntity.ok(config.get());
    }

    @PutMapping("/{provider}")
    @Operation(summary = "Update VoIP configuration",
               description = "Update VoIP configuration for this tenant. Creates new if doesn't exist.")
    public ResponseEntity<VoipConfigResponse> updateVoipConfig(
            @PathVariable Provider provider,
            @Valid @RequestBody UpdateVoipConfigRequest request) {

        String tenantId = TenantContext.getTenantId();
        log.info("✏️ Tenant {} updating VoIP config for provider: {}", tenantId, provider);

        // Get existing or create new
        Optional<TenantVoipConfig> existingOpt = voipAdminService.getVoipConfig(tenantId, provider);

        TenantVoipConfig config;
        if (existingOpt.isPresent()) {
            config = existingOpt.get();
            voipConfigMapper.updateEntity(request, config);
            log.info("📝 Updating existing VoIP config ID: {}", config.getId());
        } else {
            // tenantId and provider are set from the context and the path, not from the request
            // body, before the mapper runs.
            config = new TenantVoipConfig();
            config.setTenantId(tenantId);
            config.setProvider(provider);
            voipConfigMapper.updateEntity(request, config);
            // A new config defaults to active when the request left isActive unset. Existing
            // configs skip this default, so their flag stays as the mapper leaves it.
            if (config.getIsActive() == null) {
                config.setIsActive(true);
            }
            log.info("➕ Creating new VoIP config for tenant");
        }

        // Save
        TenantVoipConfig saved = voipAdminService.saveVoipConfig(config);
        // The response is built from the saved entity rather than the unsaved one, so values set
        // during saving, such as a new id, appear in it.
        VoipConfigResponse response = voipConfigMapper.toResponse(saved);

        log.info("✅ VoIP config saved successfully with ID: {}", saved.getId());
        return ResponseEntity.ok(response);
    }

    @GetMapping("/{provider}/status")
    @Operation(summary = "Check VoIP configuration status",
               description = "Returns whether this tenant has a valid VoIP configuration for the provider")
    public ResponseEntity<VoipConfigStatusResponse> checkVoipConfigStatus(@PathVariable Provider provider) {
        String tenantId = TenantContext.getTenantId();
        log.info("🔍 Tenant {} checking VoIP config status for provider: {}", tenantId, provider);

        // Validity and the resolved config come from two separate service calls, so hasValidConfig
        // is not derived from the resolved DTO.
        boolean hasValidConfig = voipRuntimeService.hasValidConfig(tenantId, provider);
        Optional<VoipConfigDTO> config = voipRuntimeService.resolveVoipConfig(tenantId, provider);

        // With no resolved config, the source is "NONE" and isActive is false. Otherwise the
        // source label follows isFromDatabase and isActive mirrors the DTO.
        VoipConfigStatusResponse response = new VoipConfigStatusResponse(
            hasValidConfig,
            config.map(dto -> dto.isFromDatabase() ? "DATABASE" : "ENVIRONMENT").orElse("NONE"),
            config.map(VoipConfigDTO::isActive).orElse(false)
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Response DTO for VoIP configuration status
     */
    public record VoipConfigStatusResponse(
        boolean hasValidConfig,
        String configSource,
        boolean isActive
    ) {}
}
