/*
 * Node selection contract: choose a node id, disable or enable a node, report a node address.
 */
package cn.ralbelio.pool.lbs;

public interface GBasePoolLBS {
	public String getNodeId();
	public void disEnableOneNode(String nodeId);
	public void enableOneNode(String nodeId);
	public String getNodeIp();
}
