package com.calriria.shared.core;

import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.admin.service.TenantSchemaMigrationService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
@Order(100)
public class TenantSchemaUpdateRunner implements ApplicationRunner {

    private final TenantRepository tenantRepository;
    private final TenantSchemaMigrationService migrationService;

    @Override
    public void run(ApplicationArguments args) {
        log.info("=".repeat(80));
        log.info("\ud83d\ude80 Starting automatic tenant schema updates...");
        log.info("=".repeat(80));

        try {
            // Use the master tenant context to read the tenant list
            TenantContext.setTenantId("saas_db");

            // Get all tenants
            List<Tenant> tenants = tenantRepository.findAll();

            log.info("\ud83d\udcca Found {} tenant(s) to update", tenants.size());

            if (tenants.isEmpty()) {
                log.info("\u2139\ufe0f No tenants found. Skipping schema updates.");
                // Returning here still runs the finally block, so the context is cleared.
                return;
            }

            int successCount = 0;
            int failCount = 0;

            // Update schema for each tenant
            for (Tenant tenant : tenants) {
                // The context still holds the master id here; the tenant schema reaches the
                // migration only as this name.
                String schemaName = tenant.getSchemaName();

                try {
                    log.info("\ud83d\udd04 Updating schema for tenant: {} ({})", tenant.getTenantName(), schemaName);

                    // Run migration
                    migrationService.migrateIfNeeded(schemaName);

                    successCount++;
                    log.info("\u2705 Schema updated successfully for: {}", schemaName);

                } catch (Exception e) {
                    failCount++;
                    log.error("\u274c Failed to update schema for tenant: {} ({})",
                            tenant.getTenantName(), schemaName, e);
                    // Continue with other tenants even if one fails
                }
            }

            log.info("=".repeat(80));
            log.info("\ud83c\udfaf Tenant schema update completed!");
            log.info("   \u2705 Success: {} tenant(s)", successCount);
            // The success count is always logged, even when zero; the failure count only when some
            // tenant failed.
            if (failCount > 0) {
                log.warn("   \u274c Failed: {} tenant(s)", failCount);
            }
            log.info("=".repeat(80));

        } catch (Exception e) {
            // Only failures outside the per-tenant loop reach here, such as reading the tenant
            // list.
            log.error("\u274c CRITICAL: Tenant schema update runner failed", e);
            // Don't throw - allow application to continue
        } finally {
            // Clear tenant context
            TenantContext.clear();
        }
    }
}
