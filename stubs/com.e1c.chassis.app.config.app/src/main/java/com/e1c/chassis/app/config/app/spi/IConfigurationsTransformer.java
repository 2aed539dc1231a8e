// Host stand-in.
package com.e1c.chassis.app.config.app.spi;

public interface IConfigurationsTransformer {
}
