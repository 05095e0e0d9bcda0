/*
 * Maps a form-encoded voice webhook onto an unsaved InboundCallData, one parameter per field, and
 * sets the provider and start time itself.
 */
package com.calriria.voip.extractor;

import com.calriria.tenant.entity.InboundCallData;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

/**
 * Builds InboundCallData from the parameters of Twilio's voice webhook.
 */
@Component
public class CallDataExtractor {

    /**
     * getFirst takes the first value of each parameter and returns null when the parameter is
     * absent, so a missing field stays null instead of failing. The provider is always TWILIO, and
     * startTime is the server's local time at extraction, not a time sent in the request. id,
     * endTime, duration and conversation are left unset. Parameter names are case-sensitive and
     * must match the webhook's spelling exactly.
     */
    public InboundCallData extractFromTwilioRequest(MultiValueMap<String, String> params) {
        return InboundCallData.builder()
                .callSid(params.getFirst("CallSid"))
                .parentCallSid(params.getFirst("ParentCallSid"))
                .fromNumber(params.getFirst("From"))
                .toNumber(params.getFirst("To"))
                .caller(params.getFirst("Caller"))
                .called(params.getFirst("Called"))
                .forwardedFrom(params.getFirst("ForwardedFrom"))
                .provider("TWILIO")
                .direction(params.getFirst("Direction"))
                .callStatus(params.getFirst("CallStatus"))
                .callToken(params.getFirst("CallToken"))
                .fromCity(params.getFirst("FromCity"))
                .fromState(params.getFirst("FromState"))
                .fromZip(params.getFirst("FromZip"))
                .fromCountry(params.getFirst("FromCountry"))
                .toCity(params.getFirst("ToCity"))
                .toState(params.getFirst("ToState"))
                .toZip(params.getFirst("ToZip"))
                .toCountry(params.getFirst("ToCountry"))
                .callerCity(params.getFirst("CallerCity"))
                .callerState(params.getFirst("CallerState"))
                .callerZip(params.getFirst("CallerZip"))
                .callerCountry(params.getFirst("CallerCountry"))
                .calledCity(params.getFirst("CalledCity"))
                .calledState(params.getFirst("CalledState"))
                .calledZip(params.getFirst("CalledZip"))
                .calledCountry(params.getFirst("CalledCountry"))
                .accountSid(params.getFirst("AccountSid"))
                .apiVersion(params.getFirst("ApiVersion"))
                .recordingSid(params.getFirst("RecordingSid"))
                .recordingUrl(params.getFirst("RecordingUrl"))
                .stirVerstat(params.getFirst("StirVerstat"))
                .startTime(LocalDateTime.now())
                .build();
    }
}
