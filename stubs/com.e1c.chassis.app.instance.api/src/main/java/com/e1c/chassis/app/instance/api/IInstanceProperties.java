// Host stand-in.
package com.e1c.chassis.app.instance.api;

public interface IInstanceProperties {
    boolean isQuiet();
}
