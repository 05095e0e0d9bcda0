/*
 * Declares the columns a call record carries without giving it a table of its own: each entity
 * that extends it gets these columns in its own table. The fields follow voice webhook parameters.
 * They cover the call identifiers and numbers, the location of each party, timing, account and
 * recording data, and a JSON conversation. SuperBuilder lets subclasses set all of these through
 * their own builder.
 */
package com.calriria.tenant.entity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Call fields shared by a tenant's call data and the admin copy of it.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@MappedSuperclass
public abstract class BaseCallData {

    /**
     * Identity generation means the database assigns the id on insert, so it is null until the
     * entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String callSid;
    private String parentCallSid;
    private String fromNumber;
    private String toNumber;
    private String caller;
    private String called;
    private String forwardedFrom;
    private String provider;
    private String direction;
    private String callStatus;

    /**
     * A text column holds values longer than the default string column length allows.
     */
    @Column(columnDefinition = "text")
    private String callToken;

    private String fromCity;
    private String fromState;
    private String fromZip;
    private String fromCountry;
    private String toCity;
    private String toState;
    private String toZip;
    private String toCountry;
    private String callerCity;
    private String callerState;
    private String callerZip;
    private String callerCountry;
    private String calledCity;
    private String calledState;
    private String calledZip;
    private String calledCountry;

    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Integer duration;

    private String accountSid;
    private String apiVersion;
    private String recordingSid;

    /**
     * Recording URLs can be long, so they are stored as text like the call token.
     */
    @Column(columnDefinition = "text")
    private String recordingUrl;

    private String stirVerstat;

    /**
     * Stored as one JSON column, so the whole conversation list is written and read as a single
     * value.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<Object> conversation;
}
