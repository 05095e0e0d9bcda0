/*
 * MapStruct interface for turning a TenantVoipConfig entity into a VoipConfigDTO, with
 * fromDatabase set to the constant true.
 */
package com.calriria.shared.dto.mapper;

import com.calriria.admin.entity.TenantVoipConfig;
import com.calriria.shared.dto.VoipConfigDTO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface VoipConfigDtoMapper {
    @Mapping(target = "fromDatabase", constant = "true")
    VoipConfigDTO toDto(TenantVoipConfig entity);
}
