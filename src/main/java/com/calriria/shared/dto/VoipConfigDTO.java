package com.calriria.shared.dto;

import com.calriria.shared.enums.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * VoIP Configuration DTO for provider settings
 * Supports both database-stored and fallback configurations
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VoipConfigDTO {
    private String tenantId;
    private Provider provider;
    private String aiAssistantId;
    private String aiType; // TELNYX_NATIVE_AI, WEBSOCKET_STREAM
    private String messagingProfileId;
    private String streamUrl;
    private boolean isActive;
    private boolean fromDatabase;

    /**
     * Validates the configuration completeness
     */
    public boolean isValid() {
        // Without a provider the config is invalid, whatever the other fields hold.
        if (provider == null) {
            return false;
        }

        // Validate based on AI type
        if ("TELNYX_NATIVE_AI".equals(aiType)) {
            // A blank or whitespace-only assistant id fails.
            return aiAssistantId != null && !aiAssistantId.trim().isEmpty();
        } else if ("WEBSOCKET_STREAM".equals(aiType)) {
            return streamUrl != null && !streamUrl.trim().isEmpty();
        }

        // Any other aiType, null included, passes; isActive is not checked.
        return true;
    }
}
