package com.calriria.admin.service;

import com.calriria.admin.entity.User;
import com.calriria.admin.repository.UserRepository;
import com.calriria.shared.enums.UserType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Creates the first system admin from app.admin.email / app.admin.password when both are set and
 * no user has that email yet.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SystemAdminInitializer implements ApplicationRunner {

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;

    @Value("${app.admin.email:}")
    private String adminEmail;

    @Value("${app.admin.password:}")
    private String adminPassword;

    @Override
    public void run(ApplicationArguments args) {
        if (adminEmail.isBlank() || adminPassword.isBlank() || userRepository.existsByEmail(adminEmail)) {
            return;
        }
        User admin = new User();
        admin.setEmail(adminEmail);
        admin.setPassword(passwordEncoder.encode(adminPassword));
        admin.setUserType(UserType.SYSTEM_ADMIN);
        admin.setRole("SYSTEM_ADMIN");
        userRepository.save(admin);
        log.info("👑 System admin created: {}", adminEmail);
    }
}
