/*
 * Tests the JMX security module end to end. Each test writes a jmx.properties file into a fresh
 * temporary folder and starts the module's Spring context from it through ChassisHost. It then
 * calls the authenticator and security-context beans the way a JMX connector and its MBeans would.
 * Logins go through the chassis.JmxAuthenticator bean, and role checks run inside Subject.doAs
 * with the subject that login returned. Some tests rewrite the file while the context runs, to
 * show that later logins read the new settings. The context is closed before each restart and
 * after each test.
 */
package com.e1c.chassis.app.jmx.security.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.jmx.mbean.api.ISecurityMBeanContext;
import com.e1c.chassis.app.lifecycle.ChassisHost;
import com.e1c.chassis.app.management.AccessDeniedException;
import com.e1c.chassis.app.management.config.RoleMappingConfig;
import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.config.ConfigException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the module in the stand-in host, with JMX and its security enabled unless a test's settings
 * say otherwise.
 */
class JmxSecurityTest {
    /**
     * This is the message expected for every refused login, whether the user is unknown, the
     * password is wrong or the credentials array is malformed, in both the plain and the domain
     * mode.
     */
    private static final String FAILED = "Failed to authenticate.";
    /**
     * These plain-mode settings give admin and bob plain passwords and operator a hash, map the
     * role manage to the group Administrator, and map audit to the user admin. They set no
     * authenticationDomain. Bob's login is still refused (see plainLoginRefusals).
     */
    private static final String[] PLAIN = {"jmx.security.credentials.admin.password=secret",
            "jmx.security.credentials.bob.password=bob-pass",
            // SHA-256 of "operator-pass"
            "jmx.security.credentials.operator.passwordSha256=F2280099826176BF96D487CFAEED5AFA8DAC79A55865CDFFC69D510B080994B1",
            "jmx.security.roleMappings.manage.groups=Administrator", "jmx.security.roleMappings.audit.users=admin"};
    /**
     * These settings send logins to the domain staff, whose store people holds alice. The domain
     * guests, whose store visitors holds bob, is there so that authenticatorSwitches can move
     * logins to it at run time.
     */
    private static final String[] DOMAINS = {"jmx.security.authenticationDomain=staff",
            "auth.domains.staff.userStores=people", "auth.domains.guests.userStores=visitors", "auth.userStores.people.users.alice=alice-pass",
            "auth.userStores.visitors.users.bob=bob-pass"};

    /**
     * JUnit gives each test a new empty folder, so one test's settings file never reaches another
     * test.
     */
    @TempDir
    Path dir;
    /**
     * This field holds the context started last; it is null until start runs and is replaced on
     * each restart.
     */
    private AnnotationConfigApplicationContext context;

    /**
     * Closes the running context, if any, so that its beans shut down.
     */
    @AfterEach
    void stop() {
        if (context != null) {
            context.close();
        }
    }

    /**
     * JMX and its security are switched on in the first two lines. A later line with the same key
     * overrides them, because Properties.load keeps the last value of a repeated key; this is how
     * jmx.enabled=false works in noWarningWhenQuietDisabledOrSafe. The whole file is replaced, so
     * a call made while a context runs drops every earlier setting.
     */
    private void write(String... settings) throws Exception {
        Files.writeString(dir.resolve("jmx.properties"),
                "jmx.enabled=true\njmx.security.enabled=true\n" + String.join("\n", settings));
    }

    /**
     * Closes the previous context before rewriting the file and starting a new one, so that a test
     * can restart with other settings without leaving a context open.
     */
    private void start(String... settings) throws Exception {
        stop();
        write(settings);
        context = ChassisHost.start(dir.resolve("jmx.properties"));
    }

    /**
     * Collects what the start prints to standard output, for the warning tests. Output printed
     * after start returns is not collected.
     */
    private String printedAtStart(String... settings) throws Exception {
        PrintStream standardOutput = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            start(settings);
        } finally {
            // Restored in finally, so that a failed start does not leave later tests printing into
            // the buffer.
            System.setOut(standardOutput);
        }
        return printed.toString();
    }

    /**
     * Passes the credentials array the way a JMX connector server does. The method gives the
     * authenticated Subject or throws SecurityException. A single argument such as login("admin")
     * becomes a one-element array.
     */
    private Subject login(String... credentials) {
        return context.getBean("chassis.JmxAuthenticator", JMXAuthenticator.class).authenticate(credentials);
    }

    private ISecurityMBeanContext securityContext() {
        return context.getBean("chassis.MBeanSecurityContext", ISecurityMBeanContext.class);
    }

    /**
     * Outside doAs no user is known and even a mapped role is refused (see roleCheckRules), so the
     * check runs under the given subject.
     */
    private boolean isInRole(Subject subject, String role) {
        return Subject.doAs(subject, (PrivilegedAction<Boolean>) () -> securityContext().isUserInRole(role));
    }

    @Test
    void plainLoginGivesUserGroupAndAuthenticated() throws Exception {
        start(PLAIN);
        // Admin gets exactly three principals: its user, the group Administrator and the JMX
        // principal Authenticated.
        assertEquals(Set.of(new UserPrincipal("admin"), new GroupPrincipal("Administrator"),
                new JMXPrincipal("Authenticated")), login("admin", "secret").getPrincipals());
        // Operator has only a hashed password, and it logs in with the matching plain text.
        assertTrue(login("operator", "operator-pass").getPrincipals().contains(new GroupPrincipal("Operator")));
        // An empty authenticationDomain must still leave logins on the plain credentials. The
        // joined PLAIN lines end up the same in the file as when they are passed separately.
        start(String.join("\n", PLAIN), "jmx.security.authenticationDomain=");
        // The test has no assertion here; it passes only if login does not throw.
        login("admin", "secret");
    }

    @Test
    void domainLoginGoesThroughJaas() throws Exception {
        start(DOMAINS);
        // A domain login gives no group principal, unlike the plain login of admin.
        assertEquals(Set.of(new UserPrincipal("alice"), new JMXPrincipal("Authenticated")),
                login("alice", "alice-pass").getPrincipals());
        SecurityException refused = assertThrows(SecurityException.class, () -> login("alice", "wrong"));
        assertEquals(FAILED, refused.getMessage());
        // The failure from the JAAS login is kept as the cause, while the message stays the common
        // one.
        assertInstanceOf(LoginException.class, refused.getCause());
    }

    @Test
    void changedPasswordAppliesAtNextLogin() throws Exception {
        start(PLAIN);
        login("admin", "secret");
        // Rewrites the settings without restarting, leaving admin with the password changed. The
        // next login reads the new file, so the old password is refused and the new one is
        // accepted.
        write("jmx.security.credentials.admin.password=changed");
        assertThrows(SecurityException.class, () -> login("admin", "secret"));
        login("admin", "changed");
    }

    @Test
    void authenticatorSwitches() throws Exception {
        start(DOMAINS);
        IManagedJmxAuthenticator authenticator = context.getBean(IManagedJmxAuthenticator.class);
        authenticator.setEnabled(false);
        // While disabled, the authenticator returns null even for credentials that are not an
        // array, instead of refusing them.
        assertNull(context.getBean(JMXAuthenticator.class).authenticate(42));
        authenticator.setEnabled(true);
        // Switching the domain at run time moves logins to the store visitors. Bob now succeeds,
        // and alice, who is only in people, is refused.
        authenticator.setSecurityDomainName("guests");
        login("bob", "bob-pass");
        assertThrows(SecurityException.class, () -> login("alice", "alice-pass"));
    }

    @Test
    void rolesOfTheLoggedInUser() throws Exception {
        start(PLAIN);
        Subject admin = login("admin", "secret");
        // Admin has manage through the group Administrator and audit through its user name; the
        // role other is mapped to nobody.
        assertTrue(isInRole(admin, "manage"));
        assertTrue(isInRole(admin, "audit"));
        assertFalse(isInRole(admin, "other"));
        Subject.doAs(admin, (PrivilegedAction<Void>) () -> {
            assertEquals("admin", securityContext().getUserPrincipal().getName());
            // A check that fails throws AccessDeniedException rather than returning false.
            assertEquals("Access denied.", assertThrows(AccessDeniedException.class,
                    () -> securityContext().checkUserInRole("other")).getMessage());
            return null;
        });
    }

    @Test
    void roleMappingsChangeAtRunTime() throws Exception {
        start(PLAIN);
        Subject admin = login("admin", "secret");
        IManagedMBeanSecurityContext mappings = context.getBean(IManagedMBeanSecurityContext.class);
        // Replaces the manage mapping with the group Operator only. Admin, who had manage only
        // through Administrator, loses it, and operator gains it.
        mappings.createOrUpdateRoleMapping(new RoleMappingConfig("manage", List.of(), List.of("Operator")));
        assertFalse(isInRole(admin, "manage"));
        assertTrue(isInRole(login("operator", "operator-pass"), "manage"));
        mappings.removeRoleMapping("audit");
        assertFalse(isInRole(admin, "audit"));
        // With mappings switched off, a named role is granted even after its mapping was removed.
        mappings.setEnabled(false);
        assertTrue(isInRole(admin, "audit"));
    }

    @Test
    void defaultCredentialsAreWarnedAbout() throws Exception {
        String warning = "Insecure JMX security settings";
        // Each start puts a user with its default password, given plainly, by hash or in a domain
        // user store, and must print the warning.
        assertTrue(printedAtStart("jmx.security.credentials.admin.password=admin").contains(warning));
        // SHA-256 of "operator"
        assertTrue(printedAtStart("jmx.security.credentials.operator.passwordSha256="
                        + "06e55b633481f7bb072957eabcf110c972e86691c3cfedabe088024bffe42f23").contains(warning));
        assertTrue(printedAtStart("jmx.security.authenticationDomain=staff", "auth.domains.staff.userStores=people",
                "auth.userStores.people.users.admin=admin").contains(warning));
    }

    @Test
    void securityContextIsPublishedAsService() {
        // A named module must declare a service it loads, or ServiceLoader throws
        // ServiceConfigurationError; addUses declares it at run time. No context is started, so
        // the service is found without one.
        getClass().getModule().addUses(ISecurityMBeanContext.class);
        assertInstanceOf(MBeanSecurityContext.class, ServiceLoader.load(ISecurityMBeanContext.class).findFirst().orElseThrow());
    }

    @Test
    void plainLoginRefusals() throws Exception {
        // This line gives operator an empty plain password in addition to its hash.
        start(String.join("\n", PLAIN), "jmx.security.credentials.operator.password=");
        JMXAuthenticator authenticator = context.getBean(JMXAuthenticator.class);
        // Each entry must be refused with the common message. The entries are a wrong password, an
        // unknown user, a blank name, an empty password (although operator's plain password is set
        // empty), a one-element array, bob with his configured password, and null.
        for (String[] credentials : new String[][]{{"admin", "wrong"}, {"nobody", "secret"}, {" ", "secret"},
                {"operator", ""}, {"admin"}, {"bob", "bob-pass"}, null}) {
            assertEquals(FAILED, assertThrows(SecurityException.class, () -> authenticator.authenticate(credentials)).getMessage());
        }
        // Credentials that are not a string array get their own message, which quotes them: the
        // value 42 gives Invalid credentials "42".
        assertEquals("Invalid credentials \"42\".",
                assertThrows(SecurityException.class, () -> authenticator.authenticate(42)).getMessage());
    }

    @Test
    void roleCheckRules() throws Exception {
        start(PLAIN);
        ISecurityMBeanContext roles = securityContext();
        // No subject is set here, so a mapped role is refused.
        assertFalse(roles.isUserInRole("manage"));
        // A null role name is rejected with an exception rather than answered false.
        assertThrows(IllegalArgumentException.class, () -> roles.isUserInRole((String) null));
        context.getBean(IManagedMBeanSecurityContext.class).setEnabled(false);
        // Even with mappings off, asking for no roles at all gives false.
        assertFalse(roles.isUserInRole());
        start("jmx.security.enabled=false");
        // With JMX security off, a named role passes with no logged-in user.
        assertTrue(securityContext().isUserInRole("manage"));
    }

    @Test
    void noWarningWhenQuietDisabledOrSafe() throws Exception {
        for (String settings : new String[]{"instance.quiet=true", "jmx.enabled=false", "jmx.security.enabled=false",
                "jmx.security.credentials.admin.password=safe"}) {
            // The admin/admin setting, which warns otherwise, must print nothing at all when the
            // instance is quiet, when JMX or its security is off, or when a later line replaces
            // the password.
            assertEquals("", printedAtStart("jmx.security.credentials.admin.password=admin", settings));
        }
    }

    @Test
    void unreadableSettingsFailTheStart() {
        // This test calls ChassisHost directly, so no context is stored for stop to close.
        assertThrows(ConfigException.class, () -> ChassisHost.start(dir.resolve("missing.properties")));
    }
}
