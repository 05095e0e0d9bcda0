/*
 * Stores and reads call cost records and sums them into a report map. Reads go straight to the
 * repository. The two report methods choose records either by start-time range or all of them,
 * then share buildReport. Several public methods simply delegate to others and return the same
 * result.
 */
package com.calriria.tenant.service;

import com.calriria.tenant.entity.CallCostRecord;
import com.calriria.tenant.repository.CallCostRecordRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Call cost records of the schema the current TenantContext selects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CallCostTrackingService {

    private final CallCostRecordRepository costRecordRepository;

    public CallCostRecord saveCallCost(CallCostRecord record) {
        // Returns the saved entity, which carries the generated id.
        CallCostRecord saved = costRecordRepository.save(record);
        log.info("💰 Call cost saved - CallSid: {}, Provider: {}, Cost: {} {}",
                saved.getCallSid(), saved.getProvider(), saved.getCost(), saved.getCurrency());
        return saved;
    }

    /**
     * totalCost, totalCalls and costByProvider over the records whose start time is in range.
     */
    public Map<String, Object> getTenantCostReport(LocalDateTime start, LocalDateTime end) {
        return buildReport(getAllCostRecords(start, end));
    }

    public List<CallCostRecord> getAllCostRecords(LocalDateTime start, LocalDateTime end) {
        // Both bounds are inclusive.
        return costRecordRepository.findByCallStartTimeBetween(start, end);
    }

    public List<CallCostRecord> getCostRecordsByProvider(String provider) {
        return costRecordRepository.findByProvider(provider);
    }

    /**
     * The report over the given range, or over all records when either date is missing.
     */
    public Map<String, Object> getTenantCostSummary(String tenantId, LocalDateTime start, LocalDateTime end) {
        log.debug("Cost summary for tenant {}", tenantId);
        // tenantId is only logged; the records come from the schema the current TenantContext
        // selects. If only one of the two dates is given, the summary covers all records rather
        // than a one-sided range.
        return start != null && end != null ? getTenantCostReport(start, end) : buildReport(getAllCosts());
    }

    public List<CallCostRecord> getCostsByProvider(String provider) {
        return getCostRecordsByProvider(provider);
    }

    public List<CallCostRecord> getCostsByDateRange(LocalDateTime start, LocalDateTime end) {
        return getAllCostRecords(start, end);
    }

    public List<CallCostRecord> getAllCosts() {
        // Loads every cost record of the current schema into memory.
        return costRecordRepository.findAll();
    }

    public Optional<CallCostRecord> getCallCostByCallSid(String callSid) {
        return costRecordRepository.findFirstByCallSid(callSid);
    }

    private Map<String, Object> buildReport(List<CallCostRecord> records) {
        BigDecimal totalCost = BigDecimal.ZERO;
        Map<String, BigDecimal> costByProvider = new HashMap<>();
        for (CallCostRecord record : records) {
            // A record with no cost adds zero to the totals but still counts toward totalCalls.
            BigDecimal cost = record.getCost() != null ? record.getCost() : BigDecimal.ZERO;
            totalCost = totalCost.add(cost);
            // String.valueOf turns a null provider into the key "null", and merge adds each cost
            // to the running sum for its provider. Example: TWILIO records costing 0.50 and 0.25
            // give {TWILIO=0.75}.
            costByProvider.merge(String.valueOf(record.getProvider()), cost, BigDecimal::add);
        }
        Map<String, Object> report = new HashMap<>();
        report.put("totalCost", totalCost);
        // Stored as a long. An empty list gives totalCost BigDecimal.ZERO, totalCalls 0 and an
        // empty costByProvider.
        report.put("totalCalls", (long) records.size());
        report.put("costByProvider", costByProvider);
        return report;
    }
}
