/*
 * Background task that tops up idle connections across the pool's partitions in two steps: first
 * it works out how many each one can take, then it adds them.
 */
package cn.ralbelio.pool.managed;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.GBasePoolLock;

import java.util.Map;

/**
 * @Description: 添加空闲连接线程
 */
public class GBasePoolIdleConnectionThead extends Thread {
	private static Log log = LogFactory.getLogger(GBasePoolIdleConnectionThead.class.getName());
	GBasePool father_GBasePool;
	
	public GBasePoolIdleConnectionThead(GBasePool father_GBasePool) {
		// Set before start, so the manager's next check already sees a run in progress.
		GBasePoolLock.isRunningAddIdleThread = true;
		this.father_GBasePool = father_GBasePool;
    }
    public void run() {
    	String threadName = Thread.currentThread().getName();
    	log.logInfo("gbase-pool:GBasePoolIdleConnectionThead: start ThreadName= " + threadName);
    	// The per-partition counts are computed while holding the OPTION_GBASE_POOL_ACTIVE_COUNT
    	// monitor, and the connections are added after it is released, so only the calculation is
    	// serialized with other holders of that lock.
    	Map eachDBName_nodeCanAdd = null;
    	synchronized(GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {
			eachDBName_nodeCanAdd = father_GBasePool.computeEachNodeAddIdle();
    	}
    	
		father_GBasePool.addIdleConnToEachPoolPartition(eachDBName_nodeCanAdd);
		GBasePoolLock.isRunningAddIdleThread = false;
    	log.logInfo("gbase-pool:GBasePoolIdleConnectionThead: end ThreadName= " + threadName);  	
    }
}
