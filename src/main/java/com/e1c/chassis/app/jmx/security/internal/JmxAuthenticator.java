/*
 * Authenticates JMX remote connections and builds the Subject the connector associates with each
 * connection. Credentials arrive as a String array of name and password and are wrapped in a
 * callback handler. Before each attempt, the cached management configuration is replaced if the
 * configurator reports a newer version. A non-blank authentication domain routes the attempt
 * through a JAAS login; otherwise the pair is checked against the configured credentials map, and
 * only admin or operator gets in. Success adds a fixed Authenticated principal, and failures
 * surface as SecurityException.
 */
package com.e1c.chassis.app.jmx.security.internal;

import static com.e1c.chassis.app.jmx.security.internal.IMessagesList.Messages;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.management.config.JmxConfig;
import com.e1c.chassis.app.management.config.JmxSecurityConfig;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.app.management.config.UserPasswordConfig;
import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.app.security.auth.api.callback.NamePasswordCallbackHandler;
import com.e1c.chassis.app.security.auth.internal.login.ILoginConfiguration;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;
import com.e1c.chassis.gears.classloader.ContextClassLoaderTemplate;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Optional;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.jcip.annotations.GuardedBy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("chassis.JmxAuthenticator")
@Qualifier("chassis.JmxAuthenticator")
final class JmxAuthenticator implements JMXAuthenticator, IManagedJmxAuthenticator {
    /**
     * Added to each subject this class returns, on both the domain and the plain path.
     */
    private static final Principal AUTHENTICATED_PRINCIPAL = new JMXPrincipal("Authenticated");
    /**
     * Given to the admin login on the plain path; MBeanSecurityContext grants a role when its
     * mapping holds an equal group principal.
     */
    private static final GroupPrincipal ADMINISTRATOR_GROUP = new GroupPrincipal("Administrator");
    private static final GroupPrincipal OPERATOR_GROUP = new GroupPrincipal("Operator");

    private final ILoginConfiguration loginConfiguration;
    private final IConfigurator<ManagementConfig> configurator;

    private final Object managementConfigMonitor = new Object();

    /**
     * Volatile because the setters may run on a thread other than the authenticating one; the JAAS
     * login uses this name, while the choice between domain and plain comes from the refreshed
     * configuration.
     */
    private volatile String securityDomainName;
    private volatile boolean enabled;
    /**
     * Null until doActivate runs, and doAuthenticate calls getVersion on it, so activation must
     * happen before authentication is enabled.
     */
    @GuardedBy("managementConfigMonitor")
    private VersionedConfig<ManagementConfig> managementConfig;

    @Autowired
    JmxAuthenticator(IConfigurator<ManagementConfig> configurator, ILoginConfiguration loginConfiguration) {
        this.loginConfiguration = loginConfiguration;
        this.configurator = configurator;
    }

    @Override
    @Nullable
    public Subject authenticate(Object credentials) {
        Subject subject = null;
        // When disabled, no credentials are inspected and null is returned, even for malformed
        // input.
        if (enabled) {
            subject = doAuthenticate(credentials);
        }
        return subject;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setSecurityDomainName(String securityDomainName) {
        this.securityDomainName = securityDomainName;
    }

    @Activate
    @LifecycleGroup("chassis-lifecycle")
    void doActivate() throws ConfigException {
        synchronized (managementConfigMonitor) {
            managementConfig = configurator.getVersionedConfig();
        }
        // The domain name and enabled flag come from this first version; in this class they are
        // otherwise changed only by the two setters.
        JmxConfig config = getManagementConfig().getConfig().getJmxConfig();
        setSecurityDomainName(config.getSecurity().getAuthenticationDomain());
        setEnabled(config.getSecurity().isEnabled());
        LifecycleLog.LC_LOG.debug("Security domain name set to {}, jmx authentication {}.",
                config.getSecurity().getAuthenticationDomain(), config.getSecurity().isEnabled() ? "enabled" : "disabled");
    }

    VersionedConfig<ManagementConfig> getManagementConfig() {
        synchronized (managementConfigMonitor) {
            return managementConfig;
        }
    }

    private void addAuthenticatedPrincipal(Subject subject) {
        subject.getPrincipals().add(AUTHENTICATED_PRINCIPAL);
    }

    private Subject doAuthenticate(Object credentials) {
        // The handler is built before taking the lock, so a non-array credential is rejected
        // before any configuration refresh.
        @Nullable NamePasswordCallbackHandler handler = newCallbackHandler(credentials);
        synchronized (managementConfigMonitor) {
            // Only a newer version replaces the cache; an empty Optional keeps the current one.
            Optional<VersionedConfig<ManagementConfig>> configVersion =
                    configurator.getConfigIfVersionChanged(managementConfig.getVersion());
            configVersion.ifPresent(mc -> managementConfig = mc);
        }
        JmxSecurityConfig securityConfig = getManagementConfig().getConfig().getJmxConfig().getSecurity();
        // domain is used; a blank one, like none, means plain credentials
        if (securityConfig.getAuthenticationDomain() != null && !securityConfig.getAuthenticationDomain().isBlank()) {
            return doAuthenticateInDomain(handler);
        } else {
            // plain authentication is used
            return doAuthenticatePlain(securityConfig.getCredentials(), handler);
        }
    }

    @SuppressWarnings("removal")
    private Subject doAuthenticateInDomain(@Nullable CallbackHandler handler) {
        // The login and the principal addition run as a privileged action, with this class's own
        // permissions rather than the caller's.
        return AccessController.doPrivileged((PrivilegedAction<Subject>) () -> {
            Subject subject = login(handler);
            addAuthenticatedPrincipal(subject);
            return subject;
        });
    }

    private Subject doAuthenticatePlain(@Nonnull Map<String, UserPasswordConfig> credentials, @Nullable NamePasswordCallbackHandler handler) {
        // Null credentials give a null handler, and plain mode has no other source for a name, so
        // it fails at once.
        if (handler == null) {
            throw new SecurityException(Messages.failed_to_authenticate());
        }

        final NameCallback nameCallback = new NameCallback("user");
        final PasswordCallback passwordCallback = new PasswordCallback("password", false);

        try {
            // get user and password
            handler.handle(new Callback[]{nameCallback, passwordCallback});

            // validate credentials
            final String username = nameCallback.getName();
            // Blank names and passwords are rejected before the map lookup; for example, {"admin",
            // " "} fails here without consulting the configuration.
            if (username == null || username.isBlank()) {
                throw new SecurityException(Messages.failed_to_authenticate());
            }
            final char[] inputPassword = passwordCallback.getPassword();
            final String password = inputPassword == null ? null : new String(inputPassword);
            if (password == null || password.isBlank()) {
                throw new SecurityException(Messages.failed_to_authenticate());
            }

            UserPasswordConfig passwordConfig = credentials.get(username);
            if (passwordConfig == null) {
                throw new SecurityException(Messages.failed_to_authenticate());
            }

            // A plain password must match exactly; otherwise the SHA-256 of the input is compared
            // with the stored hash, ignoring case.
            if (passwordConfig.isPlainPassword()) {
                if (!password.equals(passwordConfig.getPassword())) {
                    throw new SecurityException(Messages.failed_to_authenticate());
                }
            } else if (!Hashing.sha256(password).equalsIgnoreCase(passwordConfig.getPasswordSha256())) {
                throw new SecurityException(Messages.failed_to_authenticate());
            }

            // populate principals
            Subject subject = new Subject();
            subject.getPrincipals().add(new UserPrincipal(username));

            // A configured user such as bob with a correct password still fails below, because
            // group principals exist only for admin and operator.
            if (username.equals("admin")) {
                subject.getPrincipals().add(ADMINISTRATOR_GROUP);
            } else if (username.equals("operator")) {
                subject.getPrincipals().add(OPERATOR_GROUP);
            } else {
                // only the "admin" and "operator" logins are accepted
                throw new SecurityException(Messages.failed_to_authenticate());
            }

            addAuthenticatedPrincipal(subject);
            return subject;
        } catch (UnsupportedCallbackException e) {
            throw new SecurityException(Messages.failed_to_authenticate(), e);
        } finally {
            // clear password anyway
            passwordCallback.clearPassword();
        }
    }

    private Subject login(@Nullable CallbackHandler handler) {
        // Runs the JAAS login with this module's class loader as the context class loader.
        ContextClassLoaderTemplate template = new ContextClassLoaderTemplate(JmxAuthenticator.class.getClassLoader());
        return (Subject) template.execute(unused -> {
            try {
                final LoginContext context;
                if (handler != null) {
                    // securityDomainName selects the JAAS login configuration entry; it is the
                    // field set by doActivate or setSecurityDomainName.
                    context = new LoginContext(securityDomainName, handler);
                } else {
                    context = new LoginContext(securityDomainName);
                }
                // A rejection throws LoginException, which becomes the same SecurityException the
                // plain path throws, so both kinds of failure look alike to the caller.
                context.login();
                return context.getSubject();
            } catch (LoginException e) {
                throw new SecurityException(Messages.failed_to_authenticate(), e);
            }
        });
    }

    @Nullable
    private NamePasswordCallbackHandler newCallbackHandler(Object credentials) {
        if (credentials == null) {
            return null;
        }

        // Any non-array object, such as a single String, is refused, and the object itself goes
        // into the error message.
        if (!(credentials instanceof String[])) {
            throw new SecurityException(Messages.invalid_credentials__0(credentials));
        }

        final String[] nameAndPassword = (String[]) credentials;
        // Missing elements become null: {"admin"} gives name admin and a null password, which the
        // plain path then rejects.
        return new NamePasswordCallbackHandler(safeGet(nameAndPassword, 0), safeGet(nameAndPassword, 1));
    }

    /**
     * Returns null for any position past the end instead of throwing
     * ArrayIndexOutOfBoundsException; the caller only asks for positions 0 and 1.
     */
    private String safeGet(String[] array, int pos) {
        if (array.length == 0) {
            return null;
        }

        if (pos >= array.length) {
            return null;
        }

        return array[pos];
    }
}
