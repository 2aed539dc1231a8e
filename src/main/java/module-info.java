/**
 * Declares the JMX security module and its Spring, chassis and platform dependencies, and
 * registers MBeanSecurityContext as the ISecurityMBeanContext service provider.
 */
module com.e1c.chassis.app.jmx.security {
    // Opening rather than exporting lets the listed modules reach the package-private classes here
    // by reflection, which Spring bean creation and lifecycle annotation handling need.
    opens com.e1c.chassis.app.jmx.security.internal to spring.context,
            spring.beans,
            spring.core,
            com.e1c.g5i18n,
            com.e1c.chassis.app.lifecycle;

    requires org.slf4j;

    // Transitive, so modules that read this one also read the Spring modules.
    requires transitive spring.beans;
    requires transitive spring.context;
    requires transitive spring.core;

    requires com.e1c.g5i18n;
    requires transitive com.e1c.annotations;
    requires com.e1c.chassis.app.management.config;
    requires com.e1c.chassis.config;
    requires com.e1c.chassis.gears;
    requires com.e1c.chassis.app.config.app;
    requires com.e1c.chassis.app.autoconfigure;
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.chassis.app.jmx.mbean.api;
    requires com.e1c.chassis.app.security.auth;
    requires com.e1c.chassis.app.security.auth.api;
    requires com.e1c.chassis.app.security.auth.config;
    requires com.e1c.chassis.app.security.ssl.api;

    requires java.management;
    requires java.naming;
    requires java.xml;
    requires java.security.jgss;

    provides com.e1c.chassis.app.jmx.mbean.api.ISecurityMBeanContext with
            com.e1c.chassis.app.jmx.security.internal.MBeanSecurityContext;
}
