/*
 * Manages the connection pool of one node partition: an idle list, a busy list and counters for
 * each. borrowConnection takes the head of the idle list or opens a new physical connection,
 * resets its state and files it as busy. returnConnection moves it back to the idle list or closes
 * it. The constructor starts a daemon thread that fills the idle list, so the pool can be empty
 * right after construction. clearTimeOutConn, clearInvalidIdleConn, addIdleConn and
 * closeAllConnection are maintenance calls made from outside; each changes the lists inside the
 * lock order described on the class.
 */
package cn.ralbelio.pool.nodePoolPartition;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.exception.GBasePoolGetConnectionTimeoutExecption;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.nodeStatus.NodePoolPartitionStatus;
import cn.ralbelio.pool.util.ErrMessage;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * 每个集群的连接池资源表示NodePoolPartition,尽量做到细粒度同步
 * 尽量做IO操作时不加锁而利用空闲连接池 忙碌连接池在同一个锁对象上锁以使问题简单
 */
public class NodePoolPartition {
	/**
	 * Every block that touches both pools locks idleConnPool first, then busyConnPool, and this
	 * object's monitor (the counters) last; keep that order everywhere so two threads cannot
	 * deadlock.
	 */
	private static Log log = LogFactory.getLogger(NodePoolPartition.class
			.getName());

	/**
	 * Both counters change only through the synchronized helpers below. currentIdle follows
	 * entries added to or removed from the idle list. currentbusy is raised once for each
	 * successful borrow.
	 */
	private int currentIdle; // 当前空闲的连接
	private int currentbusy; // 当前忙碌的连接
	/**
	 * Shared configuration: user, password, driver name, test flags, limits and the pool-wide
	 * active count.
	 */
	private GBasePoolConfig fatherPoolConfig;
	
	NodeBasicInfo nodeBasicinfo;    // 分区信息基本类
	/**
	 * Both lists are Vectors, created in initNodePoolPartiton. A Vector's own methods lock the
	 * same monitor that the synchronized blocks here use. The init thread shares idleConnPool.
	 */
	private List  idleConnPool; // 空闲连接池
	private List  busyConnPool; // 忙碌连接池

	public NodePoolPartition(NodeBasicInfo nodeBasicInfo,
			GBasePoolConfig fatherPoolConfig) {
		this.nodeBasicinfo = nodeBasicInfo;
		this.fatherPoolConfig = fatherPoolConfig;
		initNodePoolPartiton();
	}

	/**
	 * Loops until it holds a connection: either an idle one that passes the optional test, or a
	 * newly opened one. An idle connection that fails the test is closed and dropped, and the loop
	 * tries again.
	 */
	public GBasePoolConnection borrowConnection(long hintedTimeout)
			throws GBasePoolGetConnectionTimeoutExecption, SQLException {
		long tmpTimeout = hintedTimeout;
		GBasePoolConnection ParentPoolConnection=null;
		boolean isValid = true;
		do {
			// 检查是否超时
			if ((tmpTimeout != Long.MIN_VALUE) && tmpTimeout <= 0) {
				throw new GBasePoolGetConnectionTimeoutExecption(
						ErrMessage.getErrMsg("get.connection.timeout"),
						CmmConstants.ERR_CONNECTION_TIMEOUT_MSGID);

			}

			// The head of the idle list is taken and the idle count is lowered under both locks,
			// so two borrowers never get the same connection. Its CachedConnection is lent in a
			// new handle, so the handle given back earlier stays closed.
			synchronized (idleConnPool) {
				synchronized (busyConnPool) {
					if (idleConnPool.size() > 0) {
						currentIdleCountMinusMinus();
						ParentPoolConnection = new GBasePoolConnection(
								((GBasePoolConnection) idleConnPool.get(0)).cachedConnection,
								this, fatherPoolConfig);
						idleConnPool.remove(0);
					} else {
						ParentPoolConnection = null;
					}
				}

			}

			if (ParentPoolConnection != null) {
				try {
					// Without testOnBorrow, isValid keeps its value and the test is skipped.
					if (fatherPoolConfig.getTestOnBorrow())
						isValid = testConnection(ParentPoolConnection);
					}catch(Throwable e2){
						if(isValid){
						
							if (ParentPoolConnection != null) {
								if(ParentPoolConnection.cachedConnection.getPhyConnection().getAutoCommit() != ParentPoolConnection.cachedConnection.getAutoCommit()){
									ParentPoolConnection.cachedConnection.getPhyConnection()
									.setAutoCommit(ParentPoolConnection.cachedConnection.getAutoCommit());
							}
							if (fatherPoolConfig.getResetTransactionIsolationFlag()
									&& ParentPoolConnection.cachedConnection.getPhyConnection()
											.getTransactionIsolation() != ParentPoolConnection.cachedConnection
											.getTransactionIsoLation()) {
								ParentPoolConnection.cachedConnection.getPhyConnection()
										.setTransactionIsolation(
												ParentPoolConnection.cachedConnection
														.getTransactionIsoLation());
							}
							
							ParentPoolConnection.cachedConnection.busyPhyConnection();

							// 放到busyPool中
							synchronized (idleConnPool) {
								synchronized (busyConnPool) {
									busyConnPool.add(ParentPoolConnection);
								}
							}
						}
						
					}else{
						if(ParentPoolConnection !=null){
							ParentPoolConnection.cachedConnection.ClosePhyConnection();
						}
						ParentPoolConnection = null;
					}
					throw e2;	
				}
	
			
				// Sets the physical connection's autocommit, and its isolation when the reset flag
				// is on, back to the values the CachedConnection holds. This undoes changes made
				// directly on the physical connection.
				if(isValid){
					if (ParentPoolConnection != null) {
						if(ParentPoolConnection.cachedConnection.getPhyConnection().getAutoCommit() != ParentPoolConnection.cachedConnection.getAutoCommit()){
							ParentPoolConnection.cachedConnection.getPhyConnection()
							.setAutoCommit(ParentPoolConnection.cachedConnection.getAutoCommit());
						}
						if (fatherPoolConfig.getResetTransactionIsolationFlag()
								&& ParentPoolConnection.cachedConnection.getPhyConnection()
										.getTransactionIsolation() != ParentPoolConnection.cachedConnection
										.getTransactionIsoLation()) {
							ParentPoolConnection.cachedConnection.getPhyConnection()
									.setTransactionIsolation(
											ParentPoolConnection.cachedConnection
													.getTransactionIsoLation());
						}
						
						// The connection is marked busy before it enters the busy list that
						// clearTimeOutConn scans.
						ParentPoolConnection.cachedConnection.busyPhyConnection();
						// 放到busyPool中
						synchronized (idleConnPool) {
							synchronized (busyConnPool) {
								busyConnPool.add(ParentPoolConnection);
							}
						}
						
					}
				}else{
						// The idle count was already lowered when this connection was taken, so
						// closing it needs no counter change. The loop then tries the next idle
						// connection or opens a new one.
						if(ParentPoolConnection != null){
							ParentPoolConnection.cachedConnection.ClosePhyConnection();
						}
					ParentPoolConnection = null;
				}
			} else {
			
				String nodeIp = nodeBasicinfo.getCurrentNodeUrl();
				Properties properties = new Properties();
				// connectTimeout is set only for the GBase driver and only for a positive hint.
				// For example, a hint of 3000 gives connectTimeout "3000"; Long.MIN_VALUE passes
				// empty Properties. A failed connect throws SQLException out of the method.
				if(CmmConstants.GBASE_JDBC_DRIVER_NAME.equals(fatherPoolConfig.getDriverName()) && hintedTimeout >0)
						properties.setProperty("connectTimeout", String.valueOf(hintedTimeout));
				
				CachedConnection phyConnection = new CachedConnection(nodeIp,
						fatherPoolConfig.getUser(),
						fatherPoolConfig.getPassword(), properties);
				// A new connection goes straight to the busy list, so the idle counter is left
				// alone.
				ParentPoolConnection = new GBasePoolConnection(
						phyConnection,this,fatherPoolConfig);
				ParentPoolConnection.cachedConnection.busyPhyConnection();
				
				synchronized (idleConnPool){
					synchronized (busyConnPool){
						busyConnPool.add(ParentPoolConnection);
				    }
				}

			}

			if (ParentPoolConnection != null) { // 如果连接池或者创建连接不是null，则结束
				break;
			}
			
		} while (true);
	
		// Raised once per borrow, after the loop, under this object's monitor and outside the list
		// locks.
		currentBusyCountPlusPlus();
		if(log.isDebugEnabled())
			log.logDebug("gbase-pool: getCurrentActiveConn="+fatherPoolConfig.getCurrentActiveConn()+" nodeId="+nodeBasicinfo.getNodeId() + " currentBusy:=" + currentbusy+ " currentIdle:=" +currentIdle);
		// The handle lent is always a new, open one.
		ParentPoolConnection.logicallyClosed=false;
		return  ParentPoolConnection;
		

	}

	/**
	 * Runs a count query on gbase.user and reads its first column. Any SQLException gives false
	 * and a warning, including an empty result, where getInt fails after next() returns false. The
	 * result set is closed before the statement, and close errors are ignored.
	 */
	private boolean testConnection(GBasePoolConnection pooledConn) {

		Statement stmt = null;
		ResultSet resultset = null;
		boolean isValid=true;

		try {
	
			stmt =pooledConn.cachedConnection.getPhyConnection().createStatement();
			resultset = stmt.executeQuery("select count(*) from gbase.user");
			resultset.next();
			resultset.getInt(1);
			

		} catch (SQLException e) {
			isValid=false;
			log.logWarn("gbase-pool: testOnBorrow faild: + ", e);
		}finally{
			if (resultset != null) {
				try {
					resultset.close();
				} catch (SQLException sqle) {
				}
			}
	
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
		}
		
		return isValid ;
	}

	/**
	 * No time limit, and no connectTimeout property for new connections.
	 */
	public GBasePoolConnection borrowConnection() throws SQLException {
		return borrowConnection(Long.MIN_VALUE);
	}

	public int getMaxIdle() {
		return nodeBasicinfo.getMaxIdle();
	}

	public int getInitSize() {
		return nodeBasicinfo.getInitSize();
	}

	public int getMinIdle() {
		return nodeBasicinfo.getMinIdle();
	}

	public int getCurrentIdle() {
		return currentIdle;
	}

	public int getCurrentBusy() {
		return currentbusy;
	}

	public String getNodeIp() {
		return nodeBasicinfo.getNodeIp();
	}

	public String getNodeId() {
		return nodeBasicinfo.getNodeId();
	}

	public int getPartitionStatus() {
		return nodeBasicinfo.getNodeStatus();
	}

	public long getMaxBusyTime() {
		return fatherPoolConfig.getMaxBusyTime();
	}

	/**
	 * Keeps the connection only while currentIdle is below maxIdle and the pool-wide active count
	 * is at most maxActive. For example, maxIdle 5 with currentIdle 5 closes it instead. The
	 * single & evaluates both sides. Exceptions are logged and swallowed, so the result is always
	 * true. The busy counter is lowered on every non-null path.
	 */
	public boolean returnConnection(GBasePoolConnection conn)
			throws SQLException {
		boolean result = true;
		if (conn == null) {
			return result;
		}

		// 放回到idleCoonPool里面
		if (currentIdle < nodeBasicinfo.getMaxIdle()
				& fatherPoolConfig.getCurrentActiveConn().intValue() <=  fatherPoolConfig.getMaxActiveConn()
						.intValue()) {
			try {
		
				boolean isValid = true;
				if (fatherPoolConfig.getTestOnReturn()) {
					isValid = testConnection(conn);
				}

				if (isValid) {
					synchronized (idleConnPool) {
						synchronized (busyConnPool) {
							busyConnPool.remove(conn);
							idleConnPool.add(conn);
						}
					}

					// Counter after the list locks, as the lock order requires.
					currentIdleCountPlusPlus();
				
				} else {

					synchronized (idleConnPool) {
						synchronized (busyConnPool) {
							busyConnPool.remove(conn);
						}
					}

					conn.cachedConnection.ClosePhyConnection();

				}

			} catch (Exception e2) {
				log.logError(
						"NodePoolPartition.returnConnection:"+nodeBasicinfo.toString(), e2);
			}
		} else {
		
			synchronized (idleConnPool) {
				synchronized (busyConnPool) {
					busyConnPool.remove(conn);
				}
			}
			conn.cachedConnection.ClosePhyConnection();
		}
		currentBusyCountMinusMinus();


		return result;

		
	}
	
	public void dropAllIdleConnection()
	{
	
	}

	private void initNodePoolPartiton() {
		
		idleConnPool = new Vector();
		busyConnPool = new Vector();

		// 在后台线程中创建初始的空闲连接
		NodePoolPartitionInitThread poolPartitionInitThread = new NodePoolPartitionInitThread(
				this, fatherPoolConfig, nodeBasicinfo, idleConnPool);

		// As a daemon thread it does not keep the JVM alive. The constructor returns before the
		// initial connections exist, so early borrowers open their own.
		poolPartitionInitThread.setDaemon(true);
		poolPartitionInitThread.start();
	}
	
	/**
	 * These helpers lock this object, which is taken after the list locks.
	 */
	private synchronized void currentBusyCountPlusPlus() {
		currentbusy++;
	}

	private synchronized void currentBusyCountMinusMinus() {
		currentbusy--;
	}
	private synchronized void currentIdleCountMinusMinus() {
		currentIdle--;
	}

	/**
	 * Package-private so NodePoolPartitionInitThread can count the connections it adds.
	 */
	synchronized void currentIdleCountPlusPlus() {
		currentIdle++;
	}
	
	/**
	 * Opens addNumber connections while holding both list locks, so borrows and returns on this
	 * partition wait during the network connects. A failed open is logged and skipped, so fewer
	 * may be added; zero or less adds none.
	 */
	public void addIdleConn(int addNumber)
	{
		String nodeIp = nodeBasicinfo.getCurrentNodeUrl();
		String user = fatherPoolConfig.getUser();
		String password = fatherPoolConfig.getPassword();
	
		CachedConnection cachedConn = null;
		synchronized(idleConnPool){
			synchronized (busyConnPool){
				for (int i=0; i<addNumber; i++) {
					try{
						cachedConn = new CachedConnection(nodeIp, user, password, null);
						idleConnPool.add(new GBasePoolConnection(
								cachedConn,this,fatherPoolConfig));
						
						currentIdleCountPlusPlus();
				    } catch (SQLException e) {
				    	log.logError(
							"NodePoolPartition.addIdleConn: addIdleThread Err: nodeIp="
									+ nodeBasicinfo.getNodeIp() +" err:"+e.getMessage(), e);
				    }
				}
			}
		}
		
	}

	/*
	 * 在做服务切换时，如果当前的nodePoolPartition的服务失败了，则需要将当前空闲的连接全部释放掉
	 */
	public int clearInvalidIdleConn(NodePoolPartitionStatus nodePartitionstatus)
			throws Exception {
		// Clears idle connections when the partition is already marked invalid, or when the status
		// checker says it is not alive. The alive check is skipped for an invalid partition. Busy
		// connections are never touched.
		int deleteCount = 0;
		boolean doClearInvalidIdleConn=false;
		
		if(getPartitionStatus() == CmmConstants.PARTITION_STATUS_INVALID){
			doClearInvalidIdleConn = true;
		}else{  // 有效的服务器分区，
			if(!nodePartitionstatus.isNodePoolPartitionAlive(this))
				doClearInvalidIdleConn = true;
		}
		
		if (doClearInvalidIdleConn  && idleConnPool.size()>0) {
			deleteCount = doclearInvalidIdleConn();
		} 
		
		// Example: a valid partition found dead is cleared and marked invalid. On later calls it
		// is cleared again and becomes valid once isNodePoolPartitionREAlive reports true.
		if(getPartitionStatus() == CmmConstants.PARTITION_STATUS_INVALID){
			if(nodePartitionstatus.isNodePoolPartitionREAlive(this))
				nodeBasicinfo.setNodeStatus(CmmConstants.PARTITION_STATUS_VALID);
		}else{
			if (doClearInvalidIdleConn)
				nodeBasicinfo.setNodeStatus(CmmConstants.PARTITION_STATUS_INVALID);
		}
		
		
		return deleteCount;
	}
	
	/**
	 * Counts every slot present when the locks were taken, including null ones, and lowers
	 * currentIdle for each. Close errors are ignored.
	 */
	private int doclearInvalidIdleConn(){
		int deleteCount = 0;

		synchronized (idleConnPool) {
			synchronized (busyConnPool) {
				Object connObject = null;
				GBasePoolConnection pooledConnection = null;
				int size = idleConnPool.size();
				for (int i = 0; i < size; i++) {
					connObject = idleConnPool.get(i);
					if (connObject != null) {
						pooledConnection = (GBasePoolConnection) connObject;

						try {
							pooledConnection.cachedConnection
									.ClosePhyConnection();
						} catch (SQLException e) {
						}
					}
					idleConnPool.set(i, null);
					currentIdleCountMinusMinus();
					connObject = null;
					deleteCount++;
				}
				idleConnPool.clear();
			}
		}

		return deleteCount;
	}
	
	/**
	 * The idle scan runs without the list locks and locks only around each removal. Example:
	 * maxIdleTime 60000 with an idle time of 65000 gives -5000, so the connection is removed and
	 * closed.
	 */
	public void clearTimeOutConn() {

		boolean isClearBusyTimeOutConn = fatherPoolConfig
				.getDoClearBusyTimeoutConn();
		GBasePoolConnection pooledConnection;

		long aMaxIdleTime = fatherPoolConfig.getMaxIdleTime();
		long remainTime = 0;
		Object connObject = null;
		for (int i = 0; i < idleConnPool.size(); i++) {
			connObject = idleConnPool.get(i);
			if (connObject != null) {
				pooledConnection = (GBasePoolConnection) connObject;

				remainTime = aMaxIdleTime
						- pooledConnection.cachedConnection.getIdelTime();
				if (remainTime <= 0) { // 已经超时了

					synchronized (idleConnPool) {
						synchronized (busyConnPool) {

							if (idleConnPool.remove(connObject)) {// 确保没有其他线程删除了该链接
								currentIdleCountMinusMinus();
								// The index steps back only after a successful remove, so the
								// element that shifted into slot i is not skipped. Only a
								// connection removed here is closed: one a borrower took since the
								// scan read it is left to the borrower.
								i--;
								try {
									pooledConnection.cachedConnection.ClosePhyConnection();
									// Reached only if the close did not throw.
									pooledConnection.cachedConnection = null; // 切断该连接与实物池连接的关联
								} catch (SQLException sqle) {}
							}
						}
					}

				}
			}
			
		}// 空闲连接遍历结束

		// 下面判断是否需要处理超时的忙碌的连接

		if (isClearBusyTimeOutConn) {
		
			// Runs only when the config enables it. A removed connection is flagged
			// logicallyClosed and closedByBusyTimeOut, and the pool-wide active count is lowered.
			// The borrower still holds the handle but finds it closed.
			long aMaxBusyTime = fatherPoolConfig.getMaxBusyTime();
			for (int i = 0; i < busyConnPool.size(); i++) {
				connObject = busyConnPool.get(i);
				if (connObject != null) {
					pooledConnection = (GBasePoolConnection) connObject;
					remainTime = aMaxBusyTime
							- pooledConnection.cachedConnection.getBusyTime();

					if (remainTime <= 0) { // 已经超时了,此处未对是否关闭该连接致死的SQL语句进行处理

						
						synchronized (idleConnPool) {
							synchronized (busyConnPool) {

								// As with idle connections, only one still in the busy list is taken
								// back; one returned since the scan read it is left alone.
								if (busyConnPool.remove(connObject)) {
									currentBusyCountMinusMinus();
									pooledConnection.logicallyClosed = true;
									Util.gbasePoolActiveMinusMinusOrPlusPlus(fatherPoolConfig, CmmConstants.OPTION_TYPE_MINUS_MINUS);
									pooledConnection.closedByBusyTimeOut=true;

									i--;
									try {
										pooledConnection.cachedConnection.ClosePhyConnection();
									} catch (SQLException sqle) {}
								}
							}
						}

					}

				}
			}//busyPool连接遍历结束
		}// 处理是否关闭服务端线程结束
		
	}

	/**
	 * Under both locks, closes the physical connection behind every idle and busy entry, lowers
	 * each counter once per slot and empties both lists. Close errors are ignored.
	 */
	public void closeAllConnection() {

		Object connObject = null;
		GBasePoolConnection pooledConnection;
		int size;
		synchronized (idleConnPool) {
			synchronized (busyConnPool) {

				size = idleConnPool.size();
				for (int i = 0; i < size; i++) {
					connObject = idleConnPool.get(i);
					if (connObject != null) {
						pooledConnection = (GBasePoolConnection) connObject;

						try {
							pooledConnection.cachedConnection
									.ClosePhyConnection();
						} catch (SQLException e) {
						}
					}
					idleConnPool.set(i, null);
					currentIdleCountMinusMinus();
					connObject = null;
				}

				idleConnPool.clear();

				// 关闭忙碌池所有连接 释放所有物理连接 保留所有借出连接
				// 但是借连接的对象在调用连接对象的方法如prepareStatement时显示已关闭
				size = busyConnPool.size();
				for (int i = 0; i < size; i++) {
					connObject = busyConnPool.get(i);
					if (connObject != null) {
						pooledConnection = (GBasePoolConnection) connObject;

						try {
							pooledConnection.cachedConnection
									.ClosePhyConnection();
						} catch (SQLException e) {
						}
					}
					busyConnPool.set(i, null);
					currentBusyCountMinusMinus();
					connObject = null;
				}
				busyConnPool.clear();

			}
		}

	}
	
}
