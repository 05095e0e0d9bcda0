/*
 * Integration tests for the Twilio webhooks: the incoming-call endpoint, the call status callback
 * and the SMS status callback, each posted as a form. A number provisioned for a tenant ties a
 * call to that tenant through To, and an SMS through From. Unknown numbers or sids are still
 * answered but leave the data unchanged. Random call sids keep rows from colliding with earlier
 * tests. Call records registered on TWILIO take precedence over the webhook's own price and start
 * time.
 */
package com.calriria;

import static org.assertj.core.api.Assertions.assertThat;

import com.calriria.shared.enums.VoiceAiProviderType;
import com.calriria.voip.config.VoiceAiConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;

class TwilioWebhookTest extends IntegrationTestSupport {

    /**
     * The exact acknowledgement every callback must return, so any whitespace difference fails the
     * equality checks.
     */
    private static final String EMPTY_TWIML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response></Response>";

    /**
     * A shared Spring bean. A provider set on it changes the answer to every later request, so the
     * test that changes it restores it in a finally block.
     */
    @Autowired
    private VoiceAiConfig voiceAiConfig;

    /**
     * Copied into a HashMap so a caller could change a field; describes a ringing inbound call
     * with FromCity GENEVE to the given number.
     */
    private Map<String, String> incomingCall(String callSid, String to) {
        return new HashMap<>(Map.of("CallSid", callSid, "From", "+41790001122", "To", to, "Direction", "inbound",
                "CallStatus", "ringing", "FromCity", "GENEVE", "AccountSid", "AC_test"));
    }

    private int rows(String table, String callSid) {
        return jdbc.queryForObject("SELECT count(*) FROM " + table + " WHERE call_sid = ?", Integer.class, callSid);
    }

    @Test
    void incomingCallAnswersTwimlAndStoresTheCallTwice() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TWILIO");
        String callSid = "CA" + UUID.randomUUID();

        // The default answer greets in French with the alice voice, then streams to /media-stream
        // on the server's port, passing From and To as stream parameters.
        String twiml = postForm("/api/voip/incoming-call", incomingCall(callSid, number), null).getBody();
        assertThat(twiml).contains("<Say voice=\"alice\" language=\"fr-FR\">")
                .containsPattern("<Stream url=\"ws://localhost:\\d+/media-stream\">")
                .contains("<Parameter name=\"From\" value=\"+41790001122\" />", "<Parameter name=\"To\" value=\"" + number + "\" />");
        // Stored twice: once in the shared public table and once in the tenant's schema, which
        // also keeps FromCity.
        assertThat(rows("public.inbound_call_data", callSid)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT from_city FROM " + tenant.schema() + ".inbound_call_data WHERE call_sid = ?",
                String.class, callSid)).isEqualTo("GENEVE");

        HttpHeaders https = new HttpHeaders();
        https.set("X-Forwarded-Proto", "https");
        assertThat(postForm("/api/voip/incoming-call", incomingCall("CA" + UUID.randomUUID(), number), https).getBody())
                .contains("wss://");

        // With ElevenLabs the greeting is left out but the call still connects to /media-stream.
        // The finally block puts OPENAI back even when the assertion fails.
        voiceAiConfig.setProvider(VoiceAiProviderType.ELEVENLABS);
        try {
            assertThat(postForm("/api/voip/incoming-call", incomingCall("CA" + UUID.randomUUID(), number), null).getBody())
                    .doesNotContain("<Say").contains("<Connect>", "/media-stream");
        } finally {
            voiceAiConfig.setProvider(VoiceAiProviderType.OPENAI);
        }

        // A To number no tenant owns still gets a full answer, yet nothing is stored in the public
        // table.
        String unknownSid = "CA" + UUID.randomUUID();
        assertThat(postForm("/api/voip/incoming-call", incomingCall(unknownSid, "+19999999999"), null).getBody())
                .contains("<Say", "<Stream url=");
        assertThat(rows("public.inbound_call_data", unknownSid)).isZero();

        String getSid = "CA" + UUID.randomUUID();
        // The GET form also answers and stores. From is sent as %2B because a raw + in a query
        // string decodes as a space.
        assertThat(rest.getForObject("/api/voip/incoming-call?CallSid={sid}&From=%2B41790001122&To={to}",
                String.class, getSid, number)).contains("<Stream url=");
        assertThat(rows(tenant.schema() + ".inbound_call_data", getSid)).isEqualTo(1);

        assertThat(rest.getForObject("/api/voip/health", String.class)).isEqualTo("Twilio VoIP Service is running!");
    }

    /**
     * A completed call lasting 95 s. A null price leaves the Price field out, and the HashMap copy
     * lets a test change CallStatus afterwards.
     */
    private Map<String, String> completed(String callSid, String to, String price) {
        Map<String, String> form = new HashMap<>(Map.of("CallSid", callSid, "CallStatus", "completed", "To", to,
                "From", "+41790001122", "CallDuration", "95", "PriceUnit", "USD",
                "Timestamp", "Tue, 15 Dec 2026 09:01:35 +0000"));
        if (price != null) {
            form.put("Price", price);
        }
        return form;
    }

    @Test
    void statusCallbackStoresConversationAndCost() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TWILIO");
        String callSid = "CA" + UUID.randomUUID();
        postForm("/api/voip/incoming-call", incomingCall(callSid, number), null);
        // The transcript written into the request row is what the callback copies into
        // inbound_call_data.conversation.
        jdbc.update("INSERT INTO " + tenant.schema() + ".inbound_call_requests (call_sid, nom, conversation_transcript) "
                + "VALUES (?, 'Dupont', ?)", callSid, "[{\"role\":\"user\",\"content\":\"Bonjour\"}]");
        // The values stored come from this record, price -0.01750 and start time 09:00:00, not
        // from the webhook's -0.02 and its 09:01:35 Timestamp.
        TWILIO.addCall(Map.of("sid", callSid, "price", "-0.01750", "price_unit", "USD", "duration", "95",
                "start_time", "Tue, 15 Dec 2026 09:00:00 +0000", "end_time", "Tue, 15 Dec 2026 09:01:35 +0000"));

        assertThat(postForm("/api/voip/twilio/status-callback", completed(callSid, number, "-0.02"), null).getBody())
                .isEqualTo(EMPTY_TWIML);

        Map<String, Object> call = jdbc.queryForMap("SELECT conversation::text AS conversation, duration FROM "
                + tenant.schema() + ".inbound_call_data WHERE call_sid = ?", callSid);
        assertThat(call.get("conversation").toString()).contains("Bonjour");
        assertThat(call.get("duration")).isEqualTo(95);
        // The admin row records the tenant that owns the To number.
        assertThat(jdbc.queryForObject("SELECT tenant_id FROM public.admin_inbound_call_data WHERE call_sid = ?",
                String.class, callSid)).isEqualTo(tenant.tenantId());
        Map<String, Object> cost = jdbc.queryForMap("SELECT provider, cost, currency, call_duration_seconds, call_start_time::text AS start "
                + "FROM " + tenant.schema() + ".call_cost_records WHERE call_sid = ?", callSid);
        assertThat(cost).containsEntry("provider", "TWILIO").containsEntry("currency", "USD")
                .containsEntry("call_duration_seconds", 95).containsEntry("start", "2026-12-15 09:00:00");
        // The negative API price is stored as a positive cost: -0.01750 becomes 0.0175.
        assertThat((java.math.BigDecimal) cost.get("cost")).isEqualByComparingTo("0.0175");

        // With no API record for this sid, the cost falls back to the webhook Price: -0.02 is
        // stored as 0.02.
        String webhookOnly = "CA" + UUID.randomUUID();
        postForm("/api/voip/twilio/status-callback", completed(webhookOnly, number, "-0.02"), null);
        assertThat(jdbc.queryForObject("SELECT cost FROM " + tenant.schema() + ".call_cost_records WHERE call_sid = ?",
                java.math.BigDecimal.class, webhookOnly)).isEqualByComparingTo("0.02");

        // With neither an API record nor a Price, the callback is still acknowledged but no cost
        // row is written.
        String noPrice = "CA" + UUID.randomUUID();
        assertThat(postForm("/api/voip/twilio/status-callback", completed(noPrice, number, null), null).getBody())
                .isEqualTo(EMPTY_TWIML);
        assertThat(rows(tenant.schema() + ".call_cost_records", noPrice)).isZero();

        // A record and a price exist, yet an in-progress status writes neither a cost row nor an
        // admin row; only completed calls are stored.
        String ringing = "CA" + UUID.randomUUID();
        TWILIO.addCall(Map.of("sid", ringing, "price", "-0.5", "price_unit", "USD"));
        Map<String, String> notCompleted = completed(ringing, number, "-0.5");
        notCompleted.put("CallStatus", "in-progress");
        assertThat(postForm("/api/voip/twilio/status-callback", notCompleted, null).getBody()).isEqualTo(EMPTY_TWIML);
        assertThat(rows(tenant.schema() + ".call_cost_records", ringing)).isZero();
        assertThat(rows("public.admin_inbound_call_data", ringing)).isZero();
    }

    @Test
    void smsStatusCallbackUpdatesTheTenantRequest() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TWILIO");
        String smsSid = "SM" + UUID.randomUUID();
        // The callbacks find this row by sms_sid within the schema of the tenant whose number is
        // the From of the SMS.
        jdbc.update("INSERT INTO " + tenant.schema() + ".inbound_call_requests (call_sid, sms_sid, sms_status) "
                + "VALUES ('CA-sms', ?, 'queued')", smsSid);
        String select = "SELECT sms_status FROM " + tenant.schema() + ".inbound_call_requests WHERE sms_sid = ?";

        assertThat(postForm("/api/voip/sms/status-callback", Map.of("MessageSid", smsSid, "MessageStatus", "delivered",
                "From", number, "To", "+41790001122"), null).getBody()).isEqualTo(EMPTY_TWIML);
        assertThat(jdbc.queryForObject(select, String.class, smsSid)).isEqualTo("delivered");

        // The GET form of the SMS callback moves the status on to read.
        assertThat(rest.getForObject("/api/voip/sms/status-callback?MessageSid={sid}&MessageStatus=read&From={from}",
                String.class, smsSid, number)).isEqualTo(EMPTY_TWIML);
        assertThat(jdbc.queryForObject(select, String.class, smsSid)).isEqualTo("read");

        // An unknown From with a known sid and a known From with an unknown sid are both
        // acknowledged, and the stored status stays read.
        for (Map<String, String> ignored : List.of(
                Map.of("MessageSid", smsSid, "MessageStatus", "failed", "From", "+19999999999"),
                Map.of("MessageSid", "SM-unknown", "MessageStatus", "failed", "From", number))) {
            assertThat(postForm("/api/voip/sms/status-callback", ignored, null).getBody()).isEqualTo(EMPTY_TWIML);
        }
        assertThat(jdbc.queryForObject(select, String.class, smsSid)).isEqualTo("read");
    }
}
