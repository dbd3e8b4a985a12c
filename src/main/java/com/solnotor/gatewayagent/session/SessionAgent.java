/*
 * Publishes the session configuration bean on the platform MBean server and, when given a JMX
 * service URL, opens a password-protected RMI connector for remote management. SessionValve calls
 * registerMBean first and passes its result into registerRMI. registerRMI needs an RMI registry on
 * the port named in the URL, so it creates or locates one before starting the connector.
 */
package com.solnotor.gatewayagent.session;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class SessionAgent {
    
    /**
     * Returns null if any step fails, for example when the name is already registered in this JVM.
     */
    public static MBeanServer registerMBean() {
        MBeanServer mbs = null;
        try {
            mbs = ManagementFactory.getPlatformMBeanServer();
        
            SessionConfig configBean = new SessionConfig();
        
            ObjectName configName = new ObjectName("ASI:name=SessionConfig");
            mbs.registerMBean(configBean, configName);
        } catch (Exception e) {
            e.printStackTrace();   
            return null;
        }
        return mbs;
    }
    
    public static void registerRMI(MBeanServer mbs, String jmxrmiURL) {
        try {
            // With no URL, no remote connector starts and the bean is reachable only inside the
            // process.
            if (jmxrmiURL == null || jmxrmiURL.trim().length() == 0) { return; }
            // The registry must be listening before the connector binds its stub under the jndi
            // name in the URL.
            createRmiRegistry(SessionAgent.getPortNumber(jmxrmiURL));
            JMXServiceURL url = new JMXServiceURL(jmxrmiURL);
            // Remote callers log in with a user and password listed in jmxremote.password beside the jar
            String configPath = new File(SessionAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            Map<String, Object> env = new HashMap<String, Object>();
            env.put("jmx.remote.x.password.file", configPath + File.separatorChar + "jmxremote.password");
            // The started server is not kept, so nothing here can stop it later.
            JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
            cs.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // Creates a registry on the port, or falls back to the one already running there
    private static Registry createRmiRegistry(int portNumber) throws Exception {
        try {
            return LocateRegistry.createRegistry(portNumber);
        }
        catch (Exception ex) {
            return LocateRegistry.getRegistry(portNumber);
        }
    }
    
    // Extracts the registry port from the "jndi/rmi://host:port/..." part of the service URL
    private static int getPortNumber(String rmiURL) {
        int index = rmiURL.indexOf("jndi/rmi://")
                 + "jndi/rmi://".length();
        int begin = rmiURL.indexOf(":", index) + 1;
        int end = rmiURL.indexOf("/", begin);
        return Integer.parseInt(rmiURL.substring(begin, end));
    }
        
}
