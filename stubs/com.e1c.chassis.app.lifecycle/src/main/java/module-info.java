// Host stand-in.
module com.e1c.chassis.app.lifecycle {
    exports com.e1c.chassis.app.lifecycle;

    requires spring.beans;
    requires spring.context;
    requires com.e1c.chassis.app.config.app;
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.jmx.mbean.api;
    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.chassis.app.management.config;
    requires com.e1c.chassis.app.security.auth;
    requires java.management.rmi;
}
