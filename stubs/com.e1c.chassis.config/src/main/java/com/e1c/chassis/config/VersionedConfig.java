// Host stand-in.
package com.e1c.chassis.config;

public record VersionedConfig<T>(T config, long version) {
    public T getConfig() {
        return config;
    }

    public long getVersion() {
        return version;
    }
}
