/*
 * Serves read-only HTTP endpoints for a tenant's inbound calls and call records. Each handler
 * reads the tenant id from TenantContext for its log line and hands the lookup to
 * InboundCallService. Lists and statistics always come back as 200, while lookups by CallSid turn
 * an empty Optional into 404. None of the service calls here takes a tenant argument, so any
 * tenant scoping of the results happens outside this class. Filter precedence is fixed in the
 * handlers: a provider filter beats a date range, and a range applies only when both ends are
 * present.
 */
package com.calriria.tenant.controller;

import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.InboundCallData;
import com.calriria.tenant.entity.InboundCallRequest;
import com.calriria.tenant.service.InboundCallService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tenant Call Controller
 * Accessible by tenant-level users to fetch their call data
 */
@Slf4j
@RestController
@RequestMapping("/api/tenant/calls")
@RequiredArgsConstructor
@PreAuthorize("hasRole('TENANT_USER')")
public class TenantCallController {

    /**
     * Every endpoint delegates its data access to this service; the controller itself only picks a
     * service method and shapes the response.
     */
    private final InboundCallService inboundCallService;

    /**
     * Get all inbound calls with pagination
     */
    @GetMapping("/inbound")
    public ResponseEntity<Page<InboundCallData>> getInboundCalls(Pageable pageable) {
        // The tenant id is used only in the log message below and is not passed to the service.
        String tenantId = TenantContext.getTenantId();
        log.info("📞 Tenant {} requesting inbound calls (page: {}, size: {})",
                tenantId, pageable.getPageNumber(), pageable.getPageSize());

        // Spring Data's web support builds the Pageable from the page, size and sort query
        // parameters, and it is handed through unchanged, so paging and sorting happen in the
        // service.
        Page<InboundCallData> inboundCalls = inboundCallService.getAllInboundCallsPaginated(pageable);
        return ResponseEntity.ok(inboundCalls);
    }

    /**
     * Get inbound call by CallSid
     */
    @GetMapping("/inbound/{callSid}")
    public ResponseEntity<InboundCallData> getInboundCallByCallSid(@PathVariable String callSid) {
        String tenantId = TenantContext.getTenantId();
        log.info("🔍 Tenant {} requesting inbound call: {}", tenantId, callSid);

        // A found call becomes a 200 with the entity as the body, and an empty Optional becomes a
        // 404 with no body.
        return inboundCallService.getInboundCallByCallSid(callSid)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Get call records, filtered by provider or date range when given
     */
    @GetMapping("/records")
    public ResponseEntity<List<InboundCallRequest>> getCallRecords(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate,
            @RequestParam(required = false) String provider) {

        String tenantId = TenantContext.getTenantId();
        log.info("📋 Tenant {} requesting call records - provider: {}, start: {}, end: {}",
                tenantId, provider, startDate, endDate);

        List<InboundCallRequest> callRecords;

        // Provider takes precedence, so with provider=X and a full date range only the provider
        // filter runs and the dates are ignored. A range needs both ends: with only startDate
        // given, the else branch returns all records.
        if (provider != null) {
            callRecords = inboundCallService.getCallRecordsByProvider(provider);
        } else if (startDate != null && endDate != null) {
            callRecords = inboundCallService.getCallRecordsByDateRange(startDate, endDate);
        } else {
            callRecords = inboundCallService.getAllCallRecords();
        }

        return ResponseEntity.ok(callRecords);
    }

    /**
     * Get call record by CallSid
     */
    @GetMapping("/records/{callSid}")
    public ResponseEntity<InboundCallRequest> getCallRecordByCallSid(@PathVariable String callSid) {
        String tenantId = TenantContext.getTenantId();
        log.info("🔍 Tenant {} requesting call record: {}", tenantId, callSid);

        // Same 200/404 mapping as the inbound lookup, but against call records, which are a
        // different type from InboundCallData.
        return inboundCallService.getCallRecordByCallSid(callSid)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Get call records by patient phone number
     */
    @GetMapping("/patient/{phoneNumber}")
    public ResponseEntity<List<InboundCallRequest>> getCallRecordsByPatientPhone(
            @PathVariable String phoneNumber) {

        String tenantId = TenantContext.getTenantId();
        log.info("📞 Tenant {} requesting calls for patient: {}", tenantId, phoneNumber);

        // The path phone number is passed to the service as received, and an empty result is still
        // a 200 with an empty list.
        List<InboundCallRequest> callRecords = inboundCallService.getCallRecordsByPatientPhone(phoneNumber);
        return ResponseEntity.ok(callRecords);
    }

    /**
     * Get recent call records
     */
    @GetMapping("/recent")
    public ResponseEntity<List<InboundCallRequest>> getRecentCalls(
            @RequestParam(defaultValue = "10") int limit) {

        String tenantId = TenantContext.getTenantId();
        log.info("📋 Tenant {} requesting {} most recent calls", tenantId, limit);

        // limit defaults to 10 and is forwarded without a range check, so zero or negative values
        // reach the service as they are.
        List<InboundCallRequest> recentCalls = inboundCallService.getRecentCallRecords(limit);
        return ResponseEntity.ok(recentCalls);
    }

    /**
     * Get call statistics for tenant
     */
    @GetMapping("/statistics")
    public ResponseEntity<Map<String, Object>> getCallStatistics(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {

        String tenantId = TenantContext.getTenantId();
        log.info("📊 Tenant {} requesting call statistics", tenantId);

        List<InboundCallRequest> records;
        // Same both-ends rule as getCallRecords: a lone startDate or endDate is ignored and the
        // statistics cover every record.
        if (startDate != null && endDate != null) {
            records = inboundCallService.getCallRecordsByDateRange(startDate, endDate);
        } else {
            records = inboundCallService.getAllCallRecords();
        }

        long totalCalls = records.size();
        // A call counts as having an appointment whenever its appointment date-time is set,
        // whatever the value.
        long callsWithAppointments = records.stream()
                .filter(cr -> cr.getAppointmentDateTime() != null)
                .count();

        // Only positive durations are summed, but totalCalls still counts every record. So
        // durations 60, 30, null and 0 give a total of 90 and an average of 90 / 4 = 22.
        long totalDuration = records.stream()
                .filter(cr -> cr.getDuration() != null && cr.getDuration() > 0)
                .mapToLong(InboundCallRequest::getDuration)
                .sum();

        // The average uses long division and truncates, so 100 seconds over 3 calls gives 33. The
        // totalCalls > 0 check returns 0 for an empty list instead of dividing by zero. Map.of
        // gives an immutable map with no fixed key order.
        Map<String, Object> stats = Map.of(
                "totalCalls", totalCalls,
                "callsWithAppointments", callsWithAppointments,
                "totalDurationSeconds", totalDuration,
                "averageDurationSeconds", totalCalls > 0 ? totalDuration / totalCalls : 0L
        );

        return ResponseEntity.ok(stats);
    }
}
