// Host stand-in.
package com.e1c.chassis.gears.classloader;

import java.util.function.Function;

public record ContextClassLoaderTemplate(ClassLoader classLoader) {
    /**
     * Runs the action with the class loader as the thread's context class loader.
     */
    public <T> T execute(Function<ClassLoader, T> action) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return action.apply(classLoader);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
