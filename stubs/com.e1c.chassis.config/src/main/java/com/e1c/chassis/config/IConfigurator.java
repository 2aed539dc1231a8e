// Host stand-in.
package com.e1c.chassis.config;

import java.util.Optional;

public interface IConfigurator<T> {
    T getConfig() throws ConfigException;

    VersionedConfig<T> getVersionedConfig() throws ConfigException;

    Optional<VersionedConfig<T>> getConfigIfVersionChanged(long version);
}
