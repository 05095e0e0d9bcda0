package com.calriria.admin.service;

import com.calriria.admin.entity.TenantVoipConfig;
import com.calriria.admin.repository.TenantVoipConfigRepository;
import com.calriria.shared.enums.Provider;
import com.calriria.shared.exception.ResourceNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TenantVoipConfigAdminService {

    private final TenantVoipConfigRepository voipConfigRepository;

    public TenantVoipConfig saveVoipConfig(TenantVoipConfig config) {
        return voipConfigRepository.save(config);
    }

    public List<TenantVoipConfig> getAllConfigsForTenant(String tenantId) {
        return voipConfigRepository.findByTenantId(tenantId);
    }

    public Optional<TenantVoipConfig> getVoipConfig(String tenantId, Provider provider) {
        return voipConfigRepository.findByTenantIdAndProvider(tenantId, provider);
    }

    public void deleteVoipConfig(String tenantId, Provider provider) {
        voipConfigRepository.delete(getExistingConfig(tenantId, provider));
        log.info("🗑️ VoIP config deleted for tenant: {}, provider: {}", tenantId, provider);
    }

    public void toggleVoipConfig(String tenantId, Provider provider, boolean active) {
        TenantVoipConfig config = getExistingConfig(tenantId, provider);
        config.setIsActive(active);
        voipConfigRepository.save(config);
        log.info("🔁 VoIP config for tenant: {}, provider: {} set active={}", tenantId, provider, active);
    }

    private TenantVoipConfig getExistingConfig(String tenantId, Provider provider) {
        return getVoipConfig(tenantId, provider)
                .orElseThrow(() -> new ResourceNotFoundException("VoIP config " + provider + " of tenant", tenantId));
    }
}
