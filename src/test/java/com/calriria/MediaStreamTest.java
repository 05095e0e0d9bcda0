/*
 * Plays Twilio's side of the /media-stream WebSocket and checks how the service bridges audio to
 * the configured voice AI, which is the OpenAI realtime server by default or the ElevenLabs server
 * after switching VoiceAiConfig. In OpenAI mode the scripted conversation must end with the
 * patient stored in the tenant schema, a confirmation SMS sent through TwilioStub, and the
 * upstream connection closed when the call ends. The provider servers are shared statics, so each
 * test records their message counts first and inspects only what arrived after that.
 */
package com.calriria;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.calriria.shared.enums.VoiceAiProviderType;
import com.calriria.voip.config.VoiceAiConfig;

import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

class MediaStreamTest extends IntegrationTestSupport {

    /**
     * An all-zero frame sent as every media payload. The ElevenLabs test multiplies its length to
     * check the forwarded chunk size.
     */
    private static final byte[] MULAW_FRAME = new byte[160];

    @LocalServerPort
    private int port;

    @Autowired
    private VoiceAiConfig voiceAiConfig;

    /** Plays Twilio's side of a media stream and keeps what the service sends back. */
    private static class TwilioClient extends WebSocketClient {
        /**
         * A copy-on-write list is used because onMessage runs on the client's own thread while the
         * test thread reads the list.
         */
        private final List<JsonNode> received = new CopyOnWriteArrayList<>();

        TwilioClient(int port) {
            super(URI.create("ws://localhost:" + port + "/media-stream"));
        }

        void sendJson(Object message) throws Exception {
            // The class is static and cannot reach the outer json field, so a fresh mapper is made
            // for each message.
            send(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(message));
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new com.fasterxml.jackson.databind.ObjectMapper().readTree(message));
            } catch (Exception e) {
                // A non-JSON message throws on the client's callback thread and is left out of
                // received, so the test sees it only as a missing message.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /**
     * Polls up to 100 times with a 100 ms sleep, roughly ten seconds in total, then checks the
     * condition once more so a timeout fails with the given description.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).as(what).isTrue();
    }

    private TwilioClient startStream(String streamSid, String callSid, String to) throws Exception {
        TwilioClient client = new TwilioClient(port);
        // connectBlocking waits for the handshake and returns whether the socket opened.
        assertThat(client.connectBlocking()).isTrue();
        // Sends "connected" and then "start", the order Twilio uses. The To custom parameter
        // carries the provisioned number, which ties the call to the tenant.
        client.sendJson(Map.of("event", "connected", "protocol", "Call"));
        client.sendJson(Map.of("event", "start", "start", Map.of("streamSid", streamSid, "callSid", callSid,
                "customParameters", Map.of("From", "+41790001122", "To", to))));
        return client;
    }

    private void sendMedia(TwilioClient client, String streamSid, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            client.sendJson(Map.of("event", "media", "streamSid", streamSid,
                    "media", Map.of("payload", Base64.getEncoder().encodeToString(MULAW_FRAME))));
        }
    }

    /**
     * Counts the messages whose "type" field equals the given value. Messages without that field
     * are skipped.
     */
    private static long count(List<Map<String, Object>> messages, String type) {
        return messages.stream().filter(message -> type.equals(message.get("type"))).count();
    }

    @Test
    void openAiModeStoresThePatientAndSendsTheConfirmationSms() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TWILIO");
        String streamSid = "MZ" + UUID.randomUUID();
        String callSid = "CA" + UUID.randomUUID();
        // These snapshots mark where this test's traffic begins in the shared servers' lists.
        int seen = OPENAI.received().size();
        int smsBefore = TWILIO.messages().size();

        TwilioClient client = startStream(streamSid, callSid, number);
        // Exactly one session.update must arrive before audio is sent, so the session is set up
        // only once per stream.
        await("session.update", () -> count(OPENAI.received().subList(seen, OPENAI.received().size()), "session.update") == 1);
        // A message without an event field is sent mid-stream. All six appends must still arrive
        // afterwards, so the stream has to survive it.
        client.send("{\"streamSid\": \"no event field\"}");
        sendMedia(client, streamSid, 6);

        String select = "SELECT * FROM " + tenant.schema() + ".inbound_call_requests WHERE call_sid = ?";
        // Waits until the row carries an sms_sid, which shows that both the patient save and the
        // SMS send finished.
        await("patient with SMS", () -> !jdbc.queryForList(select + " AND sms_sid IS NOT NULL", callSid).isEmpty());
        Map<String, Object> patient = jdbc.queryForMap(select, callSid);
        // The expected values come from the scripted conversation that OpenAiRealtimeStub replays,
        // passed on through the enregistrer_patient function call.
        assertThat(patient).containsEntry("nom", "Jean Dupont").containsEntry("telephone", "+41791234567")
                .containsEntry("doctor_name", "Dr. Nathan Baumann").containsEntry("appointment_confirmed", true)
                .containsEntry("sms_sent", true).containsEntry("sms_status", "queued");
        assertThat(patient.get("appointment_date_time").toString()).startsWith("2026-12-16 10:00");
        JsonNode transcript = json.readTree((String) patient.get("conversation_transcript"));
        assertThat(transcript.isArray()).isTrue();
        assertThat(transcript.findValuesAsText("role")).contains("user", "assistant");
        // The patient row must exist only in the tenant's schema, not in the public schema.
        assertThat(jdbc.queryForList("SELECT * FROM public.inbound_call_requests WHERE call_sid = ?", callSid)).isEmpty();

        // Index smsBefore is the first message sent after the snapshot, so it is this call's SMS,
        // and its sid must match the one stored on the row.
        Map<String, String> sms = TWILIO.messages().get(smsBefore);
        assertThat(sms).containsEntry("To", "+41791234567").containsEntry("From", TWILIO_NUMBER)
                .containsEntry("StatusCallback", "http://localhost:8000/api/voip/sms/status-callback")
                .containsEntry("sid", (String) patient.get("sms_sid"));

        List<Map<String, Object>> atOpenAi = OPENAI.received().subList(seen, OPENAI.received().size());
        assertThat(json.valueToTree(atOpenAi).findValuesAsText("name")).contains("enregistrer_patient");
        // Each of the six media frames becomes one input_audio_buffer.append.
        assertThat(count(atOpenAi, "input_audio_buffer.append")).isEqualTo(6);
        List<JsonNode> media = client.received.stream().filter(m -> m.get("event").asText().equals("media")).toList();
        // The three audio replies in the script come back as three media events, each tagged with
        // the caller's streamSid.
        assertThat(media).hasSize(3).allMatch(m -> m.get("streamSid").asText().equals(streamSid));
        assertThat(media.get(0).get("media").get("payload").asText()).isNotEmpty();

        // After stop and close, the OpenAI server must lose exactly one connection, which shows
        // the service closed its upstream socket.
        client.sendJson(Map.of("event", "stop", "streamSid", streamSid));
        int openConnections = OPENAI.getConnections().size();
        client.closeBlocking();
        await("OpenAI connection closed", () -> OPENAI.getConnections().size() == openConnections - 1);

        // The status callback names the tenant's number as From and the message sid, and must move
        // sms_status from queued to delivered.
        postForm("/api/voip/sms/status-callback", Map.of("MessageSid", sms.get("sid"), "MessageStatus", "delivered",
                "From", number), null);
        assertThat(jdbc.queryForMap(select, callSid)).containsEntry("sms_status", "delivered");
    }

    @Test
    void elevenLabsModeBridgesAudioBothWays() throws Exception {
        TenantUser tenant = registerTenant();
        String number = provision(tenant, "TWILIO");
        String streamSid = "MZ" + UUID.randomUUID();
        int seen = ELEVENLABS.received().size();
        // Switches the shared VoiceAiConfig bean. The finally block resets it to OPENAI so later
        // tests in the same cached context are not affected.
        voiceAiConfig.setProvider(VoiceAiProviderType.ELEVENLABS);
        try {
            TwilioClient client = startStream(streamSid, "CA" + UUID.randomUUID(), number);
            // The first message after the snapshot is the init message, which must request
            // ulaw_8000 output.
            await("init message", () -> ELEVENLABS.received().size() > seen);
            Map<String, Object> init = ELEVENLABS.received().get(seen);
            assertThat(json.valueToTree(init).at("/conversation_config_override/tts/output_format").asText())
                    .isEqualTo("ulaw_8000");

            sendMedia(client, streamSid, 3);
            await("agent audio", () -> client.received.size() >= 2);
            // Everything after the init message is user audio, one chunk for each of the three
            // media frames sent.
            List<Map<String, Object>> chunks = ELEVENLABS.received().subList(seen + 1, ELEVENLABS.received().size());
            assertThat(chunks).hasSize(3);
            // Each 160-byte frame is forwarded as 160 * 2 * 2 = 640 decoded bytes, so the audio is
            // changed on its way to ElevenLabs and not passed through.
            assertThat(Base64.getDecoder().decode((String) chunks.get(0).get("user_audio_chunk")))
                    .hasSize(MULAW_FRAME.length * 2 * 2);

            JsonNode media = client.received.get(0);
            assertThat(media.get("event").asText()).isEqualTo("media");
            assertThat(media.get("streamSid").asText()).isEqualTo(streamSid);
            // The expected payload is the first audio entry of the first item in the ElevenLabs
            // script file, which must reach the caller unchanged.
            String mulaw = json.readTree(new java.io.File("stubs/data/elevenlabs-script.json")).get(0).get("audio").get(0).asText();
            assertThat(media.get("media").get("payload").asText()).isEqualTo(mulaw);

            int openConnections = ELEVENLABS.getConnections().size();
            client.closeBlocking();
            await("ElevenLabs connection closed", () -> ELEVENLABS.getConnections().size() == openConnections - 1);
        } finally {
            // Runs even when an assertion fails, so OPENAI mode is always restored.
            voiceAiConfig.setProvider(VoiceAiProviderType.OPENAI);
        }
    }
}
