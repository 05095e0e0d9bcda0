package com.calriria.admin.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class RegisterRequest {
    @NotBlank
    private String email;
    @NotBlank
    private String password;
    private String firstName;
    private String lastName;
    @NotBlank
    private String tenantName;
}
