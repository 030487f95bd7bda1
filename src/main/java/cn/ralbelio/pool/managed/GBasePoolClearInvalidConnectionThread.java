/*
 * One-shot background task that asks the pool to drop invalid connections. The static
 * GBasePoolLock.isRunningClearIvalidIdleThread flag is set in the constructor, before start, and
 * cleared after clearInvalidConn returns. Because of this, the manager thread never launches a
 * second one while this one runs.
 */
package cn.ralbelio.pool.managed;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.GBasePoolLock;

public class GBasePoolClearInvalidConnectionThread extends Thread {
	private static Log log = LogFactory.getLogger(GBasePoolClearInvalidConnectionThread.class.getName());
	GBasePool father_GBasePool;
	public GBasePoolClearInvalidConnectionThread(GBasePool father_GBasePool) {	
		this.father_GBasePool = father_GBasePool;
		GBasePoolLock.isRunningClearIvalidIdleThread = true;
	}
	public void run() {
		String threadName = Thread.currentThread().getName();
		log.logInfo("gbase-pool:GBasePoolClearInvalidConnectionThread: start ThreadName= " + threadName);
		father_GBasePool.clearInvalidConn();
		GBasePoolLock.isRunningClearIvalidIdleThread = false;
		log.logInfo("gbase-pool:GBasePoolClearInvalidConnectionThread: end ThreadName= " + threadName);
	}
}
