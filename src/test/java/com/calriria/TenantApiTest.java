/*
 * Integration tests for the tenant REST endpoints over calls, costs and VoIP configuration. Each
 * data test registers two tenants, writes rows straight into their schemas through JDBC, then
 * reads them over HTTP with the first tenant's token. Every assertion so also checks that the
 * second tenant's rows stay out of lists and totals, and that looking one up answers 404. The last
 * test seeds nothing and checks that a provider's configuration comes from the environment until a
 * PUT stores one, and that a later PUT updates that same row.
 */
package com.calriria;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class TenantApiTest extends IntegrationTestSupport {

    /**
     * Seeds one call under the same call_sid in both inbound_call_requests and inbound_call_data
     * of the tenant's schema, from_number copying the phone. The schema is concatenated because a
     * table name cannot be a bind parameter, and timestamps go in as text cast by PostgreSQL. A
     * true appointment stores a fixed appointment time and false stores null; a null duration
     * stays SQL null.
     */
    private void insertCall(TenantUser tenant, String callSid, String phone, String provider, String createdAt,
                            Integer duration, boolean appointment) {
        jdbc.update("INSERT INTO " + tenant.schema() + ".inbound_call_requests (call_sid, nom, telephone, provider, "
                + "created_at, duration, appointment_date_time) VALUES (?, 'Dupont', ?, ?, ?::timestamp, ?, ?::timestamp)",
                callSid, phone, provider, createdAt, duration, appointment ? "2026-05-01 09:00" : null);
        jdbc.update("INSERT INTO " + tenant.schema() + ".inbound_call_data (call_sid, provider, from_number) VALUES (?, ?, ?)",
                callSid, provider, phone);
    }

    @Test
    void tenantReadsItsOwnCallsOnly() throws Exception {
        TenantUser tenant = registerTenant();
        TenantUser other = registerTenant();
        // CA-1 and CA-2 fall in March and CA-3 on 1 April with no duration. CB-1 belongs to the
        // other tenant but shares CA-1's phone, so the phone and date filters below would catch it
        // if tenants were not kept apart.
        insertCall(tenant, "CA-1", "+41790000001", "TWILIO", "2026-03-01 10:00", 60, true);
        insertCall(tenant, "CA-2", "+41790000002", "TELNYX", "2026-03-05 10:00", 120, false);
        insertCall(tenant, "CA-3", "+41790000001", "TWILIO", "2026-04-01 10:00", null, false);
        insertCall(other, "CB-1", "+41790000001", "TWILIO", "2026-03-02 10:00", 30, true);
        String token = tenant.token();

        // A page of 2 still reports totalElements 3, because the count covers all of this tenant's
        // calls rather than the page, and it leaves out CB-1.
        JsonNode page = call(HttpMethod.GET, "/api/tenant/calls/inbound?page=0&size=2", token, null).json();
        assertThat(page.get("totalElements").asInt()).isEqualTo(3);
        assertThat(page.get("content")).hasSize(2);
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/inbound/CA-2", token, null).json().get("provider").asText())
                .isEqualTo("TELNYX");
        // Another tenant's call answers 404, the same as a call sid that does not exist.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/inbound/CB-1", token, null).status()).isEqualTo(404);

        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records", token, null).json().findValuesAsText("callSid"))
                .containsExactlyInAnyOrder("CA-1", "CA-2", "CA-3");
        // The filter is lower case while the row holds TELNYX, so provider matching ignores case.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records?provider=telnyx", token, null).json()
                .findValuesAsText("callSid")).containsExactly("CA-2");
        // The March window keeps CA-1 and CA-2 and drops CA-3, created on 1 April.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records?startDate=2026-03-01T00:00:00&endDate=2026-03-31T23:59:59",
                token, null).json().findValuesAsText("callSid")).containsExactlyInAnyOrder("CA-1", "CA-2");
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records/CA-1", token, null).status()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records/CB-1", token, null).status()).isEqualTo(404);
        // CB-1 has this number too but belongs to the other tenant.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/patient/+41790000001", token, null).json()
                .findValuesAsText("callSid")).containsExactlyInAnyOrder("CA-1", "CA-3");
        // With limit=1 only the newest call comes back: CA-3 on 1 April is later than both March
        // calls.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/recent?limit=1", token, null).json()
                .findValuesAsText("callSid")).containsExactly("CA-3");

        JsonNode stats = call(HttpMethod.GET, "/api/tenant/calls/statistics", token, null).json();
        // Worked numbers: durations 60 + 120 = 180, with CA-3's null adding nothing. The average
        // of 60 is 180 divided by all three calls; dividing by only the two calls with a duration
        // would give 90.
        assertThat(stats.get("totalCalls").asInt()).isEqualTo(3);
        assertThat(stats.get("callsWithAppointments").asInt()).isEqualTo(1);
        assertThat(stats.get("totalDurationSeconds").asInt()).isEqualTo(180);
        assertThat(stats.get("averageDurationSeconds").asInt()).isEqualTo(60);
    }

    @Test
    void tenantReadsItsOwnCosts() throws Exception {
        TenantUser tenant = registerTenant();
        TenantUser other = registerTenant();
        // Twilio costs 0.40 and 1.00 (CA-3 in April), Telnyx 0.10; the other tenant's 9.00 must
        // appear in no total below.
        insertCost(tenant, "CA-1", "TWILIO", 0.40, "2026-03-01 10:00");
        insertCost(tenant, "CA-2", "TELNYX", 0.10, "2026-03-10 10:00");
        insertCost(tenant, "CA-3", "TWILIO", 1.00, "2026-04-10 10:00");
        insertCost(other, "CB-1", "TWILIO", 9.00, "2026-03-05 10:00");
        String token = tenant.token();
        String march = "startDate=2026-03-01T00:00:00&endDate=2026-03-31T23:59:59";

        assertThat(call(HttpMethod.GET, "/api/tenant/costs", token, null).json()).hasSize(3);
        assertThat(call(HttpMethod.GET, "/api/tenant/costs?provider=TELNYX", token, null).json()
                .findValuesAsText("callSid")).containsExactly("CA-2");
        assertThat(call(HttpMethod.GET, "/api/tenant/costs?" + march, token, null).json()
                .findValuesAsText("callSid")).containsExactlyInAnyOrder("CA-1", "CA-2");

        JsonNode all = call(HttpMethod.GET, "/api/tenant/costs/summary", token, null).json();
        // 0.40 + 0.10 + 1.00 = 1.50; comparing by value ignores the scale of the returned number.
        assertThat(all.get("totalCost").decimalValue()).isEqualByComparingTo("1.50");
        assertThat(all.get("totalCalls").asInt()).isEqualTo(3);
        JsonNode inMarch = call(HttpMethod.GET, "/api/tenant/costs/summary?" + march, token, null).json();
        // In March only CA-1 is a Twilio cost, so this gives 0.40 rather than 1.40.
        assertThat(inMarch.get("costByProvider").get("TWILIO").decimalValue()).isEqualByComparingTo("0.40");

        assertThat(call(HttpMethod.GET, "/api/tenant/costs/call/CA-3", token, null).json().get("cost").decimalValue())
                .isEqualByComparingTo("1.00");
        assertThat(call(HttpMethod.GET, "/api/tenant/costs/call/CB-1", token, null).status()).isEqualTo(404);
        assertThat(call(HttpMethod.GET, "/api/tenant/costs/total", token, null).json().decimalValue())
                .isEqualByComparingTo("1.50");
        // March holds CA-1 and CA-2: 0.40 + 0.10 = 0.50.
        assertThat(call(HttpMethod.GET, "/api/tenant/costs/total?" + march, token, null).json().decimalValue())
                .isEqualByComparingTo("0.50");
        JsonNode byProvider = call(HttpMethod.GET, "/api/tenant/costs/by-provider", token, null).json();
        // Without dates Twilio sums CA-1 and CA-3: 0.40 + 1.00 = 1.40.
        assertThat(byProvider.get("TWILIO").decimalValue()).isEqualByComparingTo("1.40");
        assertThat(byProvider.get("TELNYX").decimalValue()).isEqualByComparingTo("0.10");
    }

    @Test
    void tenantVoipConfigFallsBackToEnvironmentAndIsSaved() throws Exception {
        String token = registerTenant().token();

        // The new tenant has no stored TELNYX row, so the values come from the environment.
        JsonNode fromEnvironment = call(HttpMethod.GET, "/api/tenant/voip-configs/TELNYX", token, null).json();
        assertThat(fromEnvironment.get("fromDatabase").asBoolean()).isFalse();
        assertThat(fromEnvironment.get("aiAssistantId").asText()).isEqualTo("assistant-from-env");
        // ZIWO has no environment values either, so before any PUT it answers 404.
        assertThat(call(HttpMethod.GET, "/api/tenant/voip-configs/ZIWO", token, null).status()).isEqualTo(404);
        JsonNode envStatus = call(HttpMethod.GET, "/api/tenant/voip-configs/TELNYX/status", token, null).json();
        assertThat(envStatus.get("hasValidConfig").asBoolean()).isTrue();
        assertThat(envStatus.get("configSource").asText()).isEqualTo("ENVIRONMENT");

        // With no prior row the PUT creates one, active, holding only the AI type.
        Result created = call(HttpMethod.PUT, "/api/tenant/voip-configs/ZIWO", token, Map.of("aiType", "WEBSOCKET_STREAM"));
        assertThat(created.json().get("isActive").asBoolean()).isTrue();
        // A stored row is the reported source even while invalid: WEBSOCKET_STREAM without a
        // stream URL gives hasValidConfig false.
        JsonNode invalid = call(HttpMethod.GET, "/api/tenant/voip-configs/ZIWO/status", token, null).json();
        assertThat(invalid.get("hasValidConfig").asBoolean()).isFalse();
        assertThat(invalid.get("configSource").asText()).isEqualTo("DATABASE");

        // The second PUT sends only streamUrl. The unchanged id shows that it updates the existing
        // row rather than adding one, and with the URL stored the status turns valid.
        Result updated = call(HttpMethod.PUT, "/api/tenant/voip-configs/ZIWO", token, Map.of("streamUrl", "wss://ai.test"));
        assertThat(updated.json().get("id").asLong()).isEqualTo(created.json().get("id").asLong());
        assertThat(call(HttpMethod.GET, "/api/tenant/voip-configs/ZIWO/status", token, null).json()
                .get("hasValidConfig").asBoolean()).isTrue();
        assertThat(call(HttpMethod.GET, "/api/tenant/voip-configs/ZIWO", token, null).json()
                .get("streamUrl").asText()).isEqualTo("wss://ai.test");
    }
}
