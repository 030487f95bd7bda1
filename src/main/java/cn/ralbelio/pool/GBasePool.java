/*
 * Pools database connections for one named data source spread over several nodes. Construction
 * loads the configuration and the driver class, proves the URL and credentials with a throwaway
 * connection, builds the node partition manager and a load balancer over it, and then registers
 * the pool in GlobalGBasePools under its data source name. A borrow first reserves a slot in the
 * shared active-connection counter. It then asks the balancer for a node and takes a connection
 * from that node's partition, moving on to other nodes when one fails with an SQL error. Calls for
 * idle top-up, cleanup of invalid and timed-out connections, and status are forwarded to the
 * partition manager.
 */
package cn.ralbelio.pool;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.exception.GBasePoolGetConnectionTimeoutExecption;
import cn.ralbelio.pool.lbs.GBasePoolLBS;
import cn.ralbelio.pool.lbs.GBasePoolLBSFacroty;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.nodePoolPartition.GBasePoolConnection;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartition;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartitonManager;
import cn.ralbelio.pool.util.ConfigManager;
import cn.ralbelio.pool.util.ErrMessage;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolLock;
import cn.ralbelio.pool.util.StringUtil;
import cn.ralbelio.pool.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * GBasePool 实现了基本的数据库连接池。
 *
 */
public final class GBasePool {
	/**
	 * log.
	 */
	private static Log log = LogFactory.getLogger(GBasePool.class.getName());

	/**
	 * gbaseLoadBalancer
	 */
	private GBasePoolLBS gbasePoolLBS;

	/**
	 * 一组连接池
	 */
	private NodePoolPartitonManager theNodePoolPartitonManaged;

	/**
	 * GBasePool配置文件的解析。
	 */
	private GBasePoolConfig gbasePoolConfig;

	/**
	 * 标识是否应该回收该池。
	 */
	private Boolean isClearResource = false;

	/**
	 * 构造函数
	 * 
	 * @param configManager
	 *            ConfigManager 配置文件解析。
	 * @param dsName
	 *            String 该池的名称。由它在GlobalGBasePools中区分。
	 * @param gbasePoolConfig
	 *            GBasePoolConfig 配置文件的解析信息。
	 * @throws Exception
	 */
	public GBasePool(ConfigManager configManager, String dsName,
			GBasePoolConfig gbasePoolConfig) throws Exception {
		// Must run first, because the driver load, the test connection and the partition manager
		// all read this.gbasePoolConfig.
		initGBasePoolConfig(configManager, dsName, gbasePoolConfig);

		// 0.加载驱动程序
		loadDriverClass();

		// 1.测试权限和URL是否有效
		Connection tmpCon = null;
		// This connection only checks the URL, user and password. It is closed at once in finally,
		// and any failure propagates out of the constructor before the pool is registered.
		try {
			tmpCon = DriverManager.getConnection(this.gbasePoolConfig.getUrl(),
					this.gbasePoolConfig.getUser(),
					this.gbasePoolConfig.getPassword());
		} finally {
			if (null != tmpCon) {
				tmpCon.close();
			}
		}

		// 2.初始化GBasePool连接池
		theNodePoolPartitonManaged = new NodePoolPartitonManager(this);

		// 3.初始化NodePoolPartitonLBalance
		gbasePoolLBS = getGBasePoolLBS();

		// 4.将GBasePool放入池中，提供用户获取
		GlobalGBasePools.addPool(this.gbasePoolConfig.getDsName(), this);
	}

	/**
	 * 实例化一个负载均衡对象。
	 * 
	 * @return GBasePoolLBS 负载均衡接口
	 * @throws Exception
	 */
	private GBasePoolLBS getGBasePoolLBS() throws Exception {
		// 1.根据配置文件信息获取对应的实现类
		Map params = new HashMap();
		// The balancer receives both the manager's FIFO queue and the manager itself, which is why
		// it can only be built after the partition manager.
		params.put(CmmConstants.LBS_INIT_ALL_NODE_BASIC_INFO_KEY,
				theNodePoolPartitonManaged.getFifoQueue());
		params.put(CmmConstants.LBS_INIT_ALL_PARTITIONS_INFO_INFO_KEY,
				theNodePoolPartitonManaged);
		// The factory chooses the balancer implementation from the LBS value in the configuration.
		return GBasePoolLBSFacroty.instanceGBasePoolLBS(
				gbasePoolConfig.getLBS(), params);
	}

	/**
	 * 获取数据库连接，超过配置的checkoutTimeout时抛出异常。
	 * 
	 * @return Connection 数据库连接。
	 * @throws SQLException
	 */
	public Connection borrowConnection() throws SQLException {

		// Both timeout checks measure from checkStartTime, so the reservation wait and the node
		// selection share one checkoutTimeout budget.
		long checkStartTime = System.currentTimeMillis();
		long currentElapsedTime = 0;
		boolean isMaxBorrowCount = false;
		if (log.isDebugEnabled()) {
			log.logDebug("gbase-pool:borrowConnection() book conn start "
					+ theNodePoolPartitonManaged
							.getPartitionsStatusForGBasePool());
		}
		do {
			// The check and the reservation are made in one hold of the active-count lock, so two
			// callers cannot both take the last free slot.
			synchronized (GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {
				isMaxBorrowCount = isMaxPreBorrowCount();
				if (!isMaxBorrowCount) {
					// Reserves one slot in the shared active counter. Every failure exit of the
					// second loop gives the slot back with MINUS_MINUS before throwing.
					Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
							CmmConstants.OPTION_TYPE_PLUS_PLUS);
				}
			}
			if (!isMaxBorrowCount) {
				break;
			} else {
				log.logDebug("gbase-pool: currentActiveConn:==================="
						+ gbasePoolConfig.getCurrentActiveConn().intValue());
				try {
					// Polls every 100 ms for a slot to free up rather than waiting on a signal.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					log.logError("GBasePool.borrowConnection:" + e.getMessage(),e);
					// The caller is cancelled: keep its interrupt and stop waiting.
					Thread.currentThread().interrupt();
					throw new SQLException(e.getMessage(), e);
				}
				if (log.isDebugEnabled()) {
					log.logDebug("gbase-pool: currentActiveConn:"
							+ gbasePoolConfig.getCurrentActiveConn()
									.intValue());
				}
			}
			// Example: with checkoutTimeout 3000, a caller that finds the pool full keeps polling
			// until more than 3000 ms have passed since checkStartTime, then fails. No slot is
			// held at that point, so nothing is released.
			if ((System.currentTimeMillis() - checkStartTime) > gbasePoolConfig
					.getCheckoutTimeout()) {
				isMaxBorrowCount = true;
				throw new SQLException(
						ErrMessage.getErrMsg("get.connection.timeout.max.count"));
			}
		} while (isMaxBorrowCount);
		if (log.isDebugEnabled()) {
			log.logDebug("gbase-pool:borrowConnection() book conn ok "
				+ theNodePoolPartitonManaged.getPartitionsStatusForGBasePool());
		}
		GBasePoolConnection loadBalanceConn = null;
		// Collects the node id and stack trace of each node that failed, so that the final error
		// can name them.
		StringBuffer exMess = new StringBuffer();
		if (log.isDebugEnabled()) {
			log.logDebug("gbase-pool:borrowConnection() borrow start "
					+ theNodePoolPartitonManaged
							.getPartitionsStatusForGBasePool());
		}
		do {
			// A blank id is the balancer's signal that no node is available; the reserved slot is
			// then released and the borrow fails.
			String loadBalanceNodeId = gbasePoolLBS.getNodeId();
			if (StringUtil.isNullOrBlank(loadBalanceNodeId)) {
				// 没有可用节点时，负载均衡返回空值。
				String errMess = CmmConstants.BLANK;
				// If no node has failed yet, the generic not-found message is used; otherwise the
				// per-node errors collected so far are reported.
				if (StringUtil.isNullOrBlank(exMess.toString())) {
					errMess = ErrMessage
							.getErrMsg("connection.get.faild")
							.replace("{0}",
									ErrMessage.getErrMsg("not.found.valid.node"));
				} else {
					errMess = exMess.toString();
				}
				log.logError("GBasePool.borrowConnection:"+errMess);
				exMess = new StringBuffer();
				Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
						CmmConstants.OPTION_TYPE_MINUS_MINUS);
				throw new SQLException(errMess);
			} else {
				NodePoolPartition currentNodePoolPartition = theNodePoolPartitonManaged
						.getNodePoolPartition(loadBalanceNodeId);

				if (null == currentNodePoolPartition) {
					// 非正常情况.
					String tmpStr = "gbase-pool: can't get the nodePoolPartition nodeId="
							+ loadBalanceNodeId;
					log.logError("GBasePool.borrowConnection:"+tmpStr);
					Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
							CmmConstants.OPTION_TYPE_MINUS_MINUS);
					throw new SQLException(tmpStr);
				}

				// The partition-level total is read under the CALCULATE_CONN_COUNT lock, which
				// keeps the sum consistent with other holders of that lock.
				int gbasePoolCurrentStatusActiveCount = 0;
				synchronized (GBasePoolLock.CALCULATE_CONN_COUNT) {
					gbasePoolCurrentStatusActiveCount = theNodePoolPartitonManaged
							.getCurrentActiveCounts();
				}

				// The partition-level count is checked as well. When it is at maxActiveConn and the
				// chosen node has no idle connection, so that taking from it would open a new one,
				// the loop sleeps and asks the balancer again, until checkoutTimeout has passed.
				if (gbasePoolCurrentStatusActiveCount >= gbasePoolConfig
						.getMaxActiveConn().intValue()
						&& currentNodePoolPartition.getCurrentIdle() <= 0) {
					// Unlike the first loop, this check tolerates a null checkoutTimeout; in that
					// case the loop keeps waiting with no limit.
					if (null != gbasePoolConfig.getCheckoutTimeout()
							&& (System.currentTimeMillis() - checkStartTime) > gbasePoolConfig
									.getCheckoutTimeout()) {
						Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
								CmmConstants.OPTION_TYPE_MINUS_MINUS);
						throw new SQLException(
								ErrMessage.getErrMsg("get.connection.timeout.max.count"));
					}
					try {
						// 防止死循环占用CPU
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
								CmmConstants.OPTION_TYPE_MINUS_MINUS);
						Thread.currentThread().interrupt();
						throw new SQLException(e.getMessage(), e);
					}
					// loadBalanceConn is still null, so the loop condition holds and the balancer
					// is asked again.
					continue;
				}
				try {
					// Example: with checkoutTimeout 3000 and 400 ms already spent reserving a
					// slot, the partition is given 2600 ms to hand out a connection.
					currentElapsedTime = System.currentTimeMillis()
							- checkStartTime;
					if (null != getGbasePoolConfig().getCheckoutTimeout()) {
						loadBalanceConn = currentNodePoolPartition
								.borrowConnection(getGbasePoolConfig()
										.getCheckoutTimeout()
										- currentElapsedTime);
					} else {
						loadBalanceConn = currentNodePoolPartition
								.borrowConnection();
					}
				} catch (GBasePoolGetConnectionTimeoutExecption e) {
					Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
							CmmConstants.OPTION_TYPE_MINUS_MINUS);
					throw e;
				} catch (SQLException e) {
					// 记录异常信息并禁用该节点，然后重试其他节点。
					exMess.append(loadBalanceNodeId)
							.append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
					exMess.append(Util.stackTraceToString(e));
					// The node is disabled in the balancer and the loop retries with the slot
					// still reserved. Once the balancer returns a blank id, the accumulated exMess
					// becomes the error.
					gbasePoolLBS.disEnableOneNode(loadBalanceNodeId);
					exMess.append("set " + loadBalanceNodeId
							+ " disabled!\r\n");
					continue;
				} catch (Exception e) {
					Util.gbasePoolActiveMinusMinusOrPlusPlus(gbasePoolConfig,
							CmmConstants.OPTION_TYPE_MINUS_MINUS);
					log.logError("GBasePool.borrowConnection:unknown exception:"+e);
					throw new SQLException(e.getMessage());
				}
			}
		} while (loadBalanceConn == null);
		if (log.isDebugEnabled()) {
			log.logDebug("gbase-pool: borrowConnection() borrow end:detail Info as="
					+ theNodePoolPartitonManaged
							.getPartitionsStatusForGBasePool());
		}
		return loadBalanceConn;
	}

	/**
	 * 获取数据库连接
	 * 
	 * @param username
	 *            String 数据库用户名
	 * @param password
	 *            String 数据库密码
	 * @return Connection 数据库连接
	 * @throws SQLException
	 */
	public Connection borrowConnection(String username, String password)
			throws SQLException {
		// Stores the credentials on the pool's shared config before delegating, so they stay in
		// place for later borrows on this pool.
		gbasePoolConfig.setUser(username);
		gbasePoolConfig.setPassword(password);
		return borrowConnection();
	}

	/**
	 * 再次检查空闲池中是否有无效连接(非TCP超时)。
	 */
	public void clearInvalidConn() {
		theNodePoolPartitonManaged.clearInvalidConn();
	}

	/**
	 * 重新计算各节点的空闲连接数
	 * <p>
	 * 再计算每个节点需要增加几个连接
	 * 
	 * @return Map 需要增加的数据库连接数
	 */
	public Map computeEachNodeAddIdle() {
		// Idle counts are recomputed from partition status first, so the add counts reflect the
		// current state.
		theNodePoolPartitonManaged.reComputeEachNodeIdleCountByNodePartitionStatus();
		
		return theNodePoolPartitonManaged.computeEachNodeAddIdle();
	}

	/**
	 * 向每个节点分区增加空闲连接。
	 * 
	 * @param neededAddeConns
	 *            Map 每个节点需要增加的连接数
	 */
	public void addIdleConnToEachPoolPartition(Map neededAddeConns) {
		theNodePoolPartitonManaged.addIdleConnToEachPoolPartition(neededAddeConns);
		
		return;
	}

	/**
	 * 清除超时连接。
	 */
	public void clearTimeOutConnection() {
		theNodePoolPartitonManaged.clearTimeOutConnection();
	}

	/**
	 * 获取连接池当前的状态。
	 * 
	 * @return Map 记录了该连接池每个分区的状态。
	 */
	public Map getGBasePoolCurrentStatus() {
		return theNodePoolPartitonManaged.getAllPartitionsCurrentStatus();
	}

	/**
	 * get GBasePool 的配置信息。
	 * 
	 * @return GBasePoolConfig 配置信息。
	 */
	public GBasePoolConfig getGbasePoolConfig() {
		return gbasePoolConfig;
	}

	/**
	 * set GBasePool 的配置信息。
	 * 
	 * @param gbasePoolConfig
	 *            GBasePoolConfig
	 */
	public void setGbasePoolConfig(GBasePoolConfig gbasePoolConfig) {
		this.gbasePoolConfig = gbasePoolConfig;
	}

	/**
	 * 初始化GBasePoolConfig.
	 * 
	 * @param configManager
	 *            ConfigManager 配置文件解析。
	 * @param dsName
	 *            String 池名
	 * @param gbasePoolConfig
	 *            GBasePoolConfig 配置信息
	 * @throws Exception
	 */
	private void initGBasePoolConfig(ConfigManager configManager,
			String dsName, GBasePoolConfig gbasePoolConfig) throws Exception {

		if (null != gbasePoolConfig) {
			this.gbasePoolConfig = gbasePoolConfig;
		} else {
			this.gbasePoolConfig = configManager.initConfig(dsName);
		}

		// A config whose dsName is null or empty takes the dsName passed to the constructor, and
		// that name is the key used for GlobalGBasePools registration.
		if (this.gbasePoolConfig.getDsName() == null
				|| "".equals(this.gbasePoolConfig.getDsName())) {
			this.gbasePoolConfig.setDsName(dsName);
		}
		ConfigManager.checkConfIsValid(this.gbasePoolConfig);
	}

	/**
	 * 当前分配的连接已经达到最大连接数? return boolean 判断结果。
	 */
	private boolean isMaxPreBorrowCount() {
		// Java monitors are reentrant, so taking this lock again inside borrowConnection's
		// synchronized block does not block.
		synchronized (GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {

			// 达到最大连接.
			if (gbasePoolConfig.getCurrentActiveConn().intValue() >= getGbasePoolConfig()
					.getMaxActiveConn().intValue()) {
				return true;
			}
		}
		return false;
	}

	private void loadDriverClass() throws ClassNotFoundException {

		// Loading the driver class lets it register with DriverManager before the constructor
		// opens its test connection.
		Class.forName(getGbasePoolConfig().getDriverName());

	}

	/**
	 * 刷新节点分区的配置参数。
	 */
	public void flashNodePartitionParams() {
		theNodePoolPartitonManaged.initNodeParams();
	}

	/**
	 * 去掉该连接池，并回收资源。
	 */
	public void releasePoolResource() {

		// Errors from the manager's release are swallowed so the references below are always
		// cleared; the pool cannot serve borrows afterwards.
		try {
			theNodePoolPartitonManaged.releasePoolResource();
		} catch (Exception e) {
			// 释放失败时忽略，继续清理引用
		}
		theNodePoolPartitonManaged = null;

		gbasePoolConfig = null;
		gbasePoolLBS = null;
	}

	/**
	 * The flag is only stored and returned here; this class does not act on it.
	 */
	public Boolean getIsClearResource() {
		return isClearResource;
	}

	public void setIsClearResource(Boolean isClearResource) {
		this.isClearResource = isClearResource;
	}

}
