/*
 * Servlet filter that, once per request, puts the tenant schema name from the bearer JWT into
 * TenantContext so later code in the chain sees it, then clears TenantContext when the chain
 * returns. If TenantContext already holds a non-empty tenant, extraction is skipped and the
 * existing value is kept for the chain. Tenant lookup goes through extractTenantFromRequest, which
 * asks JwtTokenProvider for the schema name and turns a missing header, an empty value or a
 * parsing failure into null.
 */
package com.calriria.shared.security;

import com.calriria.shared.core.TenantContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@RequiredArgsConstructor
@Slf4j
public class TenantIdentifierFilter extends OncePerRequestFilter {

    private final JwtTokenProvider jwtTokenProvider;

    @Override
    protected void doFilterInternal(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response,
            @NonNull FilterChain filterChain
    ) throws ServletException, IOException {
        try {
            // Vérifier si le tenant a déjà été défini
            String existingTenant = TenantContext.getTenantId();
            // An empty string counts as unset, so it would be replaced by the JWT value.
            if (existingTenant != null && !existingTenant.isEmpty()) {
                log.debug("🔒 TenantIdentifierFilter: Tenant already set to '{}', skipping JWT extraction for URI: {}",
                        existingTenant, request.getRequestURI());
                // Le tenant est déjà défini, continuer sans modification
                filterChain.doFilter(request, response);
                // The finally block still runs on this path, so a tenant set before this filter is
                // also cleared once the chain returns.
                return;
            }

            String tenantId = extractTenantFromRequest(request);

            if (tenantId != null && !tenantId.isEmpty()) {
                TenantContext.setTenantId(tenantId);
                log.debug("🔑 TenantIdentifierFilter: Set TenantContext to '{}' for URI: {}",
                        tenantId, request.getRequestURI());
            } else {
                log.debug("⚠️ TenantIdentifierFilter: No tenant found, defaulting to 'saas_db' for URI: {}",
                        request.getRequestURI());
            }

            filterChain.doFilter(request, response);

        } finally {
            TenantContext.clear();
            log.debug("🧹 TenantIdentifierFilter: Cleared TenantContext after request");
        }
    }

    private String extractTenantFromRequest(HttpServletRequest request) {
        String authHeader = request.getHeader("Authorization");

        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            try {
                // Seven characters is the length of the "Bearer " prefix, so only the token
                // remains.
                String token = authHeader.substring(7);
                String schemaName = jwtTokenProvider.getSchemaNameFromToken(token);

                if (schemaName == null || schemaName.isEmpty()) {
                    return null;
                }

                log.debug("✅ TenantIdentifierFilter: Extracted tenant '{}' from JWT", schemaName);
                return schemaName;

            } catch (Exception e) {
                log.warn("⚠️ TenantIdentifierFilter: Failed to extract tenant from JWT: {}", e.getMessage());
                return null;
            }
        }

        return null;
    }
}
