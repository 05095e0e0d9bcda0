/*
 * Looks up inbound call data by call SID; Spring Data derives each query from its method name.
 */
package com.calriria.tenant.repository;

import com.calriria.tenant.entity.InboundCallData;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InboundCallDataRepository extends JpaRepository<InboundCallData, Long> {

    /**
     * Expects at most one row per call SID; if more than one row matches, the query throws instead
     * of picking one.
     */
    Optional<InboundCallData> findByCallSid(String callSid);

    boolean existsByCallSid(String callSid);
}
