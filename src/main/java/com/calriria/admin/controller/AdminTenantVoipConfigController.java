/*
 * Provides create, read, update, delete and activate/deactivate for a tenant's stored VoIP
 * provider configurations, all scoped by the tenantId path segment and limited to the SYSTEM_ADMIN
 * role. VoipConfigMapper turns requests into TenantVoipConfig entities,
 * TenantVoipConfigAdminService saves or looks them up, and the results are mapped back to
 * VoipConfigResponse, so no handler returns an entity directly. A tenant and provider pair
 * identifies a single configuration. The provider segment binds to the Provider enum, so a value
 * that is not an enum constant fails conversion before any handler runs.
 */
package com.calriria.admin.controller;

import com.calriria.admin.dto.request.CreateVoipConfigRequest;
import com.calriria.admin.dto.request.UpdateVoipConfigRequest;
import com.calriria.admin.dto.response.VoipConfigResponse;
import com.calriria.admin.entity.TenantVoipConfig;
import com.calriria.admin.service.TenantVoipConfigAdminService;
import com.calriria.shared.dto.mapper.VoipConfigMapper;
import com.calriria.shared.enums.Provider;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin Controller for managing tenant-specific VoIP provider credentials.
 * Provides CRUD operations for VoIP provider configuration.
 * 
 * Base URL: /api/admin/tenants/{tenantId}/voip-configs
 */
@RestController
@RequestMapping("/api/admin/tenants/{tenantId}/voip-configs")
@RequiredArgsConstructor
@Slf4j
@PreAuthorize("hasRole('SYSTEM_ADMIN')")
public class AdminTenantVoipConfigController {

    /**
     * Looks up, saves, deletes and toggles configurations keyed by tenant id and provider.
     */
    private final TenantVoipConfigAdminService voipConfigAdminService;
    private final VoipConfigMapper voipConfigMapper;

    /**
     * Create a new VoIP provider configuration for a tenant.
     */
    @PostMapping
    public ResponseEntity<VoipConfigResponse> createVoipConfig(
            @PathVariable String tenantId,
            @Valid @RequestBody CreateVoipConfigRequest request) {

        log.info("📞 Admin creating VoIP config for tenant: {}, provider: {}",
                tenantId, request.getProvider());

        TenantVoipConfig config = voipConfigMapper.toEntity(request);
        // The tenant id from the URL is set after mapping, so it overrides anything the mapper put
        // on the entity, and the request body cannot pick the tenant.
        config.setTenantId(tenantId);

        // The response is built from the saved entity rather than the mapped one, so the id logged
        // below comes from what was stored.
        TenantVoipConfig saved = voipConfigAdminService.saveVoipConfig(config);
        VoipConfigResponse response = voipConfigMapper.toResponse(saved);

        log.info("✅ VoIP config created successfully with ID: {}", saved.getId());
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Get all VoIP configurations for a tenant.
     */
    @GetMapping
    public ResponseEntity<List<VoipConfigResponse>> getAllVoipConfigs(
            @PathVariable String tenantId) {

        log.info("📋 Fetching all VoIP configs for tenant: {}", tenantId);

        // A tenant with no stored configurations is not treated as an error. Whatever list comes
        // back is mapped and sent with 200.
        List<TenantVoipConfig> configs = voipConfigAdminService.getAllConfigsForTenant(tenantId);
        List<VoipConfigResponse> responses = voipConfigMapper.toResponseList(configs);

        return ResponseEntity.ok(responses);
    }

    /**
     * Get VoIP configuration for a specific provider.
     * Returns 404 if no config exists (tenant will use env fallback).
     */
    @GetMapping("/{provider}")
    public ResponseEntity<VoipConfigResponse> getVoipConfigByProvider(
            @PathVariable String tenantId,
            @PathVariable Provider provider) {

        log.info("🔍 Fetching VoIP config for tenant: {}, provider: {}", tenantId, provider);

        Optional<TenantVoipConfig> config = voipConfigAdminService.getVoipConfig(tenantId, provider);

        // A 404 here means no stored row exists for this tenant and provider pair. It does not
        // check whether the tenant exists.
        if (config.isEmpty()) {
            log.info("⚠️ No DB config found - tenant is using environment variable defaults");
            return ResponseEntity.notFound().build();
        }

        VoipConfigResponse response = voipConfigMapper.toResponse(config.get());
        return ResponseEntity.ok(response);
    }

    /**
     * Update an existing VoIP configuration.
     */
    @PutMapping("/{provider}")
    public ResponseEntity<VoipConfigResponse> updateVoipConfig(
            @PathVariable String tenantId,
            @PathVariable Provider provider,
            @Valid @RequestBody UpdateVoipConfigRequest request) {

        log.info("✏️ Admin updating VoIP config for tenant: {}, provider: {}", tenantId, provider);

        // Only an existing configuration can be updated. A missing one returns 404 and is not
        // created, so new pairs must go through the POST endpoint.
        Optional<TenantVoipConfig> configOpt = voipConfigAdminService.getVoipConfig(tenantId, provider);

        if (configOpt.isEmpty()) {
            log.warn("⚠️ Cannot update non-existent config for tenant: {}, provider: {}", tenantId, provider);
            return ResponseEntity.notFound().build();
        }

        TenantVoipConfig config = configOpt.get();
        voipConfigMapper.updateEntity(request, config);
        // tenantId and provider are reset from the path after updateEntity, so the path values win
        // over anything the mapper copied and the row stays under the same pair.
        config.setTenantId(tenantId);
        config.setProvider(provider);

        TenantVoipConfig updated = voipConfigAdminService.saveVoipConfig(config);
        VoipConfigResponse response = voipConfigMapper.toResponse(updated);

        log.info("✅ VoIP config updated successfully");
        return ResponseEntity.ok(response);
    }

    /**
     * Delete a VoIP configuration.
     */
    @DeleteMapping("/{provider}")
    public ResponseEntity<Void> deleteVoipConfig(
            @PathVariable String tenantId,
            @PathVariable Provider provider) {

        log.info("🗑️ Admin deleting VoIP config for tenant: {}, provider: {}", tenantId, provider);

        // This handler makes no existence check. It answers 204 whenever the service call returns
        // without throwing.
        voipConfigAdminService.deleteVoipConfig(tenantId, provider);
        return ResponseEntity.noContent().build();
    }

    /**
     * Toggle VoIP configuration to active state.
     */
    @PatchMapping("/{provider}/activate")
    public ResponseEntity<Void> activateVoipConfig(
            @PathVariable String tenantId,
            @PathVariable Provider provider) {

        log.info("✅ Admin activating VoIP config for tenant: {}, provider: {}", tenantId, provider);

        // Both toggle endpoints call the same service method with a fixed flag. They answer 200
        // with an empty body and do not return the changed configuration.
        voipConfigAdminService.toggleVoipConfig(tenantId, provider, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Toggle VoIP configuration to inactive state.
     */
    @PatchMapping("/{provider}/deactivate")
    public ResponseEntity<Void> deactivateVoipConfig(
            @PathVariable String tenantId,
            @PathVariable Provider provider) {

        log.info("⛔ Admin deactivating VoIP config for tenant: {}, provider: {}", tenantId, provider);

        voipConfigAdminService.toggleVoipConfig(tenantId, provider, false);
        return ResponseEntity.ok().build();
    }
}
