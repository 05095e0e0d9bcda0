/*
 * Not-found business error with code RESOURCE_NOT_FOUND; for example ("Agent", 42) gives the
 * message "Agent with ID 42 not found".
 */
package com.calriria.shared.exception;

public class ResourceNotFoundException extends BusinessException {
    public ResourceNotFoundException(String resource, Object id) {
        super(ErrorCode.RESOURCE_NOT_FOUND, String.format("%s with ID %s not found", resource, id));
    }
}
