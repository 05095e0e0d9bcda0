/*
 * Finds AI-collected requests by call SID, by the SID of their confirmation SMS, or by telephone;
 * Spring Data derives each query from its method name.
 */
package com.calriria.tenant.repository;

import com.calriria.tenant.entity.InboundCallRequest;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InboundCallRequestRepository extends JpaRepository<InboundCallRequest, Long> {

    /**
     * Expects at most one request per call SID; more than one match makes the query throw.
     */
    Optional<InboundCallRequest> findByCallSid(String callSid);

    /**
     * Finds the request whose confirmation text message carries this SID.
     */
    Optional<InboundCallRequest> findBySmsSid(String smsSid);

    /**
     * Several requests can share a telephone value, so this returns a list.
     */
    List<InboundCallRequest> findByTelephone(String telephone);
}
