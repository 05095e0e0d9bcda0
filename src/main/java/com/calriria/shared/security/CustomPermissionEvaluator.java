/*
 * Lets hasPermission expressions in security annotations be answered by looking for an exact
 * matching authority string on the current Authentication. Both overloads reduce the check to one
 * required string and delegate to hasSimplePermission, which logs the outcome and returns whether
 * any granted authority equals that string.
 */
package com.calriria.shared.security;

import java.io.Serializable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Évaluateur personnalisé pour @PreAuthorize
 * Permet d'utiliser @PreAuthorize("hasPermission(#agentId, 'Agent', 'ai:assign')")
 */
@Component
@Slf4j
public class CustomPermissionEvaluator implements PermissionEvaluator {
    
    /**
     * The target object is ignored; the permission's toString value is used as is, without
     * lowercasing, unlike the typed overload.
     */
    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        if (authentication == null || permission == null) {
            return false;
        }
        
        return hasSimplePermission(authentication, permission.toString());
    }
    
    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, 
                                 String targetType, Object permission) {
        if (authentication == null || targetType == null || permission == null) {
            return false;
        }
        
        // Construire "agent:ai:assign"
        String resource = targetType.toLowerCase();
        // Both parts are lowercased, so targetType "Agent" with permission "ai:assign" becomes
        // "agent:ai:assign"; the targetId plays no part.
        String action = permission.toString().toLowerCase();
        String requiredPermission = resource + ":" + action;
        
        return hasSimplePermission(authentication, requiredPermission);
    }
    
    private boolean hasSimplePermission(Authentication authentication, String requiredPermission) {
        if (authentication == null || authentication.getAuthorities() == null) {
            return false;
        }
        
        // Comparison is exact and case-sensitive, so an authority stored as "Agent:ai:assign"
        // would not match; an empty authority list gives false.
        boolean hasPermission = authentication.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .anyMatch(auth -> auth.equals(requiredPermission));
        
        log.debug("🔐 Permission check: {} → {}", requiredPermission, hasPermission);
        return hasPermission;
    }
}
