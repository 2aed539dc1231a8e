// Host stand-in.
module com.e1c.chassis.app.jmx.mbean.api {
    exports com.e1c.chassis.app.jmx.mbean.api;
    exports com.e1c.chassis.app.management;
}
