// Host stand-in.
module com.e1c.chassis.app.management.config {
    exports com.e1c.chassis.app.management.config;
}
