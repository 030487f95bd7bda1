/*
 * Exercises a pooled data source spread over two database nodes: its per-node status map,
 * recomputing idle limits with flashConfig after settings change, closing pooled connections on
 * release, and printing status through the JMX monitor client. Each test builds a data source
 * through the support class helpers, borrows or returns connections to move the counts, then
 * asserts on status keys. The monitor test changes process-wide state (System.out and the global
 * JMX flag) and restores both in a finally block.
 */
package cn.ralbelio.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ralbelio.pool.dataSource.GBaseComboPooledDataSource;
import cn.ralbelio.pool.jmx.GBasePoolMonitorClient;
import cn.ralbelio.pool.util.GBasePoolConfig;
import cn.ralbelio.pool.util.GBasePoolGlobalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pool's status, its control from the data source, and the JMX monitor.
 */
public class StatusAndMonitorTest extends PoolTestSupport {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Checks one node's share of the three idle limits, each read by key through the status
	 * helper.
	 */
	private static void assertSplit(GBaseComboPooledDataSource ds, String nodeId, int maxIdle, int minIdle, int initSize) {
		assertEquals(maxIdle, status(ds, nodeId, "CURRENT_STATUS_AIDLE_MAX"));
		assertEquals(minIdle, status(ds, nodeId, "CURRENT_STATUS_AIDLE_MIN"));
		assertEquals(initSize, status(ds, nodeId, "CURRENT_STATUS_INIT_SIZE"));
	}

	@Test
	public void statusSplitsTheIdleLimitsOverTheNodesAndFlashConfigRedoesIt() throws Exception {
		GBasePoolConfig config = config("dsStatus");
		config.setHostList("127.0.0.2");
		config.setMaxIdleConn(5);
		config.setMinIdleConn(3);
		config.setInitSize(2);
		config.setMaxActiveConn(10);
		final GBaseComboPooledDataSource ds = dataSource(config);
		Connection conn = ds.getConnection();

		Map status = ds.getDataSourceCurrentStatusDetail();
		assertEquals(new HashSet(Arrays.asList("CURRENT_STATUS_ACTIVE_COUNT", NODE1, NODE2)), status.keySet());
		assertEquals(new HashSet(Arrays.asList("CURRENT_STATUS_NODE_ID", "CURRENT_STATUS_AIDLE_COUNT",
				"CURRENT_STATUS_BUSY_COUNT", "CURRENT_STATUS_INIT_SIZE", "CURRENT_STATUS_AIDLE_MIN",
				"CURRENT_STATUS_AIDLE_MAX", "CURRENT_STATUS_PARTITION_STATUS")), ((Map) status.get(NODE1)).keySet());
		assertEquals(1, status(ds, null, "CURRENT_STATUS_ACTIVE_COUNT"));
		// the first node in the queue, 127.0.0.2 from hostList, gets the larger share
		assertSplit(ds, NODE2, 3, 2, 1);
		// Worked split: maxIdle 5 over two nodes gives 3 and 2, minIdle 3 gives 2 and 1, and
		// initSize 2 gives 1 each, with any remainder going to the node first in the queue.
		assertSplit(ds, NODE1, 2, 1, 1);
		// The one open connection is busy on NODE2, the node that served the borrow, and is also
		// the single active connection overall.
		assertEquals(1, status(ds, NODE2, "CURRENT_STATUS_BUSY_COUNT"));
		conn.close();

		// the borrow has turned the polling queue, so 127.0.0.1 comes first now
		ds.setMaxIdleConn(3);
		ds.flashConfig();
		// With maxIdle 3, the node now first in the queue takes 2 and the other takes 1, and
		// minIdle 3 now gives its larger share to NODE1 as well.
		assertSplit(ds, NODE1, 2, 2, 1);
		assertSplit(ds, NODE2, 1, 1, 1);

		// clamped to initSize <= minIdle <= maxIdle <= maxActiveConn = 4
		ds.setMaxActiveConn(4);
		ds.setMaxIdleConn(9);
		ds.setMinIdleConn(6);
		ds.setInitSize(5);
		ds.flashConfig();
		// Clamping turns maxIdle 9, minIdle 6 and initSize 5 into 4 each, which splits evenly as 2
		// per node.
		assertSplit(ds, NODE2, 2, 2, 2);
		assertSplit(ds, NODE1, 2, 2, 2);

		ds.setLoginTimeout(7);
		assertEquals(7, ds.getLoginTimeout());
		// Setting the login timeout also sets the checkout timeout to the same value.
		assertEquals(7, ds.getCheckoutTimeout().intValue());
	}

	@Test
	public void releasePoolResourceClosesEveryConnection() throws Exception {
		GBaseComboPooledDataSource ds = dataSource(config("dsRelease"));
		Connection busy = ds.getConnection();
		Connection returned = ds.getConnection();
		final int busyId = queryInt(busy, "select connection_id()");
		final int idleId = queryInt(returned, "select connection_id()");
		returned.close();

		// Both the still-borrowed and the returned connection had their server ids recorded
		// beforehand, so the check below can look for them in the server's process list after the
		// release.
		ds.getPool().setIsClearResource(true);
		ds.getPool().releasePoolResource();

		// A direct driver connection outside the pool, so the release does not affect the check
		// itself.
		final Connection check = DriverManager.getConnection(URL, USER, PASSWORD);
		final String sql = "select count(*) from information_schema.PROCESSLIST where ID in (?, ?)";
		// The server can take a while to drop the sessions, so the count is polled, with a limit
		// of 2000, until it reaches zero, and only then asserted.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return queryInt(check, sql, busyId, idleId) == 0;
			}
		}, 2000);
		assertEquals(0, queryInt(check, sql, busyId, idleId));
		check.close();
	}

	@Test
	public void monitorClientPrintsTheStatusOfDs1() throws Exception {
		File file = write(dir.getRoot(), "jmx.properties", properties("dsName=ds1", "initSize=0",
				"hostList=127.0.0.2", "cn.ralbelio.global.globalJmxMonitorEnable=true",
				"cn.ralbelio.global.globalJmxPort=6698"));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			GBaseComboPooledDataSource ds = track(new GBaseComboPooledDataSource(file.getPath(), "ds1"));
			ds.getConnection();
			// a second data source in the same JVM, while the agent already serves the first
			dataSource(config("dsSecond")).getConnection().close();
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			// Output is captured here so the printed status can be searched; ds1 still holds one
			// borrowed connection, which gives total active=1.
			GBasePoolMonitorClient.main(new String[0]);
		} finally {
			System.setOut(stdout);
			// The global flag is reset so later tests in the same JVM do not run with monitoring
			// enabled.
			GBasePoolGlobalConfig.setGlobalJmxMonitorEnable(Boolean.FALSE);
		}
		String out = printed.toString("UTF-8");
		assertTrue(out, out.contains("total active=1"));
		assertTrue(out, out.contains("CURRENT_STATUS_NODE_ID=" + NODE1));
		assertTrue(out, out.contains("CURRENT_STATUS_NODE_ID=" + NODE2));
	}
}
