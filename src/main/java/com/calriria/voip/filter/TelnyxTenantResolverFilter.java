/*
 * Servlet filter that, for Telnyx webhook URLs only, finds the tenant owning the called number and
 * passes it to later handlers as the request attributes RESOLVED_TENANT_ID and
 * RESOLVED_TENANT_SCHEMA. The lookup runs with TenantContext set to saas_db, and that value stays
 * in place for the rest of the chain; a finally block clears it once the chain returns. Resolution
 * failures are only logged, and the request always continues, possibly without attributes, so
 * downstream code must cope with their absence. Highest precedence puts it ahead of other ordered
 * filters.
 */
package com.calriria.voip.filter;

import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.Provider;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter to intercept Telnyx webhook requests and resolve their tenant.
 *
 * This filter extracts the 'To' number, looks up the phone number in the database,
 * finds the associated tenant, and stores the tenant ID and schema in request attributes.
 * The TenantContext stays on the public schema during the request.
 *
 * Execution order: HIGHEST_PRECEDENCE (runs first)
 */
@Component
@RequiredArgsConstructor
@Slf4j
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TelnyxTenantResolverFilter extends OncePerRequestFilter {

    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;

    /**
     * Intercept Telnyx webhook requests and resolve the tenant.
     * For Telnyx: extract 'To' number from request parameters and lookup in database.
     */
    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                     @NonNull HttpServletResponse response,
                                     @NonNull FilterChain filterChain)
            throws ServletException, IOException {

        String requestUri = request.getRequestURI();

        // Only intercept Telnyx webhook requests
        if (isTelnyxWebhook(requestUri)) {
            log.debug("🎯 TelnyxTenantResolverFilter: Intercepting webhook: {}", requestUri);

            // The try opens before TenantContext is set, so the finally clears it even when a
            // lookup, a later filter or the controller throws.
            try {
                // Set TenantContext to public schema (saas_db) for phone number lookups
                TenantContext.setTenantId("saas_db");

                // Extract phone number from Telnyx request
                String toNumber = extractToNumber(request);

                // Each failed step (no number, an unknown or non-Telnyx number, a missing tenant)
                // only logs a warning and falls through to doFilter, so the request is never
                // rejected here.
                if (toNumber != null) {
                    Optional<PhoneNumber> phoneOpt = phoneNumberRepository.findByPhoneNumber(toNumber);

                    // Requiring Provider.TELNYX stops a number registered under another provider
                    // from resolving a tenant through this path.
                    if (phoneOpt.isPresent() && phoneOpt.get().getProvider() == Provider.TELNYX) {
                        String tenantId = phoneOpt.get().getTenantId();

                        // Lookup the actual Tenant entity to get the schemaName
                        Optional<Tenant> tenantOpt = tenantRepository.findByTenantId(tenantId);

                        if (tenantOpt.isPresent()) {
                            String schemaName = tenantOpt.get().getSchemaName();

                            // Store resolved tenant info in request attributes for controllers to use
                            request.setAttribute("RESOLVED_TENANT_ID", tenantId);
                            // Both attributes are set together or not at all, so a present schema
                            // attribute means the tenant id attribute is present too.
                            request.setAttribute("RESOLVED_TENANT_SCHEMA", schemaName);

                            log.info("✅ TelnyxTenantResolverFilter: Resolved tenant '{}' (schema: {}) for number: {} - Context remains 'saas_db'",
                                    tenantId, schemaName, toNumber);
                        } else {
                            log.warn("⚠️ TelnyxTenantResolverFilter: Tenant not found for ID: {}", tenantId);
                        }
                    } else {
                        log.warn("⚠️ TelnyxTenantResolverFilter: No Telnyx phone number found: {}", toNumber);
                    }
                } else {
                    log.warn("⚠️ TelnyxTenantResolverFilter: Could not extract 'To' number from request");
                }

                // Continue filter chain WITHOUT clearing context
                filterChain.doFilter(request, response);

            } finally {
                // Clear tenant context after request completes
                TenantContext.clear();
                // This runs only after the whole downstream chain returns, so handlers work with
                // saas_db as the context throughout.
                log.debug("🧹 TelnyxTenantResolverFilter: Cleared TenantContext");
            }
        } else {
            // Not a Telnyx webhook, pass through without modification
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Check if this is a Telnyx webhook endpoint.
     */
    private boolean isTelnyxWebhook(String uri) {
        // This is a substring match, so any URI containing the path, such as
        // /api/voip/telnyx/voice/inbound, is intercepted whatever prefix or suffix it has.
        return uri != null && uri.contains("/api/voip/telnyx/");
    }

    /**
     * Extract the 'To' destination number from the request parameters.
     */
    private String extractToNumber(HttpServletRequest request) {
        // Try different parameter names that Telnyx might use
        String to = request.getParameter("To");
        // The spellings are tried in the order To, to, TO, and the first non-null one wins.
        // getParameter reads both query-string and form-encoded body parameters.
        if (to == null) {
            to = request.getParameter("to");
        }
        if (to == null) {
            to = request.getParameter("TO");
        }

        // Returns null when none of the three names is present, which the caller logs before
        // passing the request on.
        return to;
    }
}
