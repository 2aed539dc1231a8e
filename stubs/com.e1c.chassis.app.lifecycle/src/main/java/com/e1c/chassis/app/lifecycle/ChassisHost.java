// Host stand-in.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.management.config.JmxConfig;
import com.e1c.chassis.app.management.config.JmxSecurityConfig;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.app.management.config.RoleMappingConfig;
import com.e1c.chassis.app.management.config.UserPasswordConfig;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DefaultNamePasswordAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.UserStoreConfig;
import com.e1c.chassis.app.security.auth.internal.login.LoginConfiguration;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds the module's Spring context from one settings file, as the host application does, and
 * activates its beans. README.md lists the settings.
 */
public final class ChassisHost {
    static final String MANAGEMENT_CONFIGURATOR = "chassis.ManagementConfigurator";

    private ChassisHost() {
    }

    /**
     * @throws ConfigException when an activation fails on the settings, such as an unreadable file.
     */
    public static AnnotationConfigApplicationContext start(Path settings) throws ConfigException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        ConfigurableListableBeanFactory beans = context.getBeanFactory();
        // Subclassed with the config type, so that Spring tells the configurators apart.
        IConfigurator<AuthConfig> authConfigurator = new PropertiesConfigurator<>(settings, ChassisHost::auth) {
        };
        PropertiesConfigurator<ManagementConfig> management =
                new PropertiesConfigurator<>(settings, ChassisHost::management) {
                };
        beans.registerSingleton(MANAGEMENT_CONFIGURATOR, management);
        beans.registerSingleton("chassis.AuthConfigurator", authConfigurator);
        beans.registerSingleton("chassis.LoginConfiguration", new LoginConfiguration(authConfigurator));
        // From the settings as last read: the default-credentials check reads them just before.
        beans.registerSingleton("chassis.InstanceProperties",
                (IInstanceProperties) () -> flag(management.lastRead, "instance.quiet"));
        beans.registerSingleton("chassis.ConfigurationsTransformer", new IConfigurationsTransformer() {
        });
        try {
            context.register(Class.forName("com.e1c.chassis.app.jmx.security.internal.JmxSecuritySpringConfiguration"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The module is not loaded.", e);
        }
        context.refresh();
        for (String name : context.getBeanDefinitionNames()) {
            activate(context.getBean(name));
        }
        return context;
    }

    private static void activate(Object bean) throws ConfigException {
        for (Method method : bean.getClass().getDeclaredMethods()) {
            LifecycleGroup group = method.getAnnotation(LifecycleGroup.class);
            if (method.isAnnotationPresent(Activate.class) && group != null && group.value().equals("chassis-lifecycle")) {
                try {
                    method.setAccessible(true);
                    method.invoke(bean);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof ConfigException configException) {
                        throw configException;
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static ManagementConfig management(Properties properties) {
        Map<String, UserPasswordConfig> credentials = new HashMap<>();
        groups(properties, "jmx.security.credentials.", "").forEach((user, values) -> credentials.put(user,
                new UserPasswordConfig(values.get("password"), values.get("passwordSha256"))));
        List<RoleMappingConfig> roleMappings = new ArrayList<>();
        groups(properties, "jmx.security.roleMappings.", "").forEach((role, values) -> roleMappings.add(
                new RoleMappingConfig(role, list(values.get("users")), list(values.get("groups")))));
        return new ManagementConfig(new JmxConfig(flag(properties, "jmx.enabled"), new JmxSecurityConfig(flag(properties,
                "jmx.security.enabled"), properties.getProperty("jmx.security.authenticationDomain"), credentials, roleMappings)));
    }

    private static AuthConfig auth(Properties properties) {
        Map<String, List<AuthenticatorConfig>> domains = new HashMap<>();
        groups(properties, "auth.domains.", "").forEach((domain, values) -> domains.put(domain,
                list(values.get("userStores")).stream().<AuthenticatorConfig>map(
                        store -> new DefaultNamePasswordAuthenticatorConfig(new UserStoreConfig(store))).toList()));
        return new AuthConfig(domains, groups(properties, "auth.userStores.", "users."));
    }

    // "<prefix><name>.<infix><key>=value" gives name -> {key=value}.
    private static Map<String, Map<String, String>> groups(Properties properties, String prefix, String infix) {
        Map<String, Map<String, String>> groups = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.', prefix.length());
            if (key.startsWith(prefix) && dot > 0 && key.startsWith(infix, dot + 1)) {
                groups.computeIfAbsent(key.substring(prefix.length(), dot), name -> new HashMap<>())
                        .put(key.substring(dot + 1 + infix.length()), properties.getProperty(key));
            }
        }
        return groups;
    }

    private static List<String> list(String commaSeparated) {
        return commaSeparated == null ? List.of()
                : Arrays.stream(commaSeparated.split(",")).map(String::trim).filter(name -> !name.isEmpty()).toList();
    }

    private static boolean flag(Properties properties, String key) {
        return Boolean.parseBoolean(properties.getProperty(key, "").trim());
    }

    /**
     * Reads the settings file on each call; the version goes up whenever its properties differ from
     * the last read.
     */
    private static class PropertiesConfigurator<T> implements IConfigurator<T> {
        private final Path file;
        private final Function<Properties, T> parser;
        private volatile Properties lastRead;
        private long version;

        PropertiesConfigurator(Path file, Function<Properties, T> parser) {
            this.file = file;
            this.parser = parser;
        }

        @Override
        public T getConfig() throws ConfigException {
            return getVersionedConfig().getConfig();
        }

        @Override
        public synchronized VersionedConfig<T> getVersionedConfig() throws ConfigException {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new ConfigException("Cannot read " + e.getMessage(), e);
            }
            if (!properties.equals(lastRead)) {
                lastRead = properties;
                version++;
            }
            return new VersionedConfig<>(parser.apply(properties), version);
        }

        @Override
        public Optional<VersionedConfig<T>> getConfigIfVersionChanged(long knownVersion) {
            try {
                VersionedConfig<T> config = getVersionedConfig();
                return config.getVersion() > knownVersion ? Optional.of(config) : Optional.empty();
            } catch (ConfigException e) {
                return Optional.empty();
            }
        }
    }
}
