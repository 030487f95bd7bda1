/*
 * Static fields shared across the pool: two objects used as synchronization monitors and two
 * boolean flags.
 */
package cn.ralbelio.pool.util;

public class GBasePoolLock {
	public static String OPTION_GBASE_POOL_ACTIVE_COUNT = "";//修改当前活动连接数时用的同步锁
	public static String CALCULATE_CONN_COUNT = ""; //计算连接数时用的同步锁
	public static boolean isRunningAddIdleThread = false;//是否有线程正在增加空闲连接
	public static boolean isRunningClearIvalidIdleThread = false;//是否有线程正在清理无效空闲连接
}
