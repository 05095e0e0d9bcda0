package com.calriria.admin.repository;

import com.calriria.admin.entity.Tenant;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TenantRepository extends JpaRepository<Tenant, Long> {

    boolean existsBySchemaName(String schemaName);

    Optional<Tenant> findByTenantId(String tenantId);
}
