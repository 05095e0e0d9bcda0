package com.calriria.admin.repository;

import com.calriria.admin.entity.TenantVoipConfig;
import com.calriria.shared.enums.Provider;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TenantVoipConfigRepository extends JpaRepository<TenantVoipConfig, Long> {

    List<TenantVoipConfig> findByTenantId(String tenantId);

    Optional<TenantVoipConfig> findByTenantIdAndProvider(String tenantId, Provider provider);
}
