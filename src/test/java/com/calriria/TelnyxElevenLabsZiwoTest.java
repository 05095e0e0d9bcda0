/*
 * Covers the Telnyx and ElevenLabs webhooks, the Ziwo SMS status callback and ZiwoApiService,
 * which talks to ZiwoStub. Each webhook test provisions a number for a fresh tenant, posts a
 * payload shaped like the provider's, and checks which rows appear in the tenant schema and in
 * public.call_cost_records. Some tests change a private API key with ReflectionTestUtils so the
 * service skips or fails its remote call. They restore the key in finally because the beans live
 * on in the shared Spring context.
 */
package com.calriria;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.calriria.voip.service.TelnyxCostService;
import com.calriria.voip.service.ZiwoApiService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

class TelnyxElevenLabsZiwoTest extends IntegrationTestSupport {

    @Autowired
    private TelnyxCostService telnyxCostService;

    @Autowired
    private ZiwoApiService ziwoApiService;

    /**
     * Builds a Telnyx-style envelope. call_control_id is derived from the session id so the echoed
     * value can be checked, and the session id doubles as the stored call_sid.
     */
    private Map<String, Object> telnyxEvent(String eventType, String sessionId, String to, String direction) {
        return Map.of("data", Map.of("event_type", eventType, "payload", Map.of("from", "+41790001122", "to", to,
                "call_control_id", "v3:control-" + sessionId, "call_session_id", sessionId,
                "direction", direction, "state", "parked")));
    }

    /**
     * Counts cost rows for a call in the public table, where the Telnyx and ElevenLabs tests
     * expect costs to land.
     */
    private int publicCosts(String callSid) {
        return jdbc.queryForObject("SELECT count(*) FROM public.call_cost_records WHERE call_sid = ?", Integer.class, callSid);
    }

    @Test
    void telnyxIncomingCallIsStoredInTheTenantSchema() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TELNYX");
        String sessionId = "session-" + UUID.randomUUID();

        // An incoming call.initiated answers "received", echoes the control id, and stores the
        // call in the tenant schema owning the called number.
        JsonNode answer = call(HttpMethod.POST, "/api/voip/telnyx/incoming-call", null,
                telnyxEvent("call.initiated", sessionId, number, "incoming")).json();
        assertThat(answer.get("status").asText()).isEqualTo("received");
        assertThat(answer.get("call_control_id").asText()).isEqualTo("v3:control-" + sessionId);
        assertThat(jdbc.queryForMap("SELECT provider, to_number FROM " + tenant.schema()
                + ".inbound_call_data WHERE call_sid = ?", sessionId)).containsEntry("provider", "TELNYX")
                .containsEntry("to_number", number);

        // On this endpoint only an incoming call.initiated is handled. A different event type or
        // an outgoing direction answers "ignored".
        assertThat(call(HttpMethod.POST, "/api/voip/telnyx/incoming-call", null,
                telnyxEvent("call.answered", sessionId, number, "incoming")).json().get("status").asText()).isEqualTo("ignored");
        assertThat(call(HttpMethod.POST, "/api/voip/telnyx/incoming-call", null,
                telnyxEvent("call.initiated", "out-" + sessionId, number, "outgoing")).json().get("status").asText())
                .isEqualTo("ignored");
        // The three hook endpoints answer 200 even when sent a hangup event that does not match
        // their name.
        for (String hook : List.of("call-initiated", "call-answered", "call-hangup")) {
            assertThat(call(HttpMethod.POST, "/api/voip/telnyx/" + hook, null,
                    telnyxEvent("call.hangup", sessionId, number, "incoming")).status()).isEqualTo(200);
        }
        assertThat(rest.getForObject("/api/voip/telnyx/health", String.class)).isEqualTo("Telnyx VoIP Service is running!");
    }

    @Test
    void telnyxHangupFetchesTheCallCost() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TELNYX");
        String sessionId = "session-" + UUID.randomUUID();
        // TelnyxStub will return this record for the session. The cost is negative and the start
        // time has an offset, which lets the stored values be checked below.
        TELNYX.addRecord(Map.of("call_session_id", sessionId, "cost", "-0.0120", "currency", "USD", "duration", "62",
                "start_time", "2026-12-15T09:00:00+01:00", "end_time", "2026-12-15T09:01:02+01:00"));

        assertThat(call(HttpMethod.POST, "/api/voip/telnyx/call-ended", null,
                telnyxEvent("call.hangup", sessionId, number, "incoming")).json().get("status").asText()).isEqualTo("received");
        Map<String, Object> cost = jdbc.queryForMap("SELECT provider, cost, currency, call_duration_seconds, "
                + "call_start_time::text AS start FROM public.call_cost_records WHERE call_sid = ?", sessionId);
        // The stored start keeps the wall-clock time of the record and drops its offset. The
        // duration of 62 is kept as an integer.
        assertThat(cost).containsEntry("provider", "TELNYX").containsEntry("currency", "USD")
                .containsEntry("call_duration_seconds", 62).containsEntry("start", "2026-12-15 09:00:00");
        // "-0.0120" is stored as 0.012, so the sign is removed.
        assertThat((BigDecimal) cost.get("cost")).isEqualByComparingTo("0.012");

        String unknownSession = "session-" + UUID.randomUUID();
        // A session with no record at TelnyxStub leaves no cost row.
        call(HttpMethod.POST, "/api/voip/telnyx/call-ended", null, telnyxEvent("call.hangup", unknownSession, number, "incoming"));
        assertThat(publicCosts(unknownSession)).isZero();

        int requests = TELNYX.requestCount();
        // With an empty key no request reaches TelnyxStub, and there is still exactly one cost row
        // for the session, so the repeat hangup neither fetches again nor adds a row.
        ReflectionTestUtils.setField(telnyxCostService, "telnyxApiKey", "");
        try {
            call(HttpMethod.POST, "/api/voip/telnyx/call-ended", null, telnyxEvent("call.hangup", sessionId, number, "incoming"));
        } finally {
            ReflectionTestUtils.setField(telnyxCostService, "telnyxApiKey", "telnyx-key");
        }
        assertThat(TELNYX.requestCount()).isEqualTo(requests);
        assertThat(publicCosts(sessionId)).isEqualTo(1);

        // A body with no data object answers status "error" with reason "missing_data".
        JsonNode missingData = call(HttpMethod.POST, "/api/voip/telnyx/call-ended", null, Map.of("meta", "x")).json();
        assertThat(missingData.get("status").asText()).isEqualTo("error");
        assertThat(missingData.get("reason").asText()).isEqualTo("missing_data");
    }

    /**
     * Builds an ElevenLabs post-call payload. The evaluation criteria supply the patient fields,
     * and dynamic_variables.To names the called number that leads to the tenant.
     */
    private Map<String, Object> postCall(String type, String conversationId, String to) {
        return Map.of("type", type, "data", Map.of("conversation_id", conversationId, "agent_id", "agent-1",
                "transcript", List.of(Map.of("role", "agent", "message", "Bonjour"), Map.of("role", "user", "message", "Salut")),
                "metadata", Map.of("call_duration_secs", 90, "cost", 1500, "start_time_unix_secs", 1797325200,
                        "dynamic_variables", Map.of("To", to)),
                "analysis", Map.of("evaluation_criteria_results", List.of(
                        Map.of("criteria", "patient_name", "value", "Marie Curie"),
                        Map.of("criteria", "phone", "value", "+41795550000"),
                        Map.of("criteria", "birthdate", "value", "07/11/1967"),
                        Map.of("criteria", "doctor", "value", "Dre. Sofia Keller"),
                        Map.of("criteria", "appointment_confirmed", "value", "true")))));
    }

    @Test
    void elevenLabsPostCallWebhookStoresPatientAndCost() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TWILIO");
        String conversationId = "conv_" + UUID.randomUUID();

        Result answer = call(HttpMethod.POST, "/api/voip/elevenlabs/post-call-webhook", null,
                postCall("post_call_transcription", conversationId, number));
        // The plain "OK" body is kept as a text node by the support class, hence asText().
        assertThat(answer.json().asText()).isEqualTo("OK");
        Map<String, Object> patient = jdbc.queryForMap("SELECT * FROM " + tenant.schema()
                + ".inbound_call_requests WHERE call_sid = ?", conversationId);
        assertThat(patient).containsEntry("nom", "Marie Curie").containsEntry("telephone", "+41795550000")
                .containsEntry("date_naissance", "07/11/1967").containsEntry("doctor_name", "Dre. Sofia Keller")
                .containsEntry("appointment_confirmed", true);
        // Both transcript entries are stored as a JSON array of two elements.
        assertThat(json.readTree((String) patient.get("conversation_transcript"))).hasSize(2);
        Map<String, Object> cost = jdbc.queryForMap("SELECT provider, cost, EXTRACT(EPOCH FROM call_end_time - call_start_time)::int AS length "
                + "FROM public.call_cost_records WHERE call_sid = ?", conversationId);
        assertThat(cost.get("provider")).isEqualTo("ELEVENLABS");
        // The metadata cost of 1500 is stored as 0.15, which means it is divided by 10000.
        assertThat((BigDecimal) cost.get("cost")).isEqualByComparingTo("0.15");
        // End minus start is 90 seconds, so the end time is the start time plus
        // call_duration_secs.
        assertThat(cost.get("length")).isEqualTo(90);

        String unknownTo = "conv_" + UUID.randomUUID();
        String otherType = "conv_" + UUID.randomUUID();
        // An unprovisioned To number and a type other than post_call_transcription both still
        // answer OK but store nothing, as the checks below show.
        assertThat(call(HttpMethod.POST, "/api/voip/elevenlabs/post-call-webhook", null,
                postCall("post_call_transcription", unknownTo, "+19999999999")).json().asText()).isEqualTo("OK");
        assertThat(call(HttpMethod.POST, "/api/voip/elevenlabs/post-call-webhook", null,
                postCall("post_call_audio", otherType, number)).json().asText()).isEqualTo("OK");
        assertThat(publicCosts(unknownTo) + publicCosts(otherType)).isZero();
        assertThat(jdbc.queryForObject("SELECT count(*) FROM " + tenant.schema() + ".inbound_call_requests WHERE call_sid IN (?, ?)",
                Integer.class, unknownTo, otherType)).isZero();

        Map<String, Object> namelessCriterion = Map.of("type", "post_call_transcription", "data", Map.of("conversation_id",
                "conv_" + UUID.randomUUID(), "metadata", Map.of("call_duration_secs", 90, "cost", 1500,
                        "start_time_unix_secs", 1797325200, "dynamic_variables", Map.of("To", number)),
                "analysis", Map.of("evaluation_criteria_results", List.of(Map.of("value", "Marie Curie")))));
        // An evaluation result with no "criteria" key makes the webhook answer 500.
        assertThat(call(HttpMethod.POST, "/api/voip/elevenlabs/post-call-webhook", null, namelessCriterion).status())
                .isEqualTo(500);
    }

    @Test
    void ziwoSmsCallbackUpdatesTheTenantRequest() throws Exception {
        TenantUser tenant = registerTenant();
        String ziwoNumber = provision(tenant, "ZIWO");
        String twilioNumber = provision(tenant, "TWILIO");
        String messageId = "msg-" + UUID.randomUUID();
        // Seeds a request row with the message id as sms_sid so the callback has a row to update.
        jdbc.update("INSERT INTO " + tenant.schema() + ".inbound_call_requests (call_sid, sms_sid) VALUES ('ZW-1', ?)", messageId);

        // The from number is the tenant's ZIWO number, which locates the tenant, and message_id
        // selects the row by sms_sid.
        Result updated = call(HttpMethod.POST, "/api/voip/ziwo/sms/status-callback", null,
                Map.of("message_id", messageId, "status", "delivered", "from", ziwoNumber));
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().get("status").asText()).isEqualTo("success");
        assertThat(jdbc.queryForObject("SELECT sms_status FROM " + tenant.schema() + ".inbound_call_requests WHERE sms_sid = ?",
                String.class, messageId)).isEqualTo("delivered");

        // A callback without a status is rejected with 400.
        assertThat(call(HttpMethod.POST, "/api/voip/ziwo/sms/status-callback", null,
                Map.of("message_id", messageId, "from", ziwoNumber)).status()).isEqualTo(400);
        // An unknown sender and the tenant's TWILIO number both answer 404, so the lookup matches
        // the ZIWO provider as well as the number.
        assertThat(call(HttpMethod.POST, "/api/voip/ziwo/sms/status-callback", null,
                Map.of("message_id", messageId, "status", "failed", "from", "+19999999999")).status()).isEqualTo(404);
        assertThat(call(HttpMethod.POST, "/api/voip/ziwo/sms/status-callback", null,
                Map.of("message_id", messageId, "status", "failed", "from", twilioNumber)).status()).isEqualTo(404);
    }

    @Test
    void ziwoApiServiceDrivesCallsAndSms() {
        Map<String, Object> call = ziwoApiService.makeOutboundCall("+41220000000", "+41790001122", "agent-7");
        // The call id handed back by ZiwoStub is reused for every later call on this call.
        String callId = (String) call.get("id");
        assertThat(call).containsEntry("to", "+41790001122").containsEntry("ai_agent_id", "agent-7");
        assertThat(ziwoApiService.getCallDetails(callId)).containsEntry("status", "ringing");
        // No recording URL exists while the call is ringing. After hangup it lies under ZiwoStub's
        // /recordings/ path.
        assertThat(ziwoApiService.getRecordingUrl(callId)).isNull();
        assertThat(ziwoApiService.hangupCall(callId)).isTrue();
        assertThat(ziwoApiService.getRecordingUrl(callId)).startsWith(ZIWO.baseUrl() + "/recordings/");
        // An unknown call id gives null, not an exception.
        assertThat(ziwoApiService.getCallDetails("unknown")).isNull();
        assertThat(ziwoApiService.sendSms("+41220000000", "+41790001122", "Rappel")).containsEntry("message", "Rappel")
                .containsKey("id");

        // With a wrong key, the requests still go out but are refused. The service reports this as
        // null or false instead of throwing.
        ReflectionTestUtils.setField(ziwoApiService, "apiKey", "wrong-key");
        try {
            assertThat(ziwoApiService.makeOutboundCall("+41220000000", "+41790001122", null)).isNull();
            assertThat(ziwoApiService.hangupCall(callId)).isFalse();
            // With an empty key, sendSms returns null without sending any request, as the
            // unchanged request count shows.
            ReflectionTestUtils.setField(ziwoApiService, "apiKey", "");
            int requests = ZIWO.requestCount();
            assertThat(ziwoApiService.sendSms("+41220000000", "+41790001122", "Rappel")).isNull();
            assertThat(ZIWO.requestCount()).isEqualTo(requests);
        } finally {
            // Restores the key so later tests using the shared bean still reach ZiwoStub.
            ReflectionTestUtils.setField(ziwoApiService, "apiKey", "ziwo-key");
        }
    }
}
