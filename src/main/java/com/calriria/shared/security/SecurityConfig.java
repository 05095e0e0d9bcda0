/*
 * Sets up Spring Security for a stateless, token-based API. Every request passes through
 * JwtAuthenticationFilter before the username/password filter, a fixed list of paths is open to
 * anyone, and every other path needs an authenticated principal. Logins are checked by looking the
 * user up by email through UserRepository and matching the password with BCrypt. The
 * AuthenticationManager that Spring assembles from these beans is exposed so it can be injected
 * elsewhere.
 */
package com.calriria.shared.security;

import com.calriria.admin.entity.User;
import com.calriria.admin.repository.UserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableMethodSecurity
@RequiredArgsConstructor
public class SecurityConfig {

    /**
     * Handed to each JwtAuthenticationFilter that the filter chain builds; no other state is kept
     * here.
     */
    private final JwtTokenProvider jwtTokenProvider;

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // No HTTP session is created, so each request must carry its own credentials, and CSRF
        // protection is turned off. The permitAll matchers must stay before anyRequest because the
        // first matching rule wins: moving anyRequest up would require authentication on auth,
        // VoIP, media-stream, error and API-doc paths too.
        return http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/api/auth/**", "/api/voip/**", "/media-stream", "/error",
                                "/v3/api-docs/**", "/swagger-ui/**", "/swagger-ui.html").permitAll()
                        .anyRequest().authenticated())
                .addFilterBefore(new JwtAuthenticationFilter(jwtTokenProvider), UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Uses BCrypt at its default strength; stored passwords must already be BCrypt hashes or
        // the login check never matches.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public UserDetailsService userDetailsService(UserRepository userRepository) {
        // The login name is treated as an email. An unknown email raises
        // UsernameNotFoundException, which the authentication flow reports as a failed login. The
        // name of the user's type enum becomes the single role, and roles() adds the ROLE_ prefix,
        // so a type named X becomes authority ROLE_X for method security checks.
        return email -> {
            User user = userRepository.findByEmail(email)
                    .orElseThrow(() -> new UsernameNotFoundException(email));
            return org.springframework.security.core.userdetails.User.withUsername(user.getEmail())
                    .password(user.getPassword())
                    .roles(user.getUserType().name())
                    .build();
        };
    }

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        // Returns the manager Spring builds from the UserDetailsService and PasswordEncoder beans
        // above, so code that needs to check an email and password can inject it.
        return configuration.getAuthenticationManager();
    }
}
