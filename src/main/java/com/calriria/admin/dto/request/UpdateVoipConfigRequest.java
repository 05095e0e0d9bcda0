package com.calriria.admin.dto.request;

import lombok.Data;

@Data
public class UpdateVoipConfigRequest {
    private String aiAssistantId;
    private String aiType;
    private String messagingProfileId;
    private String streamUrl;
    private Boolean isActive;
    private String metadata;
}
