/*
 * JMX management interface with one operation returning a named data source's status map.
 */
package cn.ralbelio.pool.jmx;

import java.util.Map;

public interface GBasePoolMonitorMBean {
	Map getDataSourceCurrentStatusDetail(String dsName);
}
