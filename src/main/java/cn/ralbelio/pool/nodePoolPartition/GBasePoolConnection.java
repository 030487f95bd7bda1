/*
 * Presents a pooled CachedConnection to callers as a java.sql.Connection, handing every JDBC call
 * through to the physical connection after first checking a logical-closed flag. Each Statement
 * created through it is recorded so that close can shut those statements, or forget them,
 * depending on the pool config. close does not close the physical connection. It marks this
 * wrapper closed, sets the CachedConnection back to idle, returns the wrapper to its
 * NodePoolPartition under the shared active-count lock, and then adjusts the pool's active count.
 * From then on, every call except isClosed throws.
 */
package cn.ralbelio.pool.nodePoolPartition;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;
import cn.ralbelio.pool.util.ErrMessage;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolLock;
import cn.ralbelio.pool.util.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class GBasePoolConnection implements Connection {
	
	private static Log log = LogFactory.getLogger(GBasePoolConnection.class.getName());

    /**
     * Set once by the first close; it never goes back to false, so a wrapper cannot be reused
     * after it has been returned.
     */
    protected boolean logicallyClosed = false; 

    /**
     * Only changes the exception message shown after closing; it is read by checkClosed and by a
     * repeated close.
     */
    protected boolean closedByBusyTimeOut = false; 

    /**
     * Left package-private so that pool code in this package can reach the CachedConnection; a
     * repeated close after a busy timeout sets it to null.
     */
    CachedConnection cachedConnection;

    private NodePoolPartition fatherNodePoolPartition;
    
    private GBasePoolConfig fatherPoolConfig;

    /**
     * Statements created through this wrapper, in creation order; close either closes them or just
     * empties the list.
     */
    private List stlist;

    /**
     * Takes the node partition the wrapper is returned to and the pool config that chooses how
     * statements are handled on close.
     */
    public GBasePoolConnection(CachedConnection cc, NodePoolPartition fatherNodePoolPartition, GBasePoolConfig fatherPoolConfig) {
    	stlist = new ArrayList();
        cachedConnection = cc;
        this.fatherNodePoolPartition = fatherNodePoolPartition;
        this.fatherPoolConfig = fatherPoolConfig;
    }
    
    /**
     * Gives the node address of the owning partition rather than asking the driver.
     */
    public String getHost() {
    	return fatherNodePoolPartition.getNodeIp();
    }

    /**
     * Every statement factory follows this pattern: check the closed flag, create the statement on
     * the physical connection, then record it in stlist so that close can find it.
     */
    @Override
    public Statement createStatement() throws SQLException {
    	this.checkClosed();
        Statement tmp = cachedConnection.getPhyConnection()
                .createStatement();
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
    	this.checkClosed();
        PreparedStatement tmp = cachedConnection.getPhyConnection()
                .prepareStatement(sql);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
    	this.checkClosed();
        CallableStatement tmp = cachedConnection.getPhyConnection().prepareCall(
                sql);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean iscommit) throws SQLException {
    	// Changes the physical connection directly, so the setting stays on it after the wrapper
    	// is returned to the partition.
    	this.checkClosed();
        cachedConnection.getPhyConnection().setAutoCommit(iscommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().commit();
    }

    @Override
    public void rollback() throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().rollback();
    }

    /**
     * Only the first call does the work; any later call throws, with a message that depends on
     * closedByBusyTimeOut.
     */
    @Override
    public void close() throws SQLException {
        if (!logicallyClosed) {
    		// With autoCloseStatement off, the statements stay open on the physical connection and
    		// only this wrapper's references to them are dropped.
    		if (this.fatherPoolConfig.getAutoCloseStatement()) {
    			this.closeStatement();
			} else {
				stlist.clear();
			}
            
            try {
                // The flag is set before the partition receives the wrapper, so a thread that
                // takes it from the partition never sees it as still open.
                logicallyClosed = true;
                cachedConnection.freePhyConnection();
                // Returning the wrapper is serialized on the same lock object that guards the
                // pool's active count.
                synchronized (GBasePoolLock.OPTION_GBASE_POOL_ACTIVE_COUNT) {
                    fatherNodePoolPartition.returnConnection(this);
				}

    			if (log.isDebugEnabled()){
    				log.logDebug("gbase-pool:close--ok currentThreadId" + Thread.currentThread() + " nodeInfo " + fatherNodePoolPartition.nodeBasicinfo.toString());
    			}
            } finally {
				// Placed in finally so that the active-count adjustment runs even if freeing or
				// returning the connection throws.
				Util.gbasePoolActiveMinusMinusOrPlusPlus(fatherPoolConfig, CmmConstants.OPTION_TYPE_MINUS_MINUS);
			}
            return;
        }
        else {
        	
        	// A busy-timeout close also drops the CachedConnection reference before reporting the
        	// timeout.
        	if (closedByBusyTimeOut) {
        		cachedConnection = null;
                throw new SQLException("Connection is closed by busyTimeout!");
			}
        	throw new SQLException(ErrMessage.getErrMsg("connection was already closed by other!"));
        }
    }

    /**
     * Closes each recorded statement that is not already closed and nulls its slot. A failure on
     * one statement is only logged at debug level, and the loop goes on to the rest.
     */
    private void closeStatement() {
        Statement  tmp;

        // The size is read once; the loop only closes and nulls entries and never adds or removes
        // any, so the bound stays valid.
        int len = stlist.size() ;
        for (int i = 0; i < len; i++) {
        	try {
				tmp = (Statement) (stlist.get(i));
				if (tmp != null) {
					if (!tmp.isClosed()){
						tmp.close();
					}
					tmp = null;
				}
				stlist.set(i, null);
			} catch (Exception e) {
				
				if (log.isDebugEnabled()){
					log.logDebug("statement close exception " + e.getStackTrace());
				}
			}
        }
        // Emptied at the end whatever happened, so no statement is kept from one use of the
        // wrapper to the next.
        stlist.clear();
    }

    /**
     * Reads the flag directly instead of calling checkClosed, so it reports true after close
     * rather than throwing.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return logicallyClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType,
            int resultSetConcurrency)
            throws SQLException {
    	this.checkClosed();
        Statement tmp = cachedConnection.getPhyConnection().createStatement(
                resultSetType, resultSetConcurrency);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
    	this.checkClosed();
        PreparedStatement tmp = cachedConnection.getPhyConnection()
                .prepareStatement(sql, resultSetType, resultSetConcurrency);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
    	this.checkClosed();
        CallableStatement tmp = cachedConnection.getPhyConnection().prepareCall(
                sql, resultSetType, resultSetConcurrency);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public Map getTypeMap() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getTypeMap();
    }

    @Override
    public void setTypeMap(Map map) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType,
            int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
    	this.checkClosed();
        Statement tmp = cachedConnection.getPhyConnection().createStatement(
                resultSetType,
                resultSetConcurrency,
                resultSetHoldability);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
            int resultSetType,
            int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
    	this.checkClosed();
        PreparedStatement tmp = cachedConnection.getPhyConnection()
                .prepareStatement(sql, resultSetType, resultSetConcurrency,
                        resultSetHoldability);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public CallableStatement prepareCall(String sql,
            int resultSetType,
            int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
    	this.checkClosed();
        CallableStatement tmp = cachedConnection.getPhyConnection().prepareCall(
                sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
            int autoGeneratedKeys) throws SQLException {
    	this.checkClosed();
        PreparedStatement tmp = cachedConnection.getPhyConnection()
                .prepareStatement(sql, autoGeneratedKeys);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
    	this.checkClosed();
        PreparedStatement tmp = cachedConnection.getPhyConnection()
                .prepareStatement(sql, columnIndexes);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
    	this.checkClosed();
        PreparedStatement tmp = cachedConnection.getPhyConnection()
                .prepareStatement(sql, columnNames);
        stlist.add(tmp);
        return tmp;
    }

    @Override
    public Clob createClob() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().createBlob();
    }

    /**
     * Throws instead of returning false when the wrapper is logically closed, because checkClosed
     * runs first.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().isValid(timeout);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().createArrayOf(typeName,
                elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().createStruct(typeName,
                attributes);
    }

    /**
     * Checks and unwraps the physical connection rather than this wrapper, so unwrapping gives
     * access to the driver's connection directly.
     */
    @Override
    public Object unwrap(Class iface) throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().isWrapperFor(iface);
    }

    @Override
    public NClob createNClob() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().createSQLXML();
    }

    /**
     * The interface allows only SQLClientInfoException here, so the closed-check failure is
     * rewrapped with its message and cause kept and with no per-property failure map.
     */
    @Override
    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {
    	try {
    		this.checkClosed();
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
        cachedConnection.getPhyConnection().setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties)
            throws SQLClientInfoException {
    	try {
    		this.checkClosed();
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
        cachedConnection.getPhyConnection().setClientInfo(properties);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getSchema();
    }

    /**
     * Calls abort on the physical connection, which bypasses the return-to-partition path that
     * close follows.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
    	this.checkClosed();
        cachedConnection.getPhyConnection().setNetworkTimeout(executor,
                milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
    	this.checkClosed();
        return cachedConnection.getPhyConnection().getNetworkTimeout();
    }

    /**
     * Every delegating method except setClientInfo calls this first; it throws only when
     * logicallyClosed is set, and its message depends on closedByBusyTimeOut.
     */
    private void checkClosed() throws SQLException {

        if (logicallyClosed) {

        	if (closedByBusyTimeOut) {
    			throw new SQLException("Connection is closed by busyTimeout!");
    		} else {
    			throw new SQLException("Connection is closed!");
    		}
        }
    }
}
