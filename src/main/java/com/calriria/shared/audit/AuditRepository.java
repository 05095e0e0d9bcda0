/*
 * Spring Data repository for audit log rows, with finders derived from method names that filter by
 * user, by tenant, or by entity type and id together.
 */
package com.calriria.shared.audit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AuditRepository extends JpaRepository<AuditLog, Long> {
    List<AuditLog> findByUserId(String userId);
    List<AuditLog> findByTenantId(String tenantId);
    List<AuditLog> findByEntityTypeAndEntityId(String entityType, String entityId);
}
