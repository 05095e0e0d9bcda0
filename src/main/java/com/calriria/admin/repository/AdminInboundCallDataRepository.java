package com.calriria.admin.repository;

import com.calriria.admin.entity.AdminInboundCallData;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdminInboundCallDataRepository extends JpaRepository<AdminInboundCallData, Long> {
}
