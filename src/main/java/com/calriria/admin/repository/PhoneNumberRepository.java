package com.calriria.admin.repository;

import com.calriria.admin.entity.PhoneNumber;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PhoneNumberRepository extends JpaRepository<PhoneNumber, Long> {

    Optional<PhoneNumber> findByPhoneNumber(String phoneNumber);
}
