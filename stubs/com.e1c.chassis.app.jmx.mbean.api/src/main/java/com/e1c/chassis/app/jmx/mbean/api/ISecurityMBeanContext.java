// Host stand-in.
package com.e1c.chassis.app.jmx.mbean.api;

import com.e1c.chassis.app.management.AccessDeniedException;

import java.security.Principal;

public interface ISecurityMBeanContext {
    void checkUserInRole(String... roles) throws AccessDeniedException;

    boolean isUserInRole(String... roles);

    Principal getUserPrincipal();
}
