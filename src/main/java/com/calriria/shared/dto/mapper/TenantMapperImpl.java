package com.calriria.shared.dto.mapper;

import com.calriria.admin.dto.request.CreateTenantRequest;
import com.calriria.admin.dto.response.TenantResponse;
import com.calriria.admin.entity.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TenantMapperImpl implements TenantMapper {

    @Override
    public Tenant toEntity(CreateTenantRequest request) {
        if ( request == null ) {
            return null;
        }

        Tenant tenant = new Tenant();
        tenant.setTenantName( request.getTenantName() );
        tenant.setStatus( request.getStatus() );

        return tenant;
    }

    @Override
    public TenantResponse toResponse(Tenant tenant) {
        if ( tenant == null ) {
            return null;
        }

        TenantResponse.TenantResponseBuilder tenantResponse = TenantResponse.builder();

        tenantResponse.tenantId( tenant.getTenantId() );
        tenantResponse.tenantName( tenant.getTenantName() );
        tenantResponse.schemaName( tenant.getSchemaName() );
        tenantResponse.status( tenant.getStatus() );
        tenantResponse.createdAt( tenant.getCreatedAt() );

        return tenantResponse.build();
    }

    @Override
    public List<TenantResponse> toResponseList(List<Tenant> tenants) {
        if ( tenants == null ) {
            return null;
        }

        List<TenantResponse> list = new ArrayList<TenantResponse>( tenants.size() );
        for ( Tenant tenant : tenants ) {
            list.add( toResponse( tenant ) );
        }

        return list;
    }
}
