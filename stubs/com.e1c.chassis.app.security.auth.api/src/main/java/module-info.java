// Host stand-in.
module com.e1c.chassis.app.security.auth.api {
    exports com.e1c.chassis.app.security.auth.api;
    exports com.e1c.chassis.app.security.auth.api.authenticator;
    exports com.e1c.chassis.app.security.auth.api.callback;
    exports com.e1c.chassis.app.security.auth.api.store;

    requires transitive com.e1c.chassis.app.security.auth.config;
}
