/*
 * Serves read-only HTTP endpoints for a tenant's call cost records. Each handler reads the tenant
 * id from TenantContext and gets the data from CallCostTrackingService. The summary endpoint is
 * the only one that passes the tenant id to the service; the others use it just for logging.
 * Totals and per-provider groupings are computed in memory by adding up the BigDecimal costs of
 * the fetched lists. A provider filter takes precedence over dates, and a date range applies only
 * when both ends are given.
 */
package com.calriria.tenant.controller;

import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.CallCostRecord;
import com.calriria.tenant.service.CallCostTrackingService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
 * Tenant Cost Controller
 * Accessible by tenant-level users to view their call costs
 */
@Slf4j
@RestController
@RequestMapping("/api/tenant/costs")
@RequiredArgsConstructor
@PreAuthorize("hasRole('TENANT_USER')")
public class TenantCostController {

    /**
     * Supplies every cost record and the summary; this controller adds only the in-memory totals
     * and grouping.
     */
    private final CallCostTrackingService callCostTrackingService;

    /**
     * Get cost summary for tenant with optional date range
     */
    @GetMapping("/summary")
    public ResponseEntity<Map<String, Object>> getCostSummary(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {

        String tenantId = TenantContext.getTenantId();
        log.info("📊 Tenant {} requesting cost summary - start: {}, end: {}", tenantId, startDate, endDate);

        // Dates may be null here, unlike the other endpoints, which drop a half-open range. How a
        // missing start or end is treated is left to getTenantCostSummary.
        Map<String, Object> summary = callCostTrackingService.getTenantCostSummary(tenantId, startDate, endDate);
        return ResponseEntity.ok(summary);
    }

    /**
     * Get all call costs for tenant
     */
    @GetMapping
    public ResponseEntity<List<CallCostRecord>> getAllCosts(
            @RequestParam(required = false) String provider,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {

        String tenantId = TenantContext.getTenantId();
        log.info("📋 Tenant {} requesting all costs - provider: {}, start: {}, end: {}",
                tenantId, provider, startDate, endDate);

        List<CallCostRecord> costs;
        // Provider wins over dates. A range is used only when both startDate and endDate are set;
        // otherwise all costs are returned.
        if (provider != null) {
            costs = callCostTrackingService.getCostsByProvider(provider);
        } else if (startDate != null && endDate != null) {
            costs = callCostTrackingService.getCostsByDateRange(startDate, endDate);
        } else {
            costs = callCostTrackingService.getAllCosts();
        }

        return ResponseEntity.ok(costs);
    }

    /**
     * Get cost for specific call
     */
    @GetMapping("/call/{callSid}")
    public ResponseEntity<CallCostRecord> getCostByCallSid(@PathVariable String callSid) {
        String tenantId = TenantContext.getTenantId();
        log.info("🔍 Tenant {} requesting cost for call: {}", tenantId, callSid);

        return callCostTrackingService.getCallCostByCallSid(callSid)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Get total cost for tenant
     */
    @GetMapping("/total")
    public ResponseEntity<BigDecimal> getTotalCost(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {

        String tenantId = TenantContext.getTenantId();
        log.info("💰 Tenant {} requesting total cost - start: {}, end: {}", tenantId, startDate, endDate);

        BigDecimal total;
        // A lone startDate or endDate falls through to the all-costs branch, so the total then
        // covers every record.
        if (startDate != null && endDate != null) {
            List<CallCostRecord> costs = callCostTrackingService.getCostsByDateRange(startDate, endDate);
            // Reducing from BigDecimal.ZERO makes an empty list total 0. BigDecimal addition keeps
            // exact decimal values, so 0.10 + 0.20 gives 0.30 rather than a rounded double.
            total = costs.stream()
                    .map(CallCostRecord::getCost)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            total = callCostTrackingService.getAllCosts().stream()
                    .map(CallCostRecord::getCost)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        return ResponseEntity.ok(total);
    }

    /**
     * Get costs grouped by provider
     */
    @GetMapping("/by-provider")
    public ResponseEntity<Map<String, BigDecimal>> getCostsByProvider() {
        String tenantId = TenantContext.getTenantId();
        log.info("📊 Tenant {} requesting costs grouped by provider", tenantId);

        // Get all costs and group by provider
        List<CallCostRecord> allCosts = callCostTrackingService.getAllCosts();
        // Groups the records by provider and sums each group's costs from zero, so (A, 1.50), (A,
        // 0.25) and (B, 2.00) give A=1.75 and B=2.00, with no guaranteed key order. This endpoint
        // takes no date or provider filter and always covers all costs.
        Map<String, BigDecimal> costsByProvider = allCosts.stream()
                .collect(Collectors.groupingBy(
                        CallCostRecord::getProvider,
                        Collectors.reducing(BigDecimal.ZERO,
                                CallCostRecord::getCost,
                                BigDecimal::add)
                ));

        return ResponseEntity.ok(costsByProvider);
    }
}
