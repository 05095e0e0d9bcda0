/*
 * Binds the multitenancy.* properties, with defaults used when a property is absent. Validation
 * fails at startup if either schema name setting is blank.
 */
package com.calriria.shared.config;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Data
@Configuration
@ConfigurationProperties(prefix = "multitenancy")
@Validated
public class TenantProperties {
    
    @NotBlank
    private String adminSchema = "saas_db";
    
    @NotBlank
    private String tenantSchemaPrefix = "tenant_";
    
    private int maxTenants = 1000;
    
    private boolean autoCreateSchema = true;
}
