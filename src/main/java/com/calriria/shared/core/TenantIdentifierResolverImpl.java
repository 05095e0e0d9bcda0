/*
 * Supplies Hibernate with the current tenant identifier from TenantContext, using "saas_db"
 * whenever no tenant is set.
 */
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
        log.info("🔍 resolveCurrentTenantIdentifier() CALLED - returning: {}", tenantId);
        // With no tenant set (admin side, webhooks, startup) the admin database is used.
        return tenantId != null ? tenantId : "saas_db";
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Returning true makes Hibernate check that an already open current session belongs to the
        // tenant resolved now.
        return true;
    }
}
