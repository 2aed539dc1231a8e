/*
 * Warns at startup when JMX security would accept the well-known admin/admin or operator/operator
 * logins. On activation it reads the management configuration and stops if JMX or its security is
 * off. Otherwise, an absent or blank authentication domain sends it to check the plain credentials
 * map from the config. A named domain sends it to ask the user store behind each name/password
 * authenticator of that domain. Either path ends in at most one warning, logged and also printed
 * to standard output unless the instance is quiet.
 */
package com.e1c.chassis.app.jmx.security.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.management.config.JmxConfig;
import com.e1c.chassis.app.management.config.JmxSecurityConfig;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.app.management.config.UserPasswordConfig;
import com.e1c.chassis.app.security.auth.api.authenticator.IAuthenticatorsReader;
import com.e1c.chassis.app.security.auth.api.store.IUserStoreReader;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DefaultNamePasswordAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.internal.login.IManagedConfiguration;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfigurator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("chassis.DefaultCredentialsValidator")
class DefaultCredentialsValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCredentialsValidator.class);

    @Autowired
    private IConfigurator<ManagementConfig> managementConfigurator;
    @Autowired
    private IConfigurator<AuthConfig> authConfigurator;
    @Autowired
    private IAuthenticatorsReader authenticatorsReader;
    @Autowired
    private IUserStoreReader userStoreReader;
    @Autowired
    private IInstanceProperties instanceProperties;
    @Autowired
    private IManagedConfiguration managedConfiguration;
    @Autowired
    private IConfigurationsTransformer confTransActivationOrderDependency;

    @Activate
    @LifecycleGroup("chassis-lifecycle")
    void activate() throws ConfigException {
        ManagementConfig managementConfig = managementConfigurator.getConfig();
        JmxConfig config = managementConfig.getJmxConfig();
        // Both flags must be on; turning off either JMX as a whole or only its security skips
        // every check below.
        if (!config.isEnabled() || !config.getSecurity().isEnabled()) {
            LifecycleLog.LC_LOG.debug("JMX security is disabled, unsecure credentials validation will be skipped.");
            return;
        }
        JmxSecurityConfig securityConfig = config.getSecurity();
        String domain = securityConfig.getAuthenticationDomain();
        // A blank domain such as "  " is treated like none, the same rule JmxAuthenticator uses to
        // pick plain authentication.
        if (domain == null || domain.isBlank()) {
            validatePlainCredentials(securityConfig.getCredentials());
        } else {
            validateDomainCredentials(domain);
        }
    }

    private void validatePlainCredentials(@Nonnull Map<String, UserPasswordConfig> credentials) {
        // Each default is matched in both storage forms, as a plain password or as only its
        // SHA-256 hash; Set.contains then relies on UserPasswordConfig equality.
        Set<UserPasswordConfig> defaultAdminPasswords = Set.of(new UserPasswordConfig("admin", null),
                new UserPasswordConfig(null, Hashing.sha256("admin")));
        Set<UserPasswordConfig> defaultOperatorPasswords =
                Set.of(new UserPasswordConfig("operator", null),
                        new UserPasswordConfig(null, Hashing.sha256("operator")));

        boolean found = findPassword(credentials, "admin", defaultAdminPasswords);
        // The non-short-circuit |= always runs the operator lookup, and a hit on either user still
        // yields a single warning, not two.
        found |= findPassword(credentials, "operator", defaultOperatorPasswords);

        if (found) {
            emitWarning();
        }
    }

    private void validateDomainCredentials(String authDomain) {
        List<AuthenticatorConfig> authenticatorConfigs = authenticatorsReader.readAuthenticatorConfigsForDomain(
                authDomain, DefaultNamePasswordAuthenticatorConfig.class);
        for (AuthenticatorConfig authenticatorConfig : authenticatorConfigs) {
            // The cast holds because the reader was asked only for
            // DefaultNamePasswordAuthenticatorConfig entries.
            String userStoreName = ((DefaultNamePasswordAuthenticatorConfig) authenticatorConfig).getUserStoreConfig().getName();
            if (userStoreReader.isExistUserWithCredentials(
                    userStoreName,
                    Map.of("admin", "admin", "operator", "operator"))) {
                emitWarning();
                // Stops at the first store that reports a match, so the warning appears once even
                // when several authenticators of the domain use the defaults.
                break;
            }
        }
    }

    private boolean findPassword(@Nonnull Map<String, UserPasswordConfig> credentials, String user,
                                 Set<UserPasswordConfig> passwords) {
        UserPasswordConfig mapped = credentials.get(user);
        // A user missing from the map cannot be using a default password, so absence counts as no
        // match.
        if (mapped == null) {
            return false;
        }
        return passwords.contains(mapped);
    }

    private void emitWarning() {
        LOGGER.warn(IMessagesList.Messages.insecure_credentials());
        // The log entry is written unconditionally; only the console copy is suppressed in quiet
        // mode.
        if (!instanceProperties.isQuiet()) {
            System.out.println(IMessagesList.Messages.insecure_credentials());
        }
    }
}
