package com.calriria.admin.entity;

import com.calriria.tenant.entity.BaseCallData;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Copy of a tenant's call data kept in the admin database, with the owning tenant.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "admin_inbound_call_data")
@SuperBuilder
@NoArgsConstructor
public class AdminInboundCallData extends BaseCallData {

    private String tenantId;
}
