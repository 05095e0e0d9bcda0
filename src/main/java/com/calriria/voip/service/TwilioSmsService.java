/*
 * Sends one appointment confirmation text through the REST client, from the configured number, and
 * asks Twilio to post delivery updates to the given callback URL. Errors from Twilio are logged
 * and turned into a null result.
 */
package com.calriria.voip.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Sends SMS through Twilio's Messages API.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TwilioSmsService {

    private final TwilioRestClient twilioRestClient;

    @Value("${twilio.phone-number:}")
    private String twilioPhoneNumber;

    /**
     * @return the message SID, or null when Twilio did not accept the message
     */
    public String sendAppointmentConfirmationSms(String phone, String name, String doctorName,
                                                 LocalDateTime appointmentDateTime, String statusCallbackUrl) {
        // Checked before anything is built, so a missing configuration returns null without
        // calling Twilio.
        if (!twilioRestClient.isConfigured() || twilioPhoneNumber.isEmpty()) {
            log.warn("⚠️ Twilio credentials or phone number not configured - SMS not sent");
            return null;
        }

        // The date and time are formatted separately: the date as dd/MM/yyyy, and a 14:30
        // appointment's time as 14:30.
        String body = String.format("Bonjour %s, votre rendez-vous avec %s est confirmé le %s à %s.",
                name, doctorName,
                appointmentDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                appointmentDateTime.format(DateTimeFormatter.ofPattern("HH:mm")));

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("To", phone);
        form.add("From", twilioPhoneNumber);
        form.add("Body", body);
        // Twilio reports delivery status to this URL, identified by the message SID that is
        // returned below.
        form.add("StatusCallback", statusCallbackUrl);

        try {
            Map<?, ?> response = twilioRestClient.exchange(HttpMethod.POST, "Messages.json", form, Map.class);
            // If the response has no sid, or the body is empty, the SMS is still logged as sent
            // but null is returned.
            String sid = response != null ? (String) response.get("sid") : null;
            log.info("📱 SMS sent to {} - SID: {}", phone, sid);
            return sid;
        } catch (Exception e) {
            // Any failure, including HTTP errors from the REST client, is logged and turned into
            // null, so the caller continues without an exception.
            log.error("❌ Twilio refused the SMS to {}: {}", phone, e.getMessage());
            return null;
        }
    }
}
