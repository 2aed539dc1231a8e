// Host stand-in.
module com.e1c.chassis.config {
    exports com.e1c.chassis.config;
}
