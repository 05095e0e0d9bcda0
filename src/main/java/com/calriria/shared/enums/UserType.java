/*
 * Two kinds of user account, system administrator or tenant user, as plain enum constants.
 */
package com.calriria.shared.enums;

public enum UserType {
    SYSTEM_ADMIN,
    TENANT_USER
}
