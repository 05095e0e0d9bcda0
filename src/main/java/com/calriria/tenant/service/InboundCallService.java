package com.calriria.tenant.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.admin.entity.AdminInboundCallData;
import com.calriria.admin.repository.AdminInboundCallDataRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.InboundCallData;
import com.calriria.tenant.entity.InboundCallRequest;
import com.calriria.tenant.repository.InboundCallDataRepository;
import com.calriria.tenant.repository.InboundCallRequestRepository;

import jakarta.persistence.EntityManagerFactory;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing inbound call data and patient requests
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class InboundCallService {

    private final InboundCallDataRepository callDataRepository;
    private final InboundCallRequestRepository callRequestRepository;
    private final AdminInboundCallDataRepository adminCallDataRepository;
    private final EntityManagerFactory entityManagerFactory;

    /**
     * Save call data (single tenant database)
     */
    @Transactional
    public InboundCallData saveCallData(InboundCallData callData) {
        try {
            // The exception is logged and rethrown unchanged, so @Transactional still sees it and
            // rolls back.
            InboundCallData saved = callDataRepository.save(callData);
            log.info("💾 Call data saved - CallSid: {}, From: {}, To: {}", 
                saved.getCallSid(), saved.getFromNumber(), saved.getToNumber());
            return saved;
        } catch (Exception e) {
            log.error("Error saving call data for CallSid: {}", callData.getCallSid(), e);
            throw e;
        }
    }

    /**
     * Save call data to BOTH admin database (saas_db) and tenant database
     * 
     * FIRST saves to admin DB, THEN saves to tenant DB via a manual Hibernate Session
     * If tenant save fails, deletes the admin record again
     * 
     * @param callData The call data to save
     * @param tenantId The tenant ID
     * @param tenantSchema The tenant schema name
     * @return The saved InboundCallData from tenant database
     */
    public InboundCallData saveInBothDatabases(InboundCallData callData, String tenantId, String tenantSchema) {
        // STEP 1: Save to admin database (saas_db)
        AdminInboundCallData adminCallData = null;
        // This method has no @Transactional, so the admin row is committed by the repository call
        // alone before the tenant write starts. A tenant failure cannot roll that row back; the
        // delete in the catch below is the only undo.
        try {
            // Convert InboundCallData to AdminInboundCallData
            adminCallData = AdminInboundCallData.builder()
                    .tenantId(tenantId)
                    .callSid(callData.getCallSid())
                    .parentCallSid(callData.getParentCallSid())
                    .fromNumber(callData.getFromNumber())
                    .toNumber(callData.getToNumber())
                    .caller(callData.getCaller())
                    .called(callData.getCalled())
                    .forwardedFrom(callData.getForwardedFrom())
                    .provider(callData.getProvider())
                    .direction(callData.getDirection())
                    .callStatus(callData.getCallStatus())
                    .callToken(callData.getCallToken())
                    .fromCity(callData.getFromCity())
                    .fromState(callData.getFromState())
                    .fromZip(callData.getFromZip())
                    .fromCountry(callData.getFromCountry())
                    .toCity(callData.getToCity())
                    .toState(callData.getToState())
                    .toZip(callData.getToZip())
                    .toCountry(callData.getToCountry())
                    .callerCity(callData.getCallerCity())
                    .callerState(callData.getCallerState())
                    .callerZip(callData.getCallerZip())
                    .callerCountry(callData.getCallerCountry())
                    .calledCity(callData.getCalledCity())
                    .calledState(callData.getCalledState())
                    .calledZip(callData.getCalledZip())
                    .calledCountry(callData.getCalledCountry())
                    .startTime(callData.getStartTime())
                    .endTime(callData.getEndTime())
                    .duration(callData.getDuration())
                    .accountSid(callData.getAccountSid())
                    .apiVersion(callData.getApiVersion())
                    .recordingSid(callData.getRecordingSid())
                    .recordingUrl(callData.getRecordingUrl())
                    .stirVerstat(callData.getStirVerstat())
                    .conversation(callData.getConversation())
                    .build();

            // Reassigned so the delete in the catch below targets the instance the repository
            // returned.
            adminCallData = adminCallDataRepository.save(adminCallData);
            log.info("✅ [1/2] Call data saved to ADMIN database (saas_db) - CallSid: {}, Tenant: {}", 
                    callData.getCallSid(), tenantId);
        } catch (Exception e) {
            log.error("❌ CRITICAL: Failed to save call data to ADMIN database - CallSid: {}", 
                    callData.getCallSid(), e);
            // Throwing here means the tenant save is never attempted when the admin row was not
            // written.
            throw new RuntimeException("Failed to save call data to admin database (saas_db): " + e.getMessage(), e);
        }

        // STEP 2: Save to tenant schema with a Hibernate Session bound to an explicit tenantIdentifier
        try {
            // saveInTenantSchema merges callData, inserting a new row or updating the tenant's
            // existing one, and returns the merged instance, detached once that session closes.
            InboundCallData tenantCallData = saveInTenantSchema(callData, tenantSchema);
            log.info("✅ [2/2] Call data saved to TENANT database ({}) - CallSid: {}", 
                    tenantSchema, callData.getCallSid());
            log.info("🎯 SUCCESS: Call data saved to BOTH admin and tenant databases");
            return tenantCallData;
        } catch (Exception e) {
            log.error("❌ CRITICAL: Failed to save call data to TENANT database - CallSid: {}", 
                    callData.getCallSid(), e);
            log.error("🔄 ROLLBACK: Deleting orphaned admin record for CallSid: {}", callData.getCallSid());
            
            // Attempt to delete admin record to prevent orphaned data
            try {
                // This undo is best effort. If the delete also fails, it is only logged, the admin
                // row stays, and the caller still gets the tenant failure thrown below.
                adminCallDataRepository.delete(adminCallData);
                log.info("✅ ROLLBACK SUCCESS: Admin record deleted for CallSid: {}", callData.getCallSid());
            } catch (Exception deleteEx) {
                log.error("❌ ROLLBACK FAILED: Could not delete admin record - CallSid: {}", callData.getCallSid(), deleteEx);
                log.error("⚠️ CRITICAL: Orphaned admin record remains in saas_db - manual cleanup required!");
            }
            
            throw new RuntimeException("Failed to save call data to tenant database (" + tenantSchema + "): " + e.getMessage(), e);
        }
    }

    /**
     * Save call data to tenant schema using a MANUAL Hibernate Session: a new call is inserted,
     * one loaded earlier (with an id) updates its row
     * 
     * The Session is opened with .tenantIdentifier(tenantSchema), so the
     * given schema is used regardless of the current tenant context.
     * 
     * @param callData The call data to save
     * @param tenantSchema The tenant schema
     * @return The saved InboundCallData
     */
    public InboundCallData saveInTenantSchema(InboundCallData callData, String tenantSchema) {
        // Checked before any session is opened, so a null or blank schema opens no session.
        if (tenantSchema == null || tenantSchema.isBlank()) {
            throw new IllegalArgumentException("tenantSchema cannot be null or blank");
        }

        log.info("🆕 Creating MANUAL Hibernate Session for tenant schema: {}", tenantSchema);
        
        // Create a manual Hibernate Session with explicit tenantIdentifier
        // This ensures Hibernate uses the EXACT schema we specify, not what TenantContext says
        Session session = entityManagerFactory
                .unwrap(SessionFactory.class)
                .withOptions()
                .tenantIdentifier(tenantSchema)  // ✅ EXPLICIT schema parameter
                .openSession();
        
        try {
            // This transaction belongs to the manually opened session, not to any Spring
            // transaction around the caller. Once it commits, the tenant row stays even if the
            // caller later rolls back.
            session.beginTransaction();
            log.debug("✅ New Hibernate Session created with explicit tenantIdentifier: {}", tenantSchema);
            
            callData = session.merge(callData);
            // Flushing before commit raises insert and constraint errors while the transaction is
            // still active, so the catch can roll it back.
            session.flush();
            
            session.getTransaction().commit();
            log.info("💾 Call data saved to TENANT schema '{}' - CallSid: {}, From: {}, To: {}",
                    tenantSchema, callData.getCallSid(), callData.getFromNumber(), callData.getToNumber());
            return callData;
        } catch (Exception e) {
            // The transaction may already be inactive, for example when commit itself failed. The
            // check keeps rollback from throwing and hiding the original error.
            if (session.getTransaction() != null && session.getTransaction().isActive()) {
                session.getTransaction().rollback();
            }
            log.error("Error saving call data to tenant schema '{}' for CallSid: {}", 
                    tenantSchema, callData.getCallSid(), e);
            throw new RuntimeException("Failed to save call data to tenant schema: " + tenantSchema, e);
        } finally {
            // The session is closed on success and on failure because Spring does not manage it.
            session.close();
            log.debug("🔒 Closed manual Hibernate Session for schema: {}", tenantSchema);
        }
    }

    /**
     * Save patient request
     */
    @Transactional
    public InboundCallRequest savePatientRequest(InboundCallRequest request) {
        try {
            // Same pattern as saveCallData: any failure is logged with the CallSid, then rethrown
            // so the transaction rolls back.
            InboundCallRequest saved = callRequestRepository.save(request);
            log.info("📋 Patient request saved - CallSid: {}, Nom: {}, Téléphone: {}", 
                saved.getCallSid(), saved.getNom(), saved.getTelephone());
            return saved;
        } catch (Exception e) {
            log.error("Error saving patient request for CallSid: {}", request.getCallSid(), e);
            throw e;
        }
    }

    /**
     * Update call status when call ends
     */
    @Transactional
    public void updateCallStatus(String callSid, String status, LocalDateTime endTime, Integer duration) {
        try {
            // An unknown CallSid is a silent no-op: nothing is created and nothing is logged.
            Optional<InboundCallData> callDataOpt = callDataRepository.findByCallSid(callSid);
            if (callDataOpt.isPresent()) {
                InboundCallData callData = callDataOpt.get();
                // Status is always overwritten, even with null. A null endTime or duration leaves
                // the stored value unchanged.
                callData.setCallStatus(status);
                if (endTime != null) {
                    callData.setEndTime(endTime);
                }
                if (duration != null) {
                    callData.setDuration(duration);
                }
                callDataRepository.save(callData);
                log.info("✅ Call status updated - CallSid: {}, Status: {}", callSid, status);
            }
        } catch (Exception e) {
            // As in saveCallData, the error is logged and rethrown so the transaction rolls back
            // and the caller sees the failure.
            log.error("Error updating call status for CallSid: {}", callSid, e);
            throw e;
        }
    }

    /**
     * Find call data by CallSid
     */
    @Transactional(readOnly = true)
    public Optional<InboundCallData> getCallByCallSid(String callSid) {
        return callDataRepository.findByCallSid(callSid);
    }

    /**
     * Find patient request by CallSid
     */
    @Transactional(readOnly = true)
    public Optional<InboundCallRequest> getPatientRequestByCallSid(String callSid) {
        return callRequestRepository.findByCallSid(callSid);
    }

    /**
     * Check if call exists
     */
    @Transactional(readOnly = true)
    public boolean callExists(String callSid) {
        return callDataRepository.existsByCallSid(callSid);
    }

    /**
     * Update SMS status by SMS SID
     */
    @Transactional
    public boolean updateSmsStatus(String smsSid, String smsStatus) {
        try {
            // false covers both cases: no request with this SMS SID, and any error during lookup
            // or save.
            Optional<InboundCallRequest> requestOpt = callRequestRepository.findBySmsSid(smsSid);
            if (requestOpt.isPresent()) {
                InboundCallRequest request = requestOpt.get();
                request.setSmsStatus(smsStatus);
                callRequestRepository.save(request);
                log.info("✅ SMS status updated - SID: {}, Status: {}", smsSid, smsStatus);
                return true;
            } else {
                log.warn("⚠️ No InboundCallRequest found with SMS SID: {}", smsSid);
                return false;
            }
        } catch (Exception e) {
            log.error("❌ Error updating SMS status for SID: {}", smsSid, e);
            return false;
        }
    }

    /**
     * Update transcript for a call request, stored as JSON
     */
    @Transactional
    public boolean updateTranscript(String callSessionId, List<Map<String, Object>> transcript) {
        try {
            Optional<InboundCallRequest> requestOpt = callRequestRepository.findByCallSid(callSessionId);
            if (requestOpt.isPresent()) {
                InboundCallRequest request = requestOpt.get();
                
                // Convert transcript list to JSON string
                ObjectMapper mapper = new ObjectMapper();
                // A serialization failure lands in the catch and returns false. A null transcript
                // is stored as the text "null".
                String transcriptJson = mapper.writeValueAsString(transcript);
                
                request.setConversationTranscript(transcriptJson);
                callRequestRepository.save(request);
                log.info("✅ Transcript updated for CallSid: {}", callSessionId);
                return true;
            } else {
                log.warn("⚠️ No InboundCallRequest found with CallSid: {}", callSessionId);
                return false;
            }
        } catch (Exception e) {
            log.error("❌ Error updating transcript for CallSid: {}", callSessionId, e);
            return false;
        }
    }

    /**
     * Get paginated list of all inbound call data
     */
    @Transactional(readOnly = true)
    public Page<InboundCallData> getAllInboundCallsPaginated(Pageable pageable) {
        return callDataRepository.findAll(pageable);
    }

    /**
     * Get inbound call metadata by CallSid
     */
    @Transactional(readOnly = true)
    public Optional<InboundCallData> getInboundCallByCallSid(String callSid) {
        return callDataRepository.findByCallSid(callSid);
    }

    /**
     * Get call records filtered by provider
     * 
     * @param provider Provider name (compared case-insensitively)
     * @return List of call records matching the provider
     */
    @Transactional(readOnly = true)
    public List<InboundCallRequest> getCallRecordsByProvider(String provider) {
        // Loads every request and filters in memory. A null provider argument throws
        // NullPointerException as soon as one row exists, and rows with a null provider never
        // match.
        return callRequestRepository.findAll().stream()
            .filter(req -> provider.equalsIgnoreCase(req.getProvider()))
            .collect(Collectors.toList());
    }

    /**
     * Get call records within a date range
     * 
     * @param startDate Start of date range (inclusive)
     * @param endDate End of date range (inclusive)
     * @return List of call records within the date range
     */
    @Transactional(readOnly = true)
    public List<InboundCallRequest> getCallRecordsByDateRange(LocalDateTime startDate, LocalDateTime endDate) {
        // Loads every request and filters in memory. Both bounds are inclusive, so a record
        // created exactly at startDate or endDate is kept. Rows without createdAt are skipped, and
        // startDate after endDate yields an empty list. A null bound throws NullPointerException
        // once a row with createdAt is checked.
        return callRequestRepository.findAll().stream()
            .filter(req -> req.getCreatedAt() != null)
            .filter(req -> !req.getCreatedAt().isBefore(startDate) && !req.getCreatedAt().isAfter(endDate))
            .collect(Collectors.toList());
    }

    /**
     * Get all call records
     * 
     * @return List of all InboundCallRequest records
     */
    @Transactional(readOnly = true)
    public List<InboundCallRequest> getAllCallRecords() {
        // The tenant id is only logged; it is not passed to the query.
        String currentTenant = TenantContext.getTenantId();
        log.debug("🔍 Fetching all call records for tenant schema: {}", currentTenant);
        return callRequestRepository.findAll();
    }

    /**
     * Get a specific call record by call_sid
     * 
     * @param callSid The call identifier
     * @return Optional containing the call record if found
     */
    @Transactional(readOnly = true)
    public Optional<InboundCallRequest> getCallRecordByCallSid(String callSid) {
        return callRequestRepository.findByCallSid(callSid);
    }

    /**
     * Get call records for a specific patient by phone number
     * 
     * @param phoneNumber Patient's phone number
     * @return List of call records for that patient
     */
    @Transactional(readOnly = true)
    public List<InboundCallRequest> getCallRecordsByPatientPhone(String phoneNumber) {
        return callRequestRepository.findByTelephone(phoneNumber);
    }

    /**
     * Get recent call records (last N records)
     * 
     * @param limit Maximum number of records to return
     * @return List of most recent call records
     */
    @Transactional(readOnly = true)
    public List<InboundCallRequest> getRecentCallRecords(int limit) {
        // Sorts the whole table in memory, newest first. A row with a null createdAt makes the
        // comparator throw NullPointerException. A negative limit makes Stream.limit throw
        // IllegalArgumentException, and a limit of 0 returns an empty list.
        return callRequestRepository.findAll().stream()
            .sorted((r1, r2) -> r2.getCreatedAt().compareTo(r1.getCreatedAt()))
            .limit(limit)
            .collect(Collectors.toList());
    }
}
