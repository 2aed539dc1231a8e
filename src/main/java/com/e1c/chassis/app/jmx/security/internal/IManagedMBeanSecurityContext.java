package com.e1c.chassis.app.jmx.security.internal;

import com.e1c.chassis.app.management.config.RoleMappingConfig;

/**
 * Runtime updates to MBean role mappings and the on/off switch. While disabled,
 * MBeanSecurityContext grants every role.
 */
public interface IManagedMBeanSecurityContext {
    /**
     * Creates or updates mapping.
     *
     * @param config configuration.
     */
    void createOrUpdateRoleMapping(RoleMappingConfig config);

    /**
     * Removes mapping.
     *
     * @param role role.
     */
    void removeRoleMapping(String role);

    /**
     * Dynamically enable/disable security context.
     *
     * @param enabled {@code true} to enable context, {@code false} to disable.
     */
    void setEnabled(boolean enabled);
}
