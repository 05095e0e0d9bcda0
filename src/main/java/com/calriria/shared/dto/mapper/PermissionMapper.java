/*
 * MapStruct generates a Spring bean from this interface that turns Permission entities into
 * PermissionResponse objects, singly or as a list, with list elements converted one by one through
 * toResponse.
 */
package com.calriria.shared.dto.mapper;

import com.calriria.admin.dto.response.PermissionResponse;
import com.calriria.admin.entity.Permission;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface PermissionMapper {
    
    /**
     * permissionString is filled by calling the entity's getPermissionString method instead of
     * matching a property by name.
     */
    @Mapping(target = "permissionString", expression = "java(permission.getPermissionString())")
    PermissionResponse toResponse(Permission permission);
    
    List<PermissionResponse> toResponseList(List<Permission> permissions);
}
