package com.calriria.shared.core;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TenantIdentifierResolverImpl implements CurrentTenantIdentifierResolver<String> {
    @Override
    public String resolveCurrentTenantIdentifier() {
        String tenantId = TenantContext.getTenantId();
        log.info("\ud83d\udd0d resolveCurrentTenantIdentifier() CALLED - returning: {}", tenantId);
        // Returned unchanged, even when no tenant is set.
        return tenantId;
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Asks Hibernate to check reused sessions against this tenant.
        return true;
    }
}
