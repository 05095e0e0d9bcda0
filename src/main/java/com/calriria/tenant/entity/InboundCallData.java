/*
 * Gives the shared call fields their own table, inbound_call_data, with no extra columns.
 */
package com.calriria.tenant.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Entity
@Table(name = "inbound_call_data")
@SuperBuilder
@NoArgsConstructor
public class InboundCallData extends BaseCallData {
}
