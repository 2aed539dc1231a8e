// Host stand-in.
package com.e1c.chassis.app.security.auth.config;

import java.util.List;
import java.util.Map;

public record AuthConfig(Map<String, List<AuthenticatorConfig>> domains,
                         Map<String, Map<String, String>> userStores) {
}
