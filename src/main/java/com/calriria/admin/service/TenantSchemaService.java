package com.calriria.admin.service;

import com.calriria.admin.entity.Tenant;
import com.calriria.admin.entity.User;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TenantSchemaService {

    private final TenantSchemaMigrationService migrationService;

    /**
     * Creates the tenant's schema with every tenant table.
     */
    public void createTenantDatabaseAndTables(Tenant tenant, User user) {
        log.info("🏗️ Preparing schema {} for tenant {} (owner: {})", tenant.getSchemaName(),
                tenant.getTenantName(), user != null ? user.getEmail() : "none");
        migrationService.migrateIfNeeded(tenant.getSchemaName());
    }
}
