package com.calriria.voip.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Sends SMS through Twilio's Messages API.
 */
@Slf4j
@Service
public class TwilioSmsService {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${twilio.api.base-url}")
    private String twilioBaseUrl;

    @Value("${twilio.account-sid:}")
    private String accountSid;

    @Value("${twilio.auth-token:}")
    private String authToken;

    @Value("${twilio.phone-number:}")
    private String twilioPhoneNumber;

    /**
     * @return the message SID, or null when Twilio did not accept the message
     */
    public String sendAppointmentConfirmationSms(String phone, String name, String doctorName,
                                                 LocalDateTime appointmentDateTime, String statusCallbackUrl) {
        if (accountSid.isEmpty() || authToken.isEmpty() || twilioPhoneNumber.isEmpty()) {
            log.warn("⚠️ Twilio credentials or phone number not configured - SMS not sent");
            return null;
        }

        String body = String.format("Bonjour %s, votre rendez-vous avec %s est confirmé le %s à %s.",
                name, doctorName,
                appointmentDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                appointmentDateTime.format(DateTimeFormatter.ofPattern("HH:mm")));

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("To", phone);
        form.add("From", twilioPhoneNumber);
        form.add("Body", body);
        form.add("StatusCallback", statusCallbackUrl);

        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(accountSid, authToken);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        try {
            Map<?, ?> response = restTemplate.postForObject(
                    twilioBaseUrl + "/2010-04-01/Accounts/" + accountSid + "/Messages.json",
                    new HttpEntity<>(form, headers), Map.class);
            String sid = response != null ? (String) response.get("sid") : null;
            log.info("📱 SMS sent to {} - SID: {}", phone, sid);
            return sid;
        } catch (Exception e) {
            log.error("❌ Twilio refused the SMS to {}: {}", phone, e.getMessage());
            return null;
        }
    }
}
