/*
 * Base class for the integration tests. It boots the whole application on a random port, points
 * every provider's URL and key at the provider servers started in-process by the static
 * initializer, and offers helpers for JSON and form requests, tenant registration, admin login and
 * direct SQL fixtures. The static block runs when the class loads, before the
 * @DynamicPropertySource suppliers are read, so each server's port is known by then. The servers
 * are static fields and are shared by all subclasses and by the Spring context they reuse.
 */
package com.calriria;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.stubs.ElevenLabsStub;
import com.calriria.stubs.OpenAiRealtimeStub;
import com.calriria.stubs.TelnyxStub;
import com.calriria.stubs.TwilioStub;
import com.calriria.stubs.ZiwoStub;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Runs the whole service on a random port against the PostgreSQL test database, with every
 * provider stand-in started in-process.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "app.admin.email=root@calriria.test",
        "app.admin.password=root-password",
        "voip.defaults.telnyx.ai-type=TELNYX_NATIVE_AI",
        "voip.defaults.telnyx.ai-assistant-id=assistant-from-env"})
public abstract class IntegrationTestSupport {

    // Set as twilio.phone-number below. MediaStreamTest expects it as the From of the confirmation
    // SMS.
    protected static final String TWILIO_NUMBER = "+15550001111";
    protected static final TwilioStub TWILIO;
    protected static final TelnyxStub TELNYX;
    protected static final ZiwoStub ZIWO;
    protected static final OpenAiRealtimeStub OPENAI;
    protected static final ElevenLabsStub ELEVENLABS;

    static {
        // Port 0 lets each server take a free port. The real address is read later through
        // baseUrl, port or url.
        try {
            TWILIO = new TwilioStub(0, "AC_test", "twilio-token", null);
            TELNYX = new TelnyxStub(0, "telnyx-key", null);
            ZIWO = new ZiwoStub(0, "ziwo-key");
            OPENAI = new OpenAiRealtimeStub(0, "openai-key", "stubs/data/openai-script.json");
            ELEVENLABS = new ElevenLabsStub(0, "eleven-key", "agent-1", "stubs/data/elevenlabs-script.json");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failure is wrapped. The
            // class then fails to load and every test in its subclasses errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // The TEST_DB_URL environment variable, when present, replaces the default local
        // PostgreSQL URL.
        registry.add("spring.datasource.url", () -> System.getenv().getOrDefault("TEST_DB_URL",
                "jdbc:postgresql://127.0.0.1:5432/saas_test"));
        registry.add("twilio.api.base-url", TWILIO::baseUrl);
        registry.add("twilio.account-sid", () -> "AC_test");
        registry.add("twilio.auth-token", () -> "twilio-token");
        registry.add("twilio.phone-number", () -> TWILIO_NUMBER);
        registry.add("telnyx.api.base-url", TELNYX::baseUrl);
        registry.add("telnyx.api.key", () -> "telnyx-key");
        // {instance} is replaced by the instance name set below, so the Ziwo API resolves to the
        // loopback address at ZiwoStub's port.
        registry.add("ziwo.api.base-url-pattern", () -> "http://{instance}:" + ZIWO.port());
        registry.add("ziwo.api.key", () -> "ziwo-key");
        registry.add("ziwo.instance.name", () -> "127.0.0.1");
        registry.add("openai.api.key", () -> "openai-key");
        // The path is appended to the OpenAiRealtimeStub address because the service connects to
        // this full WebSocket URL.
        registry.add("twilio.ai.openai.ws-url", () -> OPENAI.url() + "/v1/realtime");
        registry.add("twilio.ai.elevenlabs.ws-url", ELEVENLABS::url);
        registry.add("twilio.ai.elevenlabs.api-key", () -> "eleven-key");
        registry.add("twilio.ai.elevenlabs.agent-id", () -> "agent-1");
    }

    // One mapper per test instance serves both to write request bodies and to parse answers.
    protected final ObjectMapper json = new ObjectMapper();

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /** A tenant registered through the API. */
    protected record TenantUser(String token, String tenantId, String schema, String email) {
    }

    // Registers through the public API with password "secret-" plus the suffix. AuthAndTenancyTest
    // rebuilds that password from the email.
    protected TenantUser registerTenant() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String email = "owner-" + suffix + "@clinic.test";
        JsonNode body = call(HttpMethod.POST, "/api/auth/register", null, Map.of("email", email,
                "password", "secret-" + suffix, "firstName", "Anna", "lastName", "Keller",
                "tenantName", "Clinique " + suffix)).json();
        // The schema name is computed here, not read from the answer. Tenant name "Clinique
        // a1b2c3d4" is expected to become "tenant_clinique_a1b2c3d4", and AuthAndTenancyTest
        // checks this against public.tenants.
        return new TenantUser(body.get("token").asText(), body.get("tenantId").asText(),
                "tenant_clinique_" + suffix.replace("-", "_"), email);
    }

    protected String adminToken() throws Exception {
        // Logs in with the admin credentials given in the @SpringBootTest properties above.
        return call(HttpMethod.POST, "/api/auth/login", null,
                Map.of("email", "root@calriria.test", "password", "root-password")).json().get("token").asText();
    }

    protected String provision(TenantUser tenant, String provider) {
        // Writes the number straight into public.phone_numbers, skipping any API.
        // Math.random()*8999999 cast to int lies in 0..8999998, so the seven digits after "+4179"
        // run from 1000000 to 9999998. The numbers are random, so a clash is unlikely but not
        // ruled out.
        String number = "+4179" + (1000000 + (int) (Math.random() * 8999999));
        jdbc.update("INSERT INTO public.phone_numbers (phone_number, tenant_id, provider, is_active) VALUES (?, ?, ?, true)",
                number, tenant.tenantId(), provider);
        return number;
    }

    protected void insertCost(TenantUser tenant, String callSid, String provider, double cost, String start) {
        // The schema is concatenated into the SQL because identifiers cannot be bound as
        // parameters. ?::timestamp turns the text start time into a PostgreSQL timestamp.
        jdbc.update("INSERT INTO " + tenant.schema() + ".call_cost_records (call_sid, provider, cost, currency, "
                + "call_start_time) VALUES (?, ?, ?, 'USD', ?::timestamp)", callSid, provider, cost, start);
    }

    /** An answer's status and its body, parsed as JSON where it is JSON. */
    protected record Result(int status, JsonNode json) {
    }

    /** Sends a JSON request; body and token may be null. */
    protected Result call(HttpMethod method, String path, String token, Object body) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The JSON content type is set even when there is no body.
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.setBearerAuth(token);
        }
        // TestRestTemplate returns 4xx and 5xx answers instead of throwing, which lets tests
        // assert error statuses.
        ResponseEntity<String> response = rest.exchange(path, method,
                new HttpEntity<>(body == null ? null : json.writeValueAsString(body), headers), String.class);
        // An empty body becomes a JSON null node. A non-JSON body such as a plain "OK" becomes a
        // text node, so asText() still reads it.
        JsonNode parsed = response.getBody() == null ? json.nullNode() : parseOrText(response.getBody());
        return new Result(response.getStatusCode().value(), parsed);
    }

    private JsonNode parseOrText(String body) {
        try {
            return json.readTree(body);
        } catch (Exception e) {
            // Any parse failure keeps the raw body as text instead of failing the call.
            return json.getNodeFactory().textNode(body);
        }
    }

    /** Posts a form the way Twilio posts its webhooks, and gives back the answer's body. */
    protected ResponseEntity<String> postForm(String path, Map<String, String> form, HttpHeaders headers) {
        // A headers object passed in is changed in place: its content type is overwritten with the
        // form type.
        HttpHeaders all = headers == null ? new HttpHeaders() : headers;
        all.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        LinkedMultiValueMap<String, String> values = new LinkedMultiValueMap<>();
        // Each form entry becomes a single value, so no field is ever repeated.
        form.forEach(values::add);
        return rest.postForEntity(path, new HttpEntity<>(values, all), String.class);
    }
}
