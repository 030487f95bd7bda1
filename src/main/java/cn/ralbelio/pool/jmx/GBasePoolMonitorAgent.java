/*
 * Publishes the pool monitor over JMX remoting: creates an RMI registry on the given port,
 * registers a monitor bean in a fresh MBean server, and starts an RMI connector server that admits
 * only clients whose credentials equal the given password string.
 */
package cn.ralbelio.pool.jmx;

import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class GBasePoolMonitorAgent {
	public void startAgent(String hostName
			, int port
			, final String serviceName
			, final String pwd) throws Exception {
		//rmistuff
		LocateRegistry.createRegistry(port);
		MBeanServer mBeanServer = MBeanServerFactory.createMBeanServer();
		// The object name is serviceName + ":name=" + pwd; the client builds it the same way, so
		// both sides must use identical values.
		ObjectName on = new ObjectName(serviceName + ":name=" + pwd);
		mBeanServer.registerMBean(new GBasePoolMonitor(), on);
		
		// clients authenticate by sending the password string as credentials
		Map environment = new HashMap();
		JMXAuthenticator authenticator = new JMXAuthenticator() {
			public Subject authenticate(Object credentials) {
				// Null or non-String credentials fail the instanceof test and are rejected.
				if (!(credentials instanceof String)
						|| !credentials.equals(pwd)) {
					throw new SecurityException("not authicated");
				}
				
				return new Subject();
			}
		};
		environment.put("jmx.remote.authenticator", authenticator);
		String address = "service:jmx:rmi:///jndi/rmi://" + hostName + ":" + port + "/" + serviceName;
		JMXServiceURL helloURL = new JMXServiceURL(address);
		JMXConnectorServer server =  JMXConnectorServerFactory.newJMXConnectorServer(helloURL, environment, mBeanServer);
		server.start();
	}
}
