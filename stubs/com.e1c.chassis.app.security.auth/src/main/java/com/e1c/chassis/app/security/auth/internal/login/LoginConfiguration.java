// Host stand-in.
package com.e1c.chassis.app.security.auth.internal.login;

import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.app.security.auth.api.authenticator.IAuthenticatorsReader;
import com.e1c.chassis.app.security.auth.api.store.IUserStoreReader;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DefaultNamePasswordAuthenticatorConfig;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfigurator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Reads the auth domains and user stores from the current config, and is the process's JAAS
 * configuration: one entry a domain, whose login module checks the name and password against the
 * user stores of the domain's name/password authenticators.
 */
public final class LoginConfiguration extends Configuration
        implements ILoginConfiguration, IManagedConfiguration, IAuthenticatorsReader, IUserStoreReader {
    private final IConfigurator<AuthConfig> configurator;

    public LoginConfiguration(IConfigurator<AuthConfig> configurator) {
        this.configurator = configurator;
        Configuration.setConfiguration(this);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String domain) {
        List<AuthenticatorConfig> authenticators =
                readAuthenticatorConfigsForDomain(domain, DefaultNamePasswordAuthenticatorConfig.class);
        BiPredicate<String, String> check = (user, password) -> authenticators.stream().anyMatch(config ->
                isExistUserWithCredentials(((DefaultNamePasswordAuthenticatorConfig) config).getUserStoreConfig().getName(),
                        Map.of(user, password)));
        return authenticators.isEmpty() ? null : new AppConfigurationEntry[]{new AppConfigurationEntry(
                NamePasswordLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, Map.of("check", check))};
    }

    @Override
    public List<AuthenticatorConfig> readAuthenticatorConfigsForDomain(String domain,
                                                                       Class<? extends AuthenticatorConfig> type) {
        return config().domains().getOrDefault(domain, List.of()).stream().filter(type::isInstance).toList();
    }

    @Override
    public boolean isExistUserWithCredentials(String userStoreName, Map<String, String> userToPassword) {
        Map<String, String> users = config().userStores().getOrDefault(userStoreName, Map.of());
        return userToPassword.entrySet().stream().anyMatch(entry -> entry.getValue().equals(users.get(entry.getKey())));
    }

    private AuthConfig config() {
        try {
            return configurator.getConfig();
        } catch (ConfigException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Passes when the "check" option accepts the name and password of the callback handler, and then
     * gives the subject a {@link UserPrincipal} of that name.
     */
    public static final class NamePasswordLoginModule implements LoginModule {
        private Subject subject;
        private CallbackHandler handler;
        private BiPredicate<String, String> check;
        private UserPrincipal user;

        @Override
        @SuppressWarnings("unchecked")
        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
            this.subject = subject;
            this.handler = handler;
            check = (BiPredicate<String, String>) options.get("check");
        }

        @Override
        public boolean login() throws LoginException {
            if (handler == null) {
                throw new LoginException("No name and password given.");
            }
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            try {
                handler.handle(new Callback[]{name, password});
            } catch (IOException | UnsupportedCallbackException e) {
                throw new LoginException(e.toString());
            }
            if (name.getName() == null || password.getPassword() == null
                    || !check.test(name.getName(), new String(password.getPassword()))) {
                throw new FailedLoginException("Wrong user name or password.");
            }
            user = new UserPrincipal(name.getName());
            return true;
        }

        @Override
        public boolean commit() {
            subject.getPrincipals().add(user);
            return true;
        }

        @Override
        public boolean abort() {
            return true;
        }

        @Override
        public boolean logout() {
            subject.getPrincipals().remove(user);
            return true;
        }
    }
}
