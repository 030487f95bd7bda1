/*
 * JMX bean that looks up the named pool in the global registry and returns its status map, or null
 * if no pool has that name.
 */
package cn.ralbelio.pool.jmx;

import cn.ralbelio.pool.GlobalGBasePools;

import java.util.Map;

public class GBasePoolMonitor implements GBasePoolMonitorMBean {
	public Map getDataSourceCurrentStatusDetail(String dsName) {
		return 
			GlobalGBasePools.getPool(dsName) != null ?
			GlobalGBasePools.getPool(dsName).getGBasePoolCurrentStatus() : null;
	}
}
