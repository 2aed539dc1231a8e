// Host stand-in.
package com.e1c.chassis.app.management.config;

public record JmxConfig(boolean enabled, JmxSecurityConfig security) {
    public boolean isEnabled() {
        return enabled;
    }

    public JmxSecurityConfig getSecurity() {
        return security;
    }
}
