/*
 * Starts the Spring Boot application. It scans JPA repositories only in the admin, tenant and
 * shared audit packages, so a repository placed elsewhere is never registered, and it enables
 * Spring's asynchronous method execution.
 */
package com.calriria;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableJpaRepositories(basePackages = {
        "com.calriria.admin.repository",
        "com.calriria.tenant.repository",   // Tenant Data
        "com.calriria.shared.audit"         // Audit Logs
})
@EnableAsync
public class SaasApplication {
    public static void main(String[] args) {
        SpringApplication.run(SaasApplication.class, args);
    }
}
