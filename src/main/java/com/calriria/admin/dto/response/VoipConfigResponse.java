package com.calriria.admin.dto.response;

import com.calriria.shared.enums.Provider;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VoipConfigResponse {

    private Long id;

    private String tenantId;

    /**
     * VoIP provider type
     */
    private Provider provider;

    /**
     * Provider-specific AI assistant/agent ID
     */
    private String aiAssistantId;

    /**
     * AI type
     */
    private String aiType;

    /**
     * Messaging profile ID
     */
    private String messagingProfileId;

    /**
     * Stream URL
     */
    private String streamUrl;

    /**
     * Whether this configuration is active
     */
    private Boolean isActive;

    /**
     * Provider-specific metadata
     */
    private String metadata;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
