package com.e1c.chassis.app.jmx.security.internal;

/**
 * Runtime switches for the JMX authenticator. Both take effect on the next authentication call.
 */
public interface IManagedJmxAuthenticator {
    /**
     * Dynamically enable/disable jmx authenticator.
     *
     * @param enabled {@code true} to enable authenticator, {@code false} to disable.
     */
    void setEnabled(boolean enabled);

    /**
     * Dynamically change authentication domain name, is required config is defined in domain.
     *
     * @param securityDomainName authentication domain.
     */
    void setSecurityDomainName(String securityDomainName);
}
