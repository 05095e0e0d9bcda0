/*
 * Maps one row of inbound_call_requests, keyed by a generated id. Each row is linked to its call
 * by callSid and to its confirmation text message by smsSid.
 */
package com.calriria.tenant.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Patient data and appointment collected by the AI during a call.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "inbound_call_requests")
public class InboundCallRequest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String callSid;
    private String nom;
    private String dateNaissance;
    private String telephone;
    private String maladie;

    /**
     * Stored as text, like the transcript below, so long free text is not cut to the default
     * column length.
     */
    @Column(columnDefinition = "text")
    private String motifVisite;

    private LocalDateTime appointmentDateTime;
    private String doctorName;
    /**
     * Boolean wrappers stay null until set, which is distinct from false.
     */
    private Boolean appointmentConfirmed;
    private Boolean smsSent;
    private String smsSid;
    private String smsStatus;

    @Column(columnDefinition = "text")
    private String conversationTranscript;

    private String provider;
    private Integer duration;

    /**
     * Hibernate fills this when the row is first inserted, so the builder does not need to set it.
     */
    @CreationTimestamp
    private LocalDateTime createdAt;
}
