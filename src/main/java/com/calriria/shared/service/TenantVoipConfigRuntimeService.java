/*
 * Decides which VoIP settings a tenant and provider run with. A stored configuration wins
 * outright. Otherwise one is assembled from environment properties, and there is none when no
 * default property is set. hasValidConfig uses the same lookup, so both methods see the same
 * fallback.
 */
package com.calriria.shared.service;

import com.calriria.admin.service.TenantVoipConfigAdminService;
import com.calriria.shared.dto.VoipConfigDTO;
import com.calriria.shared.dto.mapper.VoipConfigDtoMapper;
import com.calriria.shared.enums.Provider;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Resolves the VoIP configuration a tenant runs with: its stored one, else the environment
 * defaults of the provider (settings voip.defaults.&lt;provider&gt;.*).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TenantVoipConfigRuntimeService {

    private final TenantVoipConfigAdminService voipConfigAdminService;
    private final VoipConfigDtoMapper voipConfigDtoMapper;
    private final Environment environment;

    public Optional<VoipConfigDTO> resolveVoipConfig(String tenantId, Provider provider) {
        // The stored record is mapped to the DTO as it is; none of its fields are merged with
        // environment defaults.
        Optional<VoipConfigDTO> stored = voipConfigAdminService.getVoipConfig(tenantId, provider)
                .map(voipConfigDtoMapper::toDto);
        if (stored.isPresent()) {
            return stored;
        }

        // The prefix comes from the provider's constant name in lower case: a constant ABC reads
        // voip.defaults.abc.ai-assistant-id and the three other keys.
        String prefix = "voip.defaults." + provider.name().toLowerCase() + ".";
        VoipConfigDTO defaults = VoipConfigDTO.builder()
                .tenantId(tenantId)
                .provider(provider)
                .aiAssistantId(setting(prefix + "ai-assistant-id"))
                .aiType(setting(prefix + "ai-type"))
                .messagingProfileId(setting(prefix + "messaging-profile-id"))
                .streamUrl(setting(prefix + "stream-url"))
                .isActive(true)
                .fromDatabase(false)
                .build();
        // The defaults count only if at least one of the four settings is present. isActive and
        // fromDatabase are always filled here, so they cannot serve as that test.
        boolean anySet = defaults.getAiAssistantId() != null || defaults.getAiType() != null
                || defaults.getMessagingProfileId() != null || defaults.getStreamUrl() != null;
        log.debug("VoIP defaults for {}: {}", provider, anySet ? "environment" : "none");
        return anySet ? Optional.of(defaults) : Optional.empty();
    }

    private String setting(String name) {
        String value = environment.getProperty(name);
        // Blank values are treated as unset, so a property declared but left empty does not make
        // the defaults look configured.
        return value == null || value.isBlank() ? null : value;
    }

    public boolean hasValidConfig(String tenantId, Provider provider) {
        // Having no configuration at all counts as invalid; otherwise VoipConfigDTO.isValid
        // decides, for stored and default configurations alike.
        return resolveVoipConfig(tenantId, provider).map(VoipConfigDTO::isValid).orElse(false);
    }
}
