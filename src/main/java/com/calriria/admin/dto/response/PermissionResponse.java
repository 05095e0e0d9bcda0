/*
 * Carries one permission's fields as a response object, with Lombok generating accessors,
 * equality, a builder and both no-argument and all-argument constructors.
 */
package com.calriria.admin.dto.response;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Permission response DTO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PermissionResponse {

    private Long id;
    private String resource;
    private String action;
    private String permissionString;
    private String description;
    /**
     * Boxed Boolean flags may be null when left unset by the builder.
     */
    private Boolean isActive;
    private Boolean isSystem;
    private LocalDateTime createdAt;
}
