/*
 * Registers a new tenant with its first admin user and logs existing users in, returning a signed
 * token in both cases. Registration checks the email and derived schema name for clashes, then
 * saves the tenant and user, asks TenantSchemaService to build the tenant's database and tables,
 * and only then authenticates the new credentials to mint a token. Both flows set the shared
 * tenant context to "admin" around their lookups and clear it in a finally block, so the context
 * is reset on success and on every exception.
 */
package com.calriria.admin.service;

import com.calriria.admin.dto.AuthResponse;
import com.calriria.admin.dto.LoginRequest;
import com.calriria.admin.dto.RegisterRequest;
import com.calriria.admin.entity.Tenant;
import com.calriria.admin.entity.User;
import com.calriria.admin.repository.TenantRepository;
import com.calriria.admin.repository.UserRepository;
import com.calriria.shared.core.TenantContext;
import com.calriria.shared.enums.UserType;
import com.calriria.shared.exception.BusinessException;
import com.calriria.shared.exception.ErrorCode;
import com.calriria.shared.security.JwtTokenProvider;
import com.calriria.shared.util.SlugUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthService {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private JwtTokenProvider tokenProvider;

    @Autowired
    private TenantSchemaService tenantSchemaService;

    /**
     * Bound to the same multitenancy property that TenantProperties exposes as tenantSchemaPrefix;
     * it is combined with the tenant name to derive the schema name during registration.
     */
    @Value("${multitenancy.tenant-schema-prefix}")
    private String tenantSchemaPrefix;

    /**
     * The tenant and user saves share this transaction, so an unchecked exception from schema
     * creation or authentication rolls both rows back.
     */
    @Transactional
    public AuthResponse register(RegisterRequest request) {
        // Check if user already exists
        if (userRepository.existsByEmail(request.getEmail())) {
            throw new BusinessException(ErrorCode.USER_ALREADY_EXISTS, "Email already exists");
        }

        // Generate tenant ID
        String tenantId = UUID.randomUUID().toString();
        // Derived from the tenant name, so two registrations whose names map to the same schema
        // name collide even though their random tenant ids differ.
        String schemaName = SlugUtils.toTenantDatabaseName(request.getTenantName(), tenantSchemaPrefix);

        // Check if tenant already exists BEFORE creating anything
        if (tenantRepository.existsBySchemaName(schemaName)) {
            throw new BusinessException(ErrorCode.TENANT_ALREADY_EXISTS, "Tenant name already exists. Please choose a different name.");
        }
        
        // Set admin context for tenant creation
        TenantContext.setTenantId("admin");
        
        try {
            // Create tenant
            Tenant tenant = new Tenant();
            tenant.setTenantId(tenantId);
            tenant.setTenantName(request.getTenantName());
            tenant.setSchemaName(schemaName);
            tenantRepository.save(tenant);

            // Create admin user
            User user = new User();
            user.setEmail(request.getEmail());
            // Only the encoded password is stored; the raw one from the request is reused below
            // for authentication.
            user.setPassword(passwordEncoder.encode(request.getPassword()));
            user.setFirstName(request.getFirstName());
            user.setLastName(request.getLastName());
            user.setUserType(UserType.TENANT_USER);
            user.setTenantId(tenantId);
            // The registering user becomes the tenant's admin, while its user type stays
            // TENANT_USER; the token carries the type, not this role.
            user.setRole("ADMIN");
            userRepository.save(user);

            // Initialize tenant database and tables BEFORE authentication
            tenantSchemaService.createTenantDatabaseAndTables(tenant, user);
            
            // Generate token with tenant context
            Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(request.getEmail(), request.getPassword())
            );
            
            // The token carries the new tenant id, the schema name and the user type, so later
            // requests can be routed to this tenant's schema.
            String token = tokenProvider.generateToken(authentication, tenantId, schemaName, UserType.TENANT_USER.name());
            
            return new AuthResponse(token, tenantId, user.getEmail());
        } finally {
            TenantContext.clear();
        }
    }

    /**
     * Not transactional; each repository call runs on its own under the admin context.
     */
    public AuthResponse login(LoginRequest request) {
        // Set admin context for user lookup
        TenantContext.setTenantId("admin");
        
        try {
            // An unknown email fails here with INVALID_CREDENTIALS before the password is checked,
            // giving the same error as a wrong password does.
            User user = userRepository.findByEmail(request.getEmail())
                .orElseThrow(() -> new BusinessException(ErrorCode.INVALID_CREDENTIALS, "Invalid credentials"));

            // A wrong password makes the authentication manager throw, so no token is built; the
            // finally block still clears the context.
            Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(request.getEmail(), request.getPassword())
            );

            String token;
            // Only SYSTEM_ADMIN skips the tenant lookup and gets a token with no tenant or schema;
            // every other user type takes the tenant branch and is tokenised as TENANT_USER.
            if (user.getUserType() == UserType.SYSTEM_ADMIN) {
                // System Admin - no tenant context needed
                token = tokenProvider.generateToken(authentication, null, null, UserType.SYSTEM_ADMIN.name());
            } else {
                // Tenant User - require tenant context
                Tenant tenant = tenantRepository.findByTenantId(user.getTenantId())
                    .orElseThrow(() -> new BusinessException(ErrorCode.TENANT_NOT_FOUND, "Tenant not found"));
                token = tokenProvider.generateToken(authentication, user.getTenantId(), tenant.getSchemaName(), UserType.TENANT_USER.name());
            }
            
            // For a system admin the tenant id returned is whatever is stored on the user, even
            // though the token holds none.
            return new AuthResponse(token, user.getTenantId(), user.getEmail());
        } finally {
            TenantContext.clear();
        }
    }
}
