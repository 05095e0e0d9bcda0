package com.calriria.admin.service;

import com.calriria.admin.entity.PhoneNumber;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.repository.PhoneNumberRepository;
import com.calriria.admin.repository.TenantRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds the tenant that owns a provisioned phone number (public phone_numbers table).
 */
@Service
@RequiredArgsConstructor
public class PhoneNumberService {

    private final PhoneNumberRepository phoneNumberRepository;
    private final TenantRepository tenantRepository;

    public Optional<String> getTenantIdByPhoneNumber(String phoneNumber) {
        return phoneNumberRepository.findByPhoneNumber(phoneNumber).map(PhoneNumber::getTenantId);
    }

    public Optional<String> getSchemaNameByPhoneNumber(String phoneNumber) {
        return getTenantIdByPhoneNumber(phoneNumber)
                .flatMap(tenantRepository::findByTenantId)
                .map(Tenant::getSchemaName);
    }
}
