// Host stand-in.
package com.e1c.chassis.app.security.auth.config;

public record UserStoreConfig(String name) {
    public String getName() {
        return name;
    }
}
