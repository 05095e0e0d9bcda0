/*
 * Routes each connection request to the target data source keyed by the tenant id currently held
 * in TenantContext.
 */
package com.calriria.shared.core;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class MultiTenantDataSource extends AbstractRoutingDataSource {
    @Override
    protected Object determineCurrentLookupKey() {
        return TenantContext.getTenantId();
    }
}
