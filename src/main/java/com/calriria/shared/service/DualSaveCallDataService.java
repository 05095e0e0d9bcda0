package com.calriria.shared.service;

import com.calriria.shared.core.TenantContext;
import com.calriria.tenant.entity.InboundCallData;
import com.calriria.tenant.repository.InboundCallDataRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to save InboundCallData to BOTH admin and tenant databases
 * This ensures call data is available in both places for retrieval
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DualSaveCallDataService {

    /**
     * Both saves go through this one repository; the only difference between them is the
     * TenantContext value set just before each call.
     */
    private final InboundCallDataRepository callDataRepository;

    /**
     * Save InboundCallData to both admin database (saas_db) and tenant database
     * A failed save is logged and does not stop the other save
     *
     * @param callData The InboundCallData to save
     * @param tenantSchema The tenant schema name
     */
    public void saveToBothDatabases(InboundCallData callData, String tenantSchema) {
        // The admin save always runs first, then the tenant save. Both helpers catch every
        // Exception, so this method returns normally even if one or both saves failed; failures
        // show only in the logs.
        log.info("🚀 [DualSaveCallDataService] saveToBothDatabases() CALLED");
        // A null callData throws here, before either save is attempted.
        log.info("🚀 [DualSaveCallDataService] CallSid: {}, Provider: {}, TenantSchema: {}",
            callData.getCallSid(), callData.getProvider(), tenantSchema);

        // Save to admin database first
        saveToAdminDatabase(callData);

        // Save to tenant database
        saveToTenantDatabase(callData, tenantSchema);

        log.info("✅ [DualSaveCallDataService] Dual save completed for CallSid: {}",
            callData.getCallSid());
    }

    /**
     * Save to admin database (saas_db)
     * Uses REQUIRES_NEW to create a separate transaction
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    protected void saveToAdminDatabase(InboundCallData callData) {
        log.info("💾 [DualSaveCallDataService] saveToAdminDatabase() START - CallSid: {}",
            callData.getCallSid());

        try {
            // Set context to admin schema
            log.info("🎯 [DualSaveCallDataService] Setting TenantContext to 'saas_db'");
            // The context is set inside the try so the finally clears it even when cloning or
            // saving throws.
            TenantContext.setTenantId("saas_db");

            // FORCE new entity creation with fresh ID
            InboundCallData adminCopy = cloneCallData(callData);
            log.info("📋 [DualSaveCallDataService] Cloned call data - CallSid: {}, Provider: {}",
                adminCopy.getCallSid(), adminCopy.getProvider());

            // Save to admin database
            log.info("💾 [DualSaveCallDataService] Calling repository.save() for ADMIN database...");
            InboundCallData saved = callDataRepository.save(adminCopy);

            log.info("✅ [DualSaveCallDataService] Call data saved to ADMIN database (saas_db)!");
            log.info("✅ [DualSaveCallDataService] Saved ID: {}, CallSid: {}, Provider: {}",
                saved.getId(), saved.getCallSid(), saved.getProvider());

        } catch (Exception e) {
            log.error("❌ [DualSaveCallDataService] EXCEPTION saving to ADMIN database!", e);
            log.error("❌ [DualSaveCallDataService] Exception type: {}, Message: {}",
                e.getClass().getName(), e.getMessage());
            log.error("❌ [DualSaveCallDataService] CallSid: {}", callData.getCallSid());
            // Don't throw - allow tenant save to still run
        } finally {
            // The context is cleared, not restored. After this returns, the thread has no tenant
            // set, whatever it held before.
            TenantContext.clear();
            log.info("🧹 [DualSaveCallDataService] TenantContext cleared after ADMIN save");
        }
    }

    /**
     * Save to tenant database
     * Uses REQUIRES_NEW to create a separate transaction
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    protected void saveToTenantDatabase(InboundCallData callData, String tenantSchema) {
        log.info("💾 [DualSaveCallDataService] saveToTenantDatabase() START - CallSid: {}, Schema: {}",
            callData.getCallSid(), tenantSchema);

        try {
            // Set context to tenant schema
            log.info("🎯 [DualSaveCallDataService] Setting TenantContext to '{}'", tenantSchema);
            // Unlike the admin save, the caller's own object is saved here, with whatever id it
            // already carries.
            TenantContext.setTenantId(tenantSchema);

            log.info("📝 [DualSaveCallDataService] Call data details - Provider: {}, From: {}, To: {}",
                callData.getProvider(), callData.getFromNumber(), callData.getToNumber());

            // Save to tenant database
            log.info("💾 [DualSaveCallDataService] Calling repository.save() for TENANT database...");
            InboundCallData saved = callDataRepository.save(callData);
            log.info("✅ [DualSaveCallDataService] Call data saved to TENANT database ({})!", tenantSchema);
            log.info("✅ [DualSaveCallDataService] Saved ID: {}, CallSid: {}, Provider: {}",
                saved.getId(), saved.getCallSid(), saved.getProvider());

        } catch (Exception e) {
            log.error("❌ [DualSaveCallDataService] EXCEPTION saving to TENANT database '{}'!",
                tenantSchema, e);
            log.error("❌ [DualSaveCallDataService] Exception type: {}, Message: {}",
                e.getClass().getName(), e.getMessage());
            log.error("❌ [DualSaveCallDataService] CallSid: {}", callData.getCallSid());
            log.error("❌ [DualSaveCallDataService] FULL STACK TRACE:", e);
        } finally {
            // As with the admin save, the context is left empty afterwards, not reset to an
            // earlier value.
            TenantContext.clear();
            log.info("🧹 [DualSaveCallDataService] TenantContext cleared after TENANT save");
        }
    }

    /**
     * Create a copy of InboundCallData for saving to a different database
     * Copies all fields except ID to allow a new record to be created
     *
     * @param source The source InboundCallData
     * @return A new InboundCallData instance with copied data but null ID
     */
    private InboundCallData cloneCallData(InboundCallData source) {
        // Only the fields listed here reach the admin row, and id is never set. A field added to
        // InboundCallData must also be added here, or the admin copy silently lacks it.
        return InboundCallData.builder()
            .callSid(source.getCallSid())
            .provider(source.getProvider())
            .fromNumber(source.getFromNumber())
            .toNumber(source.getToNumber())
            .direction(source.getDirection())
            .callStatus(source.getCallStatus())
            .startTime(source.getStartTime())
            .endTime(source.getEndTime())
            .duration(source.getDuration())
            .fromCity(source.getFromCity())
            .fromState(source.getFromState())
            .fromZip(source.getFromZip())
            .fromCountry(source.getFromCountry())
            .toCity(source.getToCity())
            .toState(source.getToState())
            .toZip(source.getToZip())
            .toCountry(source.getToCountry())
            .accountSid(source.getAccountSid())
            .apiVersion(source.getApiVersion())
            .called(source.getCalled())
            .caller(source.getCaller())
            .calledCity(source.getCalledCity())
            .calledCountry(source.getCalledCountry())
            .calledState(source.getCalledState())
            .calledZip(source.getCalledZip())
            .callerCity(source.getCallerCity())
            .callerCountry(source.getCallerCountry())
            .callerState(source.getCallerState())
            .callerZip(source.getCallerZip())
            .callToken(source.getCallToken())
            .forwardedFrom(source.getForwardedFrom())
            .parentCallSid(source.getParentCallSid())
            // Recording fields
            .recordingSid(source.getRecordingSid())
            .recordingUrl(source.getRecordingUrl())
            // STIR/SHAKEN
            .stirVerstat(source.getStirVerstat())
            .build();
    }
}
