package cn.ralbelio.pool;

import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * GBasePool的GlobalGBasePools连接池的存放。
 * 
 */
public class GlobalGBasePools {

	/**
	 * 连接池
	 */
	private static Map allPools = new Hashtable();

	/**
	 * 在连接池池中增加一条连接池信息。
	 * 
	 * @param dsName
	 *            String 连接池名称。
	 * @param gbasePool
	 *            GBasePool 需要插入的连接池信息。
	 */
	public static void addPool(String dsName, GBasePool gbasePool) {
		// Registering a name that is already present replaces the earlier pool.
		synchronized (allPools) {
			allPools.put(dsName, gbasePool);
		}
	}

	/**
	 * 获取某一个连接池。
	 * 
	 * @param dbName
	 *            String 连接池名称。
	 * @return GBasePool 某一个连接池。
	 */
	public static GBasePool getPool(String dbName) {
		// Returns null for a name that is not registered.
		return (GBasePool) allPools.get(dbName);
	}
}
