/*
 * Runs once at application startup and brings every tenant's schema up to date: it reads all
 * tenants under the "saas_db" context, then passes each schema name to the migration service in
 * turn. A failure on one tenant is logged and counted without stopping the loop. Any other failure
 * is logged and swallowed, so startup continues. The tenant context is cleared in finally, so the
 * "saas_db" setting does not leak into later work on this thread.
 */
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
        log.info("🚀 Starting automatic tenant schema updates...");
        log.info("=".repeat(80));

        // The context is set inside the try so that finally clears it even when findAll throws.
        try {
            // Use the master tenant context to read the tenant list
            TenantContext.setTenantId("saas_db");

            // Get all tenants
            List<Tenant> tenants = tenantRepository.findAll();

            log.info("📊 Found {} tenant(s) to update", tenants.size());

            // The early return still passes through finally, so the context is cleared.
            if (tenants.isEmpty()) {
                log.info("ℹ️ No tenants found. Skipping schema updates.");
                return;
            }

            int successCount = 0;
            int failCount = 0;

            // Update schema for each tenant
            for (Tenant tenant : tenants) {
                String schemaName = tenant.getSchemaName();

                // Catching per tenant keeps one bad schema from stopping the rest; for example,
                // three tenants with one failing end with success 2 and failed 1.
                try {
                    log.info("🔄 Updating schema for tenant: {} ({})", tenant.getTenantName(), schemaName);

                    // Run migration
                    migrationService.migrateIfNeeded(schemaName);

                    successCount++;
                    log.info("✅ Schema updated successfully for: {}", schemaName);

                } catch (Exception e) {
                    failCount++;
                    log.error("❌ Failed to update schema for tenant: {} ({})",
                            tenant.getTenantName(), schemaName, e);
                    // Continue with other tenants even if one fails
                }
            }

            log.info("=".repeat(80));
            log.info("🎯 Tenant schema update completed!");
            log.info("   ✅ Success: {} tenant(s)", successCount);
            // The failure line is logged only when at least one tenant failed.
            if (failCount > 0) {
                log.warn("   ❌ Failed: {} tenant(s)", failCount);
            }
            log.info("=".repeat(80));

        } catch (Exception e) {
            log.error("❌ CRITICAL: Tenant schema update runner failed", e);
            // Don't throw - allow application to continue
        } finally {
            // Clear tenant context
            TenantContext.clear();
        }
    }
}
