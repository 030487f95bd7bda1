/*
 * One-shot daemon task that runs the pool's clearTimeOutConnection, with debug lines before and
 * after. It sets no running flag, so the manager starts a new instance each time the period
 * elapses, even if an earlier one is still running.
 */
package cn.ralbelio.pool.managed;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;

/**
 * @Description: 清除超时连接线程
 */
public class GBasePoolTimeOutConnectionThread extends Thread {
	private static Log log = LogFactory.getLogger(GBasePoolTimeOutConnectionThread.class.getName());
	private GBasePool father_GBasePool;
	public GBasePoolTimeOutConnectionThread(GBasePool father_GBasePool) {
		this.father_GBasePool = father_GBasePool;
	}
	
    public void run() {
    	
        log.logDebug("gbasePool: clear TimeOutConn start");
        father_GBasePool.clearTimeOutConnection();
        log.logDebug("gbasePool: clear TimeOutConn end");
    }
}
