package cn.ralbelio.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;
import cn.ralbelio.pool.nodePoolPartition.CachedConnection;
import cn.ralbelio.pool.nodePoolPartition.GBasePoolConnection;
import cn.ralbelio.pool.nodePoolPartition.NodePoolPartition;
import cn.ralbelio.pool.util.GBasePoolConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The manager's jobs: the idle test of each node, the idle balance and the clearing of time-outs.
 */
public class BackgroundJobsTest extends PoolTestSupport {
	/**
	 * Wraps one status read as a condition for waitUntil, which polls it every 50 ms; waitUntil
	 * returns quietly when its time runs out, so each wait below is followed by an assertion that
	 * does fail.
	 */
	private static Callable<Boolean> statusIs(final GBaseComboPooledDataSource ds, final String nodeId,
			final String key, final int value) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return status(ds, nodeId, key) == value;
			}
		};
	}

	@Test
	public void idleTestRevivesLiveNodesAndKeepsTheDeadOneDisabled() throws Exception {
		GBasePoolConfig config = config("dsIdleTest");
		config.setHostList("127.0.0.3,127.0.0.2");
		GBaseComboPooledDataSource ds = dataSource(config);
		try {
			ds.getConnection(USER, "wrong");
			fail("borrowed with a wrong password");
		} catch (SQLException expected) {
		}
		for (String node : new String[] { NODE1, NODE2, DEAD_NODE }) {
			assertEquals(2, status(ds, node, "CURRENT_STATUS_PARTITION_STATUS"));
		}

		ds.setPassword(PASSWORD);
		// Run by hand instead of waiting for the manager: with the right password the two live
		// nodes go back to status 1, while the dead node stays at 2 with no idle connection.
		ds.getPool().clearInvalidConn();
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_PARTITION_STATUS"));
		assertEquals(1, status(ds, NODE2, "CURRENT_STATUS_PARTITION_STATUS"));
		assertEquals(2, status(ds, DEAD_NODE, "CURRENT_STATUS_PARTITION_STATUS"));
		assertEquals(0, status(ds, DEAD_NODE, "CURRENT_STATUS_AIDLE_COUNT"));
		// A borrow after the idle test shows that a revived node lends connections again.
		Connection conn = ds.getConnection();
		assertEquals(1, queryInt(conn, "select ?", 1));
	}

	@Test
	public void managerRunsTheIdleTest() throws Exception {
		GBasePoolConfig config = config("dsIdleTestManager");
		config.setHostList("127.0.0.2,127.0.0.3");
		config.setTestWhileIdle(true);
		config.setIdleConnectionTestPeriod(500L);
		GBaseComboPooledDataSource ds = dataSource(config);
		assertEquals("127.0.0.2", ((GBasePoolConnection) ds.getConnection()).getHost());
		// the borrow went to a live node; only the idle test can find the dead one
		waitUntil(statusIs(ds, DEAD_NODE, "CURRENT_STATUS_PARTITION_STATUS", 2), 3000);
		assertEquals(2, status(ds, DEAD_NODE, "CURRENT_STATUS_PARTITION_STATUS"));
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_PARTITION_STATUS"));
	}

	@Test
	public void managerBalancesIdleConnectionsUpToMinIdle() throws Exception {
		GBasePoolConfig config = config("dsBalance");
		config.setHostList("127.0.0.2");
		// minIdleConn 4 over the two nodes comes to 2 idle on each, as the waits expect, and
		// maxActiveConn 10 leaves room for all of them plus the busy one.
		config.setMinIdleConn(4);
		config.setMaxActiveConn(10);
		config.setBlanceIdleConnPeriod(500L);
		GBaseComboPooledDataSource ds = dataSource(config);
		// kept busy, so that its return adds no idle connection
		ds.getConnection();
		waitUntil(statusIs(ds, NODE2, "CURRENT_STATUS_AIDLE_COUNT", 2), 3000);
		waitUntil(statusIs(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT", 2), 1000);
		assertEquals(2, status(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT"));
		assertEquals(2, status(ds, NODE2, "CURRENT_STATUS_AIDLE_COUNT"));
	}

	@Test
	public void idleBalanceSharesTheRoomUnderMaxActiveConn() throws Exception {
		GBasePoolConfig config = config("dsShares");
		config.setHostList("127.0.0.2");
		// minIdleConn 6 over two nodes is 3 a node, but maxActiveConn 4 caps how many idle
		// connections there can be in all.
		config.setMinIdleConn(6);
		config.setMaxIdleConn(6);
		config.setMaxActiveConn(4);
		GBaseComboPooledDataSource ds = dataSource(config);
		// Together with the idle connection added by hand on node 2, the borrow and close leave
		// two idle connections in all.
		ds.getConnection().close();
		GBasePool pool = ds.getPool();
		pool.addIdleConnToEachPoolPartition(Collections.singletonMap(NODE2, Integer.valueOf(1)));

		// minIdle 3 a node: deficits 3 on node 1 and 1 on node 2, room 4 - 2 idle = 2
		Map expected = new HashMap();
		expected.put(NODE1, Integer.valueOf(1));
		expected.put(NODE2, Integer.valueOf(1));
		// The room of 2 is split between the two nodes short of their minimum, 1 each, even though
		// node 1 is short by 3.
		Map shares = pool.computeEachNodeAddIdle();
		assertEquals(expected, shares);

		pool.addIdleConnToEachPoolPartition(shares);
		// After the shares are added, 4 connections are idle, equal to maxActiveConn, so no room
		// is left and the next computation gives an empty map.
		assertTrue(pool.computeEachNodeAddIdle().isEmpty());
	}

	@Test
	public void idleBalanceWaitsForABorrowerThatHoldsThePoolLocks() throws Exception {
		// tracked only once it has not deadlocked, since releasing it takes the same locks
		GBaseComboPooledDataSource ds = new GBaseComboPooledDataSource(config("dsAddIdle"));
		// Borrows and returns one connection first, so node 1 starts with an idle connection for
		// the borrower thread to take.
		ds.getConnection().close();
		final NodePoolPartition partition = partition(ds, NODE1);
		// The monitor of the node's idle list, which the borrower thread holds while it borrows.
		final Object idleList = field(partition, "idleConnPool");
		final Thread balance = new Thread() {
			public void run() {
				partition.addIdleConn(1);
			}
		};
		Thread borrower = new Thread() {
			public void run() {
				// Holds the idle list's monitor, starts the balance thread and spins until that
				// thread is blocked on a monitor, so the borrow runs while the balance waits on a
				// lock. If the borrow needed a lock that the blocked balance already holds, the
				// two would deadlock.
				synchronized (idleList) {
					balance.start();
					while (balance.getState() != Thread.State.BLOCKED) {
						Thread.yield();
					}
					try {
						partition.borrowConnection();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
				}
			}
		};
		// Daemon threads, so a deadlock fails the assertion below without keeping the JVM alive.
		balance.setDaemon(true);
		borrower.setDaemon(true);
		borrower.start();
		borrower.join(5000);
		assertFalse("the borrower and the idle balance deadlocked", borrower.isAlive());
		track(ds);
		balance.join(5000);
		// Afterwards node 1 has the connection the borrower took, busy, and the one the balance
		// added, idle.
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT"));
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_BUSY_COUNT"));
	}

	@Test(timeout = 20000)
	public void timeOutClearingLeavesAConnectionJustBorrowedOpen() throws Exception {
		GBasePoolConfig config = config("dsTimeOutRace");
		// maxIdleTime 0 makes every idle connection count as timed out at the next clearing.
		config.setMaxIdleTime(0L);
		final GBaseComboPooledDataSource ds = dataSource(config);
		ds.getConnection();
		final CountDownLatch read = new CountDownLatch(1);
		final CountDownLatch borrowed = new CountDownLatch(1);
		// an idle connection that holds the clearing up right after it is read as timed out
		CachedConnection idle = new CachedConnection(URL, USER, PASSWORD, null) {
			public long getIdelTime() {
				long idleTime = super.getIdelTime();
				read.countDown();
				try {
					borrowed.await();
				} catch (InterruptedException e) {
				}
				return idleTime;
			}
		};
		NodePoolPartition partition = partition(ds, NODE1);
		((List) field(partition, "idleConnPool")).add(new GBasePoolConnection(idle, partition, config));
		Thread clearing = new Thread() {
			public void run() {
				ds.getPool().clearTimeOutConnection();
			}
		};
		clearing.start();
		read.await();
		// This is the only idle connection on node 1, so the borrow takes the very one the
		// clearing has just judged timed out.
		Connection conn = partition.borrowConnection();
		borrowed.countDown();
		clearing.join();
		// The query works only if the clearing, resumed after the borrow, left the lent connection
		// open.
		assertEquals(1, queryInt(conn, "select ?", 1));
	}

	@Test
	public void timedOutIdleAndBusyConnectionsAreCleared() throws Exception {
		GBasePoolConfig config = config("dsTimeOut");
		// Clearing runs every 300 ms and takes idle and busy connections older than 500 ms, so
		// each 3 s wait allows several runs.
		config.setEnableClearTimeOutConnection(true);
		config.setClearTimeOutConnPeriod(300L);
		config.setMaxIdleTime(500L);
		config.setDoClearBusyTimeoutConn(true);
		config.setMaxBusyTime(500L);
		GBaseComboPooledDataSource ds = dataSource(config);
		// Held and never closed, so only the busy-time clearing can take it back.
		Connection busy = ds.getConnection();
		ds.getConnection().close();
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT"));

		waitUntil(statusIs(ds, null, "CURRENT_STATUS_ACTIVE_COUNT", 0), 3000);
		waitUntil(statusIs(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT", 0), 3000);
		assertEquals(0, status(ds, null, "CURRENT_STATUS_ACTIVE_COUNT"));
		assertEquals(0, status(ds, NODE1, "CURRENT_STATUS_BUSY_COUNT"));
		assertEquals(0, status(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT"));
		// The held handle then fails with the busy-timeout message rather than a plain closed one.
		try {
			busy.createStatement();
			fail("used a connection taken back");
		} catch (SQLException e) {
			assertEquals("Connection is closed by busyTimeout!", e.getMessage());
		}
	}
}
