package com.calriria.shared.dto.mapper;

import com.calriria.admin.dto.request.CreateVoipConfigRequest;
import com.calriria.admin.dto.request.UpdateVoipConfigRequest;
import com.calriria.admin.dto.response.VoipConfigResponse;
import com.calriria.admin.entity.TenantVoipConfig;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface VoipConfigMapper {

    VoipConfigResponse toResponse(TenantVoipConfig entity);

    List<VoipConfigResponse> toResponseList(List<TenantVoipConfig> entities);

    TenantVoipConfig toEntity(CreateVoipConfigRequest request);

    void updateEntity(UpdateVoipConfigRequest request, TenantVoipConfig entity);
}
