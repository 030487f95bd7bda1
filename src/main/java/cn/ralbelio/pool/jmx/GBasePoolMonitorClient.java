package cn.ralbelio.pool.jmx;

import cn.ralbelio.pool.constants.LOG_CONSTANTS;
import cn.ralbelio.pool.util.GBasePoolGlobalConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class GBasePoolMonitorClient {
	public static void main(String[] args) {
		try {
			HashMap environment = new HashMap();
	        // The password string is sent as credentials, which the agent's authenticator accepts
	        // only if it equals the agent's own password.
	        environment.put("jmx.remote.credentials", GBasePoolGlobalConfig.getGlobalJmxPwd());           
	        final JMXServiceURL target = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" 
			+ GBasePoolGlobalConfig.getGlobalJmxPort()
			+ "/" + GBasePoolGlobalConfig.getGlobalJmxServiceName());
	        JMXConnector jmxConnector = JMXConnectorFactory.connect(target, environment);
	        MBeanServerConnection mBeanServerConnection = jmxConnector.getMBeanServerConnection();
	        // The object name must match the one the agent registered, built from the same service
	        // name and password; the final true makes the proxy also a notification emitter.
	        GBasePoolMonitorMBean proxy = (GBasePoolMonitorMBean)MBeanServerInvocationHandler.newProxyInstance(mBeanServerConnection
	        , new ObjectName(GBasePoolGlobalConfig.getGlobalJmxServiceName() + ":name=" + GBasePoolGlobalConfig.getGlobalJmxPwd())
	        , GBasePoolMonitorMBean.class
	        , true);
	        Map statusMap = proxy.getDataSourceCurrentStatusDetail("ds1");
	        if (statusMap != null) {
	        	System.out.println("total active=" + statusMap.get(LOG_CONSTANTS.CURRENT_STATUS_ACTIVE_COUNT));
	        	Iterator nodeCurrentStatusIterator = statusMap.keySet().iterator();
	        	Iterator currentNodeCurrentStatusIterator = null;
	        	Object key = null;
	        	Object currentNodeCurrentStatusKey = null;
	        	Map currentNodeCurrentStatus = null;
	        	while (nodeCurrentStatusIterator.hasNext()) {
	        		key = nodeCurrentStatusIterator.next();
	        		// Skips the active count entry because its value is not a nested map; null
	        		// keys are skipped too.
	        		if (key != null && !LOG_CONSTANTS.CURRENT_STATUS_ACTIVE_COUNT.equals(key)) {
	        			currentNodeCurrentStatus = (Map)statusMap.get(key);
	        			System.out.println("====================================");
	        			// A null nested value still prints both separator lines with nothing
	        			// between them.
	        			if (currentNodeCurrentStatus != null) {
		        			currentNodeCurrentStatusIterator = currentNodeCurrentStatus.keySet().iterator();
		        			while (currentNodeCurrentStatusIterator.hasNext()) {
		        				currentNodeCurrentStatusKey = currentNodeCurrentStatusIterator.next();
		        				System.out.println(currentNodeCurrentStatusKey + "=" + currentNodeCurrentStatus.get(currentNodeCurrentStatusKey));
		        			}
		        		}
	        			System.out.println("====================================");
	        		}
	        	}
	        }
	        jmxConnector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
