/*
 * Maps one row of call_cost_records: the cost of a single call, who called whom and when, and a
 * free-form JSON map describing how the cost was obtained.
 */
package com.calriria.tenant.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Entity
@Table(name = "call_cost_records")
public class CallCostRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String callSid;
    private String provider;
    private String fromNumber;
    private String toNumber;

    /**
     * Up to 19 digits, 6 of them after the decimal point, so small per-call prices keep their
     * precision.
     */
    @Column(precision = 19, scale = 6)
    private BigDecimal cost;

    private String currency;
    private Integer callDurationSeconds;
    private LocalDateTime callStartTime;
    private LocalDateTime callEndTime;

    /**
     * Stored as a JSON column; TwilioCostService puts the source and the raw signed price here.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> costDetails;
}
