/*
 * Queries cost records by provider, by call start time and by call SID. Spring Data derives each
 * query from its method name.
 */
package com.calriria.tenant.repository;

import com.calriria.tenant.entity.CallCostRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CallCostRecordRepository extends JpaRepository<CallCostRecord, Long> {

    List<CallCostRecord> findByProvider(String provider);

    /**
     * Between includes both bounds; records with no start time never match.
     */
    List<CallCostRecord> findByCallStartTimeBetween(LocalDateTime start, LocalDateTime end);

    /**
     * Takes the first record because several may share a call SID; with no ordering given, which
     * one comes back is not fixed.
     */
    Optional<CallCostRecord> findFirstByCallSid(String callSid);
}
