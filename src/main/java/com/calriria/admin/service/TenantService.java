/*
 * Administers tenant records: creates a tenant along with its schema, fetches one by id, lists all
 * or a page of them, and deletes one. Creation derives the schema name from a slug of the tenant
 * name, rejects a duplicate, saves the entity built by TenantMapper and then hands it to
 * TenantSchemaService. Reads run in read-only transactions and map entities to responses through
 * the same mapper.
 */
package com.calriria.admin.service;

import com.calriria.admin.dto.request.CreateTenantRequest;
import com.calriria.admin.dto.response.TenantResponse;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.dto.common.PageResponse;
import com.calriria.shared.dto.mapper.TenantMapper;
import com.calriria.shared.exception.BusinessException;
import com.calriria.shared.exception.ErrorCode;
import com.calriria.shared.exception.ResourceNotFoundException;
import com.calriria.shared.util.SlugUtils;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TenantService {
    
    private final TenantRepository tenantRepository;
    private final TenantMapper tenantMapper;
    private final TenantSchemaService tenantSchemaService;
    
    @Transactional
    public TenantResponse createTenant(CreateTenantRequest request) {
        log.info("Creating tenant: {}", request.getTenantName());
        
        String slug = SlugUtils.toSlug(request.getTenantName());
        // Uses a fixed "tenant_" prefix, so a slug "acme" gives "tenant_acme"; tenants whose names
        // slug alike are rejected by the check below.
        String schemaName = "tenant_" + slug;
        
        // Check if tenant already exists
        if (tenantRepository.existsBySchemaName(schemaName)) {
            throw new BusinessException(ErrorCode.TENANT_ALREADY_EXISTS, 
                    "Tenant with name " + request.getTenantName() + " already exists");
        }
        
        Tenant tenant = tenantMapper.toEntity(request);
        tenant.setTenantId(UUID.randomUUID().toString());
        tenant.setSchemaName(schemaName);
        // A null status in the request defaults to "ACTIVE"; any other value is stored unchanged.
        tenant.setStatus(request.getStatus() != null ? request.getStatus() : "ACTIVE");
        
        Tenant savedTenant = tenantRepository.save(tenant);
        // Called after the save so the schema is built for the persisted entity; no user is
        // passed, so no admin user is created here.
        tenantSchemaService.createTenantDatabaseAndTables(savedTenant, null);
        
        log.info("Tenant created successfully with ID: {}", savedTenant.getTenantId());
        return tenantMapper.toResponse(savedTenant);
    }
    
    @Transactional(readOnly = true)
    public TenantResponse getTenantById(String tenantId) {
        log.debug("Fetching tenant with ID: {}", tenantId);
        return tenantRepository.findByTenantId(tenantId)
                .map(tenantMapper::toResponse)
                .orElseThrow(() -> new ResourceNotFoundException("Tenant", tenantId));
    }
    
    @Transactional(readOnly = true)
    public List<TenantResponse> getAllTenants() {
        log.debug("Fetching all tenants");
        return tenantMapper.toResponseList(tenantRepository.findAll());
    }
    
    @Transactional(readOnly = true)
    public PageResponse<TenantResponse> getTenants(int page, int size) {
        log.debug("Fetching tenants - page: {}, size: {}", page, size);
        Pageable pageable = PageRequest.of(page, size);
        Page<Tenant> tenantPage = tenantRepository.findAll(pageable);
        
        return PageResponse.<TenantResponse>builder()
                .content(tenantMapper.toResponseList(tenantPage.getContent()))
                .page(page)
                .size(size)
                .totalElements(tenantPage.getTotalElements())
                .totalPages(tenantPage.getTotalPages())
                .hasNext(tenantPage.hasNext())
                .hasPrevious(tenantPage.hasPrevious())
                .build();
    }
    
    @Transactional
    public void deleteTenant(String tenantId) {
        log.info("Deleting tenant with ID: {}", tenantId);
        Tenant tenant = tenantRepository.findByTenantId(tenantId)
                .orElseThrow(() -> new ResourceNotFoundException("Tenant", tenantId));
        
        // Only the tenant row is removed; the schema service is not called, so the tenant's
        // database is left as it is.
        tenantRepository.delete(tenant);
        log.info("Tenant deleted successfully with ID: {}", tenantId);
    }
}
