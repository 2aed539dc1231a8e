// Host stand-in.
package com.e1c.chassis.app.management.config;

public record ManagementConfig(JmxConfig jmxConfig) {
    public JmxConfig getJmxConfig() {
        return jmxConfig;
    }
}
