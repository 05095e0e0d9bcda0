package com.calriria.admin.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "permissions")
public class Permission {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String resource;

    private String action;

    private String description;

    private Boolean isActive;

    private Boolean isSystem;

    private LocalDateTime createdAt;

    public String getPermissionString() {
        return resource + ":" + action;
    }
}
