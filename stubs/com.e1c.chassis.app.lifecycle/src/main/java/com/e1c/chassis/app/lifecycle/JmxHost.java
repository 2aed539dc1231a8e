// Host stand-in.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.jmx.mbean.api.ISecurityMBeanContext;
import com.e1c.chassis.app.management.AccessDeniedException;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfigurator;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.security.Principal;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.springframework.context.ApplicationContext;

/**
 * The example program: starts the module in the stand-in host from a settings file and, when JMX is
 * enabled there, serves JMX at the given port through the module's authenticator.
 */
public final class JmxHost {
    private JmxHost() {
    }

    public interface SecurityProbeMBean {
        String whoAmI();

        boolean isUserInRole(String[] roles);

        void checkUserInRole(String[] roles);
    }

    /**
     * Stands for the host's MBeans: each operation runs for the remote caller.
     */
    public record SecurityProbe(ISecurityMBeanContext securityContext) implements SecurityProbeMBean {
        @Override
        public String whoAmI() {
            Principal principal = securityContext.getUserPrincipal();
            return principal == null ? null : principal.getName();
        }

        @Override
        public boolean isUserInRole(String[] roles) {
            return securityContext.isUserInRole(roles);
        }

        @Override
        public void checkUserInRole(String[] roles) {
            try {
                securityContext.checkUserInRole(roles);
            } catch (AccessDeniedException e) {
                // A JDK exception, so that any JMX client can read it.
                throw new SecurityException(e.getMessage());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ApplicationContext context;
        try {
            context = ChassisHost.start(Path.of(args[0]));
        } catch (ConfigException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        if (!((IConfigurator<ManagementConfig>) context.getBean(ChassisHost.MANAGEMENT_CONFIGURATOR))
                .getConfig().getJmxConfig().isEnabled()) {
            System.out.println("JMX is disabled in " + args[0]);
            return;
        }
        int port = Integer.parseInt(args[1]);
        LocateRegistry.createRegistry(port);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        server.registerMBean(new SecurityProbe(context.getBean("chassis.MBeanSecurityContext", ISecurityMBeanContext.class)),
                new ObjectName("com.e1c.chassis.example:type=SecurityProbe"));
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url,
                Map.of(JMXConnectorServer.AUTHENTICATOR, context.getBean("chassis.JmxAuthenticator")), server).start();
        System.out.println("JMX service URL: " + url);
    }
}
