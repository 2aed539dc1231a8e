// Host stand-in.
module com.e1c.chassis.app.security.ssl.api {
}
