package cn.ralbelio.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;
import cn.ralbelio.pool.nodePoolPartition.GBasePoolConnection;
import cn.ralbelio.pool.util.GBasePoolConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import org.junit.Test;

/**
 * Borrowing: the limit, the choice of node, failover, and the handle a caller gets.
 */
public class BorrowTest extends PoolTestSupport {
	/**
	 * Casts to GBasePoolConnection so a test can read getHost() of the node that lent the
	 * connection.
	 */
	private GBasePoolConnection borrow(GBaseComboPooledDataSource ds) throws SQLException {
		return (GBasePoolConnection) ds.getConnection();
	}

	/**
	 * Any use of a closed handle, here createStatement, must throw an SQLException with exactly
	 * the given message.
	 */
	private static void assertFails(Connection conn, String message) {
		try {
			conn.createStatement();
			fail("a closed handle was used");
		} catch (SQLException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test(timeout = 20000)
	public void borrowAtTheLimitTimesOutButTakesAReturnedConnectionAtOnce() throws Exception {
		// With maxActiveConn 2 and checkoutTimeout 1000 ms, a third borrow must wait about one
		// second: the check allows 1000 to 3000 ms before the time-out message.
		GBasePoolConfig config = config("dsLimit");
		config.setMaxActiveConn(2);
		config.setCheckoutTimeout(1000);
		GBaseComboPooledDataSource ds = dataSource(config);
		Connection first = borrow(ds);
		borrow(ds);

		long start = System.currentTimeMillis();
		try {
			borrow(ds);
			fail("borrowed past maxActiveConn");
		} catch (SQLException e) {
			assertEquals("Timed out getting a connection: maxActiveConn reached.", e.getMessage());
		}
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited, waited >= 1000 && waited < 3000);

		// Once one connection is returned, the next borrow takes it in under 500 ms instead of
		// waiting out the time-out.
		first.close();
		start = System.currentTimeMillis();
		Connection again = borrow(ds);
		assertTrue(System.currentTimeMillis() - start < 500);
		assertEquals(1, queryInt(again, "select ?", 1));

		GBasePoolConfig mncp = config("dsLimitMncp");
		mncp.setHostList("127.0.0.2");
		mncp.setLBS("MNCP");
		// maxIdleConn 0 means a returned connection is closed rather than kept idle.
		mncp.setMaxIdleConn(0);
		mncp.setMaxActiveConn(2);
		mncp.setCheckoutTimeout(1000);
		ds = dataSource(mncp);
		GBasePoolConnection one = borrow(ds);
		GBasePoolConnection two = borrow(ds);
		// closed, not kept idle: node 2 ends with none, node 1 with one busy and one idle
		("127.0.0.2".equals(one.getHost()) ? one : two).close();
		// Adds one idle connection to node 1 by hand, so node 1 holds one busy and one idle
		// connection while node 2 has none.
		ds.getPool().addIdleConnToEachPoolPartition(Collections.singletonMap(NODE1, Integer.valueOf(1)));
		try {
			// MNCP keeps choosing node 2, the less busy, which could only open a new connection
			borrow(ds);
			fail("borrowed past maxActiveConn");
		} catch (SQLException e) {
			assertEquals("Timed out getting a connection: maxActiveConn reached.", e.getMessage());
		}
		// After the failed borrow, only the connection still held counts as active.
		assertEquals(1, status(ds, null, "CURRENT_STATUS_ACTIVE_COUNT"));
	}

	@Test
	public void pollingAlternatesNodesAndMncpTakesTheLessBusyOne() throws Exception {
		GBasePoolConfig polling = config("dsPolling");
		polling.setHostList("127.0.0.1,127.0.0.2");
		GBaseComboPooledDataSource ds = dataSource(polling);
		String[] hosts = new String[4];
		for (int i = 0; i < hosts.length; i++) {
			hosts[i] = borrow(ds).getHost();
		}
		assertEquals("127.0.0.1", hosts[0]);
		assertEquals("127.0.0.2", hosts[1]);
		assertEquals(hosts[0], hosts[2]);
		assertEquals(hosts[1], hosts[3]);

		GBasePoolConfig mncp = config("dsMncp");
		mncp.setHostList("127.0.0.2");
		mncp.setLBS("MNCP");
		ds = dataSource(mncp);
		// MNCP sends the second borrow to the other node, since the first node now has one busy
		// connection and the other none.
		GBasePoolConnection first = borrow(ds);
		GBasePoolConnection second = borrow(ds);
		assertNotEquals(first.getHost(), second.getHost());
		second.close();
		// polling would now come back to the first node
		assertEquals(second.getHost(), borrow(ds).getHost());
	}

	@Test
	public void deadNodeIsDisabledAndFailuresOfAllNodesAreReported() throws Exception {
		GBasePoolConfig config = config("dsFailover");
		config.setHostList("127.0.0.3");
		GBaseComboPooledDataSource ds = dataSource(config);
		assertEquals("127.0.0.1", borrow(ds).getHost());
		assertEquals("127.0.0.1", borrow(ds).getHost());
		assertEquals(2, status(ds, DEAD_NODE, "CURRENT_STATUS_PARTITION_STATUS"));
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_PARTITION_STATUS"));

		try {
			// A wrong password fails on the only live node, so the error names it and says it was
			// set disabled; with both nodes disabled, the next borrow finds no valid node.
			ds.getConnection(USER, "wrong");
			fail("borrowed with a wrong password");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(NODE1) && e.getMessage().contains("set " + NODE1 + " disabled!"));
		}
		assertEquals(2, status(ds, NODE1, "CURRENT_STATUS_PARTITION_STATUS"));
		try {
			ds.getConnection();
			fail("borrowed with every node disabled");
		} catch (SQLException e) {
			assertEquals("Failed to get a connection: no valid node.", e.getMessage());
		}
		// The two connections borrowed earlier are still counted as active.
		assertEquals(2, status(ds, null, "CURRENT_STATUS_ACTIVE_COUNT"));
	}

	@Test(timeout = 20000)
	public void nodeThatNeverAnswersIsGivenUpAtCheckoutTimeout() throws Exception {
		// accepts connections and never greets them
		ServerSocket silent = new ServerSocket(5258, 50, InetAddress.getByName("127.0.0.4"));
		try {
			GBasePoolConfig config = config("dsSilent");
			config.setHostList("127.0.0.4");
			config.setCheckoutTimeout(2000);
			GBaseComboPooledDataSource ds = dataSource(config);
			long start = System.currentTimeMillis();
			try {
				ds.getConnection();
				fail("borrowed from a node that never answers");
			} catch (SQLException e) {
				assertEquals("Timed out getting a connection from the node.", e.getMessage());
			}
			// the pool's first build waits 800 ms
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			silent.close();
		}
	}

	@Test
	public void closedHandleStaysClosedWhenItsConnectionIsLentAgain() throws Exception {
		GBaseComboPooledDataSource ds = dataSource(config("dsHandle"));
		Connection first = borrow(ds);
		// connection_id() names the server session, so equal ids show the same physical connection
		// behind two handles.
		int id = queryInt(first, "select connection_id()");
		first.close();
		// A second close on the same handle is refused with its own message.
		try {
			first.close();
			fail("closed twice");
		} catch (SQLException e) {
			assertEquals("The connection was already closed.", e.getMessage());
		}

		// The new handle is a different object over the same session, while the old handle stays
		// closed and refuses use.
		Connection second = borrow(ds);
		assertNotSame(first, second);
		assertEquals(id, queryInt(second, "select connection_id()"));
		assertTrue(first.isClosed());
		assertFails(first, "Connection is closed!");
		assertFalse(second.isClosed());
	}

	@Test
	public void closeClosesStatementsOnlyWithAutoCloseStatement() throws Exception {
		GBaseComboPooledDataSource ds = dataSource(config("dsStatements"));
		Connection conn = borrow(ds);
		// By default, closing the handle also closes statements made on it; after
		// setAutoCloseStatement(false) they stay open.
		Statement statement = conn.createStatement();
		conn.close();
		assertTrue(statement.isClosed());

		ds.setAutoCloseStatement(false);
		conn = borrow(ds);
		statement = conn.createStatement();
		conn.close();
		assertFalse(statement.isClosed());
	}

	@Test
	public void borrowDropsAKilledIdleConnectionAndResetsAutoCommit() throws Exception {
		GBaseComboPooledDataSource ds = dataSource(config("dsReuse"));
		Connection conn = borrow(ds);
		// autoCommit set to false on one borrow is back to true when the same session is lent
		// again.
		conn.setAutoCommit(false);
		int id = queryInt(conn, "select connection_id()");
		conn.close();
		conn = borrow(ds);
		assertEquals(id, queryInt(conn, "select connection_id()"));
		assertTrue(conn.getAutoCommit());
		conn.close();

		// Kills the idle session from a separate, unpooled connection, so the pool's idle
		// connection is dead while still in its idle list.
		Connection killer = DriverManager.getConnection(URL, USER, PASSWORD);
		PreparedStatement kill = killer.prepareStatement("KILL ?");
		kill.setInt(1, id);
		kill.execute();
		killer.close();

		// The next borrow drops the killed connection and opens a new session without disabling
		// node 1; with the new one busy, no idle connection is left.
		conn = borrow(ds);
		assertNotEquals(id, queryInt(conn, "select connection_id()"));
		assertEquals(1, status(ds, NODE1, "CURRENT_STATUS_PARTITION_STATUS"));
		assertEquals(0, status(ds, NODE1, "CURRENT_STATUS_AIDLE_COUNT"));
	}
}
