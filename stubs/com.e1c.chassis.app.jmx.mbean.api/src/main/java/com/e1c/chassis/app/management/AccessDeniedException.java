// Host stand-in.
package com.e1c.chassis.app.management;

public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
