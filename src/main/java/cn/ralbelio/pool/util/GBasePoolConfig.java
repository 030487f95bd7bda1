package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;

/**
 * Settings for one pool. Properties2GBasePoolConfig fills this class by reflection. The text after
 * the last dot of a property key must equal a field name. Each field type needs a public String
 * constructor. Each field needs a public setter named set plus the name with its first letter
 * upper-cased, taking exactly that type. If a field is renamed, its old key is ignored without
 * error. Boolean fields are built with the Boolean String constructor, so only "true" in any case
 * gives true and any other text gives false. toString reads each declared field through a public
 * get method, so a new field without one cuts the listing short.
 */
public class GBasePoolConfig {
	/**
	 * This is the default driver class; a driverName property replaces it.
	 */
	private String driverName = CmmConstants.GBASE_JDBC_DRIVER_NAME;
	/** 数据库连接池名称 */
	private String dsName; 
	/** 数据库连接url. */
	private String url;
	/** 数据库连接用户名. */
	private String user;
	/** 数据库连接密码. */
	private String password;
	/** 数据库连接池允许的最大连接数（并发数) */
	private Integer maxActiveConn = Integer.valueOf(200);
	/** 最小空闲连接数 */
	private Integer minIdleConn = Integer.valueOf(10);
	/** 允许最大空闲数据库连接的个数 */
	private Integer maxIdleConn = Integer.valueOf(50);
	/** 当前活动连接数（动态维护） */
	private Integer currentActiveConn = Integer.valueOf(0);
	/** 获得连接的最大超时时间(单位：毫秒) */
	private Integer checkoutTimeout = Integer.valueOf(1800000);
	/** 初始化时创建的连接数 */
	private Integer initSize = Integer.valueOf(10);
	/** 如果为true，该借出的连接会在每次被借出之前进行有效性检查 */
	private Boolean testOnBorrow = Boolean.TRUE;
	/** 如果为true，该连接在每次被放回到连接池之前进行有效性检查 . */
	private Boolean testOnReturn = Boolean.FALSE;
	/** 如果为true，该空闲连接会定期进行有效性检查 */
	private Boolean testWhileIdle = Boolean.TRUE;
	private String nppsType = CmmConstants.NPPSJ_DEFALUT;
	/** 是否自动关闭statement. */
	private Boolean autoCloseStatement = Boolean.TRUE;
	/** 连接的最大空闲时间（单位：毫秒） */
	private Long maxIdleTime = Long.valueOf(288000000L);
	/** 是否重置事务隔离级别 */
	private Boolean resetTransactionIsolationFlag = Boolean.FALSE;
	/** 空闲连接测试周期(单位：毫秒)，默认值2分钟 */
	private Long idleConnectionTestPeriod = Long.valueOf(120000L);
	/**
	 * The field name is upper case, so the property key must be exactly LBS. The setter setLBS
	 * still matches because only the first letter is changed.
	 */
	private String LBS = "polling";//负载均衡策略，默认polling：轮循
	private Long maxBusyTime = Long.valueOf(36000000L);//每个连接的最大繁忙时间，默认10小时
	/**
	 * 7200000 ms is 2 hours.
	 */
	private Long clearTimeOutConnPeriod = Long.valueOf(7200000L);//清理无效连接的时间间隔
	private Boolean enableClearTimeOutConnection = Boolean.FALSE;//是否启动有效连接清理的定时器
	/**
	 * 3600000 ms is 1 hour. The property key must use this exact spelling, blanceIdleConnPeriod.
	 */
	private Long blanceIdleConnPeriod = Long.valueOf(3600000L);//所有节点空闲连接的平衡时间
	private Boolean enableServerLoadReferenced= Boolean.FALSE;//是否启动按照服务器负载选择连接
	private Boolean doClearBusyTimeoutConn= Boolean.FALSE;//是否自动关闭超时的忙连接
	/**
	 * There is no default, so this stays null unless a hostList property is set.
	 */
	private String hostList;
    
    public Boolean getDoClearBusyTimeoutConn() {
		return doClearBusyTimeoutConn;
	}
	public void setDoClearBusyTimeoutConn(Boolean doClearBusyTimeoutConn) {
		this.doClearBusyTimeoutConn = doClearBusyTimeoutConn;
	}
	/**
	 * getDsName 得到数据库连接池名称.
	 * 
	 * @return dsName
	 */
	public String getDsName() {
		return dsName;
	}
	
	/**
	 * setDsName 设置数据库连接池名称.
	 * 
	 * @param dsName 数据库连接名称。
	 */
	public void setDsName(String dsName) {
		this.dsName = dsName;
	}
	
	/**
	 * getUrl 数据库连接url.
	 * 
	 * @return url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * setUrl 设置数据库连接url.
	 * 
	 * @param url 数据库连接url。
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * getUser 获得连接用户名.
	 * 
	 * @return user
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * setUser 设置数据库连接用户名.
	 * 
	 * @param user 数据库连接用户名。
	 */
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * getMaxActiveConn 得到数据库连接池允许的最大连接数（并发数).
	 * 
	 * @return the maxActiveConn
	 */
	public Integer getMaxActiveConn() {
		return maxActiveConn;
	}
	
	/**
	 * setMaxActiveConn 设置数据库连接池允许的最大连接数（并发数).
	 * 
	 * @param maxActiveConn the maxActiveConn to set
	 */
	public void setMaxActiveConn(Integer maxActiveConn) {
		this.maxActiveConn = maxActiveConn;
	}
	
	/**
	 * getMinIdleConn 得到数据库连接池最小空闲数.
	 * 
	 * @return  the minIdleConn
	 */
	public Integer getMinIdleConn() {
		return minIdleConn;
	}
	
	/**
	 * setMinIdleConn 设置数据库连接池最小空闲数.
	 * 
	 * @param minIdleConn the minIdleConn to set
	 */
	public void setMinIdleConn(Integer minIdleConn) {
		this.minIdleConn = minIdleConn;
	}
	
	/**
	 * getMaxIdleConn 允许最大空闲数据库连接的个数.
	 * 
	 * @return the maxIdleConn
	 */
	public Integer getMaxIdleConn() {
		return maxIdleConn;
	}
	
	/**
	 * setMaxIdleConn 设置数据库连接池最大空闲数.
	 * 
	 * @param maxIdleConn the maxIdleConn to set
	 */
	public void setMaxIdleConn(Integer maxIdleConn) {
		this.maxIdleConn = maxIdleConn;
	}
	
	/**
	 * getCurrentActiveConn 当前活动连接数（动态维护）.
	 * 
	 * @return the currentActiveConn
	 */
	public Integer getCurrentActiveConn() {
		// This value is maintained at runtime rather than loaded as configuration.
		return currentActiveConn;
	}
	
	/**
	 * setCurrentActiveConn 设置当前活动连接数（动态维护）.
	 * 
	 * @param currentActiveConn the currentActiveConn to set
	 */
	public void setCurrentActiveConn(Integer currentActiveConn) {
		// Util.gbasePoolActiveMinusMinusOrPlusPlus writes through this setter while holding
		// GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT. A write made elsewhere without that lock
		// can be lost between another caller's read and write.
		this.currentActiveConn = currentActiveConn;
	}
	
	/**
	 * getCheckoutTimeout 获得连接的最大超时时间.
	 * 默认为1800000毫秒(30分钟）
	 * @return the checkoutTimeout
	 */
	public Integer getCheckoutTimeout() {
		// The value is in milliseconds. As an Integer it cannot exceed 2147483647 ms, about 24.8
		// days.
		return checkoutTimeout;
	}
	
	/**
	 * setCheckoutTimeout 设置数据库连接池连接的最大超时时间.
	 * 
	 * @param checkoutTimeout the checkoutTimeout to set
	 */
	public void setCheckoutTimeout(Integer checkoutTimeout) {
		this.checkoutTimeout = checkoutTimeout;
	}
	
	/**
	 * getInitSize 初始化时创建的连接数.
	 * 
	 * @return the initSize
	 */
	public Integer getInitSize() {
		return initSize;
	}
	
	/**
	 * setInitSize 设置初始时创建的连接数.
	 * 
	 * @param initSize the initSize to set
	 */
	public void setInitSize(Integer initSize) {
		this.initSize = initSize;
	}	
	
	/**
	 * getTestOnBorrow 是否在借出连接时进行有效性检查.
	 * 
	 * @return the testOnBorrow
	 */
	public Boolean getTestOnBorrow() {
		return testOnBorrow;
	}
	
	/**
	 * setTestOnBorrow 设置在get connection时，是否需要进行有效性检查.
	 * 
	 * @param testOnBorrow the testOnBorrow to set
	 */
	public void setTestOnBorrow(Boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}
	
	/**
	 * getTestOnReturn 是否在connection return(归还连接)时，检查连接有效性.
	 * 
	 * @return the testOnReturn
	 */
	public Boolean getTestOnReturn() {
		return testOnReturn;
	}
	
	/**
	 * setTestOnReturn 设置在connection return(归还连接)时，检查连接有效性.
	 * 
	 * @param testOnReturn the testOnReturn to set
	 */
	public void setTestOnReturn(Boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}
	
	/**
	 * getTestWhileIdle 如果为true，该空闲连接会定期进行有效性检查.
	 * 
	 * @return the testWhileIdle
	 */
	public Boolean getTestWhileIdle() {
		return testWhileIdle;
	}
	
	/**
	 * setTestWhileIdle 设置在connection 空闲时，是否需要进行有效性检查.
	 * 
	 * @param testWhileIdle the testWhileIdle to set
	 */
	public void setTestWhileIdle(Boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}


	/**
	 * getIdleConnectionTestPeriod 空闲连接测试周期.
	 * 
	 * @return the idleConnectionTestPeriod
	 */
	public Long getIdleConnectionTestPeriod() {
		return idleConnectionTestPeriod;
	}
	
	/**
	 * setIdleConnectionTestPeriod 设置idle connection 的有效检测周期.
	 * 
	 * @param idleConnectionTestPeriod the idleConnectionTestPeriod to set
	 */
	public void setIdleConnectionTestPeriod(Long idleConnectionTestPeriod) {
		this.idleConnectionTestPeriod = idleConnectionTestPeriod;
	}
	

	/**
	 * getDriverName 得到jdbcDriver驱动.
	 * 
	 * @return the driverName
	 */
	public String getDriverName() {
		return driverName;
	}
	
	/**
	 * setDriverName 设置jdbcDriver驱动名称.
	 * 
	 * @param driverName the driverName to set
	 */
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	

	/**
	 * getPassword 获得数据库的密码.
	 * 
	 * @return the password
	 */

	public String getPassword()
	{
		return password;
	}
	
	/**
	 * setPassword 设置数据库的密码.
	 * 
	 * @param password the password to set
	 */

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@Override
	public String toString()
	{
		// The output lists every declared field with the value its getter returns, user and
		// password included.
		return POJOUtil.pojoToString(this);
	}

	public Boolean getEnableServerLoadReferenced()
	{
		return enableServerLoadReferenced;
	}

	public void setEnableServerLoadReferenced(Boolean enableServerLoadReferenced)
	{
		this.enableServerLoadReferenced = enableServerLoadReferenced;
	}

	public String getHostList()
	{
		return hostList;
	}

	public void setHostList(String hostList)
	{
		this.hostList = hostList;
	}

	/**
	 * getLBS 获取负载均衡策略.
	 * 
	 * @return the LBS
	 */
	public String getLBS()
	{
		return LBS;
	}

	/**
	 * setLBS 负载均衡策略设置.
	 * 
	 * @param LBS
	 *            the LBS to set
	 */
	public void setLBS(String LBS)
	{
		this.LBS = LBS;
	}
	
	/**
	 * getMaxBusyTime 每个连接的最大繁忙时间，默认10小时.
	 * 
	 * @return the maxBusyTime
	 */
	public Long getMaxBusyTime()
	{
		return maxBusyTime;
	}

	/**
	 * setMaxBusyTime set  maxBusyTime.
	 * 
	 * @param maxBusyTime
	 *            the maxBusyTime to set
	 */
	public void setMaxBusyTime(Long maxBusyTime)
	{
		this.maxBusyTime = maxBusyTime;
	}

	public Boolean getResetTransactionIsolationFlag() {
		return resetTransactionIsolationFlag;
	}

	public void setResetTransactionIsolationFlag(Boolean resetTransactionIsolationFlag) {
		this.resetTransactionIsolationFlag = resetTransactionIsolationFlag;
	}

	public Boolean getEnableClearTimeOutConnection() {
		return enableClearTimeOutConnection;
	}

	public void setEnableClearTimeOutConnection(Boolean enableClearTimeOutConnection) {
		this.enableClearTimeOutConnection = enableClearTimeOutConnection;
	}

	public Long getClearTimeOutConnPeriod() {
		return clearTimeOutConnPeriod;
	}

	public void setClearTimeOutConnPeriod(Long clearTimeOutConnPeriod) {
		this.clearTimeOutConnPeriod = clearTimeOutConnPeriod;
	}

	public Long getBlanceIdleConnPeriod() {
		return blanceIdleConnPeriod;
	}

	public void setBlanceIdleConnPeriod(Long blanceIdleConnPeriod) {
		this.blanceIdleConnPeriod = blanceIdleConnPeriod;
	}

	public String getNppsType() {
		return nppsType;
	}

	public void setNppsType(String nppsType) {
		this.nppsType = nppsType;
	}

	public Long getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(Long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public Boolean getAutoCloseStatement() {
		return autoCloseStatement;
	}

	public void setAutoCloseStatement(Boolean autoCloseStatement) {
		this.autoCloseStatement = autoCloseStatement;
	}	
}
