// Host stand-in.
module com.e1c.chassis.app.security.auth {
    exports com.e1c.chassis.app.security.auth.internal.login;

    requires transitive com.e1c.chassis.app.security.auth.api;
    requires transitive com.e1c.chassis.config;

    provides javax.security.auth.spi.LoginModule with
            com.e1c.chassis.app.security.auth.internal.login.LoginConfiguration.NamePasswordLoginModule;
}
