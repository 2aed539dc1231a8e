// Host stand-in.
module com.e1c.chassis.app.lifecycle.api {
    exports com.e1c.chassis.app.lifecycle.api;

    requires transitive org.slf4j;
}
