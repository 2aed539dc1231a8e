// Host stand-in.
package com.e1c.chassis.app.management.config;

public record UserPasswordConfig(String password, String passwordSha256) {
    public boolean isPlainPassword() {
        return password != null;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordSha256() {
        return passwordSha256;
    }
}
