package com.calriria.admin.controller;

import com.calriria.admin.dto.request.CreateTenantRequest;
import com.calriria.admin.dto.response.TenantResponse;
import com.calriria.admin.service.TenantService;
import com.calriria.shared.dto.common.PageResponse;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin/tenants")
@RequiredArgsConstructor
@Slf4j
@PreAuthorize("hasRole('SYSTEM_ADMIN')")
public class AdminTenantController {

    private final TenantService tenantService;

    @PostMapping
    public ResponseEntity<TenantResponse> createTenant(@Valid @RequestBody CreateTenantRequest request) {
        log.info("🏢 Admin creating tenant: {}", request.getTenantName());
        return ResponseEntity.status(HttpStatus.CREATED).body(tenantService.createTenant(request));
    }

    @GetMapping("/{tenantId}")
    public ResponseEntity<TenantResponse> getTenant(@PathVariable String tenantId) {
        log.info("🔍 Fetching tenant: {}", tenantId);
        return ResponseEntity.ok(tenantService.getTenantById(tenantId));
    }

    @GetMapping
    public ResponseEntity<List<TenantResponse>> getAllTenants() {
        log.info("📋 Fetching all tenants");
        return ResponseEntity.ok(tenantService.getAllTenants());
    }

    @GetMapping("/page")
    public ResponseEntity<PageResponse<TenantResponse>> getTenants(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        log.info("📋 Fetching tenants page: {}, size: {}", page, size);
        return ResponseEntity.ok(tenantService.getTenants(page, size));
    }

    @DeleteMapping("/{tenantId}")
    public ResponseEntity<Void> deleteTenant(@PathVariable String tenantId) {
        log.info("🗑️ Admin deleting tenant: {}", tenantId);
        tenantService.deleteTenant(tenantId);
        return ResponseEntity.noContent().build();
    }
}
