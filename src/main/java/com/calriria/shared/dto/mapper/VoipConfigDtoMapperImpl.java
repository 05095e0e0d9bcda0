/*
 * Maps an entity to a DTO by copying the tenant, provider, AI, messaging and stream settings
 * through the DTO builder and marking the result as loaded from the database; a null entity yields
 * null.
 */
package com.calriria.shared.dto.mapper;

import com.calriria.admin.entity.TenantVoipConfig;
import com.calriria.shared.dto.VoipConfigDTO;

import org.springframework.stereotype.Component;

@Component
public class VoipConfigDtoMapperImpl implements VoipConfigDtoMapper {

    @Override
    public VoipConfigDTO toDto(TenantVoipConfig entity) {
        if ( entity == null ) {
            return null;
        }

        VoipConfigDTO.VoipConfigDTOBuilder voipConfigDTO = VoipConfigDTO.builder();

        voipConfigDTO.tenantId( entity.getTenantId() );
        voipConfigDTO.provider( entity.getProvider() );
        voipConfigDTO.aiAssistantId( entity.getAiAssistantId() );
        voipConfigDTO.aiType( entity.getAiType() );
        voipConfigDTO.messagingProfileId( entity.getMessagingProfileId() );
        voipConfigDTO.streamUrl( entity.getStreamUrl() );
        // A null isActive is not passed to the builder, so the DTO keeps whatever default its
        // builder gives that field.
        if ( entity.getIsActive() != null ) {
            voipConfigDTO.isActive( entity.getIsActive() );
        }
        // Set unconditionally, so every DTO built here is flagged as database-sourced.
        voipConfigDTO.fromDatabase( true );

        return voipConfigDTO.build();
    }
}
