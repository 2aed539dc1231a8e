// Host stand-in.
package com.e1c.chassis.app.security.auth.internal.login;

public interface IManagedConfiguration {
}
