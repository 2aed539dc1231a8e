// Host stand-in.
package com.e1c.chassis.app.lifecycle.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface LifecycleLog {
    Logger LC_LOG = LoggerFactory.getLogger("chassis.lifecycle");
}
