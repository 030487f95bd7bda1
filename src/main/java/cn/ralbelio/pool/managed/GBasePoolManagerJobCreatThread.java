/*
 * Runs the pool's maintenance schedule. A loop wakes about every 200 ms, measures how long each
 * task has waited since its last launch, and starts a daemon thread once the configured period is
 * reached. The tasks are invalid-connection cleanup, idle top-up and timeout cleanup. The first
 * two are skipped while their GBasePoolLock running flag is set, and the loop ends once the pool
 * reports its resources cleared.
 */
package cn.ralbelio.pool.managed;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolLock;

/**
 * @Description: 连接池后台管理线程，按配置的间隔启动各维护线程
 */

public class GBasePoolManagerJobCreatThread extends Thread  {
	private GBasePool gbasePool;
	private static final int SLEEP_TIME = 200;
	private boolean stopManager = false;
	
	public GBasePoolManagerJobCreatThread(GBasePool gbasePool) {
		this.gbasePool = gbasePool;
	}
	
	public void run() {
		// Settings are read once, so config changes made after start do not affect this loop.
		GBasePoolConfig gbasePoolConfig = gbasePool.getGbasePoolConfig();
		boolean isUseClearTimeOut = gbasePoolConfig.getEnableClearTimeOutConnection();
		long clearTimeOutPeriod = gbasePoolConfig.getClearTimeOutConnPeriod();
		boolean isUseBalancing = gbasePoolConfig.getTestWhileIdle();
		long idleConnectionTestPeriod = gbasePoolConfig.getIdleConnectionTestPeriod();
		long blanceIdleConnPeriod = gbasePoolConfig.getBlanceIdleConnPeriod();
		
	    long testSleep = 0;
	    long idleTimeSleep = 0;
	    long freshTimeSleep = 0;
	    long testBgnTime = 0;
	    long freshBgnTime = 0;
	    long timeOutBgnTime = 0;
	    long currTime = 0; 
		while(!stopManager ) {
			// Time is read before the sleep, and the first pass replaces each zero start time with
			// it; with a 1000 ms period from T, the pass reading T+1000 (the sixth) starts the
			// thread after its sleep.
			currTime = System.currentTimeMillis();
			if((testBgnTime == 0)) {
				testBgnTime = currTime;
			}
			if((freshBgnTime == 0)) {
				freshBgnTime = currTime;
			}
			if((timeOutBgnTime == 0)) {
				timeOutBgnTime = currTime;
			}
			
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
			}
			
			//清除无效连接，行为间隔一定时间后才执行
			if(isUseBalancing) {
				testSleep = currTime - testBgnTime;
				if(idleConnectionTestPeriod <= testSleep) { //超过
					if(!GBasePoolLock.isRunningClearIvalidIdleThread) {//线程是否存在，存在不在启动
						GBasePoolClearInvalidConnectionThread clearInvalidConn= new GBasePoolClearInvalidConnectionThread(gbasePool);
						clearInvalidConn.setDaemon(true);
						clearInvalidConn.start();
						// Reset only when a thread was actually started, so an overdue task
						// launches on the first pass after the flag clears.
						testBgnTime = currTime;
					}
				}
				
			}
			
			//是否启动 后台线程刷新连接池，行为间隔一定时间后才执行
			freshTimeSleep = currTime - freshBgnTime;
			if(blanceIdleConnPeriod <= freshTimeSleep) { //超过
				if(!GBasePoolLock.isRunningAddIdleThread) {//线程是否存在，存在不在启动
					GBasePoolIdleConnectionThead idleConn = new GBasePoolIdleConnectionThead(gbasePool);
					idleConn.setDaemon(true);
					idleConn.start();
					freshBgnTime = currTime;
				}
			}
			
			//清除超时连接，行为间隔一定时间后才执行
			if(isUseClearTimeOut) {
				idleTimeSleep = currTime - timeOutBgnTime;
				if(clearTimeOutPeriod <= idleTimeSleep) {
					GBasePoolTimeOutConnectionThread timeOutConn = new GBasePoolTimeOutConnectionThread(gbasePool);
					timeOutConn.setDaemon(true);
					timeOutConn.start();
					timeOutBgnTime = currTime;
				}
			}
			
			if (gbasePool.getIsClearResource()){//关闭时，同时关闭此线程
				this.stopManager();
			}
		}
		
    }
	
	

	
	/**
	 * 设置线程状态为停止
	 */
    public  void stopManager(){
    	stopManager = true;
    }
}
