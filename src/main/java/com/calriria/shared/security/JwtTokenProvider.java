package com.calriria.shared.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenProvider {

    private final SecretKey key;
    private final long expirationMs;

    public JwtTokenProvider(@Value("${jwt.secret}") String secret,
                            @Value("${jwt.expiration-ms}") long expirationMs) {
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expirationMs = expirationMs;
    }

    /**
     * The email is the subject; a null tenant id or schema name leaves that claim out.
     */
    public String generateToken(Authentication authentication, String tenantId, String schemaName, String userType) {
        Date now = new Date();
        return Jwts.builder()
                .subject(authentication.getName())
                .claim("tenantId", tenantId)
                .claim("schemaName", schemaName)
                .claim("userType", userType)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + expirationMs))
                .signWith(key)
                .compact();
    }

    /**
     * Verifies signature and expiry; throws on an invalid token.
     */
    public Claims parseClaims(String token) {
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
    }

    public String getSchemaNameFromToken(String token) {
        return parseClaims(token).get("schemaName", String.class);
    }
}
