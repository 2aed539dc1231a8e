// Host stand-in.
package com.e1c.chassis.app.management.config;

import java.util.List;

public record RoleMappingConfig(String role, List<String> users, List<String> groups) {
    public String getRole() {
        return role;
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getGroups() {
        return groups;
    }
}
