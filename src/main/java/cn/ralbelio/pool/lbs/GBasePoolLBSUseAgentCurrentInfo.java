/*
 * Placeholder selector: both lookups return null and enabling or disabling a node does nothing.
 */
package cn.ralbelio.pool.lbs;

public class GBasePoolLBSUseAgentCurrentInfo implements GBasePoolLBS{
	public String getNodeId() {
		return null;
	}

	public void disEnableOneNode(String nodeId) {
		
	}

	public void enableOneNode(String nodeId) {
		
	}

	public String getNodeIp() {
		return null;
	}
}
