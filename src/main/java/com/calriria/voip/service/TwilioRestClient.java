/*
 * Builds a URL under the configured account's API path, attaches basic auth from the account SID
 * and token, and returns the response body as the requested type.
 */
package com.calriria.voip.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Calls a resource of the configured Twilio account with its basic auth.
 */
@Component
public class TwilioRestClient {

    /**
     * A single RestTemplate is created here rather than injected, so it has RestTemplate's default
     * settings and is shared by all calls.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${twilio.api.base-url}")
    private String twilioBaseUrl;

    /**
     * Defaults to an empty string when unset, so isConfigured can test emptiness without a null
     * check.
     */
    @Value("${twilio.account-sid:}")
    private String accountSid;

    @Value("${twilio.auth-token:}")
    private String authToken;

    public boolean isConfigured() {
        // Both the SID and the token must be non-empty. The base URL has no default, so the
        // application fails at startup when it is missing.
        return !accountSid.isEmpty() && !authToken.isEmpty();
    }

    /**
     * @param resource the path below the account, e.g. "Messages.json"
     * @param form     the form to post, or null
     */
    public <T> T exchange(HttpMethod method, String resource, MultiValueMap<String, String> form, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        // Credentials are sent even when isConfigured is false; callers decide whether to check it
        // first.
        headers.setBasicAuth(accountSid, authToken);
        if (form != null) {
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        }
        // The resource is appended after the account SID, so "Messages.json" ends the URL as
        // .../Accounts/<account SID>/Messages.json.
        String url = twilioBaseUrl + "/2010-04-01/Accounts/" + accountSid + "/" + resource;
        // RestTemplate throws on 4xx and 5xx responses, so a returned value means the call
        // succeeded, though the body can still be null.
        return restTemplate.exchange(url, method, new HttpEntity<>(form, headers), type).getBody();
    }
}
