// Host stand-in.
package com.e1c.chassis.app.security.auth.api;

import java.security.Principal;

public record GroupPrincipal(String name) implements Principal {
    @Override
    public String getName() {
        return name;
    }
}
