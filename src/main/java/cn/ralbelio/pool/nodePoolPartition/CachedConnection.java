/*
 * Wraps one physical JDBC connection opened through DriverManager and records whether it is idle
 * or busy, along with the time each state began. The constructor opens the connection and starts
 * it idle. busyPhyConnection and freePhyConnection then switch between the two states, and each
 * one resets the other state's start time to -1. getIdelTime and getBusyTime turn those start
 * times into elapsed milliseconds, and ClosePhyConnection closes the physical connection and drops
 * the reference to it.
 */
package cn.ralbelio.pool.nodePoolPartition;

import cn.ralbelio.pool.constants.CmmConstants;
import cn.ralbelio.pool.exception.GBasePoolGetConnectionTimeoutExecption;
import cn.ralbelio.pool.log.Log;
import cn.ralbelio.pool.log.LogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class CachedConnection {

    private static Log log = LogFactory.getLogger(CachedConnection.class.getName());

    private Connection phyConnection;

    /**
     * Holds a snapshot read from the physical connection at the end of construction, so later
     * changes made on that connection are not reflected here.
     */
    private boolean autoCommit = false;

    private int transactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;

    /**
     * 1 after construction or freePhyConnection, 2 after busyPhyConnection.
     */
    private int connStatus = 1;

	/**
	 * Stays -1 whenever the connection is not busy; getBusyTime relies on this to return -1.
	 */
	private long busyStartTime = -1;

	private long idleStartTime = -1;

	/**
	 * Hidden so that no instance can exist without a physical connection.
	 */
	@SuppressWarnings("unused")
	private CachedConnection() {

    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public int getTransactionIsoLation() {
        return transactionIsolation;
    }

    /**
     * Opens the physical connection and marks it idle straight away, so a new connection starts
     * out counted as idle. The properties in conprop, such as connectTimeout, reach the driver
     * together with user and password.
     */
    public CachedConnection(String url, String user, String password,
    		Properties conprop) throws GBasePoolGetConnectionTimeoutExecption,
    		SQLException {

        try {
        	// setProperty writes into the caller's own Properties object, so that object still
        	// carries user and password after this call.
        	if (conprop != null) {
        		// As DriverManager does, a null user or password is left out.
        		if (user != null)
        			conprop.setProperty("user", user);
        		if (password != null)
        			conprop.setProperty("password", password);
        		phyConnection = DriverManager.getConnection(url, conprop);
        	} else {
        		phyConnection = DriverManager.getConnection(url, user, password);
        	}
        	idleStartTime = System.currentTimeMillis();
        } catch (SQLException e) {

        	// Only an SQLException whose cause has exactly the timeout message id becomes the pool
        	// timeout exception; any other failure, including one with no cause, is rethrown
        	// unchanged.
        	if (e == null || e.getCause() == null ||  !CmmConstants.ERR_CONNECTION_TIMEOUT_MSGID.equals(e.getCause().getMessage())) {
        		throw e;
			}

        	throw new GBasePoolGetConnectionTimeoutExecption(e, CmmConstants.ERR_CONNECTION_TIMEOUT_MSGID);
		}

        // Runs only after a successful open, because both failure paths above throw.
        autoCommit = phyConnection.getAutoCommit();
        transactionIsolation = phyConnection.getTransactionIsolation();
    }

    // connection get the CachedConnection get the real Connection for operate.
    Connection getPhyConnection() {

        return phyConnection;
    }

    public void ClosePhyConnection() throws SQLException {
        this.phyConnection.close();
        // Clearing the reference makes getPhyConnection return null afterwards, so any later
        // delegation through it fails with a NullPointerException.
        this.phyConnection = null;
        return;
    }

    public void freePhyConnection() {
        connStatus = 1;
        busyStartTime = - 1;
        idleStartTime = System.currentTimeMillis();
    }

    public void busyPhyConnection() {
        connStatus = 2;
        busyStartTime = System.currentTimeMillis();
        idleStartTime = - 1;
    }

    public long getBusyStartTime() {
    	return busyStartTime;
    }

    public long getIdleStartTime() {
    	return idleStartTime;
    }

    public long getIdelTime() {
    	// Milliseconds spent idle so far, or -1 while busy; for example, an idle start of 1000 and
    	// a current time of 4000 give 3000.
    	return getIdleStartTime() != -1 ? System.currentTimeMillis() - getIdleStartTime() : -1;
    }

    public long getBusyTime() {
    	return getBusyStartTime() != -1 ? System.currentTimeMillis() - getBusyStartTime() : -1;
    }
}
