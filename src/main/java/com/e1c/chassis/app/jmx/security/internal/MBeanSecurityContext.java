/*
 * Answers role checks for MBean operations by comparing the principals of the caller's Subject
 * with per-role sets of user and group principals. Activation loads every role mapping from the
 * JMX security configuration, then sets the enabled flag from it. Mappings can later be added,
 * replaced or removed one role at a time. While disabled, each single role check passes and no
 * user principal is reported. While enabled, a role passes only if the caller's Subject holds a
 * principal listed for it, such as those JmxAuthenticator adds.
 */
package com.e1c.chassis.app.jmx.security.internal;

import static com.e1c.chassis.app.jmx.security.internal.IMessagesList.Messages;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.jmx.mbean.api.ISecurityMBeanContext;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.management.AccessDeniedException;
import com.e1c.chassis.app.management.config.JmxConfig;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.app.management.config.RoleMappingConfig;
import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Security context for MBeans, mapping roles to user and group principals.
 */
@Component("chassis.MBeanSecurityContext")
public final class MBeanSecurityContext implements ISecurityMBeanContext, IManagedMBeanSecurityContext {
    @Autowired
    private IConfigurator<ManagementConfig> configurator;
    @Autowired
    private IConfigurationsTransformer confTransActivationOrderDependency;

    /**
     * Maps a role name to its allowed principals; it is concurrent so checks can read while
     * mappings change, and each value set is replaced whole, not edited in place.
     */
    private final Map<String, Set<Principal>> principalsMap = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    @Override
    public void checkUserInRole(String... roles) throws AccessDeniedException {
        if (!isUserInRole(roles)) {
            throw new AccessDeniedException(Messages.access_denied());
        }
    }

    @Override
    public void createOrUpdateRoleMapping(RoleMappingConfig config) {
        // A fresh set replaces any previous mapping for the role; with no users and no groups, the
        // role maps to an empty set that no caller satisfies.
        Set<Principal> principals = new HashSet<>();
        for (String user : config.getUsers()) {
            principals.add(new UserPrincipal(user));
        }
        for (String group : config.getGroups()) {
            principals.add(new GroupPrincipal(group));
        }
        principalsMap.put(config.getRole(), principals);
    }

    @Override
    @Nullable
    public Principal getUserPrincipal() {
        Principal principal = null;
        if (enabled) {
            Subject subject = getSubject();
            if (subject != null) {
                Set<UserPrincipal> userPrincipals = subject.getPrincipals(UserPrincipal.class);
                // Only the first UserPrincipal the set yields is returned; group principals and
                // the Authenticated principal are excluded by the type filter.
                Iterator<UserPrincipal> iterator = userPrincipals.iterator();
                if (iterator.hasNext()) {
                    principal = iterator.next();
                }
            }
        }
        return principal;
    }

    /**
     * With security on, an unmapped role or a thread without a Subject yields false; otherwise the
     * role is granted when any subject principal equals a mapped one, for example the
     * Administrator group of an admin login.
     */
    private boolean isUserInRole(String role) {
        GearsPreconditions.checkArgument(role != null, "role must not be null");
        boolean inRole;
        if (enabled) {
            inRole = false;
            Set<Principal> rolePrincipals = principalsMap.get(role);
            if (rolePrincipals != null) {
                Subject subject = getSubject();
                if (subject != null) {
                    Set<Principal> subjectPrincipals = subject.getPrincipals();
                    for (Principal subjectPrincipal : subjectPrincipals) {
                        if (rolePrincipals.contains(subjectPrincipal)) {
                            inRole = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // Disabled means open: every single role is granted.
            inRole = true;
        }
        return inRole;
    }

    @Override
    public boolean isUserInRole(String... roles) {
        GearsPreconditions.checkArgument(roles != null, "roles must not be null");
        // Any one matching role suffices; an empty array skips the loop and returns false even
        // when disabled, so checkUserInRole() with no roles denies.
        for (String role : roles) {
            if (isUserInRole(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeRoleMapping(String role) {
        principalsMap.remove(role);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Activate
    @LifecycleGroup("chassis-lifecycle")
    void activate() throws ConfigException {
        ManagementConfig managementConfig = configurator.getConfig();
        JmxConfig config = managementConfig.getJmxConfig();
        // Mappings are installed before the flag is set, so once enabled, checks already see every
        // configured role.
        for (RoleMappingConfig mappingConfig : config.getSecurity().getRoleMappingConfigs()) {
            LifecycleLog.LC_LOG.debug("Creating mapping for {}.", mappingConfig.getRole());
            createOrUpdateRoleMapping(mappingConfig);
        }
        // Enabled follows the JMX security flag.
        setEnabled(config.getSecurity().isEnabled());
        LifecycleLog.LC_LOG.debug("Security context {}.", config.getSecurity().isEnabled() ? "enabled" : "disabled");
    }

    @SuppressWarnings("removal")
    private Subject getSubject() {
        // Subject bound to the caller's access control context
        final AccessControlContext acc = AccessController.getContext();
        return AccessController.doPrivileged((PrivilegedAction<Subject>) () -> Subject.getSubject(acc));
    }
}
