// Host stand-in.
package com.e1c.chassis.app.security.auth.config;

public interface AuthenticatorConfig {
}
