package com.calriria.admin.dto.request;

import com.calriria.shared.enums.Provider;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The update fields plus the provider, which is required on creation.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateVoipConfigRequest extends UpdateVoipConfigRequest {
    @NotNull
    private Provider provider;
}
