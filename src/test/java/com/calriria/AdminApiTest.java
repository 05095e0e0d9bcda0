/*
 * Drives the admin REST endpoints end to end, always with an admin bearer token from the shared
 * login helper. The tests cover creating, reading, paging and deleting tenants, the voice provider
 * configurations kept per tenant and keyed by provider name, and cost totals built from cost rows
 * inserted straight into a tenant schema. The database is shared with other tests, so each test
 * makes unique data from UUID fragments and checks lists with "contains" or lower bounds rather
 * than exact sizes.
 */
package com.calriria;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class AdminApiTest extends IntegrationTestSupport {

    @Test
    void adminManagesTenants() throws Exception {
        String admin = adminToken();
        // The random eight-character suffix keeps the name unique across runs, so the first create
        // gets 201 and the repeat on the next lines is the only clash.
        String name = "Admin Clinic " + UUID.randomUUID().toString().substring(0, 8);

        Result created = call(HttpMethod.POST, "/api/admin/tenants", admin, Map.of("tenantName", name));
        assertThat(created.status()).isEqualTo(201);
        String tenantId = created.json().get("tenantId").asText();
        assertThat(created.json().get("status").asText()).isEqualTo("ACTIVE");
        // Posting the same name a second time is refused with 409 and is not treated as an
        // idempotent create.
        assertThat(call(HttpMethod.POST, "/api/admin/tenants", admin, Map.of("tenantName", name)).status()).isEqualTo(409);

        assertThat(call(HttpMethod.GET, "/api/admin/tenants/" + tenantId, admin, null).json().get("tenantName").asText())
                .isEqualTo(name);
        // findValuesAsText gathers every tenantId in the list, and "contains" is used because
        // tenants from other tests are listed too.
        assertThat(call(HttpMethod.GET, "/api/admin/tenants", admin, null).json().findValuesAsText("tenantId"))
                .contains(tenantId);
        // With size=1, hasNext can only be true when at least two tenants exist, which the shared
        // database provides beyond the one just created.
        JsonNode page = call(HttpMethod.GET, "/api/admin/tenants/page?page=0&size=1", admin, null).json();
        assertThat(page.get("content")).hasSize(1);
        assertThat(page.get("hasNext").asBoolean()).isTrue();

        // Deleting answers 204 once; after that both GET and a second DELETE answer 404, so a
        // repeated delete is reported rather than ignored.
        assertThat(call(HttpMethod.DELETE, "/api/admin/tenants/" + tenantId, admin, null).status()).isEqualTo(204);
        assertThat(call(HttpMethod.GET, "/api/admin/tenants/" + tenantId, admin, null).status()).isEqualTo(404);
        assertThat(call(HttpMethod.DELETE, "/api/admin/tenants/" + tenantId, admin, null).status()).isEqualTo(404);
    }

    @Test
    void adminManagesVoipConfigs() throws Exception {
        String admin = adminToken();
        // The tenant UUID is never registered, yet the create below gets 201, so these endpoints
        // do not require the tenant to exist.
        String base = "/api/admin/tenants/" + UUID.randomUUID() + "/voip-configs";

        Result created = call(HttpMethod.POST, base, admin,
                Map.of("provider", "TELNYX", "aiType", "TELNYX_NATIVE_AI", "aiAssistantId", "assistant-1"));
        assertThat(created.status()).isEqualTo(201);
        // A body with no provider and an unrecognised aiType is rejected with 400.
        assertThat(call(HttpMethod.POST, base, admin, Map.of("aiType", "X")).status()).isEqualTo(400);

        assertThat(call(HttpMethod.GET, base, admin, null).json()).hasSize(1);
        // The PUT sends only streamUrl, and the aiAssistantId set at creation survives, so the
        // update merges into the stored config instead of replacing it.
        Result updated = call(HttpMethod.PUT, base + "/TELNYX", admin, Map.of("streamUrl", "wss://stream.test"));
        assertThat(updated.json().get("streamUrl").asText()).isEqualTo("wss://stream.test");
        assertThat(updated.json().get("aiAssistantId").asText()).isEqualTo("assistant-1");

        // Deactivate and activate both answer 200, and the change shows only through a fresh GET
        // of isActive.
        assertThat(call(HttpMethod.PATCH, base + "/TELNYX/deactivate", admin, null).status()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, base + "/TELNYX", admin, null).json().get("isActive").asBoolean()).isFalse();
        assertThat(call(HttpMethod.PATCH, base + "/TELNYX/activate", admin, null).status()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, base + "/TELNYX", admin, null).json().get("isActive").asBoolean()).isTrue();

        // No ZIWO config was created for this tenant, so read, update and activate all answer 404.
        assertThat(call(HttpMethod.GET, base + "/ZIWO", admin, null).status()).isEqualTo(404);
        assertThat(call(HttpMethod.PUT, base + "/ZIWO", admin, Map.of()).status()).isEqualTo(404);
        assertThat(call(HttpMethod.PATCH, base + "/ZIWO/activate", admin, null).status()).isEqualTo(404);

        assertThat(call(HttpMethod.DELETE, base + "/TELNYX", admin, null).status()).isEqualTo(204);
        assertThat(call(HttpMethod.DELETE, base + "/TELNYX", admin, null).status()).isEqualTo(404);
        assertThat(call(HttpMethod.GET, base, admin, null).json()).isEmpty();
    }

    @Test
    void adminSumsCostsPerTenantAndProvider() throws Exception {
        String admin = adminToken();
        TenantUser first = registerTenant();
        TenantUser second = registerTenant();
        // Four rows are planted. The first tenant has two rows inside the queried range (C1 TWILIO
        // 0.50 and C2 TELNYX 0.25) and C3 after endDate. The second tenant has C4 TWILIO 2.00
        // inside the range.
        insertCost(first, "C1", "TWILIO", 0.50, "2026-03-02 10:00");
        insertCost(first, "C2", "TELNYX", 0.25, "2026-03-20 10:00");
        insertCost(first, "C3", "TWILIO", 1.00, "2026-04-02 10:00");
        insertCost(second, "C4", "TWILIO", 2.00, "2026-03-05 10:00");
        String march = "?startDate=2026-03-01&endDate=2026-03-31";

        JsonNode tenantCosts = call(HttpMethod.GET, "/api/admin/costs/tenant/" + first.tenantId() + march, admin, null).json();
        // 0.50 + 0.25 = 0.75, with C3's 1.00 left out by the range. isEqualByComparingTo ignores
        // scale, so a value like 0.7500 also passes.
        assertThat(tenantCosts.get("summary").get("totalCost").decimalValue()).isEqualByComparingTo("0.75");
        assertThat(tenantCosts.get("summary").get("totalCalls").asLong()).isEqualTo(2);
        // Only C1 is a TWILIO row in range for this tenant, so the TWILIO share is 0.50 and the
        // TELNYX row is kept separate.
        assertThat(tenantCosts.get("summary").get("costByProvider").get("TWILIO").decimalValue()).isEqualByComparingTo("0.50");
        assertThat(tenantCosts.get("records")).hasSize(2);
        // An unknown tenant id answers 404 even when no date range is given.
        assertThat(call(HttpMethod.GET, "/api/admin/costs/tenant/unknown", admin, null).status()).isEqualTo(404);

        JsonNode summary = call(HttpMethod.GET, "/api/admin/costs/summary" + march, admin, null).json();
        JsonNode firstSummary = null;
        // Picks this tenant's entry out of all tenants. If it is missing, firstSummary stays null
        // and the next assertion fails with a NullPointerException.
        for (JsonNode tenant : summary.get("tenants")) {
            if (tenant.get("tenantId").asText().equals(first.tenantId())) {
                firstSummary = tenant;
            }
        }
        assertThat(firstSummary.get("totalCost").decimalValue()).isEqualByComparingTo("0.75");
        // C1 0.50 plus C4 2.00 gives 2.50. The check is "at least" because other tenants in the
        // shared database may add TWILIO costs.
        assertThat(summary.get("costByProvider").get("TWILIO").decimalValue()).isGreaterThanOrEqualTo(new java.math.BigDecimal("2.50"));

        // The path uses lower-case "twilio" and the answer names provider "TWILIO", so the
        // provider in the path is matched regardless of case.
        JsonNode twilio = call(HttpMethod.GET, "/api/admin/costs/provider/twilio" + march, admin, null).json();
        assertThat(twilio.get("provider").asText()).isEqualTo("TWILIO");
        // Only in-range TWILIO calls come back: C1 and C4 across both tenants, while C2 (other
        // provider) and C3 (out of range) are excluded.
        assertThat(twilio.get("records").findValuesAsText("callSid")).contains("C1", "C4").doesNotContain("C2", "C3");
    }
}
