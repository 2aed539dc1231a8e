// Host stand-in.
package com.e1c.chassis.app.security.auth.config;

public record DefaultNamePasswordAuthenticatorConfig(UserStoreConfig userStoreConfig) implements AuthenticatorConfig {
    public UserStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }
}
