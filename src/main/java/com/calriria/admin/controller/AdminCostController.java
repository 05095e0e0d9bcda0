/*
 * Serves system-admin cost reports built from per-tenant data. For each tenant it handles, the
 * controller puts the tenant's schema name into TenantContext, asks CallCostTrackingService for a
 * report or records, and clears the context in a finally block. The service calls take no tenant
 * argument, so the context has to be set before each call and cleared after it, one tenant at a
 * time. The two cross-tenant endpoints log a tenant that fails and skip it, so one bad tenant does
 * not fail the whole request.
 */
package com.calriria.admin.controller;

import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.CallCostRecord;
import com.calriria.tenant.service.CallCostTrackingService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin Controller for viewing cost tracking across all tenants.
 */
@RestController
@RequestMapping("/api/admin/costs")
@RequiredArgsConstructor
@Slf4j
@PreAuthorize("hasRole('SYSTEM_ADMIN')")
public class AdminCostController {

    /**
     * Returns reports and records for whichever tenant schema TenantContext holds when it is
     * called.
     */
    private final CallCostTrackingService callCostTrackingService;
    private final TenantRepository tenantRepository;

    /**
     * Get cost tracking summary for a specific tenant.
     */
    @GetMapping("/tenant/{tenantId}")
    public ResponseEntity<Map<String, Object>> getTenantCosts(
            @PathVariable String tenantId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate) {

        log.info("📊 Fetching costs for tenant: {} from {} to {}", tenantId, startDate, endDate);

        // Get tenant schema
        Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);
        // An unknown tenant id returns an empty 404 before any context is set, so nothing on this
        // path needs clearing.
        if (tenantOpt.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        // The schema name, not the public tenant id, is what goes into TenantContext below.
        String tenantSchema = tenantOpt.get().getSchemaName();

        // Default dates if not provided
        LocalDateTime start = startDate != null
                ? startDate.atStartOfDay()
                : LocalDate.now().withDayOfMonth(1).atStartOfDay(); // Current month

        // An explicit endDate is widened to 23:59:59 of that day so the whole day is covered. With
        // no dates at all, a request made on the 15th covers the 1st at 00:00 through the moment
        // of the request.
        LocalDateTime end = endDate != null
                ? endDate.atTime(23, 59, 59)
                : LocalDateTime.now();

        // Set tenant context and get costs
        TenantContext.setTenantId(tenantSchema);
        // The finally block clears the context even when a service call throws. Exceptions are not
        // caught here, so they still reach the caller after the clear.
        try {
            // Both calls use the same start and end, so the summary and the raw records describe
            // the same window.
            Map<String, Object> costReport = callCostTrackingService.getTenantCostReport(start, end);
            List<CallCostRecord> records = callCostTrackingService.getAllCostRecords(start, end);

            Map<String, Object> response = new HashMap<>();
            response.put("tenantId", tenantId);
            response.put("tenantName", tenantOpt.get().getTenantName());
            response.put("schemaName", tenantSchema);
            response.put("period", Map.of("start", start, "end", end));
            response.put("summary", costReport);
            response.put("records", records);

            return ResponseEntity.ok(response);
        } finally {
            TenantContext.clear();
        }
    }

    /**
     * Get global cost summary across all tenants.
     */
    @GetMapping("/summary")
    public ResponseEntity<Map<String, Object>> getGlobalCostSummary(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate) {

        // Default dates if not provided
        LocalDateTime start = startDate != null
                ? startDate.atStartOfDay()
                : LocalDate.now().withDayOfMonth(1).atStartOfDay(); // Current month

        LocalDateTime end = endDate != null
                ? endDate.atTime(23, 59, 59)
                : LocalDateTime.now();

        log.info("📊 Fetching global cost summary from {} to {}", start, end);

        List<Tenant> tenants = tenantRepository.findAll();

        Map<String, Object> globalSummary = new HashMap<>();
        BigDecimal totalCost = BigDecimal.ZERO;
        Long totalCalls = 0L;
        Map<String, BigDecimal> costByProvider = new HashMap<>();

        List<Map<String, Object>> tenantSummaries = new ArrayList<>();

        // Each pass switches the context to one tenant's schema and clears it in finally, so a
        // failure cannot leave the next tenant reading the wrong schema.
        for (Tenant tenant : tenants) {
            try {
                TenantContext.setTenantId(tenant.getSchemaName());

                Map<String, Object> tenantCosts = callCostTrackingService.getTenantCostReport(start, end);

                // Missing keys fall back to zero or an empty map. All three casts run before any
                // running total changes, so a report with unexpected value types throws here and
                // that tenant is skipped whole, not half-counted.
                BigDecimal tenantTotalCost = (BigDecimal) tenantCosts.getOrDefault("totalCost", BigDecimal.ZERO);
                Long tenantTotalCalls = (Long) tenantCosts.getOrDefault("totalCalls", 0L);
                Map<String, BigDecimal> tenantCostByProvider = (Map<String, BigDecimal>) tenantCosts
                        .getOrDefault("costByProvider", new HashMap<>());

                totalCost = totalCost.add(tenantTotalCost);
                totalCalls += tenantTotalCalls;

                // Aggregate costs by provider
                for (Map.Entry<String, BigDecimal> entry : tenantCostByProvider.entrySet()) {
                    // merge adds amounts for a provider that has already been seen. Tenant A with
                    // {P1: 1.50} and tenant B with {P1: 2.25, P2: 0.10} give {P1: 3.75, P2: 0.10}.
                    costByProvider.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
                }

                Map<String, Object> tenantSummary = new HashMap<>();
                tenantSummary.put("tenantId", tenant.getTenantId());
                tenantSummary.put("tenantName", tenant.getTenantName());
                tenantSummary.put("totalCost", tenantTotalCost);
                tenantSummary.put("totalCalls", tenantTotalCalls);
                tenantSummary.put("costByProvider", tenantCostByProvider);

                tenantSummaries.add(tenantSummary);

            } catch (Exception e) {
                // The loop goes on after logging, and the failed tenant is left out of both the
                // totals and the tenants list.
                log.error("Error fetching costs for tenant: {}", tenant.getTenantId(), e);
            } finally {
                TenantContext.clear();
            }
        }

        globalSummary.put("period", Map.of("start", start, "end", end));
        globalSummary.put("totalCost", totalCost);
        globalSummary.put("totalCalls", totalCalls);
        globalSummary.put("costByProvider", costByProvider);
        // This counts every tenant found, including any skipped after an error, so it can be
        // larger than the size of the tenants list.
        globalSummary.put("tenantCount", tenants.size());
        globalSummary.put("tenants", tenantSummaries);

        log.info("💰 Global summary - Total cost: {} USD, Total calls: {}, Tenants: {}",
                totalCost, totalCalls, tenants.size());

        return ResponseEntity.ok(globalSummary);
    }

    /**
     * Get cost records by provider across all tenants.
     */
    @GetMapping("/provider/{provider}")
    @PreAuthorize("hasRole('SYSTEM_ADMIN')")
    public ResponseEntity<Map<String, Object>> getCostsByProvider(
            @PathVariable String provider,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate) {

        LocalDateTime start = startDate != null
                ? startDate.atStartOfDay()
                : LocalDate.now().withDayOfMonth(1).atStartOfDay();

        LocalDateTime end = endDate != null
                ? endDate.atTime(23, 59, 59)
                : LocalDateTime.now();

        log.info("📊 Fetching costs for provider: {} from {} to {}", provider, start, end);

        List<Tenant> tenants = tenantRepository.findAll();
        List<CallCostRecord> allRecords = new ArrayList<>();
        BigDecimal totalCost = BigDecimal.ZERO;

        for (Tenant tenant : tenants) {
            try {
                TenantContext.setTenantId(tenant.getSchemaName());

                // The path value is upper-cased before the lookup, so any casing of it queries the
                // same name. The response echoes the upper-cased form.
                List<CallCostRecord> records = callCostTrackingService.getCostRecordsByProvider(provider.toUpperCase());

                // Filter by date range
                for (CallCostRecord record : records) {
                    // The service call is not limited by date, so the window is applied here. Both
                    // ends are inclusive, and records with no start time are dropped.
                    if (record.getCallStartTime() != null &&
                            !record.getCallStartTime().isBefore(start) &&
                            !record.getCallStartTime().isAfter(end)) {
                        allRecords.add(record);
                        // A kept record with a null cost still counts toward totalCalls but adds
                        // nothing to totalCost.
                        if (record.getCost() != null) {
                            totalCost = totalCost.add(record.getCost());
                        }
                    }
                }

            } catch (Exception e) {
                // A failing tenant is skipped, but records already gathered from earlier tenants
                // stay in the result.
                log.error("Error fetching provider costs for tenant: {}", tenant.getTenantId(), e);
            } finally {
                TenantContext.clear();
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("provider", provider.toUpperCase());
        response.put("period", Map.of("start", start, "end", end));
        response.put("totalCost", totalCost);
        // This is the number of records that passed the date filter, taken from tenants that did
        // not fail.
        response.put("totalCalls", allRecords.size());
        response.put("records", allRecords);

        return ResponseEntity.ok(response);
    }
}
