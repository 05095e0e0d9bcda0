package com.calriria.shared.dto.mapper;

import com.calriria.admin.dto.request.CreateTenantRequest;
import com.calriria.admin.dto.response.TenantResponse;
import com.calriria.admin.entity.Tenant;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TenantMapper {

    Tenant toEntity(CreateTenantRequest request);

    TenantResponse toResponse(Tenant tenant);

    List<TenantResponse> toResponseList(List<Tenant> tenants);
}
