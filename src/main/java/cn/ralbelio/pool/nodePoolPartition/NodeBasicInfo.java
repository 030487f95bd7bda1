/*
 * Holds one database node's address, port, derived id and URL, together with its pool sizing
 * numbers and status. Instances are built only through create, which derives the id and the node
 * URL from the ip and port it is given. toString hands the whole object to POJOUtil.
 */
package cn.ralbelio.pool.nodePoolPartition;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.util.POJOUtil;
import cn.ralbelio.pool.util.Util;

public class NodeBasicInfo {

	private String nodeId;//IP_端口

	private String nodeIp;
	
	private int nodeStatus = CmmConstants.PARTITION_STATUS_VALID;

	/**
	 * Any value passed to create replaces this default, even null.
	 */
	private String nodePort = "5258";
	
	/**
	 * maxIdle, minIdle and initSize start at 0 until their setters are called.
	 */
	private int maxIdle;
	
	private int minIdle;
	
	private int initSize;
	
	private String currentNodeUrl;

	public String getCurrentNodeUrl() {
		return currentNodeUrl;
	}

	public void setCurrentNodeUrl(String currentNodeUrl) {
		this.currentNodeUrl = currentNodeUrl;
	}

	public void setInitSize(int initSize) {
		this.initSize = initSize;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeIp() {
		return nodeIp;
	}

	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}

	public int getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(int nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	public String getNodePort() {
		return nodePort;
	}

	public void setNodePort(String nodePort) {
		this.nodePort = nodePort;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public int getInitSize() {
		return initSize;
	}

	/**
	 * Hidden so that id and URL are always filled in by create.
	 */
	@SuppressWarnings("unused")
	private NodeBasicInfo() {

	}

	/**
	 * A null ip makes concat throw a NullPointerException; a null port throws there as well.
	 */
	public static NodeBasicInfo create(String ip, String port, String url) {
		
		NodeBasicInfo info = new NodeBasicInfo();
		info.setNodeIp(ip);
		info.setNodePort(port);

		// For example, ip "host1" and port "5258" give the id "host1_5258".
		info.setNodeId(ip.concat("_").concat(port));
		
		info.setCurrentNodeUrl(Util.getCurrentNodeUrlByOriginalUrl(url, ip));
		return info;
	}

	@Override
	public String toString() {
		
		return POJOUtil.pojoToString(this);
	}
}
