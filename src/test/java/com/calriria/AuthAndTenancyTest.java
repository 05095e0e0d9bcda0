/*
 * Checks registration, login, role guards, slug building and the repair of tenant schemas, using
 * JdbcTemplate to confirm in the database what the API did. A registration must leave a row in
 * public.tenants plus its own schema holding three tables. The migration test then damages such a
 * schema and expects TenantSchemaUpdateRunner and TenantSchemaMigrationService to rebuild it.
 */
package com.calriria;

import static org.assertj.core.api.Assertions.assertThat;

import com.calriria.admin.service.TenantSchemaMigrationService;
import com.calriria.shared.core.TenantSchemaUpdateRunner;
import com.calriria.shared.util.SlugUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class AuthAndTenancyTest extends IntegrationTestSupport {

    @Autowired
    private TenantSchemaUpdateRunner tenantSchemaUpdateRunner;

    @Autowired
    private TenantSchemaMigrationService migrationService;

    /**
     * Returns 1 when information_schema lists the table in that schema and 0 when it does not, so
     * callers use it as an existence test.
     */
    private int tableCount(String schema, String table) {
        return jdbc.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                Integer.class, schema, table);
    }

    @Test
    void registerCreatesTenantSchemaAndRejectsDuplicates() throws Exception {
        TenantUser tenant = registerTenant();

        assertThat(tenant.token()).isNotBlank();
        // The stored schema name must equal the one registerTenant derives from the tenant name,
        // which ties that helper's naming rule to the service's.
        assertThat(jdbc.queryForObject("SELECT schema_name FROM public.tenants WHERE tenant_id = ?",
                String.class, tenant.tenantId())).isEqualTo(tenant.schema());
        for (String table : new String[] {"inbound_call_data", "inbound_call_requests", "call_cost_records"}) {
            assertThat(tableCount(tenant.schema(), table)).as(table).isEqualTo(1);
        }

        // The stored name is read back so the next registration can reuse it with only its letter
        // case changed.
        String tenantName = jdbc.queryForObject("SELECT tenant_name FROM public.tenants WHERE tenant_id = ?",
                String.class, tenant.tenantId());
        // Same email with a new tenant name is expected to fail as USER_ALREADY_EXISTS.
        Result sameEmail = call(HttpMethod.POST, "/api/auth/register", null, Map.of("email", tenant.email(),
                "password", "x1", "tenantName", "Another " + tenant.tenantId()));
        // New email with the existing tenant name in upper case is expected to fail as
        // TENANT_ALREADY_EXISTS, so names differing only in case count as the same tenant.
        Result sameTenant = call(HttpMethod.POST, "/api/auth/register", null, Map.of("email", "other-" + tenant.email(),
                "password", "x1", "tenantName", tenantName.toUpperCase()));
        assertThat(sameEmail.status()).isEqualTo(409);
        assertThat(sameEmail.json().get("code").asText()).isEqualTo("USER_ALREADY_EXISTS");
        assertThat(sameTenant.status()).isEqualTo(409);
        assertThat(sameTenant.json().get("code").asText()).isEqualTo("TENANT_ALREADY_EXISTS");
        // The rejected registration must not leave a user row for the new email, so a tenant clash
        // stops user creation as well.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM public.users WHERE email = ?", Integer.class,
                "other-" + tenant.email())).isZero();
    }

    @Test
    void loginGivesTokensAndRejectsUnknownEmailAndWrongPassword() throws Exception {
        TenantUser tenant = registerTenant();
        // Rebuilds the password registerTenant chose. The email is "owner-" (six characters) plus
        // the eight-character suffix, so substring(6, 14) returns exactly that suffix.
        String password = "secret-" + tenant.email().substring(6, 14);

        Result tenantLogin = call(HttpMethod.POST, "/api/auth/login", null,
                Map.of("email", tenant.email(), "password", password));
        assertThat(tenantLogin.status()).isEqualTo(200);
        assertThat(tenantLogin.json().get("tenantId").asText()).isEqualTo(tenant.tenantId());
        // The token from login, not just the one from registration, must open tenant endpoints.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records", tenantLogin.json().get("token").asText(), null)
                .status()).isEqualTo(200);

        assertThat(call(HttpMethod.GET, "/api/admin/tenants", adminToken(), null).status()).isEqualTo(200);

        Result unknown = call(HttpMethod.POST, "/api/auth/login", null,
                Map.of("email", "nobody@clinic.test", "password", password));
        Result wrongPassword = call(HttpMethod.POST, "/api/auth/login", null,
                Map.of("email", tenant.email(), "password", password + "-wrong"));
        // Unknown email and wrong password get the same status, code and message, so the reply
        // does not reveal which of the two was wrong.
        for (Result rejected : new Result[] {unknown, wrongPassword}) {
            assertThat(rejected.status()).isEqualTo(401);
            assertThat(rejected.json().get("code").asText()).isEqualTo("INVALID_CREDENTIALS");
            assertThat(rejected.json().get("message").asText()).isEqualTo("Invalid credentials");
        }
    }

    @Test
    void rolesGuardAdminAndTenantEndpoints() throws Exception {
        TenantUser tenant = registerTenant();
        String admin = adminToken();

        // With no token or a malformed one, either 401 or 403 is accepted. A valid token with the
        // wrong role must give exactly 403.
        assertThat(call(HttpMethod.GET, "/api/admin/tenants", null, null).status()).isIn(401, 403);
        assertThat(call(HttpMethod.GET, "/api/tenant/costs", null, null).status()).isIn(401, 403);
        assertThat(call(HttpMethod.GET, "/api/admin/tenants", "not-a-token", null).status()).isIn(401, 403);
        assertThat(call(HttpMethod.GET, "/api/admin/tenants", tenant.token(), null).status()).isEqualTo(403);
        assertThat(call(HttpMethod.GET, "/api/admin/costs/summary", tenant.token(), null).status()).isEqualTo(403);
        // The admin token is refused on a tenant endpoint, so the admin role does not include
        // tenant rights.
        assertThat(call(HttpMethod.GET, "/api/tenant/calls/records", admin, null).status()).isEqualTo(403);
    }

    @Test
    void slugsAreLowerCaseWithoutAccentsOrStrayUnderscores() {
        // The slug is trimmed, lower-cased and stripped of accents, and any run of other
        // characters becomes one underscore with none at the ends: "  Clinique Léman & Co. "
        // becomes "clinique_leman_co".
        assertThat(SlugUtils.toSlug("  Clinique Léman & Co. ")).isEqualTo("clinique_leman_co");
        assertThat(SlugUtils.toSlug("Zoé--Graf__Centre 2")).isEqualTo("zoe_graf_centre_2");
        // The prefix is put in front of the slug, and umlauts lose their marks the same way
        // accents do.
        assertThat(SlugUtils.toTenantDatabaseName("Ärzte Zürich", "tenant_")).isEqualTo("tenant_arzte_zurich");
    }

    @Test
    void migrationRestoresDroppedTablesAndColumns() throws Exception {
        TenantUser tenant = registerTenant();
        // Removes a whole table and a single column so both kinds of repair are tested.
        jdbc.execute("DROP TABLE " + tenant.schema() + ".inbound_call_requests");
        jdbc.execute("ALTER TABLE " + tenant.schema() + ".call_cost_records DROP COLUMN currency");

        // The runner is called directly with a null argument, so the repair happens outside
        // application startup.
        tenantSchemaUpdateRunner.run(null);

        assertThat(tableCount(tenant.schema(), "inbound_call_requests")).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM information_schema.columns WHERE table_schema = ? "
                + "AND table_name = 'call_cost_records' AND column_name = 'currency'", Integer.class, tenant.schema()))
                .isEqualTo(1);

        // migrateIfNeeded given a schema name that does not exist yet must create it along with
        // its tables.
        migrationService.migrateIfNeeded("tenant_fresh_schema_test");
        assertThat(tableCount("tenant_fresh_schema_test", "call_cost_records")).isEqualTo(1);
        // Dropping the schema with CASCADE means the next run again starts from a missing schema
        // instead of finding the tables left behind.
        jdbc.execute("DROP SCHEMA tenant_fresh_schema_test CASCADE");
    }
}
