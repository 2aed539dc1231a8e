// Host stand-in.
module com.e1c.chassis.app.autoconfigure {
    exports com.e1c.chassis.app.autoconfigure;

    requires spring.context;
    requires spring.core;
}
