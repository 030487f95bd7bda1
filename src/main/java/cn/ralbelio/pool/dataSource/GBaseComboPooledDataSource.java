package cn.ralbelio.pool.dataSource;

import cn.ralbelio.pool.GBasePool;
import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.ErrMessage;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.Properties2GBasePoolConfig;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * <p>
 * ComboPooledDataSource连接池实现
 * </p>
 */
public class GBaseComboPooledDataSource implements DataSource {

	/**
	 * <p>
	 * 日志记录器
	 * </p>
	 */
	private static Log log = LogFactory.getLogger(GBaseComboPooledDataSource.class.getName());

	/**
	 * <p>
	 * 数据源名称
	 * </p>
	 */
	private String dsName;

	/**
	 * <p>
	 * 配置文件路径
	 * </p>
	 */
	private String configFilePath;

	/**
	 * <p>
	 * 连接池
	 * </p>
	 * Volatile, so a thread that finds it set without taking poolInitLock sees the pool whole.
	 */
	private volatile GBasePool pool;

	/**
	 * <p>
	 * GBaseDataSourceHelper
	 * </p>
	 */
	private GBaseDataSourceHelper dataSourceHelper;

	/**
	 * <p>
	 * GBasePoolConfig
	 * </p>
	 */
	private GBasePoolConfig gbasePoolConfig;

	/**
	 * <p>
	 * 连接池初始化的锁
	 * </p>
	 */
	private Object poolInitLock = new Object();

	public GBasePoolConfig getGbasePoolConfig() {
		return gbasePoolConfig;
	}

	public void setGbasePoolConfig(GBasePoolConfig gbasePoolConfig) {
		this.gbasePoolConfig = gbasePoolConfig;
	}

	public GBasePool getPool() {
		return this.pool;
	}

	/**
	 * <p>
	 * 日志输出
	 * </p>
	 */
	protected PrintWriter logWriter = null;

	/**
	 * The pool is not built here; it is created lazily on the first getConnection, so setters on
	 * this instance take effect only if called before that.
	 */
	public GBaseComboPooledDataSource() throws Exception {
		this.gbasePoolConfig = new GBasePoolConfig();
	}

	/**
	 * A null config is rejected at once; the pool is still built lazily on the first
	 * getConnection.
	 */
	public GBaseComboPooledDataSource(GBasePoolConfig gbasePoolConfig) throws Exception {
		if (gbasePoolConfig == null)
			throw new Exception(ErrMessage.getErrMsg("GBasePoolConfig.null"));

		this.gbasePoolConfig = gbasePoolConfig;
	}

	/**
	 * Properties are copied into a fresh config; the pool is built lazily, as with the other
	 * config-based constructors.
	 */
	public GBaseComboPooledDataSource(java.util.Properties properties) throws Exception {

		if (properties == null)
			throw new Exception(ErrMessage.getErrMsg("Properties.null"));

		this.gbasePoolConfig = new GBasePoolConfig();
		Properties2GBasePoolConfig.properties2GBasePoolConfig(properties, this.gbasePoolConfig);
	}

	/**
	 * Builds the pool immediately with no file path, no name and no config, so the helper reads
	 * its settings through a ConfigManager and uses the default data source name.
	 */
	public GBaseComboPooledDataSource(boolean initNow) throws Exception {
		initDatasource(configFilePath, dsName, gbasePoolConfig);
	}

	/**
	 * Builds the pool immediately; with no config, settings come from a ConfigManager on a null
	 * path under the given name.
	 */
	public GBaseComboPooledDataSource(String dsName) throws Exception {
		this.dsName = dsName;
		initDatasource(configFilePath, dsName, gbasePoolConfig);
	}

	/**
	 * Builds the pool immediately from the named entry of the given configuration file.
	 */
	public GBaseComboPooledDataSource(String configFilePath, String dsName) throws Exception {
		this.configFilePath = configFilePath;
		this.dsName = dsName;
		initDatasource(configFilePath, dsName, gbasePoolConfig);
	}

	/**
	 * 
	 * @see javax.sql.DataSource#getConnection()
	 */
	@Override
	public Connection getConnection() throws SQLException {
		try {
			// Every call goes through the lazy initializer; after the first success this is only a
			// null check.
			initDatasource(configFilePath, dsName, gbasePoolConfig);
		} catch (Exception e) {
			// Only the message of the initialization failure is carried into the SQLException; the
			// original exception is not attached.
			throw new SQLException(e.getMessage());
		}
		return pool.borrowConnection();
	}

	/**
	 * 
	 * @see javax.sql.DataSource#getConnection(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public Connection getConnection(String user, String password)
			throws SQLException {
		try {
			initDatasource(configFilePath, dsName, gbasePoolConfig);
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		// The credentials go to the pool per borrow; the pool itself is still built from the
		// configured settings.
		return pool.borrowConnection(user, password);
	}

	/**
	 * Builds the pool at most once per instance: the second null check inside the lock stops a
	 * thread that waited on the lock from building another one. Afterwards this instance holds
	 * the pool's own config, so its getters and setters read and write the live pool settings.
	 */
	private void initDatasource(String configFilePath, String dsName,
			GBasePoolConfig config) throws Exception {
		if (pool == null) {
			synchronized (poolInitLock) {
				if (pool == null) {
					log.logInfo("GBaseComboPooledDataSource:start-initpool-"
							+ System.currentTimeMillis());
					dataSourceHelper = new GBaseDataSourceHelper(
							configFilePath, dsName, config);
					pool = dataSourceHelper.getPool();
					gbasePoolConfig = pool.getGbasePoolConfig();
					log.logInfo("GBaseComboPooledDataSource:end-initpool-"
							+ System.currentTimeMillis());
					// The lock is held for 800 ms after the pool is built, so the first caller and
					// any thread waiting on the lock are delayed by that much before borrowing.
					Thread.sleep(800);
				}
			}
		}
	}

	/**
	 * 
	 * @see javax.sql.DataSource#getLogWriter()
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	/**
	 * 
	 * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
	 */
	@Override
	public void setLogWriter(PrintWriter logWriter) throws SQLException {
		this.logWriter = logWriter;
	}

	/**
	 * 
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		// Always reports that no interface is wrapped.
		return false;
	}

	/**
	 * 
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	public Object unwrap(Class iface) throws SQLException {
		// Always returns null, whatever interface is asked for.
		return null;
	}

	/**
	 * The pool logs through its own Log, not java.util.logging.
	 * 
	 * @see javax.sql.CommonDataSource#getParentLogger()
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * 
	 * 连接池相关方法...
	 */

	/**
	 * 刷新节点分区参数
	 */
	public void flashConfig() {
		// Does nothing before the pool has been built.
		if (pool != null)
			pool.flashNodePartitionParams();
	}

	/**
	 * 
	 * @see
	 * javax.sql.DataSource#setLoginTimeout(int)
	 */
	@Override
	public void setLoginTimeout(int timeout) throws SQLException {
		// Requires the pool to exist. This writes the pool's config, the same one that
		// setCheckoutTimeout writes.
		pool.getGbasePoolConfig().setCheckoutTimeout(Integer.valueOf(timeout));
	}

	/**
	 * 
	 * @see
	 * javax.sql.DataSource#getLoginTimeout()
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		// Requires the pool to exist; reads the pool's config, as getCheckoutTimeout does.
		return pool.getGbasePoolConfig().getCheckoutTimeout();
	}

	/**
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		// 设置url
		this.gbasePoolConfig.setUrl(url);
	}

	public String getUrl() {
		return this.gbasePoolConfig.getUrl();
	}

	/**
	 * 
	 * @return 驱动类名称
	 */
	public String getDriverName() {
		return this.gbasePoolConfig.getDriverName();
	}

	/**
	 * 
	 * @param driverName
	 */
	public void setDriverName(String driverName) {
		// 设置驱动类
		this.gbasePoolConfig.setDriverName(driverName);
	}

	/**
	 * 
	 * @return 用户名
	 */
	public String getUser() {
		return this.gbasePoolConfig.getUser();
	}

	/**
	 * 
	 * @param user
	 */
	public void setUser(String user) {
		// 设置用户名
		this.gbasePoolConfig.setUser(user);
	}

	/**
	 * 
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		// 设置密码
		this.gbasePoolConfig.setPassword(password);
	}

	public String getPassword() {
		return this.gbasePoolConfig.getPassword();
	}

	/**
	 * 
	 * @return 最大活动连接数
	 */
	public Integer getMaxActiveConn() {
		return this.gbasePoolConfig.getMaxActiveConn();
	}

	/**
	 * 
	 * @param maxActiveConn
	 */
	public void setMaxActiveConn(Integer maxActiveConn) {
		// 设置最大活动连接数
		this.gbasePoolConfig.setMaxActiveConn(maxActiveConn);
	}

	/**
	 * 
	 * @return 最大空闲对象数
	 */
	public Integer getMaxIdleConn() {
		return this.gbasePoolConfig.getMaxIdleConn();
	}

	/**
	 * 
	 * @param maxIdleConn
	 */
	public void setMaxIdleConn(Integer maxIdleConn) {
		// 设置最大空闲对象数
		this.gbasePoolConfig.setMaxIdleConn(maxIdleConn);
	}

	/**
	 * 
	 * @return 最小空闲连接数
	 */
	public Integer getMinIdleConn() {
		return this.gbasePoolConfig.getMinIdleConn();
	}

	/**
	 * 
	 * @param minIdleConn
	 */
	public void setMinIdleConn(Integer minIdleConn) {
		// 设置最小空闲连接数
		this.gbasePoolConfig.setMinIdleConn(minIdleConn);
	}

	/**
	 * 
	 * @param checkoutTimeout
	 */
	public void setCheckoutTimeout(Integer checkoutTimeout) {
		// 设置获取连接超时时间
		this.gbasePoolConfig.setCheckoutTimeout(checkoutTimeout);
	}

	/**
	 * 
	 * @return 初始连接数
	 */
	public Integer getInitSize() {
		return this.gbasePoolConfig.getInitSize();
	}

	/**
	 * 
	 * @param initSize
	 */
	public void setInitSize(Integer initSize) {
		// 设置初始连接数
		this.gbasePoolConfig.setInitSize(initSize);
	}

	/**
	 * 
	 * @return 获取时是否验证
	 */
	public Boolean getTestOnBorrow() {
		return this.gbasePoolConfig.getTestOnBorrow();
	}

	/**
	 * 
	 * @param testOnBorrow
	 */
	public void setTestOnBorrow(Boolean testOnBorrow) {
		// 设置获取时是否验证
		this.gbasePoolConfig.setTestOnBorrow(testOnBorrow);
	}

	/**
	 * 
	 * @return 返回时是否验证
	 */
	public Boolean getTestOnReturn() {
		return this.gbasePoolConfig.getTestOnReturn();
	}

	/**
	 * 
	 * @param testOnReturn
	 */
	public void setTestOnReturn(Boolean testOnReturn) {
		// 返回时是否验证
		this.gbasePoolConfig.setTestOnReturn(testOnReturn);
	}

	/**
	 * 
	 * @return 空闲时验证
	 */
	public Boolean getTestWhileIdle() {
		return this.gbasePoolConfig.getTestWhileIdle();
	}

	/**
	 * 
	 * @param testWhileIdle
	 */
	public void setTestWhileIdle(Boolean testWhileIdle) {
		// 空闲时是否验证
		this.gbasePoolConfig.setTestWhileIdle(testWhileIdle);
	}

	/**
	 * 
	 * @return 空闲验证时间间隔
	 */
	public Long getIdleConnectionTestPeriod() {
		return this.gbasePoolConfig.getIdleConnectionTestPeriod();
	}

	/**
	 * 
	 * @param idleConnectionTestPeriod
	 */
	public void setIdleConnectionTestPeriod(Long idleConnectionTestPeriod) {
		// 空闲验证时间间隔
		this.gbasePoolConfig.setIdleConnectionTestPeriod(idleConnectionTestPeriod);
	}

	/**
	 * 
	 * @return EnableClearTimeOutConnection
	 */
	public Boolean getEnableClearTimeOutConnection() {
		return this.gbasePoolConfig.getEnableClearTimeOutConnection();
	}

	/**
	 * 
	 * @param enableClearTimeOutConnection
	 */
	public void setEnableClearTimeOutConnection(Boolean enableClearTimeOutConnection) {
		this.gbasePoolConfig.setEnableClearTimeOutConnection(enableClearTimeOutConnection);
	}

	/**
	 * 
	 * @return ClearTimeOutConnectionPeriod
	 */
	public Long getClearTimeOutConnPeriod() {
		return this.gbasePoolConfig.getClearTimeOutConnPeriod();
	}

	/**
	 * 
	 * @param clearTimeOutConnPeriod
	 */
	public void setClearTimeOutConnPeriod(Long clearTimeOutConnPeriod) {
		// 清理超时连接的周期
		this.gbasePoolConfig.setClearTimeOutConnPeriod(clearTimeOutConnPeriod);
	}

	/**
	 * 
	 * @return 是否回收繁忙连接
	 */
	public Boolean getDoClearBusyTimeoutConn() {
		return this.gbasePoolConfig.getDoClearBusyTimeoutConn();
	}

	/**
	 * 
	 * @param doClearBusyTimeoutConn
	 */
	public void setDoClearBusyTimeoutConn(Boolean doClearBusyTimeoutConn) {
		// 是否回收繁忙连接
		this.gbasePoolConfig.setDoClearBusyTimeoutConn(doClearBusyTimeoutConn);
	}

	/**
	 * 
	 * @return 最大繁忙时间
	 */
	public Long getMaxBusyTime() {
		return this.gbasePoolConfig.getMaxBusyTime();
	}

	/**
	 * 
	 * @param maxBusyTime
	 */
	public void setMaxBusyTime(Long maxBusyTime) {
		// 设置最大繁忙时间
		this.gbasePoolConfig.setMaxBusyTime(maxBusyTime);
	}

	/**
	 * 
	 * @return 最大空闲回收时间
	 */
	public Long getMaxIdleTime() {
		return this.gbasePoolConfig.getMaxIdleTime();
	}

	/**
	 * 
	 * @param maxIdleTime
	 */
	public void setMaxIdleTime(Long maxIdleTime) {
		// 设置最大空闲回收时间
		this.gbasePoolConfig.setMaxIdleTime(maxIdleTime);
	}

	/**
	 * 
	 * @return 均衡空闲连接的周期
	 */
	public Long getBlanceIdleConnPeriod() {
		return this.gbasePoolConfig.getBlanceIdleConnPeriod();
	}

	/**
	 * 
	 * @param blanceIdleConnPeriod
	 */
	public void setBlanceIdleConnPeriod(Long blanceIdleConnPeriod) {
		// 均衡空闲连接的周期
		this.gbasePoolConfig.setBlanceIdleConnPeriod(blanceIdleConnPeriod);
	}

	/**
	 * 
	 * @return EnableServerLoadReferenced
	 */
	public Boolean getEnableServerLoadReferenced() {
		return this.gbasePoolConfig.getEnableServerLoadReferenced();
	}

	/**
	 * 
	 * @return 当前活动连接数
	 */
	public Integer getCurrentActiveConn() {
		// Once the pool is built, this instance's config is the pool's, so the value is live.
		return this.gbasePoolConfig.getCurrentActiveConn();
	}

	/**
	 * 
	 * @return 连接超时时间
	 */
	public Integer getCheckoutTimeout() {
		// Reads this instance's config, which is the pool's once the pool is built.
		return this.gbasePoolConfig.getCheckoutTimeout();
	}

	/**
	 * 
	 * @param enableServerLoadReferenced
	 */
	public void setEnableServerLoadReferenced(Boolean enableServerLoadReferenced) {
		// 设置是否参考服务负载
		this.gbasePoolConfig.setEnableServerLoadReferenced(enableServerLoadReferenced);
	}

	/**
	 * 
	 * @return 数据源名称
	 */
	public String getDsName() {
		// Returns the name held in the config, not the name passed to a constructor.
		return this.gbasePoolConfig.getDsName();
	}

	/**
	 * 
	 * @param dsName
	 */
	public void setDsName(String dsName) {
		// Changes only the config; it affects which pool is built only if set before the first
		// getConnection.
		this.gbasePoolConfig.setDsName(dsName);
	}

	public Boolean getResetTransactionIsolationFlag() {
		return this.gbasePoolConfig.getResetTransactionIsolationFlag();
	}

	public void setResetTransactionIsolationFlag(
			Boolean resetTransactionIsolationFlag) {
		this.gbasePoolConfig
				.setResetTransactionIsolationFlag(resetTransactionIsolationFlag);
	}

	public String getLBS() {
		return this.gbasePoolConfig.getLBS();
	}

	public void setLBS(String lbs) {
		this.gbasePoolConfig.setLBS(lbs);
	}

	public String getHostList() {
		return this.gbasePoolConfig.getHostList();
	}

	public void setHostList(String hostList) {
		this.gbasePoolConfig.setHostList(hostList);
	}

	public String getGBasePoolVersion() {
		return CmmConstants.GBASE_POOL_VERSION;
	}

	public Boolean getAutoCloseStatement() {
		return this.gbasePoolConfig.getAutoCloseStatement();
	}

	public void setAutoCloseStatement(Boolean autoCloseStatement) {
		this.gbasePoolConfig.setAutoCloseStatement(autoCloseStatement);
	}

	
	/**
	 * Requires the pool to exist.
	 */
	public Map getDataSourceCurrentStatusDetail() {		
		return pool.getGBasePoolCurrentStatus();		
	}	
}
