package com.e1c.chassis.app.jmx.security.internal;

import com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration;

import org.springframework.context.annotation.ComponentScan;

/**
 * Spring configuration for module.
 */
@ChassisSpringConfiguration("chassis.app.jmx.security.Configuration")
@ComponentScan("com.e1c.chassis.app.jmx.security.internal")
class JmxSecuritySpringConfiguration {
}
