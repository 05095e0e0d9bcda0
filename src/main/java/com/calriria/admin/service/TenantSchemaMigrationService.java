package com.calriria.admin.service;

import com.calriria.tenant.entity.InboundCallData;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Table;
import jakarta.persistence.metamodel.EntityType;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Brings a tenant schema up to date with the public copies of the tenant tables (the entities of
 * com.calriria.tenant.entity, which Hibernate keeps current in public).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TenantSchemaMigrationService {

    private final JdbcTemplate jdbcTemplate;
    private final EntityManagerFactory entityManagerFactory;

    public void migrateIfNeeded(String schemaName) {
        jdbcTemplate.execute("CREATE SCHEMA IF NOT EXISTS \"" + schemaName + "\"");

        for (String table : tenantTables()) {
            Integer existing = jdbcTemplate.queryForObject(
                    "SELECT count(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                    Integer.class, schemaName, table);
            if (existing == null || existing == 0) {
                jdbcTemplate.execute("CREATE TABLE \"" + schemaName + "\".\"" + table
                        + "\" (LIKE public.\"" + table + "\" INCLUDING ALL)");
                log.info("🆕 Created table {}.{}", schemaName, table);
                continue;
            }

            List<Map<String, Object>> missingColumns = jdbcTemplate.queryForList(
                    "SELECT a.attname AS name, format_type(a.atttypid, a.atttypmod) AS type "
                            + "FROM pg_attribute a WHERE a.attrelid = to_regclass(?) AND a.attnum > 0 "
                            + "AND NOT a.attisdropped AND a.attname NOT IN (SELECT column_name "
                            + "FROM information_schema.columns WHERE table_schema = ? AND table_name = ?)",
                    "public." + table, schemaName, table);
            for (Map<String, Object> column : missingColumns) {
                jdbcTemplate.execute("ALTER TABLE \"" + schemaName + "\".\"" + table + "\" ADD COLUMN \""
                        + column.get("name") + "\" " + column.get("type"));
                log.info("➕ Added column {}.{}.{}", schemaName, table, column.get("name"));
            }
        }
    }

    private List<String> tenantTables() {
        return entityManagerFactory.getMetamodel().getEntities().stream()
                .map(EntityType::getJavaType)
                .filter(type -> type.getPackageName().equals(InboundCallData.class.getPackageName()))
                .map(type -> type.getAnnotation(Table.class).name())
                .sorted()
                .toList();
    }
}
