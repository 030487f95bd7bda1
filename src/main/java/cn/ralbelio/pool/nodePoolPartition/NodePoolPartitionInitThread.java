/*
 * Background thread started by NodePoolPartition's constructor. It opens initSize connections to
 * the partition's node, adds each to the shared idle list and raises the partition's idle counter.
 * Vector.add locks the list itself, so no busy-list lock is taken.
 */
package cn.ralbelio.pool.nodePoolPartition;

import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.GBasePoolConfig;

import java.sql.SQLException;
import java.util.List;

/**
* 节点池中服务器分区内池初始化
 */
class NodePoolPartitionInitThread extends Thread {
	private static Log log = LogFactory.getLogger(NodePoolPartitionInitThread.class.getName());
	private NodePoolPartition  nodePoolPartition;
	private GBasePoolConfig fatherPoolConfig; // 用户设定的配置信息
	private NodeBasicInfo nodeBasicinfo;
	private List idleConnPool;

	
	public NodePoolPartitionInitThread(NodePoolPartition nodePoolPartition,
			GBasePoolConfig fatherPoolConfig,NodeBasicInfo nodeBasicinfo,
			List idleConnPool) {
		this.fatherPoolConfig = fatherPoolConfig;
		this.nodeBasicinfo = nodeBasicinfo;
		this.idleConnPool = idleConnPool;
		this.nodePoolPartition = nodePoolPartition;
	}
	
	@Override
	public void run() {
		String nodeIp = nodeBasicinfo.getCurrentNodeUrl();
		String user = fatherPoolConfig.getUser();
		String password = fatherPoolConfig.getPassword();
		CachedConnection cachedConn=null;
		// Each failed open is logged and skipped, so the list may end with fewer than initSize
		// entries; initSize zero or less opens none.
		int maxIdleInit = nodeBasicinfo.getInitSize();
		for (int i=0; i<maxIdleInit; i++) {
			try{
				cachedConn = new CachedConnection(nodeIp, user, password, null);
				idleConnPool.add(new GBasePoolConnection(
						cachedConn,nodePoolPartition,fatherPoolConfig));
				
				// Counted only after the add succeeded, keeping currentIdle equal to the list
				// entries.
				nodePoolPartition.currentIdleCountPlusPlus();				
		    } catch (SQLException e) {
				log.logError(
				"NodePoolPartitionInitThread.run: nodeIp="+nodeBasicinfo.getNodeIp()+" err:"+e.getMessage(),e);
		    }
			
		}
		
		if(log.isDebugEnabled())
			log.logDebug("gbase-pool: partition=".concat(nodeBasicinfo.getNodeIp())
				.concat(" port= ").concat(nodeBasicinfo.getNodePort())
				.concat(" idleConnPoolSize=").concat(String.valueOf(idleConnPool.size())));
    	} 
}
