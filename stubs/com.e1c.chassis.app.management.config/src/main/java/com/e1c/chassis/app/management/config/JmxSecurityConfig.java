// Host stand-in.
package com.e1c.chassis.app.management.config;

import java.util.List;
import java.util.Map;

public record JmxSecurityConfig(boolean enabled, String authenticationDomain,
                                Map<String, UserPasswordConfig> credentials,
                                List<RoleMappingConfig> roleMappingConfigs) {
    public boolean isEnabled() {
        return enabled;
    }

    public String getAuthenticationDomain() {
        return authenticationDomain;
    }

    public Map<String, UserPasswordConfig> getCredentials() {
        return credentials;
    }

    public List<RoleMappingConfig> getRoleMappingConfigs() {
        return roleMappingConfigs;
    }
}
